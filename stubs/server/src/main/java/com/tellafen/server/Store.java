// Stand-in (stubs/server): part of the one program that replaces the app's server and the enrolment CA.
package com.tellafen.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of both servers: named tables of records (JSON objects) and uploaded files. With a data
 * folder it is read from and written to data/store.json and data/files/, otherwise it lives in memory.
 * Callers hold the store's lock (Api does) while they read or change it.
 */
public final class Store {
    private final File dir;
    private final Map<String, Object> root;
    private final Map<String, byte[]> memFiles = new HashMap<>();

    private Store(File dir, Map<String, Object> root) {
        this.dir = dir;
        this.root = root;
    }

    public static Store open(File dir) throws IOException {
        Map<String, Object> root = new LinkedHashMap<>();
        if (dir != null) {
            File f = new File(dir, "store.json");
            if (f.exists()) root = Json.obj(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            new File(dir, "files").mkdirs();
        }
        Store s = new Store(dir, root);
        if (s.table("plans").isEmpty()) {
            s.insert("plans", Json.map("planId", "1", "planName", "一年期证书", "charges", "50.00", "validTime", "1", "validTimeUnit", "year"));
            s.insert("plans", Json.map("planId", "2", "planName", "三年期证书", "charges", "120.00", "validTime", "3", "validTimeUnit", "year"));
        }
        if (s.meta().get("projectid") == null) s.meta().put("projectid", "LOG01");
        return s;
    }

    /** The data folder, or null when the state is in memory. */
    public File dir() {
        return dir;
    }

    /** Settings of the server (single record): projectid, ... */
    @SuppressWarnings("unchecked")
    public Map<String, Object> meta() {
        return (Map<String, Object>) root.computeIfAbsent("meta", k -> new LinkedHashMap<String, Object>());
    }

    /** The records of a table, created empty on first use. */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> table(String name) {
        return (List<Map<String, Object>>) root.computeIfAbsent(name, k -> new ArrayList<Object>());
    }

    /** Next number of a sequence, starting at 1. */
    public long next(String seq) {
        Map<String, Object> m = meta();
        long n = Json.num(m, "seq." + seq) + 1;
        m.put("seq." + seq, n);
        return n;
    }

    /** Adds the record; gives it "id" (next of the table's sequence, as a string) when it has none. */
    public Map<String, Object> insert(String table, Map<String, Object> rec) {
        if (rec.get("id") == null) rec.put("id", String.valueOf(next(table)));
        table(table).add(rec);
        return rec;
    }

    /** First record whose field equals value (compared as strings), or null. */
    public Map<String, Object> find(String table, String key, Object value) {
        for (Map<String, Object> r : table(table)) if (Json.str(r, key).equals(String.valueOf(value))) return r;
        return null;
    }

    public List<Map<String, Object>> findAll(String table, String key, Object value) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> r : table(table)) if (Json.str(r, key).equals(String.valueOf(value))) l.add(r);
        return l;
    }

    /** Makes an account of a company (divid) in a department; the fields the servers read are these. */
    public Map<String, Object> addAccount(String divid, String deptid, String username, String password, String name,
                                          String mobilephone, String identitycard) {
        return insert("accounts", Json.map("divid", divid, "deptid", deptid, "username", username, "password", password,
                "name", name, "mobilephone", mobilephone, "identitycard", identitycard, "certcn", "", "admin", "0"));
    }

    public void putFile(String name, byte[] data) throws IOException {
        if (dir == null) memFiles.put(name, data);
        else Files.write(new File(new File(dir, "files"), new File(name).getName()).toPath(), data);
    }

    /** A stored file, or null. */
    public byte[] getFile(String name) throws IOException {
        if (dir == null) return memFiles.get(name);
        File f = new File(new File(dir, "files"), new File(name).getName());
        return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
    }

    public void save() throws IOException {
        if (dir == null) return;
        File tmp = new File(dir, "store.json.tmp");
        Files.write(tmp.toPath(), Json.write(root).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), new File(dir, "store.json").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
