// Stand-in (stubs/server): part of the one program that replaces the app's server and the enrolment CA.
package com.tellafen.server;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The enrolment CA's actions (online_url). Applications (table "applications") are keyed by acceptNo,
 * whose first two characters are the business code; certificates it issued are in table "certs".
 * Status: "1" waits for the CA staff's check, "2" approved and not installed, "3" installed.
 */
public final class Enroll {
    static final String NEW = "04", POSTPONE = "05", RENEW = "03", REGAIN = "06", UNLOCK = "00";
    private static final String[] BUSINESSES = {NEW, POSTPONE, RENEW, REGAIN, UNLOCK};

    private Enroll() {
    }

    static void register(Api ca) {
        Store s = ca.store;
        ca.on("getApplyForm", r -> {
            if (!r.get("projectId").equals(Json.str(s.meta(), "projectid"))) throw new Api.Fail("项目编号不正确");
            String type = business(r.get("type"));
            List<Object> items = new ArrayList<>();
            for (String[] it : form(type)) items.add(Json.map("name", it[0], "type", 1, "required", it[1]));
            return Json.map("projectId", r.get("projectId"), "type", type, "items", items);
        });
        ca.on("certApply", r -> Json.map("acceptNo", Json.str(apply(s, r.get("businesstype"), r.params(), false), "acceptno")));
        ca.on("certStatusQuery", r -> Json.map("certStatus", Json.str(app(s, r), "status")));
        ca.on("getCheckCode", r -> {
            Map<String, Object> a = installable(app(s, r));
            String phone = field(a, "OperatorPhone");
            if (phone.isEmpty()) throw new Api.Fail("申请没有手机号码");
            a.put("checkcode", Sms.code());
            Sms.send(phone, "证书申请 " + Json.str(a, "acceptno") + " 的校验码：" + Json.str(a, "checkcode"));
            return null;
        });
        ca.on("certInstallCheck", r -> {
            checkCode(installable(app(s, r)), r.get("checkCode"));
            return null;
        });
        ca.on("certInstall", r -> install(s, r));
        ca.on("certInstallCallBack", r -> {
            Map<String, Object> a = app(s, r);
            String acceptNo = Json.str(a, "acceptno");
            boolean ok = "1".equals(r.get("isSuccess"));
            for (Map<String, Object> c : s.findAll("certs", "acceptno", acceptNo)) {
                if (!"issued".equals(c.get("state"))) continue;
                if (ok) {
                    for (Map<String, Object> old : s.findAll("certs", "certcn", c.get("certcn")))
                        if (old != c && "active".equals(old.get("state")) && old.get("kind").equals(c.get("kind"))) old.put("state", "revoked");
                }
                c.put("state", ok ? "active" : "revoked");
            }
            a.put("errormsg", r.get("errorMsg"));
            if (ok) a.put("status", "3");
            return null;
        });
        ca.on("getApplyData", r -> {
            Map<String, Object> a = app(s, r);
            List<Object> l = new ArrayList<>();
            for (String c : r.get("columnNames").split(","))
                if (!c.trim().isEmpty()) l.add(Json.map("columnName", c.trim(), "columnData", column(a, c.trim())));
            return Json.map("applyDatas", l);
        });
        ca.on("getApplyDataAll", r -> {
            Map<String, Object> a = app(s, r);
            List<Object> l = new ArrayList<>();
            for (String c : fields(a).keySet()) l.add(Json.map("columnName", c, "columnData", fields(a).get(c)));
            l.add(Json.map("columnName", "certcn", "columnData", a.get("certcn")));
            return Json.map("applyDatas", l);
        });
        ca.on("acceptNoQuery", r -> query(s, r));
        ca.on("acceptNoQueryBySerial", r -> query(s, r));
        ca.on("getChargePlan", r -> {
            app(s, r);
            return Json.map("type", "0", "planInfo", s.table("plans"));
        });
        ca.on("chargeplanApply", r -> {
            Map<String, Object> a = app(s, r);
            if (s.find("plans", "planId", r.get("planId")) == null) throw new Api.Fail("计费方案不存在");
            if ("3".equals(a.get("status"))) throw new Api.Fail("证书已安装");
            a.put("planid", r.get("planId"));
            return null;
        });
    }

