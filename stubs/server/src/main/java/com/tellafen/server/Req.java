// Stand-in (stubs/server): part of the one program that replaces the app's server and the enrolment CA.
package com.tellafen.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request: parameters from the query, a URL-encoded form or the text parts of a multipart body
 * (names case-insensitive), the file parts, and the session of the cookie set at login.
 */
public final class Req {

    public static final class Part {
        public final String filename;
        public final byte[] data;

        Part(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    public final HttpExchange ex;
    private final Api api;
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, String> named = new LinkedHashMap<>();
    private final Map<String, Part> files = new HashMap<>();

    Req(Api api, HttpExchange ex) throws IOException {
        this.api = api;
        this.ex = ex;
        form(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (type.startsWith("multipart/") && m.find()) multipart(body, m.group(1));
        else if (body.length > 0) form(new String(body, StandardCharsets.ISO_8859_1));
    }

    private void form(String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int e = kv.indexOf('=');
            String k = e < 0 ? kv : kv.substring(0, e);
            put(URLDecoder.decode(k, StandardCharsets.UTF_8), e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
    }

    private void put(String name, String value) {
        params.put(name.toLowerCase(), value);
        named.put(name, value);
    }

    private void multipart(byte[] b, String boundary) {
        byte[] sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(b, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < b.length && b[start] == '-' && b[start + 1] == '-') break;
            start += 2;
            int head = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(b, sep, head);
            if (head < 0 || next < 0) break;
            String h = new String(b, start, head - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(b, head + 4, next - 2);
            Matcher n = Pattern.compile("(?i)\\bname=\"([^\"]*)\"").matcher(h);
            Matcher f = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(h);
            Matcher c = Pattern.compile("(?i)charset=([\\w-]+)").matcher(h);
            if (n.find()) {
                if (f.find()) files.put(n.group(1).toLowerCase(), new Part(f.group(1), data));
                else put(n.group(1), new String(data, c.find() ? Charset.forName(c.group(1)) : StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] b, byte[] p, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** The parameter's value, "" when absent. */
    public String get(String name) {
        String v = params.get(name.toLowerCase());
        return v == null ? "" : v;
    }

    public boolean has(String name) {
        return params.containsKey(name.toLowerCase());
    }

    /** The parameter's value; an error with msg when it is absent or empty. */
    public String need(String name, String msg) throws Api.Fail {
        String v = get(name).trim();
        if (v.isEmpty()) throw new Api.Fail(msg);
        return v;
    }

    /** All parameters under the names the client sent, in its order. */
    public Map<String, String> params() {
        return named;
    }

    /** A file part of a multipart body, or null. */
    public Part file(String name) {
        return files.get(name.toLowerCase());
    }

    /** "http://host:port" as the client addressed this server, for absolute URLs. */
    public String baseUrl() {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    /** The session of the request's JSESSIONID cookie, or null. */
    public Map<String, Object> session() {
        String c = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile("JSESSIONID=([\\w-]+)").matcher(c == null ? "" : c);
        return m.find() ? api.sessions.get(m.group(1)) : null;
    }

    /** Starts a new session and sets its cookie on the answer. */
    public Map<String, Object> newSession() {
        String id = UUID.randomUUID().toString();
        Map<String, Object> s = new HashMap<>();
        api.sessions.put(id, s);
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
        return s;
    }

    /** The account id of the logged-in session; Result-Code 3 (session expired) without one. */
    public String userId() throws Api.Fail {
        Map<String, Object> s = session();
        String id = s == null ? "" : Json.str(s, "userid");
        if (id.isEmpty() || "-1".equals(id)) throw new Api.Fail(3, "登录已过期，请重新登录");
        return id;
    }

    /** The account record of the logged-in session. */
    public Map<String, Object> user() throws Api.Fail {
        return api.store.find("accounts", "id", userId());
    }
}
