/*
 * Changes the password of the device behind the user's signing certificate. On bt_confirm, onClick
 * checks the three fields in order and stops at the first failure with a toast. It then sets the
 * new password, logs out and back in with it, and stores it in encrypted form under the "cert_pwd"
 * config key.
 */
package com.tellafen.log;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.exception.SetPasswordException;
import com.tellafen.crypto.util.DES;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StringUtil;

/**
 * 更改密码页面
 * 
 */
public class ConfigPasswordActivity extends BaseActivity {

	private EditText currentPwdText;

	private EditText newPwdText;

	private EditText confirmPwdText;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.config_password);
		currentPwdText = (EditText) findViewById(R.id.et_current_pwd);
		newPwdText = (EditText) findViewById(R.id.et_new_pwd);
		confirmPwdText = (EditText) findViewById(R.id.et_confirm_pwd);
		animationQuit = true;
		initTitle("更改密码");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_confirm:
			String oldPassword = currentPwdText.getText().toString();
			String newPassword = newPwdText.getText().toString();
			String confirmPwd = confirmPwdText.getText().toString();

			if (StringUtil.isNullOrEmpty(oldPassword)) {
				alertError("请输入当前密码");
				return;
			}

			if (StringUtil.isNullOrEmpty(newPassword)) {
				alertError("请输入新密码");
				return;
			}

			if (StringUtil.isNullOrEmpty(confirmPwd)) {
				alertError("请确认新密码");
				return;
			}

			if (!confirmPwd.equals(newPassword)) {
				alertError("两次输入的密码不一致");
				return;
			}

			if (newPassword.equals(oldPassword)) {
				alertError("新旧密码不能相同");
				return;
			}

			// Example: "abc" fails as too short (3 characters), "pass-1" fails on the hyphen, and
			// "ab_12" passes.
			if (!newPassword.matches("[a-zA-Z0-9_]{4,32}")) {
				alertError("密码只能由4-32位字母、数字、下划线组成");
				return;
			}

			try {
				// 修改密码
				Cert signCert = mApplication.getSignCert();
				Device device = signCert.getContainer().getDevice();
				device.setPassword(oldPassword, newPassword);
				// 用新密码重新登录
				device.logout();
				device.login(newPassword);
				confirmQuit();
				Toast.makeText(mContext, "密码修改成功，请牢记您的新密码！", Toast.LENGTH_LONG).show();
				// 保存新密码时，需要对明文进行加密
				ConfigUtil.putString(mContext, "config", "cert_pwd", DES.encrypt(newPassword));

			} catch (SetPasswordException e) {
				// Shows the exception's detail message, and falls back to getMessage when the
				// detail is null or empty.
				if (e.getDetailMessage() == null || "".equals(e.getDetailMessage())) {
					alertError(e.getMessage());
				} else {
					alertError(e.getDetailMessage());
				}
			} catch (Exception e) {
				alertError(e.getMessage());
			}
			break;
		}
	}

	/**
	 * Every validation and failure message goes through this long toast.
	 */
	public void alertError(String message) {
		Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
	}
}
