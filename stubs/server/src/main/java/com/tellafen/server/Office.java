// Stand-in (stubs/server): part of the one program that replaces the app's server and the enrolment CA.
package com.tellafen.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The app server's data actions (server_base_url), all for the logged-in account of the session:
 * contacts and who may see whom, messages (type 4), logs (2) and meetings (6) with replies, attendance,
 * positions, invites, user settings, move-car notices, push binding, crash reports and updates.
 * Tables: messages, replies, attends, positions, userconfigs, movecars, crashreports. Times are
 * "yyyy-MM-dd HH:mm:ss"; files are kept in the store and answered as r.baseUrl() + "/files/" + name.
 */
public final class Office {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** A meeting reply starting so is a sign-in. */
    static final String SIGN = "签到";

    private Office() {
    }

    static void register(Api app) {
        Store s = app.store;
        app.on("bindPush", r -> {
            // The request names its user and certificate itself, so it needs no session (it may race the login).
            Map<String, Object> me = s.find("accounts", "id", r.get("userid"));
            if (me == null || !r.get("certcn").equals(me.get("certcn")))
                throw new Api.Fail("推送别名与登录用户不符");
            me.put("pushalias", r.get("userid"));
            me.put("channelid", r.get("channelid"));
            return null;
        });
        app.on("getAuthContacts", r -> Json.map("userids", String.join(",", auth(s, r.user(), num(r, "type")))));
        app.on("getContacts", r -> contacts(s, r));
        for (String[] t : new String[][]{{"4", "Message"}, {"2", "Log"}, {"6", "Meeting"}}) {
            app.on("get" + t[1] + "List", r -> list(s, r, t[0]));
            app.on("send" + t[1], r -> send(s, r, t[0]));
            app.on("reply" + t[1], r -> reply(s, r, t[0]));
        }
        app.on("moveCar", r -> {
            Map<String, Object> me = r.user();
            String plate = r.need("content", "被挪车辆牌号不允许为空！"), own = r.need("ownercarno", "请输入你的车牌号！");
            me.put("carno", own);
            String image = file(s, r, "image", "car");
            s.insert("movecars", Json.map("userid", me.get("id"), "carno", plate, "ownercarno", own, "address", r.get("address"),
                    "longitude", r.get("longitude"), "latitude", r.get("latitude"), "image", image, "time", now()));
            for (Map<String, Object> owner : s.findAll("accounts", "carno", plate))
                if (owner != me) s.insert("messages", Json.map("type", "4", "userid", me.get("id"),
                        "content", "挪车通知：车牌为" + plate + "的车辆挡住了" + own + "，请尽快挪车。", "image", image,
                        "time", now(), "longitude", r.get("longitude"), "latitude", r.get("latitude"),
                        "address", r.get("address"), "receivers", new ArrayList<Object>(List.of(owner.get("id")))));
            return Json.map("imageurl", url(r, image));
        });
        app.on("getLastAttend", r -> {
            Map<String, Object> last = lastAttend(s, r.userId());
            return last == null ? null : Json.map("type", Json.num(last, "type"), "time", last.get("time"));
        });
        app.on("attend", r -> {
            Map<String, Object> me = r.user();
            String type = r.get("type");
            if (!type.equals("1") && !type.equals("2")) throw new Api.Fail("考勤类型错误");
            Map<String, Object> last = lastAttend(s, Json.str(me, "id"));
            // a check-out needs no check-in today (the app's screen may be open since yesterday); not the same type twice
            if (type.equals(Json.str(last, "type"))) throw new Api.Fail(type.equals("1") ? "今天已签到" : "今天已签退");
            Map<String, Object> a = s.insert("attends", Json.map("userid", me.get("id"), "type", type, "time", now(),
                    "longitude", r.get("longitude"), "latitude", r.get("latitude"), "address", r.need("address", "无法获取位置")));
            s.insert("positions", Json.map("userid", me.get("id"), "time", a.get("time"), "longitude", a.get("longitude"),
                    "latitude", a.get("latitude"), "address", a.get("address")));
            return Json.map("frequency", setting(s, me, "frequency", "600000"));
        });
        app.on("getAttendList", r -> attendList(s, r));
        app.on("sendPosition", r -> {
            String me = r.userId();
            List<Map<String, Object>> mine = s.findAll("positions", "userid", me);
            Map<String, Object> prev = mine.isEmpty() ? null : mine.get(mine.size() - 1);
            boolean moved = prev == null || !prev.get("longitude").equals(r.get("longitude")) || !prev.get("latitude").equals(r.get("latitude"));
            if (r.get("forcesend").equals("1") || moved)
                s.insert("positions", Json.map("userid", me, "time", now(), "longitude", r.need("longitude", "无法获取位置"),
                        "latitude", r.need("latitude", "无法获取位置"), "address", r.get("address")));
            Map<String, Object> last = lastAttend(s, me);
            return Json.map("type", last == null ? 2 : Json.num(last, "type"));
        });
        app.on("getPositionList", r -> {
            List<String> allowed = auth(s, r.user(), 3);
            List<Object> out = new ArrayList<>();
            for (String id : r.get("getuserid").isEmpty() ? allowed : Arrays.asList(r.get("getuserid").split(","))) {
                List<Map<String, Object>> day = positions(s, id.trim(), r.need("date", "请选择日期"));
                if (allowed.contains(id.trim()) && !day.isEmpty()) out.add(position(s, day.get(day.size() - 1)));
            }
            return out.isEmpty() ? null : Json.map("records", out);
        });
        app.on("getTrackList", r -> {
            String id = r.get("getuserid").isEmpty() ? r.userId() : r.get("getuserid");
            if (!auth(s, r.user(), 3).contains(id)) throw new Api.Fail("无权查看该用户的轨迹");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : positions(s, id, r.need("date", "请选择日期"))) out.add(position(s, p));
            return out.isEmpty() ? null : Json.map("records", out);
        });
        app.on("inviteUser", r -> {
            Map<String, Object> me = r.user();
            String[] names = r.need("names", "请选择邀请的联系人").split(","), phones = r.need("mobilephones", "请选择邀请的联系人").split(",");
            if (names.length != phones.length) throw new Api.Fail("姓名与手机号数量不一致");
            for (String p : phones)
                for (Map<String, Object> a : s.findAll("accounts", "mobilephone", p.trim()))
                    if (a.get("divid").equals(me.get("divid"))) throw new Api.Fail(p.trim() + " 已是本单位成员");
            Map<String, Object> div = s.find("companies", "id", me.get("divid"));
            for (int i = 0; i < names.length; i++) {
                String phone = phones[i].trim(), password = Sms.code();
                s.addAccount(Json.str(me, "divid"), Json.str(me, "deptid"), phone, password, names[i].trim(), phone, "");
                Sms.send(phone, me.get("name") + "邀请您加入" + Json.str(div, "name") + "，单位编号：" + me.get("divid")
                        + "，用户名：" + phone + "，密码：" + password);
            }
            return null;
        });
        app.on("getUserConfig", r -> {
            Map<String, Object> me = r.user(), who = r.get("userid").isEmpty() ? me : s.find("accounts", "id", r.get("userid"));
            if (who == null || !who.get("divid").equals(me.get("divid"))) throw new Api.Fail("用户不存在");
            Map<String, Object> c = config(s, Json.str(who, "id"), r.need("key", "缺少配置项"));
            return Json.map("value", c == null ? "" : url(r, Json.str(c, "file")));
        });
        app.on("setUserConfig", r -> {
            String me = r.userId(), key = r.need("key", "缺少配置项");
            if (r.file("attachment") == null) throw new Api.Fail("请选择文件");
            Map<String, Object> c = config(s, me, key);
            if (c == null) c = s.insert("userconfigs", Json.map("userid", me, "key", key));
            c.put("file", file(s, r, "attachment", key + me));
            c.put("description", r.get("description"));
            return null;
        });
        app.on("sendCrashReport", r -> {
            String name = file(s, r, "report", "crash");
            if (name.isEmpty()) throw new Api.Fail("缺少错误报告");
            Map<String, Object> session = r.session();
            s.insert("crashreports", Json.map("file", name, "time", now(), "userid", Json.str(session, "userid")));
            return null;
        });
        app.on("checkUpdate", r -> {
            String version = r.get("packageversion"), newest = null;
            String[] names = s.dir() == null ? null : new File(s.dir(), "files").list();
            for (String n : names == null ? new String[0] : names)
                if (n.matches("update-.+\\.apk") && compare(n.substring(7, n.length() - 4), newest == null ? version : newest) > 0)
                    newest = n.substring(7, n.length() - 4);
            if (newest == null) return Json.map("isupdate", 0);
            byte[] notes = s.getFile("update-" + newest + ".txt");
            return Json.map("isupdate", 1, "forceupdate", major(newest) > major(version) ? 1 : 0,
                    "downloadurl", url(r, "update-" + newest + ".apk"),
                    "description", notes == null ? "" : new String(notes, StandardCharsets.UTF_8).trim());
        });
    }

    static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static int num(Req r, String name) throws Api.Fail {
        try {
            return r.get(name).isEmpty() ? 0 : Integer.parseInt(r.get(name).trim());
        } catch (NumberFormatException e) {
            throw new Api.Fail("参数错误：" + name);
        }
    }

    private static String url(Req r, String file) {
        return file.isEmpty() ? "" : r.baseUrl() + "/files/" + file;
    }

    /** Keeps a file part in the store as prefix + number + its extension; "" when there is none. */
    private static String file(Store s, Req r, String part, String prefix) throws Exception {
        Req.Part p = r.file(part);
        if (p == null || p.data.length == 0) return "";
        String ext = p.filename.contains(".") ? p.filename.substring(p.filename.lastIndexOf('.')) : "";
        String name = prefix + s.next("files") + ext.replaceAll("[^.\\w]", "");
        s.putFile(name, p.data);
        return name;
    }

    /** A company setting (frequency, workstart, workend) or its default. */
    private static String setting(Store s, Map<String, Object> me, String key, String def) {
        String v = Json.str(s.find("companies", "id", me.get("divid")), key);
        return v.isEmpty() ? def : v;
    }

    private static String name(Store s, Object userId) {
        return Json.str(s.find("accounts", "id", userId), "name");
    }

    /** The department and every department below it. */
    private static Set<String> subDepts(Store s, String dept) {
        Set<String> ids = new LinkedHashSet<>(List.of(dept));
        for (boolean more = true; more; ) {
            more = false;
            for (Map<String, Object> d : s.table("depts"))
                if (ids.contains(Json.str(d, "parentid")) && ids.add(Json.str(d, "id"))) more = true;
        }
        return ids;
    }

    /**
     * Whom the account may see: the administrator the whole company; others their own department's
     * logs (type 2) and only their own attendance (1) and positions (3). The list includes the account.
     */
    static List<String> auth(Store s, Map<String, Object> me, int type) {
        List<String> ids = new ArrayList<>(List.of(Json.str(me, "id")));
        Set<String> depts = "1".equals(me.get("admin")) ? null : type == 2 ? subDepts(s, Json.str(me, "deptid")) : Set.of();
        for (Map<String, Object> a : s.findAll("accounts", "divid", me.get("divid")))
            if (!a.get("id").equals(me.get("id")) && (depts == null || depts.contains(Json.str(a, "deptid")))) ids.add(Json.str(a, "id"));
        return ids;
    }

    /** The company's tree; "modified" false when the client's lastupdated is still the tree's time. */
    private static Object contacts(Store s, Req r) throws Exception {
        Map<String, Object> me = r.user();
        X509Certificate cert;
        try {
            cert = Ca.cert(Ca.unb64(r.need("signcert", "缺少证书")));
        } catch (Api.Fail f) {
            throw f;
        } catch (Exception e) {
            throw new Api.Fail("证书格式错误");
        }
        if (!Ca.issuedHere(cert) || !Ca.givenName(cert).equals(me.get("certcn")) || !r.get("userid").equals(me.get("id"))
                || !Ca.verify(cert, r.get("userid").getBytes(StandardCharsets.UTF_8), r.get("signdata")))
            throw new Api.Fail("签名验证失败");
        List<Object> tree = new ArrayList<>();
        for (Map<String, Object> d : s.findAll("depts", "divid", me.get("divid")))
            if (Json.str(d, "parentid").isEmpty()) tree.add(dept(s, d));
        Map<String, Object> div = s.find("companies", "id", me.get("divid"));
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Json.write(tree).getBytes(StandardCharsets.UTF_8)));
        if (!hash.equals(div.get("contactshash"))) {
            div.put("contactshash", hash);
            div.put("contactstime", LocalDateTime.now().toString());
        }
        String time = Json.str(div, "contactstime");
        if (time.equals(r.get("lastupdated"))) return Json.map("modified", false);
        return Json.map("modified", true, "updatedtime", time, "updatedTime", time, "depts", tree);
    }

    private static Map<String, Object> dept(Store s, Map<String, Object> d) {
        List<Object> depts = new ArrayList<>(), contacts = new ArrayList<>();
        for (Map<String, Object> c : s.findAll("depts", "parentid", d.get("id"))) depts.add(dept(s, c));
        for (Map<String, Object> a : s.findAll("accounts", "deptid", d.get("id")))
            contacts.add(Json.map("userid", a.get("id"), "username", a.get("name"), "mobilephone", a.get("mobilephone")));
        return Json.map("depid", d.get("id"), "depname", d.get("name"), "depts", depts, "contacts", contacts);
    }

    /** Whether the account may see the message: logs by whom it may see, others sent or received. */
    private static boolean sees(Store s, Map<String, Object> me, Map<String, Object> m) {
        if (m.get("type").equals("2")) return auth(s, me, 2).contains(Json.str(m, "userid"));
        return m.get("userid").equals(me.get("id")) || Json.list(m, "receivers").contains(me.get("id"));
    }

    private static Object list(Store s, Req r, String type) throws Api.Fail {
        Map<String, Object> me = r.user();
        List<String> authors = r.get("getuserid").isEmpty() ? null : Arrays.asList(r.get("getuserid").split(","));
        String until = r.get("date").isEmpty() ? null : LocalDate.parse(r.get("date")).plusDays(1) + " 00:00:00";
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> m : s.findAll("messages", "type", type))
            if (sees(s, me, m) && (authors == null || authors.contains(Json.str(m, "userid")))
                    && (until == null || Json.str(m, "time").compareTo(until) < 0)) found.add(m);
        found.sort(Comparator.comparing((Map<String, Object> m) -> Json.str(m, "time")).thenComparing(m -> Json.num(m, "id")).reversed());
        int size = Math.max(1, num(r, "pagesize")), from = Math.max(0, num(r, "pagenum") - 1) * size;
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> m : found.subList(Math.min(from, found.size()), Math.min(from + size, found.size()))) {
            List<Object> replies = new ArrayList<>(), joinman = new ArrayList<>();
            Set<Object> signed = new LinkedHashSet<>(), absent = new LinkedHashSet<>(Json.list(m, "receivers"));
            for (Map<String, Object> p : s.findAll("replies", "msgid", m.get("id"))) {
                String content = Json.str(p, "content"), to = Json.str(p, "replyto");
                if (content.startsWith(SIGN)) signed.add(p.get("userid"));
                replies.add(Json.map("id", p.get("id"), "userid", p.get("userid"), "content", content, "time", p.get("time"),
                        "username", name(s, p.get("userid")) + (to.isEmpty() ? "" : " 回复 " + name(s, to))));
            }
            for (Object id : Json.list(m, "receivers")) joinman.add(name(s, id));
            // the app counts a meeting's publisher and receivers not signed in yet (a sign-in moves one over)
            absent.add(m.get("userid"));
            absent.removeAll(signed);
            out.add(Json.map("id", m.get("id"), "userid", m.get("userid"), "username", name(s, m.get("userid")),
                    "content", m.get("content"), "imageurl", url(r, Json.str(m, "image")), "time", m.get("time"),
                    "longitude", m.get("longitude"), "latitude", m.get("latitude"), "address", m.get("address"),
                    "joinman", type.equals("6") ? String.join(",", joinman.toArray(new String[0])) : "",
                    "signcount", signed.size(), "leavecount", absent.size(), "replies", replies));
        }
        Map<String, Object> data = Json.map("total", found.size());
        if (!out.isEmpty()) data.put("records", out);
        return data;
    }

    private static Object send(Store s, Req r, String type) throws Exception {
        Map<String, Object> me = r.user();
        List<Object> receivers = new ArrayList<>();
        if (!type.equals("2")) {
            for (String id : r.need("receivers", "请选择接收人").split(",")) {
                Map<String, Object> a = s.find("accounts", "id", id.trim());
                if (a == null || !a.get("divid").equals(me.get("divid"))) throw new Api.Fail("接收人不存在");
                if (!receivers.contains(a.get("id"))) receivers.add(a.get("id"));
            }
        }
        String image = file(s, r, "image", "img");
        if (r.get("content").trim().isEmpty() && image.isEmpty()) throw new Api.Fail("内容不能为空");
        s.insert("messages", Json.map("type", type, "userid", me.get("id"), "content", r.get("content"), "image", image,
                "time", now(), "longitude", r.get("longitude"), "latitude", r.get("latitude"), "address", r.get("address"),
                "receivers", receivers));
        return Json.map("imageurl", url(r, image));
    }

    private static Object reply(Store s, Req r, String type) throws Api.Fail {
        Map<String, Object> me = r.user();
        Map<String, Object> m = s.find("messages", "id", r.get("replyid"));
        if (m == null || !m.get("type").equals(type) || !sees(s, me, m)) throw new Api.Fail("回复的内容不存在");
        String to = r.get("replyto").trim();
        if (!to.isEmpty() && s.find("accounts", "id", to) == null) throw new Api.Fail("回复的用户不存在");
        s.insert("replies", Json.map("msgid", m.get("id"), "userid", me.get("id"), "replyto", to,
                "content", r.need("content", "消息不能为空！"), "time", now()));
        return null;
    }

    /** Today's last check-in (type 1) or check-out (2) of the account, or null. */
    private static Map<String, Object> lastAttend(Store s, String userId) {
        Map<String, Object> last = null;
        for (Map<String, Object> a : s.findAll("attends", "userid", userId))
            if (Json.str(a, "time").startsWith(LocalDate.now().toString())) last = a;
        return last;
    }

    /**
     * The days of the month up to date with punches of getuserid (newest first). A day is bad without a
     * check-in or check-out, or when the first check-in is after workstart or the last check-out before
     * workend; worktime is the minutes between each check-in and the check-out after it.
     */
    private static Object attendList(Store s, Req r) throws Api.Fail {
        Map<String, Object> me = r.user();
        String id = r.get("getuserid").isEmpty() ? Json.str(me, "id") : r.get("getuserid");
        if (!auth(s, me, 1).contains(id)) throw new Api.Fail("无权查看该用户的考勤");
        LocalDate date = LocalDate.parse(r.need("date", "请选择日期"));
        LocalTime start = LocalTime.parse(setting(s, me, "workstart", "09:00")), end = LocalTime.parse(setting(s, me, "workend", "18:00"));
        Map<String, List<Map<String, Object>>> days = new LinkedHashMap<>();
        for (Map<String, Object> a : s.findAll("attends", "userid", id)) {
            LocalDate d = LocalDate.parse(Json.str(a, "time").substring(0, 10));
            if (!d.isAfter(date) && d.withDayOfMonth(1).equals(date.withDayOfMonth(1)))
                days.computeIfAbsent(d.toString(), k -> new ArrayList<>()).add(a);
        }
        List<Map<String, Object>> records = new ArrayList<>();
        int bad = 0;
        for (Map.Entry<String, List<Map<String, Object>>> e : days.entrySet()) {
            List<Object> punches = new ArrayList<>();
            LocalDateTime in = null, firstIn = null, lastOut = null;
            long minutes = 0;
            for (Map<String, Object> a : e.getValue()) {
                LocalDateTime t = LocalDateTime.parse(Json.str(a, "time"), TIME);
                if (a.get("type").equals("1")) {
                    in = t;
                    if (firstIn == null) firstIn = t;
                } else {
                    if (in != null) minutes += java.time.Duration.between(in, t).toMinutes();
                    in = null;
                    lastOut = t;
                }
                punches.add(Json.map("type", Json.num(a, "type"), "time", a.get("time"), "address", a.get("address"),
                        "longitude", a.get("longitude"), "latitude", a.get("latitude")));
            }
            boolean isBad = firstIn == null || lastOut == null || firstIn.toLocalTime().isAfter(start) || lastOut.toLocalTime().isBefore(end);
            if (isBad) bad++;
            if (isBad || !"true".equals(r.get("badonly")))
                records.add(0, Json.map("date", e.getKey(), "worktime", String.valueOf(minutes), "isbad", isBad, "attendlist", punches));
        }
        int size = Math.max(1, num(r, "pagesize")), from = Math.max(0, num(r, "pagenum") - 1) * size;
        Map<String, Object> data = Json.map("username", name(s, id), "baddays", bad, "total", records.size());
        List<Map<String, Object>> page = records.subList(Math.min(from, records.size()), Math.min(from + size, records.size()));
        if (!page.isEmpty()) data.put("records", new ArrayList<>(page));
        return data;
    }

    /** The account's positions of the day (yyyy-MM-dd), in time order. */
    private static List<Map<String, Object>> positions(Store s, String userId, String date) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> p : s.findAll("positions", "userid", userId))
            if (Json.str(p, "time").startsWith(date)) l.add(p);
        return l;
    }

    private static Map<String, Object> position(Store s, Map<String, Object> p) {
        return Json.map("userid", p.get("userid"), "username", name(s, p.get("userid")), "time", p.get("time"),
                "longitude", p.get("longitude"), "latitude", p.get("latitude"), "address", p.get("address"));
    }

    private static Map<String, Object> config(Store s, String userId, String key) {
        for (Map<String, Object> c : s.findAll("userconfigs", "userid", userId)) if (key.equals(c.get("key"))) return c;
        return null;
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long u = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0, v = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (u != v) return Long.compare(u, v);
        }
        return 0;
    }

    private static long major(String version) {
        String[] x = version.split("\\D+");
        return x.length == 0 || x[0].isEmpty() ? 0 : Long.parseLong(x[0]);
    }
}
