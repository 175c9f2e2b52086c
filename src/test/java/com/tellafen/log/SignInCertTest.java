/*
 * Robolectric tests of signing in with the certificate already on the phone and its PIN, against a
 * server whose store the tests read and edit directly. Each test drives LoginActivity through
 * AppTestBase helpers, then checks the screen reached, the saved config values and the server's
 * account rows. unboundCert builds the case where the certificate is no longer tied to an account,
 * which the binding and admin-registration tests start from. Every access to Main.store() is made
 * inside synchronized on that store object.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tellafen.crypto.util.DES;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.server.Main;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignInCertTest extends AppTestBase {
	/** The administrator's certificate, unbound from its account on the server (as an administrator's unbinding does); PIN typed. */
	private LoginActivity unboundCert() throws Exception {
		signIn();
		// The store object is used as its own lock, the same lock every test here takes before
		// touching rows.
		synchronized (Main.store()) {
			// With certcn emptied, the admin account no longer holds this certificate, so the next
			// sign-in with it is expected to show the registration choices, as the assertion below
			// checks.
			Main.store().find("accounts", "username", "admin").put("certcn", "");
		}
		LoginActivity login = signOut();
		type(login, R.id.et_password, PIN);
		click(login, R.id.bt_login);
		assertTrue(login.findViewById(R.id.bt_registadmin).isShown());
		return login;
	}

	// 选择手机上的证书，输入PIN码登录 → 主界面，保存userId/certCN/cert_pwd
	@Test
	public void certificateAndPinSignIn() throws Exception {
		signIn();
		// Both values are read before switching users, so the asserts prove that switchTo with the
		// administrator's display name leaves userId and certCN as they were.
		String userId = app.getUserID(), certCN = ConfigUtil.getString(app, "config", "certCN");
		switchTo("管理员");
		assertEquals(userId, ConfigUtil.getString(app, "config", "userId"));
		assertEquals(certCN, ConfigUtil.getString(app, "config", "certCN"));
	}

	// PIN码错误：显示错误，不进入主界面
	@Test
	public void wrongPinShowsError() throws Exception {
		signIn();
		LoginActivity login = signOut();
		// Any PIN other than PIN must be rejected by the certificate SDK before a request leaves
		// the phone.
		type(login, R.id.et_password, "654321");
		click(login, R.id.bt_login);
		assertEquals("数字证书密码错误", errorTip(login));
		assertNull(shadowOf(app).getNextStartedActivity());
		// certCN is expected to stay unset after the sign-out and the failed attempt.
		assertNull(ConfigUtil.getString(app, "config", "certCN"));
	}

	// 启动时保存的PIN码错误：登录页显示SDK的提示
	@Test
	public void wrongSavedPinAtStartShowsError() throws Exception {
		signIn();
		// The wrong PIN is saved DES-encrypted, the form enterCode in SignInNewUserTest decrypts,
		// so the saved sign-in at the next start uses it.
		ConfigUtil.putString(app, "config", "cert_pwd", DES.encrypt("654321"));
		restart();
		// The saved sign-in still opens MainActivity first; the failure then leads to
		// LoginActivity carrying the SDK's error text.
		next(MainActivity.class);
		assertEquals("数字证书密码错误", errorTip(next(LoginActivity.class)));
	}

	// 绑定时账号密码错误：显示服务端的提示，登录提示框关闭
	@Test
	public void refusedBindingClosesLoadingDialog() throws Exception {
		LoginActivity login = unboundCert();
		click(login, R.id.bt_registnewuser);
		type(login, R.id.et_username, "admin");
		// A wrong account password makes the server refuse the binding, and the loading dialog
		// must be dismissed on that path as well, not only on success.
		type(login, R.id.et_password, "wrong");
		type(login, R.id.et_divid, divid);
		click(login, R.id.bt_login);
		assertNotNull(errorTip(login));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	// 未绑定账号的证书：绑定到账号（用户名、密码、单位编号）后登录
	@Test
	public void unboundCertificateBindsToAccount() throws Exception {
		LoginActivity login = unboundCert();
		click(login, R.id.bt_registnewuser);
		type(login, R.id.et_username, "admin");
		type(login, R.id.et_password, PIN);
		type(login, R.id.et_divid, divid);
		click(login, R.id.bt_login);
		next(MainActivity.class);
		synchronized (Main.store()) {
			// The certificate CN the app saved must be the one the server wrote into the admin
			// account.
			assertEquals(ConfigUtil.getString(app, "config", "certCN"), Main.store().find("accounts", "username", "admin").get("certcn"));
		}
	}

	// 未绑定账号的证书：以该证书注册新单位的管理员后登录
	@Test
	public void unboundCertificateRegistersAdmin() throws Exception {
		click(unboundCert(), R.id.bt_registadmin);
		AdminRegisterActivity reg = next(AdminRegisterActivity.class);
		type(reg, R.id.et_phonenum, "13800000009");
		click(reg, R.id.btn_getcaptcha);
		type(reg, R.id.et_adminname, "boss");
		type(reg, R.id.et_adminPWD, PIN);
		type(reg, R.id.et_readminPWD, PIN);
		type(reg, R.id.et_campany, "新单位");
		type(reg, R.id.et_realname, "老板");
		// The captcha is the code the sms helper yields for the number typed above, so both must
		// be the same number.
		type(reg, R.id.et_captcha, sms("13800000009"));
		click(reg, R.id.bt_adminregister);
		next(MainActivity.class);
		synchronized (Main.store()) {
			Map<String, Object> boss = Main.store().find("accounts", "username", "boss");
			// The new admin account's id becomes the signed-in user, and its certcn the
			// certificate CN saved on the phone.
			assertEquals(boss.get("id"), app.getUserID());
			assertEquals(boss.get("certcn"), ConfigUtil.getString(app, "config", "certCN"));
		}
	}
}
