/*
 * Robolectric tests of enrolling a new user: an account exists on the server but the phone holds
 * no certificate, so the app applies for one, asks for the SMS check code, then signs in with the
 * new certificate. newUserForm creates a company, a department and an account straight in the
 * store, then fills the new-user form; apply submits it with the unit id and checks the check-code
 * alert; enterCode finishes and checks the saved config. apply relies on newUserForm having set
 * divid, and enterCode on apply having made an application.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.tellafen.crypto.util.DES;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StorageUtil;
import com.tellafen.server.Main;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignInNewUserTest extends AppTestBase {
	private static final String PHONE = "13900000002";

	/** A company whose administrator made an account for 张三 (on another phone); this phone has no certificate. */
	private LoginActivity newUserForm() throws Exception {
		synchronized (Main.store()) {
			Map<String, Object> div = new HashMap<String, Object>();
			div.put("name", "快办科技");
			div.put("projectid", Main.store().meta().get("projectid"));
			// divid is the inherited field, overwritten here so that apply types this new
			// company's id.
			divid = (String) Main.store().insert("companies", div).get("id");
			Map<String, Object> dept = new HashMap<String, Object>();
			dept.put("divid", divid);
			dept.put("parentid", "");
			dept.put("name", "快办科技");
			// The phone number serves as both username and mobile number; enterCode finds the
			// account again by that username.
			Main.store().addAccount(divid, (String) Main.store().insert("depts", dept).get("id"), PHONE, PIN, "张三", PHONE, "");
		}
		launch();
		LoginActivity login = next(LoginActivity.class);
		click(login, R.id.bt_registnewuser);
		type(login, R.id.et_username, PHONE);
		type(login, R.id.et_password, PIN);
		return login;
	}

	private void apply(LoginActivity login) throws Exception {
		type(login, R.id.et_divid, divid);
		click(login, R.id.bt_login);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The alert must match the string resource formatted with the given argument exactly.
		assertEquals(app.getString(R.string.alert_checkcode, "0002"), shadowOf(d).getMessage().toString());
	}

	private void enterCode(LoginActivity login) throws Exception {
		type(login, R.id.et_checkcode, sms(PHONE));
		click(login, R.id.bt_login);
		next(MainActivity.class);
		synchronized (Main.store()) {
			Map<String, Object> acct = Main.store().find("accounts", "username", PHONE);
			// userId and certCN saved on the phone must equal the account's id and the certcn the
			// server stored while binding.
			assertEquals(acct.get("id"), ConfigUtil.getString(app, "config", "userId"));
			assertEquals(acct.get("certcn"), ConfigUtil.getString(app, "config", "certCN"));
		}
		// The PIN is kept in config only in DES-encrypted form; decrypting must give back the
		// typed PIN.
		assertEquals(PIN, DES.decrypt(ConfigUtil.getString(app, "config", "cert_pwd")));
	}

	// 新用户：账号找到 → 证书申请 → 短信校验码 → 新文件设备中的证书 → 签名登录（绑定账号）→ 主界面
	@Test
	public void newUserEnrolsAndSignsIn() throws Exception {
		LoginActivity login = newUserForm();
		apply(login);
		enterCode(login);
		// The new certificate lives in a file named after the account's full name inside the app's
		// storage directory.
		assertTrue(new File(StorageUtil.getStorageFilePath(app), "张三").isFile());
		assertEquals("张三", app.getFullName());
	}

	// 单位编号为空：提示，不查询账号
	@Test
	public void emptyUnitIdIsRefused() throws Exception {
		LoginActivity login = newUserForm();
		// The unit id field is left empty, so the click must stop at the hint toast with the field
		// still shown.
		click(login, R.id.bt_login);
		assertEquals(app.getString(R.string.hint_unitid), toast());
		assertTrue(login.findViewById(R.id.et_divid).isShown());
	}

	// 未完成的申请在重新启动后继续：校验码界面，重新获取校验码后下载证书并登录
	@Test
	public void pendingApplicationSurvivesRestart() throws Exception {
		apply(newUserForm());
		restart();
		LoginActivity login = next(LoginActivity.class);
		assertTrue(login.findViewById(R.id.et_checkcode).isShown());
		// After a restart the check-code screen comes back with login disabled until a new code is
		// requested through bt_regist.
		assertFalse(login.findViewById(R.id.bt_login).isEnabled());
		click(login, R.id.bt_regist);
		enterCode(login);
	}

	// 申请等待审核时重新申请：填表后向CA提交新的申请，保存新的受理号
	@Test
	public void reapplyMakesNewApplication() throws Exception {
		LoginActivity login = newUserForm();
		apply(login);
		String first = ConfigUtil.getString(app, "config", "acceptNo");
		synchronized (Main.store()) {
			// Status "1" puts the pending application into the state in which the app shows
			// alert_waitcheck.
			Main.store().find("applications", "acceptno", first).put("status", "1");
		}
		click(login, R.id.bt_regist);
		assertEquals(app.getString(R.string.alert_waitcheck), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// From the waiting alert the user goes back to the form, so username and PIN are typed
		// again before applying.
		click(login, R.id.bt_login);
		type(login, R.id.et_username, PHONE);
		type(login, R.id.et_password, PIN);
		apply(login);
		// A second application must replace the saved acceptNo.
		assertNotEquals(first, ConfigUtil.getString(app, "config", "acceptNo"));
	}

	// 账号已绑定其他证书：提示，不申请
	@Test
	public void accountBoundElsewhereIsRefused() throws Exception {
		signIn();
		LoginActivity login = signOut();
		click(login, R.id.bt_regist);
		type(login, R.id.et_username, "admin");
		type(login, R.id.et_password, PIN);
		type(login, R.id.et_divid, divid);
		// The admin account already holds the certificate from signIn, so the application is
		// refused and no acceptNo is saved.
		click(login, R.id.bt_login);
		assertEquals("该账号已绑定其他证书，请联系管理员解绑！", errorTip(login));
		assertNull(ConfigUtil.getString(app, "config", "acceptNo"));
	}
}
