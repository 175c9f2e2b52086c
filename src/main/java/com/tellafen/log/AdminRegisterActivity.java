/*
 * Drives administrator sign-up: the validated form is sent to the server, and the reply leads
 * either to login with a certificate passed in through the Intent or to enrolling a new
 * certificate into a freshly created file device first. Work runs as chained Task objects:
 * regUntilTask submits downloadCertTask or calls login(), and downloadCertTask also ends in
 * login(), which submits loginTask. The tasks share state through fields, not parameters:
 * checkInput fills the form strings, regUntilTask sets divid and acceptNo, downloadCertTask sets
 * certFile, the certificates and certPassword, and loginTask reads them. A countdown task disables
 * the verification-code button while getcodeTask requests the code.
 */
package com.tellafen.log;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.util.DES;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.GetVerifyCodeRequest;
import com.tellafen.log.server.request.LoginRequest;
import com.tellafen.log.server.request.RegUntilRequest;
import com.tellafen.log.server.response.LoginResponse;
import com.tellafen.log.server.response.RegUntilResponse;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.DateUtil;
import com.tellafen.log.util.StorageUtil;
import com.tellafen.log.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * 管理员注册
 */
public class AdminRegisterActivity extends BaseActivity {

	private EditText etAdminName;
	private EditText etAdminPWD;
	private EditText etReAdminPWD;
	private EditText etPhoneNum;
	private EditText etCampany;
	private EditText etRealName;
	private EditText etCaptcha;
	private Button registerButton;
	private Button getcaptchaButton;

	public static final int REGIST_ADMIN = 101;
	/**
	 * Trimmed copies of the form fields, filled by checkInput (phoneNum also by the captcha
	 * button) and read by the background tasks.
	 */
	private String phoneNum;
	private String adminPWD;
	private String adminName;
	private String campany;
	private String realname;
	private String rePWD;
	private String captcha;

	/**
	 * Signing certificate used by loginTask; set by downloadCertTask, or by login() from the
	 * application when still null.
	 */
	private Cert choseCert;
	/**
	 * A non-empty certCN is sent with the registration and makes regUntilTask log in directly
	 * instead of downloading a certificate.
	 */
	private String certCN;
	private String certPassword;

	private Cert encryptCert;// 加密证书

