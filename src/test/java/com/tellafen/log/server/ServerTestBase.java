/*
 * A base for Robolectric tests that run the app's server code against an in-process HTTP server.
 * Before each test, Main.start boots that server over a fresh temporary folder, and both client
 * managers are pointed at the two ports it returns; after each test the server is stopped. The
 * helpers follow the same sign-up path as the screens: request an SMS code, register, invite,
 * apply for and install a certificate, then log in by signing a random string. The fields divid,
 * certB64 and keys hold the current identity, so login and sign only work after signIn or as has
 * set them.
 */
package com.tellafen.log.server;

import com.tellafen.crypto.enroll.server.request.CertInstallRequest;
import com.tellafen.log.App;
import com.tellafen.log.server.request.GetVerifyCodeRequest;
import com.tellafen.log.server.request.InviteUserRequest;
import com.tellafen.log.server.request.LoginRequest;
import com.tellafen.log.server.request.RegUntilRequest;
import com.tellafen.log.server.response.RegUntilResponse;
import com.tellafen.server.Main;
import com.tellafen.server.Sms;

import java.nio.charset.Charset;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Starts the replacement server in-process and aims ServerManager at it; signs users in as the screens do. */
@RunWith(RobolectricTestRunner.class)
@Config(application = App.class)
public abstract class ServerTestBase {
    /**
     * Each test gets a new folder, which is passed to Main.start as the server's data root, so
     * stored data and files from one test never reach the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected App app;
    protected ServerManager sm;
    protected com.tellafen.crypto.enroll.server.ServerManager ca;
    /**
     * divid is set by registerAdmin and sent with every login; certB64 is the current user's
     * certificate, replaced by each signIn and each as.
     */
    protected String divid, certB64;
    /**
     * The current user's key pair; sign uses its private key, so the signature always matches the
     * certificate in certB64.
     */
    protected KeyPair keys;
    /**
     * Maps a userid to {certificate Base64, KeyPair}; signIn fills it and as reads it, and as on a
     * userid that is not here fails with a NullPointerException.
     */
    private final Map<String, Object[]> users = new HashMap<String, Object[]>();

    @Before
    public void startServer() throws Exception {
        // p[0] is used as the app server's port and p[1] as the enrolment server's port.
        int[] p = Main.start(0, 0, tmp.getRoot());
        app = (App) RuntimeEnvironment.getApplication();
        sm = ServerManager.getManager(app);
        sm.setBaseUrl("http://127.0.0.1:" + p[0]);
        ca = com.tellafen.crypto.enroll.server.ServerManager.getManager(app, "http://127.0.0.1:" + p[1]);
    }

    @After
    public void stopServer() {
        Main.stop();
    }

    /**
     * Takes the last six characters of the newest SMS to phone as the code; a text ending
     * "：482913" gives "482913".
     */
    static String code(String phone) {
        String text = Sms.last(phone);
        return text.substring(text.length() - 6);
    }

    /** Registers a company with administrator "admin"/"pw" and signs the administrator in; returns the userid. */
    protected String registerAdmin(String company) throws Exception {
        GetVerifyCodeRequest v = new GetVerifyCodeRequest();
        v.setMobilePhone("13800000001");
        sm.getVerifyCode(v);
        RegUntilRequest f = new RegUntilRequest();
        f.setCode(code("13800000001"));
        f.setDivname(company);
        f.setMobilephone("13800000001");
        f.setPassword("pw");
        f.setRealname("管理员");
        f.setUsername("admin");
        RegUntilResponse r = sm.regUntil(f);
        divid = r.getDivid();
        // The check code for the admin's certificate is today's date formatted as two-digit day,
        // month and year. No username is passed, so the login identifies the admin by the
        // certificate alone.
        return signIn(r.getAcceptNo(), new SimpleDateFormat("ddMMyy").format(new Date()), null, null);
    }

