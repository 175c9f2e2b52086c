// Stand-in (stubs/server): part of the one program that replaces the app's server and the enrolment CA.
package com.tellafen.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * The app server's account actions (server_base_url): certificate login, getUser, getVerifyCode and
 * regUntil (a company with its administrator). An account is linked to a certificate by the certificate
 * subject's GIVENNAME (account field "certcn").
 */
public final class Accounts {
    private Accounts() {
    }

    static void register(Api app) {
        Store s = app.store;
        app.on("login", r -> {
            X509Certificate cert;
            try {
                cert = Ca.cert(Ca.unb64(r.need("cert", "缺少证书")));
            } catch (Api.Fail f) {
                throw f;
            } catch (Exception e) {
                throw new Api.Fail("证书格式错误");
            }
            Map<String, Object> issued = s.find("certs", "serial", cert.getSerialNumber().toString(16));
            if (!Ca.issuedHere(cert) || issued == null || "revoked".equals(issued.get("state")))
                throw new Api.Fail("证书无效或已作废");
            if (!Ca.verify(cert, r.get("random").getBytes(StandardCharsets.UTF_8), r.get("randomsign")))
                throw new Api.Fail("签名验证失败");
            String certcn = Ca.givenName(cert);
            Map<String, Object> bound = certcn.isEmpty() ? null : s.find("accounts", "certcn", certcn);
            if (!r.get("username").isEmpty()) {
                Map<String, Object> acct = account(s, r);
                if (!Json.str(acct, "certcn").isEmpty() && !certcn.equals(acct.get("certcn")))
                    throw new Api.Fail("该账号已绑定其他证书，请联系管理员解绑！");
                if (bound != null && bound != acct) throw new Api.Fail("该证书已绑定其他账号");
                acct.put("certcn", certcn);
                bound = acct;
            }
            Map<String, Object> session = r.newSession();
            session.put("userid", bound == null ? "-1" : bound.get("id"));
            session.put("certcn", certcn);
            return Json.map("userid", session.get("userid"));
        });
        app.on("getUser", r -> {
            Map<String, Object> acct = account(s, r);
            Map<String, Object> div = s.find("companies", "id", acct.get("divid"));
            return Json.map("userid", acct.get("id"), "name", acct.get("name"), "mobilephone", acct.get("mobilephone"),
                    "identitycard", acct.get("identitycard"), "certcn", acct.get("certcn"),
                    "projectid", Json.str(div, "projectid"), "divname", Json.str(div, "name"));
        });
        app.on("getVerifyCode", r -> {
            String phone = r.need("mobilephone", "请填写手机号码");
            Map<String, Object> vc = s.find("verifycodes", "mobilephone", phone);
            if (vc == null) vc = s.insert("verifycodes", Json.map("mobilephone", phone));
            vc.put("code", Sms.code());
            Sms.send(phone, "注册验证码：" + vc.get("code"));
            return null;
        });
        app.on("regUntil", r -> {
            String divname = r.need("divname", "请填写单位名称"), phone = r.need("mobilephone", "请填写手机号码");
            String username = r.need("username", "请填写用户名"), password = r.need("password", "请填写密码");
            String realname = r.need("realname", "请填写真实姓名"), scertcn = r.get("scertcn").trim();
            Map<String, Object> vc = s.find("verifycodes", "mobilephone", phone);
            if (vc == null || !r.get("code").trim().equals(vc.get("code"))) throw new Api.Fail("验证码错误");
            if (s.find("companies", "name", divname) != null) throw new Api.Fail("该单位已注册");
            if (!scertcn.isEmpty() && (Enroll.current(s, scertcn, "sign") == null || s.find("accounts", "certcn", scertcn) != null))
                throw new Api.Fail("证书无效或已绑定其他账号");
            s.table("verifycodes").remove(vc);
            Map<String, Object> div = s.insert("companies", Json.map("name", divname, "projectid", s.meta().get("projectid")));
            Map<String, Object> dept = s.insert("depts", Json.map("divid", div.get("id"), "parentid", "", "name", divname));
            Map<String, Object> acct = s.addAccount(Json.str(div, "id"), Json.str(dept, "id"), username, password, realname, phone, "");
            acct.put("admin", "1");
            String acceptNo = "";
            if (scertcn.isEmpty()) {
                Map<String, Object> a = Enroll.apply(s, Enroll.NEW, Json.map(
                        "ProjectID", Json.str(div, "projectid"), "DivID", divname, "UserName", realname,
                        "OperatorName", realname, "OperatorPhone", phone), true);
                acceptNo = Json.str(a, "acceptno");
                scertcn = Json.str(a, "certcn");
            }
            acct.put("certcn", scertcn);
            return Json.map("divid", div.get("id"), "acceptno", acceptNo);
        });
    }

    /** The account of divid + username (sent URL-encoded once more by some screens) + password. */
    private static Map<String, Object> account(Store s, Req r) throws Api.Fail {
        String name = r.get("username").trim();
        try {
            name = URLDecoder.decode(name, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not encoded a second time
        }
        for (Map<String, Object> a : s.findAll("accounts", "divid", r.get("divid").trim()))
            if (name.equals(a.get("username")) && r.get("password").equals(a.get("password"))) return a;
        throw new Api.Fail("用户名、密码或单位编号错误");
    }
}