	private ProviderManager mProviderManager;
	// 在线签发工具
	private OnlineEnroll enroll;
	/**
	 * Set from the registration reply; downloadCertTask is only submitted when it is non-empty.
	 */
	private String divid;// 用户的标示
	private String acceptNo;// 签发服务返回接受码
	/**
	 * Name of the new certificate store; RegistDeviceSelect compares device labels with it, so it
	 * must be set before selectDevice runs.
	 */
	private File certFile;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.admin_register);
		etAdminName = (EditText) findViewById(R.id.et_adminname);
		etAdminPWD = (EditText) findViewById(R.id.et_adminPWD);
		etReAdminPWD = (EditText) findViewById(R.id.et_readminPWD);
		etPhoneNum = (EditText) findViewById(R.id.et_phonenum);
		etCampany = (EditText) findViewById(R.id.et_campany);
		etRealName = (EditText) findViewById(R.id.et_realname);
		etCaptcha = (EditText) findViewById(R.id.et_captcha);
		registerButton = (Button) findViewById(R.id.bt_adminregister);
		getcaptchaButton = (Button) findViewById(R.id.btn_getcaptcha);
		enroll = new OnlineEnroll(mContext, mApplication
				.getProperty("online_url"));
		divid = null;
		acceptNo = null;

		// Both extras may be absent, leaving certCN and certPassword null, which sends
		// registration down the certificate-download path.
		Intent i = getIntent();
		certCN = i.getStringExtra("certcn");
		certPassword = i.getStringExtra("certPassword");

	}

	@Override
	protected void initContent() {
		super.initContent();
		// If the provider manager cannot be obtained the error is only printed and
		// mProviderManager stays null.
		try {
			mProviderManager = getProviderManager();
		} catch (CryptoException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each task is one field instance, so it is resubmitted only when not running or
				// already finished, which keeps repeated taps from queuing a second registration.
				if (checkInput() && (!regUntilTask.isRunning()
						|| regUntilTask.isFinished())) {
					TaskManager.getManager().submit(regUntilTask);
				}
			}

		});

		getcaptchaButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Only an 11-character string starting with 1 passes, measured before trimming;
				// the trimmed value is stored for getcodeTask.
				if (!StringUtil.isNullOrEmpty(etPhoneNum.getText().toString())
						&& etPhoneNum.getText().toString().length() == 11
						&& etPhoneNum.getText().toString().startsWith("1")) {
					phoneNum = etPhoneNum.getText().toString().trim();

					// The countdown disables the button in onBegin, which blocks further taps
					// until it finishes.
					TaskManager.getManager().submit(recountTask);
					if (!getcodeTask.isRunning() || getcodeTask.isFinished()) {
						TaskManager.getManager().submit(getcodeTask);
					}
				} else {
					Toast.makeText(mContext, "手机号码填写不正确", Toast.LENGTH_LONG)
							.show();
				}
			}

		});

	}

	/**
	 * 检查输入，并将输入内容保存到类变量
	 */
	private boolean checkInput() {
		// Checks run in order and only the first failing one is shown as a toast.
		boolean flag = false;
		if (StringUtil.isNullOrEmpty(etAdminName.getText().toString())) {
			Toast.makeText(mContext, "请输入用户名", Toast.LENGTH_LONG).show();
		} else if (StringUtil.isNullOrEmpty(etAdminPWD.getText().toString())) {
			Toast.makeText(mContext, "请输入密码", Toast.LENGTH_LONG).show();
		} else if (StringUtil.isNullOrEmpty(etReAdminPWD.getText().toString())) {
			Toast.makeText(mContext, "请输入确认密码", Toast.LENGTH_LONG).show();
		} else if (StringUtil.isNullOrEmpty(etCampany.getText().toString())) {
			Toast.makeText(mContext, "请输入公司名称", Toast.LENGTH_LONG).show();
		} else if (StringUtil.isNullOrEmpty(etRealName.getText().toString())) {
			Toast.makeText(mContext, "请输入您的姓名", Toast.LENGTH_LONG).show();
		} else if (etAdminPWD.getText().toString().length() <= 5) {
			Toast.makeText(mContext, "密码过于简单", Toast.LENGTH_LONG).show();
		} else if (!etAdminPWD.getText().toString()
				.equals(etReAdminPWD.getText().toString())) {
			Toast.makeText(mContext, "两次密码不一致", Toast.LENGTH_LONG).show();
		} else if (StringUtil.isNullOrEmpty(etCaptcha.getText().toString())) {
			Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_LONG).show();
		} else {
			// Values are trimmed when stored, so the tasks send trimmed text although validation
			// saw the raw text.
			phoneNum = etPhoneNum.getText().toString().trim();
			adminName = etAdminName.getText().toString().trim();
			adminPWD = etAdminPWD.getText().toString().trim();
			rePWD = etReAdminPWD.getText().toString().trim();
			campany = etCampany.getText().toString().trim();
			realname = etRealName.getText().toString().trim();
			captcha = etCaptcha.getText().toString().trim();
			flag = true;
		}
		return flag;
	}

	/**
	 * 准备证书并提交登录任务
	 */
	private void login() {
		// The application's certificates are used only when none were set by downloadCertTask, so
		// a freshly enrolled certificate takes precedence.
		if (encryptCert == null) {
			encryptCert = mApplication.getEncryptCert();
		}
		if (choseCert == null) {
			try {
				choseCert = mApplication.getSignCert();
			} catch (Exception e) {
				e.printStackTrace();
				showErrorTip(e.getMessage());
				return;
			}
		}
		if (!loginTask.isRunning() || loginTask.isFinished()) {
			TaskManager.getManager().submit(loginTask);
		}
	}

	// 点击获取验证码
	Task getcodeTask = new Task() {
		private GetVerifyCodeRequest form;

		@Override
		protected int doBackground() throws Exception {
			// Sends the phoneNum stored by the captcha button handler.
			form = new GetVerifyCodeRequest();
			form.setMobilePhone(phoneNum);
			ServerManager.getManager(mContext).getVerifyCode(form);
			return RESULT_SUCCESS;
		}

	};

	// 点击注册

	Task regUntilTask = new Task() {
		private RegUntilRequest form;

		@Override
		protected void onBegin() {
			startLoading("注册中，请稍候");
		}

		@Override
		protected int doBackground() throws Exception {
			// This empty response is replaced by the server's reply below.
			RegUntilResponse response = new RegUntilResponse();
			form = new RegUntilRequest();
			form.setCode(captcha);
			form.setDivname(campany);
			form.setMobilephone(phoneNum);
			form.setPassword(adminPWD);
			form.setRealname(realname);
			form.setUsername(adminName);
			// 已有证书CN时一并提交
			if (certCN != null && !"".equals(certCN)) {
				form.setScertcn(certCN);
			}

			response = ServerManager.getManager(mContext).regUntil(form);
			// divid gates the certificate download in onSuccess; acceptNo is the acceptance code
			// later passed to enroll.doNew.
			divid = response.getDivid();
			acceptNo = response.getAcceptNo();
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			stopLoading();
			// 已有证书CN时直接登录，否则下载证书
			if (certCN != null && !"".equals(certCN)) {
				login();
			} else {

				// With no certCN and an empty divid, nothing further happens after registration.
				if (divid != null && !"".equals(divid)) {
					if (!downloadCertTask.isRunning()
							|| downloadCertTask.isFinished()) {
						TaskManager.getManager().submit(downloadCertTask);
					}

				}
			}
		}

		@Override
		protected void onException(Exception e) {
			super.onException(e);
			stopLoading();
			showErrorTip(e);
		}

	};

	Task recountTask = new Task() {
		@Override
		protected void onBegin() {
			super.onBegin();
			getcaptchaButton.setEnabled(false);
			// Shows (60) at once instead of waiting for the first progress tick.
			getcaptchaButton.setText(getString(R.string.btn_reget, "(60)"));

		}

		@Override
		protected int doBackground() throws Exception {
			int resultCode = RESULT_SUCCESS;
			// Ticks once per second and checks for cancellation before each tick.
			int count = 60;
			while (count > 0) {
				if (isCanceled()) {
					resultCode = RESULT_CANCELED;
					break;
				}
				// Post-decrement publishes the current count, so values run from 60 down to 1.
				publishProgress(count--, 1);
				Thread.sleep(1000);
			}
			return resultCode;
		}

		@Override
		protected void onProgress(int value, int max) {
			super.onProgress(value, max);
			getcaptchaButton.setText(getString(R.string.btn_reget, "(" + value
					+ ")"));
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			getcaptchaButton.setEnabled(true);
			// An empty argument restores the label without a count.
			getcaptchaButton.setText(getString(R.string.btn_reget, ""));
		}

	};

	/**
	 * 下载证书
	 */
	Task downloadCertTask = new Task() {
		@Override
		protected void onBegin() {
			super.onBegin();
			startLoading(getString(R.string.wait_login));
		}

		@Override
		protected int doBackground() throws Exception {
			// From the ddMMyyyy string, the day and month digits plus the last two year digits
			// form a six-character ddMMyy check code for enroll.doNew.
			String datecode = DateUtil.formatDate("ddMMyyyy");
			String checkCode = datecode.substring(0, 4);
			checkCode += datecode.substring(6, 8);
			String fileName = realname;
			// 本地已存在同名文件时，在文件名后加上数字
			certFile = new File(StorageUtil.getStorageFilePath(mContext) + "/"
					+ fileName);
			int i = 1;
			// When a file named after realname exists, realname1, realname2 and so on are tried,
			// and the first free name is kept.
			while (certFile.exists()) {
				String tempName = fileName + i;
				certFile = new File(StorageUtil.getStorageFilePath(mContext)
						+ "/" + tempName);
				i++;
			}
			fileName = certFile.getName();
			// A BKS file device on the SD card is created under that name and formatted with the
			// administrator password, which therefore becomes the store's password.
			mProviderManager.createFileDevice(fileName, FileType.BKS,
					ProviderManager.FileDevicePosition.SDCard).format(adminPWD,
					fileName);

			// The provider is reset before selecting, and RegistDeviceSelect picks the device
			// whose label equals certFile's name.
			mProviderManager.reset();
			Device newDevice = mProviderManager.selectDevice(true,
					new RegistDeviceSelect());
			newDevice.login(adminPWD);
			// doNew receives the unlocked device; afterwards the first signing and encryption
			// certificates are read from it.
			enroll.doNew(acceptNo, newDevice, checkCode, realname);
			choseCert = newDevice.getSignCert(0);
			encryptCert = newDevice.getEncryptCert(0);
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			stopLoading();
			// 新证书以管理员注册时设置的密码保护
			certPassword = adminPWD;
			if (adminPWD != null && !"".equals(adminPWD)) {
				try {
					adminPWD = DES.decrypt(adminPWD);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// login() keeps these certificates because they are now non-null.
			login();

		}

		@Override
		protected void onException(Exception e) {
			super.onException(e);
			stopLoading();
			showErrorTip(e);
		}

	};

	/**
	 * 登录到服务器
	 */
	Task loginTask = new Task() {
		private LoginResponse response;

		@Override
		protected void onBegin() {
			startLoading(getString(R.string.wait_login));
		}

		@Override
		protected int doBackground() throws Exception {
			// Unlocks the certificate's device with certPassword, which is either the Intent extra
			// or the password set by downloadCertTask.
			choseCert.getContainer().getDevice().login(certPassword);
			// certCN is replaced by the first GIVENNAME item of the subject, and this value is
			// what gets saved to config.
			certCN = choseCert.getSubjectDN().getItem("GIVENNAME", 0);
			// A six-character prefix of a random UUID is signed with SHA1WithRSA, so the request
			// carries the random text, its Base64 signature and the Base64 certificate.
			String random = UUID.randomUUID().toString().substring(0, 6);
			String signature = choseCert.createSigner("SHA1WithRSA").signB64(
					random.getBytes());
			LoginRequest form = new LoginRequest();
			form.setRandom(random);
			form.setRandomsign(signature);
			form.setCert(choseCert.getCertB64());
			// If the package lookup fails, the version is left unset and login continues.
			PackageInfo packageInfo;
			try {
				PackageManager packageManager = getPackageManager();
				packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
				form.setPackageVersion(packageInfo.versionName);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}

			response = ServerManager.getManager(mContext).login(form);
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			String userID = response.getUserID();
			// A userID of "-1" is treated as a rejected registration, and the activity stays open.
			if ("-1".equals(userID)) {
				stopLoading();
				Toast.makeText(mContext, "注册错误，请联系管理员", Toast.LENGTH_LONG).show();
			} else {

				try {
					// Saving errors are only printed; navigation to MainActivity still happens,
					// and the certificate password is stored DES-encrypted.
					ConfigUtil.putString(mContext, "config", "userId", userID);
					ConfigUtil.putString(mContext, "config", "certCN", certCN);
					ConfigUtil.putString(mContext, "config", "cert_pwd",
							DES.encrypt(certPassword));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 进入首页
				Intent intent = new Intent(mContext, MainActivity.class);
				AdminRegisterActivity.this.startActivity(intent);
				// finish removes this screen so Back does not return to registration.
				AdminRegisterActivity.this.finish();
			}
		}

		@Override
		protected void onException(Exception e) {
			stopLoading();
			// On any failure the session is logged out and certPassword cleared; a
			// PasswordException shows its message text, other exceptions go through the generic
			// tip.
			mApplication.logout();
			certPassword = null; // 清空密码
			if (e instanceof PasswordException) {
				showErrorTip(e.getMessage());
			} else {
				showErrorTip(e);
			}
		}
	};

	/**
	 * 设备选择器（注册过程）
	 */
	class RegistDeviceSelect implements DeviceSelect {

		@Override
		public int select(List<Device> devices) throws CancelException {
			try {
				for (int i = 0; i < devices.size(); ++i) {
					Device d = devices.get(i);
					String label = d.getDeviceInfo().getLabel();
					if (certFile.getName().equals(label)) {
						return i;
					}
				}
			} catch (DeviceException e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		public void setContext(Context context) {

		}

	}

}
