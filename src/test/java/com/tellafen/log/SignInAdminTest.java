/*
 * Checks administrator registration. After the shared sign-in, the server account is an admin of
 * the test division, and its id and certificate name are saved in config. The signing
 * certificate's given name matches that name, and the stored certificate password decrypts to the
 * PIN. A second test feeds the form a bad phone number, a too-simple password and a mismatched
 * confirmation, each refused with a toast, and finds no company created.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.tellafen.crypto.util.DES;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.server.Main;

import java.util.Map;

import org.junit.Test;

public class SignInAdminTest extends AppTestBase {
	// 管理员注册：手机验证码、单位、管理员、密码 → 按日期校验码签发证书 → 签名登录 → 主界面
	@Test
	public void adminRegistersCompany() throws Exception {
		signIn();
		synchronized (Main.store()) {
			Map<String, Object> admin = Main.store().find("accounts", "username", "admin");
			assertEquals("1", admin.get("admin"));
			assertEquals(divid, admin.get("divid"));
			assertEquals(admin.get("id"), ConfigUtil.getString(app, "config", "userId"));
			assertEquals(admin.get("certcn"), ConfigUtil.getString(app, "config", "certCN"));
		}
		assertEquals(ConfigUtil.getString(app, "config", "certCN"), app.getSignCert().getSubjectDN().getItem("GIVENNAME", 0));
		assertEquals(PIN, DES.decrypt(ConfigUtil.getString(app, "config", "cert_pwd")));
	}

	// 注册页的检查：手机号格式、密码长度、两次密码一致
	@Test
	public void formChecks() throws Exception {
		// Opens the login screen and taps its register-admin button.
		click(open(new android.content.Intent(app, LoginActivity.class)), R.id.bt_registadmin);
		Activity reg = next(AdminRegisterActivity.class);
		type(reg, R.id.et_phonenum, "2380000000");
		click(reg, R.id.btn_getcaptcha);
		assertEquals("手机号码填写不正确", toast());
		type(reg, R.id.et_adminname, "admin");
		type(reg, R.id.et_adminPWD, "12345");
		type(reg, R.id.et_readminPWD, "12345");
		type(reg, R.id.et_campany, "快办科技");
		type(reg, R.id.et_realname, "管理员");
		type(reg, R.id.et_captcha, "123456");
		click(reg, R.id.bt_adminregister);
		assertEquals("密码过于简单", toast());
		type(reg, R.id.et_adminPWD, "pw123456");
		click(reg, R.id.bt_adminregister);
		assertEquals("两次密码不一致", toast());
		// The refused form leaves no company of that name in the store.
		synchronized (Main.store()) {
			assertNull(Main.store().find("companies", "name", "快办科技"));
		}
	}
}
