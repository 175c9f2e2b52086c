// Stand-in (stubs/server): part of the one program that replaces the app's server and the enrolment CA.
package com.tellafen.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One server's dispatcher: `.../<name>.action` runs the action registered under name and answers with
 * the clients' envelope: HTTP 200, body = URL-encoded JSON {"success":"true","msg":"","data":{...}}; an
 * error answers header Result-Code (3 = session expired) with the URL-encoded errorMessage.
 * `.../files/<name>` sends a stored file as it is.
 */
public final class Api implements HttpHandler {

    /** Returns the data object (a Map, or null for {}), or a Raw to send bytes as they are. */
    public interface Action {
        Object run(Req r) throws Exception;
    }

    /** An error shown to the user: Result-Code code (default 1) and errorMessage msg. */
    public static final class Fail extends Exception {
        public final int code;

        public Fail(String msg) {
            this(1, msg);
        }

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    public static final class Raw {
        final byte[] data;
        final String type;

        public Raw(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    public final String name;
    public final Store store;
    private final Map<String, Action> actions = new HashMap<>();
    final Map<String, Map<String, Object>> sessions = new HashMap<>();

    public Api(String name, Store store) {
        this.name = name;
        this.store = store;
    }

    /** Registers an action under its name without ".action", e.g. on("login", r -> ...). */
    public void on(String action, Action a) {
        actions.put(action, a);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String last = path.substring(path.lastIndexOf('/') + 1);
        int code = 0;
        String msg = "";
        Object data = null;
        Req r = null;
        try {
            r = new Req(this, ex);
            synchronized (store) {
                if (path.contains("/files/")) {
                    byte[] b = store.getFile(last);
                    if (b == null) throw new Fail("文件不存在");
                    data = new Raw(b, "application/octet-stream");
                } else {
                    Action a = actions.get(last.endsWith(".action") ? last.substring(0, last.length() - 7) : last);
                    if (a == null) {
                        send(ex, 404, "text/plain", ("no such action: " + path).getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    data = a.run(r);
                }
                store.save();
            }
        } catch (Fail f) {
            code = f.code;
            msg = f.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            code = 1;
            msg = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        System.out.println("[" + name + "] " + ex.getRequestMethod() + " " + path + " -> " + (code == 0 ? "ok" : code + " " + msg));
        if (data instanceof Raw) {
            send(ex, 200, ((Raw) data).type, ((Raw) data).data);
            return;
        }
        Map<String, Object> env = Json.map("success", code == 0 ? "true" : "false", "msg", msg,
                "data", data == null ? new HashMap<>() : data);
        if (code == 3) env.put("randomstring", UUID.randomUUID().toString().substring(0, 6));
        ex.getResponseHeaders().set("Result-Code", String.valueOf(code));
        if (code != 0) ex.getResponseHeaders().set("errorMessage", URLEncoder.encode(msg, StandardCharsets.UTF_8));
        send(ex, 200, "text/plain; charset=UTF-8",
                URLEncoder.encode(Json.write(env), StandardCharsets.UTF_8).getBytes(StandardCharsets.US_ASCII));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
