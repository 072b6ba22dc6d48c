/*
 * Each request runs on its own new thread, so several can be in flight at once, and its outcome is
 * posted to the handler as a Message. The verb methods copy the current parameters into a Call and
 * record it in calls. The Call builds the URL with rewrite and encode, writes a body for methods
 * other than GET and DELETE, reads the reply, and posts its Bundle only if it can still remove
 * itself from calls. Host, port, SSL, user agent and auth settings are read when a call runs, not
 * when it is started.
 */
package com.bellevan.exampl.rest;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends one HTTP request at a time on a worker thread and hands the reply to the handler as a
 * Message whose Bundle holds "data" (the body, null when empty) for a 2xx status,
 * "statusCodeError" (the body) with "statusCodeErrorNumber" otherwise, or "error" (the
 * exception's text) when the request fails.
 *
 * The host, SSL and port settings, when given, rewrite the URL passed in: SSL picks https or http,
 * and the port is the plain-http port (https keeps the URL's own port, 443 by default).
 */
public class RestRequest {

    private Handler handler;
    /**
     * Parameters for the next get, post, put, patch or upload call; start copies them, so editing
     * the list afterwards leaves a started request unchanged.
     */
    private List<NameValuePair> data = new ArrayList<NameValuePair>();
    private String host;
    /**
     * -1 means no override; rewrite applies it only when it is above 0 and the protocol is not
     * https.
     */
    private int port = -1;
    /**
     * Null keeps the URL's own protocol; once set, it forces https or http.
     */
    private Boolean ssl;
    private String userAgent;
    private String authHeader;
    private String authValue;
    private boolean acceptAllCertificates;
    /**
     * Calls started and not yet delivered or cancelled; every access locks this list, which is how
     * a finishing call and cancelRequest are kept from crossing.
     */
    private final List<Call> calls = new ArrayList<Call>();

    public RestRequest() {
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Form parameters with Rails-style names (user[email], user[invited][][email]); repeated
     * names are all sent, in order.
     */
    public void setData(List<NameValuePair> data) {
        // The list itself is kept; the copy is only taken when a request starts.
        this.data = data;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Every later request sends `header: Token token="<token>", installation_identifier="<id>"`.
     */
    public void authorize(String header, String token, String installationIdentifier) {
        this.authHeader = header;
        // For example authorize("Authorization", "abc", "id1") sends Authorization: Token
        // token="abc", installation_identifier="id1".
        this.authValue = "Token token=\"" + token + "\", installation_identifier=\"" + installationIdentifier + "\"";
    }

    /**
     * Later https requests trust any certificate and any host name.
     */
    public void acceptAllSslCertificates() {
        this.acceptAllCertificates = true;
    }

    /**
     * Disconnects the requests still running; their replies are not delivered.
     */
    public void cancelRequest() {
        // Runs under the same lock a Call takes before posting, so once this returns none of the
        // listed calls will deliver a reply.
        synchronized (calls) {
            for (Call call : calls)
                call.cancel();
            // With the list emptied, a finishing call fails its remove and posts nothing.
            calls.clear();
        }
    }

    /** Parameters go in the query string. */
    public void get(String url) {
        start("GET", url, data, false);
    }

    /** Sent without parameters, as RestApi.delete expects. */
    public void delete(String url) {
        // An empty list, so nothing is appended to the URL whatever setData held.
        start("DELETE", url, new ArrayList<NameValuePair>(), false);
    }

    public void post(String url) {
        start("POST", url, data, false);
    }

    public void put(String url) {
        start("PUT", url, data, false);
    }

    public void patch(String url) {
        start("PATCH", url, data, false);
    }

    /** multipart/form-data; a value that is the path of an existing file is sent as that file. */
    public void postWithUpload(String url) {
        start("POST", url, data, true);
    }

    public void putWithUpload(String url) {
        start("PUT", url, data, true);
    }

    private void start(String method, String url, List<NameValuePair> params, boolean multipart) {
        Call call = new Call(method, url, new ArrayList<NameValuePair>(params), multipart);
        synchronized (calls) {
            calls.add(call);
        }
        new Thread(call, "RestRequest " + method).start();
    }

    private String rewrite(String url) throws IOException {
        URL u = new URL(url);
        String protocol = ssl == null ? u.getProtocol() : (ssl ? "https" : "http");
        // getPort is -1 when the URL names no port, and the URL built below then uses the
        // protocol's default.
        int p = (!protocol.equals("https") && port > 0) ? port : u.getPort();
        return new URL(protocol, host != null ? host : u.getHost(), p, u.getFile()).toString();
    }

    /**
     * Example: user[email] = "a b" encodes as user%5Bemail%5D=a+b; pairs are joined with & in list
     * order, and an empty list gives "".
     */
    private static String encode(List<NameValuePair> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (NameValuePair pair : params) {
            if (sb.length() > 0)
                sb.append('&');
            sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static void writeMultipart(OutputStream out, List<NameValuePair> params, String boundary) throws IOException {
        for (NameValuePair pair : params) {
            // Each value is tried as a path; one like "hello" names no file and goes out as a text
            // field.
            File file = new File(pair.getValue());
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(pair.getName()).append('"');
            if (file.isFile()) {
                // The type is guessed from the file name's extension, falling back to
                // application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(file.getName());
                head.append("; filename=\"").append(file.getName()).append("\"\r\n")
                        .append("Content-Type: ").append(type != null ? type : "application/octet-stream").append("\r\n\r\n");
                out.write(head.toString().getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
            } else {
                head.append("\r\n\r\n").append(pair.getValue());
                out.write(head.toString().getBytes("UTF-8"));
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
    }

    private static SSLSocketFactory trustAllFactory() throws Exception {
        TrustManager[] trustAll = {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustAll, new SecureRandom());
        return context.getSocketFactory();
    }

    private class Call implements Runnable {
        private final String method;
        private final String url;
        private final List<NameValuePair> params;
        private final boolean multipart;
        /**
         * Volatile because cancel reads it from another thread.
         */
        private volatile HttpURLConnection connection;
        private volatile boolean cancelled;

        Call(String method, String url, List<NameValuePair> params, boolean multipart) {
            this.method = method;
            this.url = url;
            this.params = params;
            this.multipart = multipart;
        }

        /**
         * Sets the flag before reading connection, so a Call that assigns connection after this
         * read still sees the flag at its check and stops.
         */
        void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        @Override
        public void run() {
            Bundle bundle = new Bundle();
            try {
                // GET and DELETE carry parameters in the query string; other methods send them as
                // a body.
                boolean inQuery = method.equals("GET") || method.equals("DELETE");
                String query = encode(params);
                String target = rewrite(url);
                // For example target /v1/q?x=1 with query y=2 becomes /v1/q?x=1&y=2; an empty
                // query adds nothing.
                if (inQuery && query.length() > 0)
                    target += (target.contains("?") ? "&" : "?") + query;

                HttpURLConnection c = (HttpURLConnection) new URL(target).openConnection();
                // Published before the cancelled check so cancel can disconnect it; returning here
                // skips delivery.
                connection = c;
                if (cancelled)
                    return;
                // Connect gives up after 30 seconds and each read after 60; a timeout is reported
                // under "error".
                c.setConnectTimeout(30000);
                c.setReadTimeout(60000);
                if (acceptAllCertificates && c instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) c).setSSLSocketFactory(trustAllFactory());
                    ((HttpsURLConnection) c).setHostnameVerifier(new HostnameVerifier() {
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
                }
                try {
                    c.setRequestMethod(method);
                } catch (ProtocolException e) {
                    // The JDK's HttpURLConnection has no PATCH: send POST with the override header.
                    c.setRequestMethod("POST");
                    c.setRequestProperty("X-HTTP-Method-Override", method);
                }
                if (userAgent != null)
                    c.setRequestProperty("User-Agent", userAgent);
                if (authHeader != null)
                    c.setRequestProperty(authHeader, authValue);

                // setDoOutput and the streaming mode must be set before getOutputStream opens the
                // connection.
                if (!inQuery) {
                    c.setDoOutput(true);
                    if (multipart) {
                        String boundary = "----RestRequest" + UUID.randomUUID().toString().replace("-", "");
                        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        // Chunked mode streams files without buffering the whole body or knowing
                        // its length; 0 picks the default chunk size.
                        c.setChunkedStreamingMode(0);
                        OutputStream out = c.getOutputStream();
                        try {
                            writeMultipart(out, params, boundary);
                        } finally {
                            out.close();
                        }
                    } else {
                        byte[] body = query.getBytes("UTF-8");
                        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        // The exact byte count is known, so the body goes out with a
                        // Content-Length, e.g. 21 for user%5Bemail%5D=a%40b.
                        c.setFixedLengthStreamingMode(body.length);
                        OutputStream out = c.getOutputStream();
                        try {
                            out.write(body);
                        } finally {
                            out.close();
                        }
                    }
                }

                // Sends the request if not yet sent and reads the status; below 400 the body comes
                // from the input stream, otherwise from the error stream.
                int status = c.getResponseCode();
                InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // getErrorStream may return null when there is no body, leaving body as "".
                if (in != null) {
                    try {
                        copy(in, bytes);
                    } finally {
                        in.close();
                    }
                }
                String body = bytes.toString("UTF-8");
                c.disconnect();

                // Only 2xx counts as success; any other code, such as 304 or a redirect that was
                // not followed, goes out as statusCodeError with its body.
                if (status >= 200 && status < 300) {
                    bundle.putString("data", body.isEmpty() ? null : body);
                } else {
                    bundle.putString("statusCodeError", body);
                    bundle.putInt("statusCodeErrorNumber", status);
                }
            } catch (Exception e) {
                // Any failure lands here, including any error a disconnect from cancel causes
                // mid-request; that Bundle is then dropped at the check below.
                bundle.putString("error", e.toString());
            }

            synchronized (calls) {
                // remove succeeds for only one finisher, so a reply is posted at most once and
                // never after cancelRequest.
                if (cancelled || !calls.remove(this))
                    return;
            }
            // handler is read now, not when the request started, and must have been set by then.
            Message msg = handler.obtainMessage();
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
}