    /** The items of a business's application form: {name, required "1"/"0"}. */
    static String[][] form(String business) {
        if (NEW.equals(business)) return new String[][]{{"ProjectID", "0"}, {"DivID", "0"}, {"UserName", "1"},
                {"OperatorName", "0"}, {"OperatorPhone", "1"}, {"IdentityCard", "0"}, {"SerialNumber", "0"}};
        return new String[][]{{"ProjectID", "0"}, {"CertCN", "1"}, {"UserName", "0"}, {"OperatorPhone", "1"},
                {"IdentityCard", "0"}, {"SerialNumber", "0"}};
    }

    private static String business(String code) throws Api.Fail {
        for (String b : BUSINESSES) if (b.equals(code)) return b;
        throw new Api.Fail("业务类型不正确");
    }

    /**
     * Takes an application. A new-certificate one is approved at once ("2") when an account of the app
     * server has the applicant's name and mobile phone, else it waits for a check ("1"); the others name
     * the holder's certificate (CertCN) and are approved at once.
     */
    static Map<String, Object> apply(Store s, String businessType, Map<String, ?> items, boolean admin) throws Api.Fail {
        String business = business(businessType);
        Map<String, Object> fields = new LinkedHashMap<>();
        items.forEach((k, v) -> { if (!k.equalsIgnoreCase("businesstype")) fields.put(k, String.valueOf(v)); });
        Map<String, Object> a = Json.map("business", business, "fields", fields);
        String project = field(a, "ProjectID");
        if (!project.isEmpty() && !project.equals(Json.str(s.meta(), "projectid"))) throw new Api.Fail("项目编号不正确");
        for (String[] it : form(business))
            if ("1".equals(it[1]) && field(a, it[0]).isEmpty()) throw new Api.Fail("申请缺少 " + it[0]);
        String certcn, status = "2";
        if (NEW.equals(business)) {
            certcn = UUID.randomUUID().toString().replace("-", "");
            status = "1";
            for (Map<String, Object> acct : s.findAll("accounts", "mobilephone", field(a, "OperatorPhone")))
                if (field(a, "UserName").equals(acct.get("name"))) status = "2";
        } else {
            certcn = field(a, "CertCN");
            if (current(s, certcn, "sign") == null) throw new Api.Fail("证书不存在");
        }
        a.put("acceptno", business + String.format("%08d", s.next("acceptno")));
        a.put("status", status);
        a.put("certcn", certcn);
        a.put("admin", admin ? "1" : "0");
        a.put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return s.insert("applications", a);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> fields(Map<String, Object> a) {
        return (Map<String, Object>) a.get("fields");
    }

    /** An application item, names compared ignoring case; "" if absent. */
    static String field(Map<String, Object> a, String name) {
        for (Map.Entry<String, Object> e : fields(a).entrySet())
            if (e.getKey().equalsIgnoreCase(name)) return String.valueOf(e.getValue()).trim();
        return "";
    }

    private static String column(Map<String, Object> a, String name) {
        return name.equalsIgnoreCase("certcn") ? Json.str(a, "certcn") : field(a, name);
    }

    private static Map<String, Object> app(Store s, Req r) throws Api.Fail {
        Map<String, Object> a = s.find("applications", "acceptno", r.get("acceptNo").trim());
        if (a == null) throw new Api.Fail("受理号不存在");
        return a;
    }

    private static Map<String, Object> installable(Map<String, Object> a) throws Api.Fail {
        String st = Json.str(a, "status");
        if ("1".equals(st)) throw new Api.Fail("申请尚未审核通过");
        if ("3".equals(st)) throw new Api.Fail("证书已安装");
        return a;
    }

    /** The sent code, or for an application the app server made for an administrator, today as ddMMyy. */
    private static void checkCode(Map<String, Object> a, String code) throws Api.Fail {
        boolean ok = !code.isEmpty() && (code.equals(a.get("checkcode"))
                || "1".equals(a.get("admin")) && code.equals(new SimpleDateFormat("ddMMyy").format(new Date())));
        if (!ok) throw new Api.Fail("校验码错误");
    }

    /** The holder's certificate of a kind ("sign"/"encrypt") in use, or null. */
    static Map<String, Object> current(Store s, String certcn, String kind) {
        if (certcn.isEmpty()) return null;
        Map<String, Object> found = null;
        for (Map<String, Object> c : s.findAll("certs", "certcn", certcn))
            if (kind.equals(c.get("kind")) && "active".equals(c.get("state"))) found = c;
        return found;
    }

    private static Object install(Store s, Req r) throws Exception {
        Map<String, Object> a = installable(app(s, r));
        checkCode(a, r.get("checkCode"));
        String business = Json.str(a, "business"), certcn = Json.str(a, "certcn"), acceptNo = Json.str(a, "acceptno");
        if (UNLOCK.equals(business)) throw new Api.Fail("解锁业务不安装证书");
        for (Map<String, Object> c : s.findAll("certs", "acceptno", acceptNo))
            if ("issued".equals(c.get("state"))) c.put("state", "revoked");
        Map<String, Object> plan = s.find("plans", "planId", Json.str(a, "planid"));
        Date until = Ca.until(plan == null ? 1 : (int) Json.num(plan, "validTime"), plan == null ? "year" : Json.str(plan, "validTimeUnit"));
        if (r.get("certReq").trim().isEmpty()) {
            if (!POSTPONE.equals(business)) throw new Api.Fail("缺少证书请求");
            Map<String, Object> sign = current(s, certcn, "sign"), enc = current(s, certcn, "encrypt");
            if (sign == null || enc == null) throw new Api.Fail("证书不存在");
            X509Certificate os = Ca.cert(Ca.unb64(Json.str(sign, "cert"))), oe = Ca.cert(Ca.unb64(Json.str(enc, "cert")));
            X500Name subject = X500Name.getInstance(os.getSubjectX500Principal().getEncoded());
            X509Certificate ns = keep(s, Ca.issue(os.getPublicKey(), subject, true, until), certcn, acceptNo, "sign");
            X509Certificate ne = keep(s, Ca.issue(oe.getPublicKey(), subject, false, until), certcn, acceptNo, "encrypt");
            return Json.map("signCert", Ca.b64(ns.getEncoded()), "encryptCert", Ca.b64(ne.getEncoded()));
        }
        JcaPKCS10CertificationRequest csr = Ca.csr(r.get("certReq"));
        X500Name subject = Ca.subject(csr.getSubject(), certcn);
        PublicKey pub = csr.getPublicKey();
        X509Certificate sign = keep(s, Ca.issue(pub, subject, true, until), certcn, acceptNo, "sign");
        KeyPair kp = Ca.newKeyPair();
        X509Certificate enc = keep(s, Ca.issue(kp.getPublic(), subject, false, until), certcn, acceptNo, "encrypt");
        String lrainfo = Ca.b64(Ca.certsOnly(sign, Ca.CERT)) + "|" + Ca.b64(Ca.pkcs12(kp.getPrivate(), enc, "123456"));
        return Json.map("lrainfo", lrainfo, "signCert", Ca.b64(sign.getEncoded()), "encryptCert", Ca.b64(enc.getEncoded()));
    }

    private static X509Certificate keep(Store s, X509Certificate c, String certcn, String acceptNo, String kind) throws Exception {
        s.insert("certs", Json.map("serial", c.getSerialNumber().toString(16), "certcn", certcn, "acceptno", acceptNo,
                "kind", kind, "state", "issued", "cert", Ca.b64(c.getEncoded())));
        return c;
    }

    /** The newest application whose items equal every non-empty field sent (names ignoring case). */
    private static Object query(Store s, Req r) throws Api.Fail {
        Map<String, String> q = new LinkedHashMap<>();
        r.params().forEach((k, v) -> { if (!v.trim().isEmpty()) q.put(k, v.trim()); });
        if (q.isEmpty()) throw new Api.Fail("缺少查询条件");
        List<Map<String, Object>> apps = s.table("applications");
        for (int i = apps.size() - 1; i >= 0; i--) {
            boolean all = true;
            for (Map.Entry<String, String> e : q.entrySet()) all &= e.getValue().equals(column(apps.get(i), e.getKey()));
            if (all) return Json.map("acceptNo", apps.get(i).get("acceptno"));
        }
        throw new Api.Fail("未找到申请");
    }
}
