// Stand-in for the app's backend (a replacement server for the tests and the start): one parsed request.
package com.bellevan.exampl.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The method, path, headers and parameters of one call. Parameters come from the query and from a
 * form-encoded or multipart body, with Rails bracket keys kept as they are and repeated keys kept
 * in order. A JSON body is kept raw (see {@link #json()}).
 */
public class Request {

    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Pattern TOKEN = Pattern.compile("\\btoken=\"?([^\",\\s]+)");
    private static final Pattern INSTALLATION = Pattern.compile("\\binstallation_identifier=\"?([^\",\\s]+)");

    public final String method;
    public final String path;
    public final Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
    /** Every name/value pair in the order sent, query first. */
    public final List<String[]> pairs = new ArrayList<String[]>();
    /** Multipart file parts by field name. */
    public final Map<String, Upload> files = new LinkedHashMap<String, Upload>();
    public final byte[] body;
    /** The groups of the route's path pattern. */
    Matcher match;
    /** The token of the call, set by the router on calls that need one. */
    public Store.Token token;
    public Store.User user;

    public static class Upload {
        public String fileName;
        public String contentType;
        public byte[] data;
    }

    Request(HttpExchange ex) throws IOException {
        String override = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        // A client without PATCH (the JDK's HttpURLConnection) posts with the override header.
        method = ("POST".equalsIgnoreCase(ex.getRequestMethod()) && override != null ? override : ex.getRequestMethod()).toUpperCase();
        String p = ex.getRequestURI().getPath();
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        path = p.startsWith("/") ? p : "/" + p;
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(), e.getValue());
        }
        body = readAll(ex.getRequestBody());
        parseUrlEncoded(ex.getRequestURI().getRawQuery());
        String type = header("Content-Type");
        String lower = type == null ? "" : type.toLowerCase();
        if (lower.startsWith("multipart/form-data")) {
            parseMultipart(type);
        } else if (!lower.contains("json") && body.length > 0) {
            parseUrlEncoded(new String(body, UTF8));
        }
    }

    /** The group'th group of the route's path pattern, e.g. the id in /v1/users/(\d+). */
    public String group(int i) {
        return match.group(i);
    }

    public int intGroup(int i) {
        return Integer.parseInt(match.group(i));
    }

    /** The first value of a parameter, or null. */
    public String param(String name) {
        for (String[] p : pairs) {
            if (p[0].equals(name)) {
                return p[1];
            }
        }
        return null;
    }

    /** Every value of a repeated parameter, e.g. filters[subject_id][]. */
    public List<String> params(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] p : pairs) {
            if (p[0].equals(name)) {
                values.add(p[1]);
            }
        }
        return values;
    }

    public boolean has(String name) {
        return param(name) != null;
    }

    /**
     * A Rails list of hashes: list("user[invited][]") reads user[invited][][email],
     * user[invited][][full_name], ... and, as Rails does, starts a new hash whenever a key repeats
     * in the current one.
     */
    public List<Map<String, String>> list(String prefix) {
        List<Map<String, String>> items = new ArrayList<Map<String, String>>();
        Map<String, String> current = null;
        String start = prefix + "[";
        for (String[] p : pairs) {
            if (p[0].startsWith(start) && p[0].endsWith("]")) {
                String key = p[0].substring(start.length(), p[0].length() - 1);
                if (current == null || current.containsKey(key)) {
                    current = new LinkedHashMap<String, String>();
                    items.add(current);
                }
                current.put(key, p[1]);
            }
        }
        return items;
    }

    /** The body parsed as JSON (for the calls that send one), or null when there is none. */
    public JsonElement json() {
        String text = new String(body, UTF8).trim();
        return text.isEmpty() ? null : new JsonParser().parse(text);
    }

    /** Every value of a header joined with ", " (a header may be sent more than once). */
    public String header(String name) {
        List<String> values = headers.get(name.toLowerCase());
        if (values == null || values.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * The token from either form the app sends: one header
     * {@code Token token="t", installation_identifier="i"}, or the two headers
     * {@code Token token=t} and {@code installation_identifier=i}.
     */
    public String authToken() {
        return find(TOKEN, header("Authorization"));
    }

    public String authInstallation() {
        return find(INSTALLATION, header("Authorization"));
    }

    private static String find(Pattern p, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = p.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    private void parseUrlEncoded(String raw) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String part : raw.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new String[]{URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8")});
        }
    }

    private void parseMultipart(String type) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) {
            return;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(UTF8);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // the CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), start);
            if (headerEnd > 0 && headerEnd < next) {
                String partHeaders = new String(body, start, headerEnd - start, UTF8);
                int dataStart = headerEnd + 4;
                int dataEnd = Math.max(dataStart, next - 2); // the CRLF before the delimiter
                byte[] data = new byte[dataEnd - dataStart];
                System.arraycopy(body, dataStart, data, 0, data.length);
                String name = find(Pattern.compile("\\bname=\"([^\"]*)\""), partHeaders);
                String fileName = find(Pattern.compile("\\bfilename=\"([^\"]*)\""), partHeaders);
                if (name != null && fileName != null) {
                    Upload u = new Upload();
                    u.fileName = fileName;
                    u.contentType = find(Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)"), partHeaders);
                    u.data = data;
                    files.put(name, u);
                } else if (name != null) {
                    pairs.add(new String[]{name, new String(data, UTF8)});
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
