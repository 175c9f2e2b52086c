// Stand-in (stubs/server): part of the one program that replaces the app's server and the enrolment CA.
package com.tellafen.server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Stand-in for the two servers the app talks to, in one program with shared state: the app's own
 * server (server_base_url: accounts, contacts, messages, logs, meetings, attendance, ...) and the
 * certificate enrolment CA (online_url: applications, check codes, certificates).
 * Usage: Main APP_PORT CA_PORT [DATA_FOLDER]  (state in memory without a data folder).
 */
public final class Main {
    private static HttpServer app;
    private static HttpServer ca;
    private static Store store;

    private Main() {
    }

    /** Starts both servers on 127.0.0.1 (port 0 = any free port); returns the bound {appPort, caPort}. */
    public static synchronized int[] start(int appPort, int caPort, File dataDir) throws Exception {
        stop();
        store = Store.open(dataDir);
        Api appApi = new Api("app", store);
        Api caApi = new Api("ca", store);
        Enroll.register(caApi);
        Accounts.register(appApi);
        Office.register(appApi);
        app = serve(appPort, appApi);
        ca = serve(caPort, caApi);
        return new int[]{app.getAddress().getPort(), ca.getAddress().getPort()};
    }

    private static HttpServer serve(int port, Api api) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", api);
        s.start();
        return s;
    }

    public static synchronized void stop() {
        if (app != null) app.stop(0);
        if (ca != null) ca.stop(0);
        app = ca = null;
    }

    /** The state of the running servers (tests may read it; hold its lock while doing so). */
    public static synchronized Store store() {
        return store;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: Main APP_PORT CA_PORT [DATA_FOLDER]");
            System.exit(2);
        }
        File dir = args.length > 2 ? new File(args[2]) : null;
        if (dir != null) dir.mkdirs();
        int[] p = start(Integer.parseInt(args[0]), Integer.parseInt(args[1]), dir);
        System.out.println("app server (server_base_url): http://127.0.0.1:" + p[0]);
        System.out.println("enrolment CA (online_url):    http://127.0.0.1:" + p[1]);
        System.out.println("state: " + (dir == null ? "in memory" : dir.getAbsolutePath()));
    }
}
