// Stand-in for Amazon S3 (a replacement object store for the tests and the start), with real in-memory state.
package com.bellevan.exampl.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The object store the app's AWS SDK uploads media to, on the loopback address, with path-style
 * addresses: PUT /bucket/key stores an object (answering with the ETag the SDK checks, the quoted
 * hex MD5 of the body), GET /bucket/key serves it back. Only the bucket and access key it was
 * started with are accepted. A body the SDK sends as aws-chunked (signature V4) is unwrapped.
 * Multipart uploads are not served: the SDK uses them only from 16 MB on. It speaks plain HTTP/1.1
 * on a socket of its own, one request a connection, since the SDK matches the ETag header's case
 * and the JDK's HttpServer would send it as "Etag".
 */
public class S3Server {

    public static class StoredObject {
        public byte[] data;
        public String contentType;
        public String etag;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public final String bucket;
    public final String accessKeyId;
    /** The stored objects by key, in the bucket. */
    public final Map<String, StoredObject> objects = new LinkedHashMap<String, StoredObject>();

    private ServerSocket socket;

    private S3Server(String bucket, String accessKeyId) {
        this.bucket = bucket;
        this.accessKeyId = accessKeyId;
    }

    /** Starts an empty store with one bucket on the loopback address; port 0 takes a free one. */
    public static S3Server start(int port, String bucket, String accessKeyId) throws IOException {
        final S3Server s = new S3Server(bucket, accessKeyId);
        s.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!s.socket.isClosed()) {
                    try {
                        final Socket c = s.socket.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                s.serve(c);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
        return s;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "s3-server");
        t.setDaemon(true);
        t.start();
    }

    /** http://host:port, the value for ExamplConstants.S3_ENDPOINT. */
    public String endpoint() {
        return "http://" + socket.getInetAddress().getHostAddress() + ":" + socket.getLocalPort();
    }

    /** The public URL prefix of the bucket's objects, the value for ExamplConstants.AWS. */
    public String publicUrl() {
        return endpoint() + "/" + bucket + "/";
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public synchronized StoredObject object(String key) {
        return objects.get(key);
    }

    private void serve(Socket c) {
        try {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String[] line = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<String, String>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                headers.put(h.substring(0, colon).trim().toLowerCase(Locale.US), h.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(UTF8));
                out.flush();
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                body = unchunk(readChunked(in));
            } else {
                body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
                for (int n = 0; n < body.length; ) {
                    int r = in.read(body, n, body.length - n);
                    if (r < 0) {
                        throw new IOException("body cut short");
                    }
                    n += r;
                }
            }
            handle(line[0], line[1], headers, body, out);
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void handle(String method, String uri, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        int q = uri.indexOf('?');
        String path = URLDecoder.decode(q < 0 ? uri : uri.substring(0, q), "UTF-8");
        String prefix = "/" + bucket + "/";
        if (!path.startsWith(prefix) || path.length() == prefix.length()) {
            send(out, 404, null, null, error("NoSuchBucket"));
            return;
        }
        String key = path.substring(prefix.length());
        if (method.equals("PUT")) {
            String auth = headers.get("authorization");
            if (auth == null || !(auth.contains("Credential=" + accessKeyId + "/") || auth.startsWith("AWS " + accessKeyId + ":"))) {
                send(out, 403, null, null, error("InvalidAccessKeyId"));
                return;
            }
            if (String.valueOf(headers.get("x-amz-content-sha256")).startsWith("STREAMING-")) {
                body = unchunk(body);
            }
            StoredObject o = new StoredObject();
            o.data = body;
            o.contentType = headers.get("content-type");
            o.etag = "\"" + md5Hex(body) + "\"";
            synchronized (this) {
                objects.put(key, o);
            }
            send(out, 200, o.etag, null, new byte[0]);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            StoredObject o = object(key);
            if (o == null) {
                send(out, 404, null, null, error("NoSuchKey"));
            } else {
                send(out, 200, o.etag, o.contentType, method.equals("HEAD") ? new byte[0] : o.data);
            }
        } else {
            send(out, 405, null, null, error("MethodNotAllowed"));
        }
    }

    private static byte[] error(String code) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code></Error>").getBytes(UTF8);
    }

    private static void send(OutputStream out, int status, String etag, String contentType, byte[] body) throws IOException {
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Error").append("\r\n");
        if (etag != null) {
            head.append("ETag: ").append(etag).append("\r\n");
        }
        if (contentType != null || status >= 300) {
            head.append("Content-Type: ").append(contentType != null ? contentType : "application/xml").append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(UTF8));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), UTF8);
    }

    /** The raw chunks of a chunked transfer, up to and with the last (empty) one. */
    private static byte[] readChunked(InputStream in) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        while (true) {
            String head = readLine(in);
            raw.write((head + "\r\n").getBytes(UTF8));
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            byte[] chunk = new byte[size + 2];
            for (int n = 0; n < chunk.length; ) {
                int r = in.read(chunk, n, chunk.length - n);
                if (r < 0) {
                    throw new IOException("chunk cut short");
                }
                n += r;
            }
            raw.write(chunk);
            if (size == 0) {
                return raw.toByteArray();
            }
        }
    }

    /** The data of an aws-chunked body: chunks of "hexsize;chunk-signature=...\r\n" data "\r\n", ending with size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int eol = pos;
            while (eol + 1 < body.length && !(body[eol] == '\r' && body[eol + 1] == '\n')) {
                eol++;
            }
            String head = new String(body, pos, eol - pos, UTF8);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