    /** Invites a colleague (must be signed in), who gets a certificate and binds it at login; returns the userid. */
    protected String addColleague(String name, String phone) throws Exception {
        // c holds {acceptNo, check code, password}; logging in with the phone number as the
        // username binds the new certificate to the invited account.
        String[] c = newColleague(name, phone);
        return signIn(c[0], c[1], phone, c[2]);
    }

    /** Invites a colleague and applies for a certificate: {acceptNo, check code, password}. */
    protected String[] newColleague(String name, String phone) throws Exception {
        InviteUserRequest i = new InviteUserRequest();
        i.setNames(name);
        i.setMobilephones(phone);
        // The invite runs in the current session, so a user must already be signed in.
        sm.inviteUser(i);
        // The invitation SMS carries the password after its last full-width colon '：', and
        // everything after that colon is taken as the password.
        String password = Sms.last(phone).substring(Sms.last(phone).lastIndexOf('：') + 1);
        MultipartEntity form = new MultipartEntity();
        form.addPart("businesstype", new StringBody("04"));
        // Only the name is given an explicit UTF-8 charset, because it may be Chinese; the other
        // parts use StringBody's default.
        form.addPart("UserName", new StringBody(name, Charset.forName("UTF-8")));
        form.addPart("OperatorPhone", new StringBody(phone));
        String acceptNo = ca.certApply(form).getAcceptNo();
        // This must come after the invitation SMS has been read, because code(phone) next reads
        // the newest SMS to the same phone, which by then is the check code.
        ca.getCkeckCode(acceptNo);
        return new String[]{acceptNo, code(phone), password};
    }

    /** Installs a certificate for the application and logs in with it (binding it when a username is given). */
    protected String signIn(String acceptNo, String checkCode, String username, String password) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        // Each sign-in creates a new 1024-bit RSA pair and replaces keys; the old pair survives
        // only in users.
        keys = g.generateKeyPair();
        CertInstallRequest c = new CertInstallRequest();
        c.setAcceptNo(acceptNo);
        c.setCheckCode(checkCode);
        c.setCertType("1");
        c.setKeyType("123");
        c.setSignAlgorithm("0");
        // Builds a PKCS#10 request for subject CN=t,C=CN carrying the new public key, signs it
        // with the private key using SHA1withRSA, and sends its DER bytes in Base64.
        c.setCertReq(Base64.getEncoder().encodeToString(new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=t,C=CN"),
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA1withRSA").build(keys.getPrivate())).getEncoded()));
        certB64 = ca.certInstall(c).getSignCert();
        String userId = login(username, password);
        // The pair is stored under the id that login returns, so a certificate that is not linked
        // is stored under "-1".
        users.put(userId, new Object[]{certB64, keys});
        return userId;
    }

    /** Logs in again as a user signed in before. */
    protected void as(String userId) throws Exception {
        certB64 = (String) users.get(userId)[0];
        keys = (KeyPair) users.get(userId)[1];
        // A login with no username opens a new session identified only by the certificate restored
        // above.
        login(null, null);
    }

    /**
     * Sends the current certificate, a fixed random string and that string's signature, plus
     * divid. Returns the userID, which SignInTest shows is "-1" when the certificate is linked to
     * no account.
     */
    protected String login(String username, String password) throws Exception {
        LoginRequest f = new LoginRequest();
        f.setCert(certB64);
        f.setRandom("3f9a1c");
        f.setRandomsign(sign("3f9a1c"));
        f.setUsername(username);
        f.setPassword(password);
        f.setDivid(divid);
        return sm.login(f).getUserID();
    }

    protected String sign(String text) throws Exception {
        Signature s = Signature.getInstance("SHA1withRSA");
        s.initSign(keys.getPrivate());
        // getBytes uses the platform charset, which gives the same bytes as UTF-8 for the ASCII
        // random string.
        s.update(text.getBytes());
        return Base64.getEncoder().encodeToString(s.sign());
    }
}
