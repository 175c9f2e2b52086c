/*
 * Runs the sign-in screen for certificate-based login, and the online enrollment flow that issues
 * a new certificate when none is usable. initContent loads the inserted signing and encryption
 * certificates in the background and then shows one of three views: the certificate picker, the
 * register choice, or the check-code entry when an enrollment number is already saved. Login signs
 * a random value with the chosen certificate and sends it to the server. Enrollment chains
 * getUserInfoTask, registCertTask, the check code, downloadCertTask and finally login(). The tasks
 * pass state to one another through the activity's fields and through the "config" store, which
 * keeps a pending application across restarts.
 */
package com.tellafen.log;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.Device;
import com.tellafen.crypto.DeviceSelect;
import com.tellafen.crypto.FileType;
import com.tellafen.crypto.ProviderManager;
import com.tellafen.crypto.enroll.OnlineEnroll;
import com.tellafen.crypto.enroll.OnlineEnroll.OnlineStatus;
import com.tellafen.crypto.enroll.server.request.BusinessType;
import com.tellafen.crypto.enroll.server.request.RequestForm;
import com.tellafen.crypto.exception.CancelException;
import com.tellafen.crypto.exception.DeviceException;
import com.tellafen.crypto.exception.PasswordException;
import com.tellafen.crypto.util.DES;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.GetUserRequest;
import com.tellafen.log.server.request.LoginRequest;
import com.tellafen.log.server.response.GetUserResponse;
import com.tellafen.log.server.response.LoginResponse;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.PhoneInfo;
import com.tellafen.log.util.StorageUtil;
import com.tellafen.log.util.StringUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LoginActivity extends BaseActivity {

	private Spinner certSelect;
	private EditText etUserName;
	private EditText etPWD;
	private EditText etDivId;
	private EditText etCheckCode;
	private Button registButton;
	private Button loginButton;
	/**
	 * Shown only in the register-choice view; it opens AdminRegisterActivity and closes this
	 * screen.
	 */
	private Button adminregisterButton;// 管理员注册
	private Button userregisterButton;// 新用户注册

	/**
	 * Enrollment acceptance number from a saved or new certificate request; non-null means an
	 * application is pending, which switches the screen to check-code mode.
	 */
	private String acceptNo;
	private OnlineEnroll enroll;
	/**
	 * Last status fetched for acceptNo; null until registCertTask has queried the server, and
	 * showCheckcodeView branches on it.
	 */
	private OnlineStatus status;
	/**
	 * certCN holds the GIVENNAME of the logged-in or server-bound certificate; certPassword, once
	 * set, is reused by login() instead of reading the password field.
	 */
	private String certCN, certPassword;
	/**
	 * Both maps use the same "index:GIVENNAME" keys as certCNList, so one spinner position finds
	 * both the signing and the encryption certificate.
	 */
	private Map<String, Cert> certMap, encryptCertMap;
	private List<String> certCNList;
	private Cert loginCert, encryptCert;
	/**
	 * flag becomes -1 after the server rejects the user for the certificate, so the admin register
	 * button then passes certPassword and certCN on.
	 */
	private int certCount, selectedIndex, flag;
	private String userName, userPassword, divId;
	private File certFile;// 证书文件
	private String[] certNames;// 证书名称列表
	public final static int NEW_CERT_REQUEST = 201;
	public final static int OLD_CERT_REQUEST = 301;
	private String projectId, divName, fullName, phoneNumber, identityCard;
	private ProviderManager mProviderManager;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.login);
		certSelect = (Spinner) this.findViewById(R.id.sp_certSelect);
		etUserName = (EditText) this.findViewById(R.id.et_username);
		etPWD = (EditText) this.findViewById(R.id.et_password);
		etDivId = (EditText) this.findViewById(R.id.et_divid);
		etCheckCode = (EditText) this.findViewById(R.id.et_checkcode);
		registButton = (Button) this.findViewById(R.id.bt_regist);
		loginButton = (Button) this.findViewById(R.id.bt_login);
		adminregisterButton = (Button) this.findViewById(R.id.bt_registadmin);
		userregisterButton = (Button) this.findViewById(R.id.bt_registnewuser);

		// Starting with certCN null means no certificate matches in the load loop, so
		// selectedIndex stays at its default 0.
		certCN = null;
		flag = 0;
	}

	@Override
	protected void initContent() {
		super.initContent();

		String errorMessage = getIntent().getStringExtra("errorMessage");
		if (!StringUtil.isNullOrEmpty(errorMessage)) {
			this.showErrorTip(errorMessage);
		}

		// 检测最新版本
		TaskManager.getManager().submit(new CheckUpdateTask(true));

		// The enrollment client is built from the "online_url" application property and is used by
		// registCertTask and downloadCertTask.
		enroll = new OnlineEnroll(mContext, mApplication
				.getProperty("online_url"));

		// A number saved by an earlier registCertTask run means an application is still pending;
		// onSuccess then replaces the cert or choice view with the check-code view.
		acceptNo = ConfigUtil.getString(mContext, "config", "acceptNo");

		// 查询插入的证书
		TaskManager.getManager().submit(new Task() {
			@Override
			protected void onBegin() {
				startLoading(getString(R.string.wait_loading));
				super.onBegin();
			}

			@Override
			protected int doBackground() throws Exception {
				// 获取Device
				mProviderManager = getProviderManager();
				// With zero certificates the maps and certNames stay null, and onSuccess shows the
				// register choice instead of the picker.
				certCount = mProviderManager.getSignCertCount();
				if (certCount > 0) {
					certMap = new HashMap<String, Cert>();
					encryptCertMap = new HashMap<String, Cert>();
					certCNList = new ArrayList<String>();
					certNames = new String[certCount];
					for (int i = 0; i < certCount; i++) {
						Cert signCert = mProviderManager.getSignCert(i);
						// The encryption certificate is taken at the same index as the signing
						// one, pairing them by position.
						encryptCert = mProviderManager.getEncryptCert(i);
						String certCN = signCert.getSubjectDN().getItem(
								"GIVENNAME", 0);// 获取用户名
						String certName = signCert.getSubjectDN().getItem("CN",
								0);// 获取证书名称

						// 同名的证书各占一项
						String key = i + ":" + certCN;
						certMap.put(key, signCert);
						encryptCertMap.put(key, encryptCert);
						certCNList.add(key);
						// certNames[i] holds the CN shown in the spinner, while certCNList[i]
						// holds the lookup key, so spinner positions line up with map keys.
						certNames[i] = certName;

						// The local certCN shadows the field; this compares against the field so
						// the picker preselects a certificate whose GIVENNAME was remembered.
						if (certCN.equals(LoginActivity.this.certCN))
							selectedIndex = i;
					}
					return RESULT_SUCCESS;
				}
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();
				stopLoading();

				// certNames is non-null exactly when at least one signing certificate was found.
				if (certNames != null) {
					// 创建Spinner适配器
					ArrayAdapter<String> certCNAdapter = new ArrayAdapter<String>(
							mContext, R.layout.cert_list_show, certNames);
					certCNAdapter
							.setDropDownViewResource(R.layout.cert_list_item);
					certSelect.setAdapter(certCNAdapter);
					certSelect
							.setOnItemSelectedListener(new OnItemSelectedListener() {
								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {
									// Each selection switches both the signing and encryption
									// certificate used by loginTask.
									loginCert = certMap.get(certCNList
											.get(position));
									encryptCert = encryptCertMap.get(certCNList
											.get(position));
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> arg0) {
									loginCert = null;
									encryptCert = null;
								}
							});
					showCertView();
				} else {
					showChoseView();
				}

				if (acceptNo != null) {
					showCheckcodeView();
				}
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);
				stopLoading();
			}
		});

	}

	private void showChoseView() {
		adminregisterButton.setVisibility(View.VISIBLE);
		adminregisterButton.setBackgroundResource(R.drawable.btn_checkin_selector);
		userregisterButton.setVisibility(View.VISIBLE);
		userregisterButton.setBackgroundResource(R.drawable.btn_checkin_selector);

		registButton.setVisibility(View.GONE);
		certSelect.setVisibility(View.GONE);
		loginButton.setVisibility(View.GONE);
		etPWD.setVisibility(View.GONE);

		// 管理员注册按钮
		adminregisterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(mContext, AdminRegisterActivity.class);
				// flag is -1 only after loginTask got userID "-1", so the admin screen then
				// receives the certificate password and name just tried.
				if (flag == -1) {
					i.putExtra("certPassword", certPassword);
					i.putExtra("certcn", certCN);
				}
				startActivity(i);
				LoginActivity.this.finish();
			}
		});

		// 新用户注册按钮
		userregisterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showRegistView();
			}
		});
	}

	/**
	 * Shows the certificate picker with a password field; selectedIndex must be a valid index into
	 * certCNList, which holds when certificates exist.
	 */
	private void showCertView() {
		// 显示证书选择列表
		certSelect.setVisibility(View.VISIBLE);
		etUserName.setVisibility(View.GONE);
		etPWD.setVisibility(View.VISIBLE);
		etPWD.setText("");
		etCheckCode.setVisibility(View.GONE);
		etPWD.requestFocus();
		etDivId.setVisibility(View.GONE);
		registButton.setVisibility(View.VISIBLE);
		loginButton.setBackgroundResource(R.drawable.btn_login_selector);
		certSelect.setSelection(selectedIndex);
		// Set directly because the selection listener may not have fired yet when the user taps
		// login.
		loginCert = certMap.get(certCNList.get(selectedIndex));

		registButton.setText(this.getString(R.string.btn_registcert));
		registButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing both certificates makes the register view's login button start the user
				// lookup instead of a certificate login.
				loginCert = null;
				encryptCert = null;
				showRegistView();
			}
		});

		loginButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	/**
	 * Collects user name, password and unit id; the same button either logs in with the current
	 * certificate or starts enrollment.
	 */
	private void showRegistView() {
		adminregisterButton.setVisibility(View.GONE);
		userregisterButton.setVisibility(View.GONE);
		etDivId.setVisibility(View.VISIBLE);
		etDivId.setText("");
		certSelect.setVisibility(View.GONE);
		etUserName.setVisibility(View.VISIBLE);
		etPWD.setVisibility(View.VISIBLE);
		etPWD.setText("");
		etCheckCode.setVisibility(View.GONE);
		etUserName.requestFocus();
		registButton.setVisibility(View.GONE);
		loginButton.setBackgroundResource(R.drawable.btn_checkin_selector);
		loginButton.setText(this.getString(R.string.btn_login));
		loginButton.setVisibility(View.VISIBLE);

		// 登录按钮
		loginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (StringUtil.isNullOrEmpty(etUserName.getText().toString())) {
					Toast.makeText(mContext,
							getString(R.string.hint_username), Toast.LENGTH_LONG)
							.show();
				} else if (StringUtil.isNullOrEmpty(etPWD.getText().toString())) {
					Toast.makeText(mContext,
							getString(R.string.hint_password), Toast.LENGTH_LONG)
							.show();
				} else if (StringUtil
						.isNullOrEmpty(etDivId.getText().toString())) {
					Toast.makeText(mContext,
							getString(R.string.hint_unitid),
							Toast.LENGTH_LONG).show();
				} else {
					userName = etUserName.getText().toString().trim();
					userPassword = etPWD.getText().toString().trim();
					divId = etDivId.getText().toString().trim();
					// loginCert is still set when the user arrives here after a "-1" login result;
					// login() then sends the typed name, password and unit id along with the
					// certificate.
					if (loginCert != null) {
						login();// 登录
					} else if (!getUserInfoTask.isRunning()
							|| getUserInfoTask.isFinished()) {
						TaskManager.getManager().submit(getUserInfoTask);// 获取用户信息
					}
				}
			}
		});
	}

	/**
	 * Shown while an application is pending; the re-get button reruns registCertTask, which with
	 * acceptNo set only queries status and asks for the check code again.
	 */
	private void showCheckcodeView() {
		certSelect.setVisibility(View.GONE);
		etUserName.setVisibility(View.GONE);
		etPWD.setVisibility(View.GONE);
		etDivId.setVisibility(View.GONE);
		etCheckCode.setVisibility(View.VISIBLE);
		etCheckCode.requestFocus();
		registButton.setVisibility(View.VISIBLE);
		loginButton.setBackgroundResource(R.drawable.btn_login_selector);

		registButton.setText(this.getString(R.string.btn_reget, ""));
		registButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!registCertTask.isRunning() || registCertTask.isFinished()) {
					TaskManager.getManager().submit(registCertTask);
				}
			}
		});

		// Status is null when this view comes straight from initContent, so login stays disabled
		// until re-get fetches the status.
		if (status == null) {
			loginButton.setEnabled(false);

		} else if (status.equals(OnlineStatus.UnInstall)) {
			loginButton.setEnabled(true);
			loginButton.setText(this.getString(R.string.btn_login));
			loginButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (StringUtil.isNullOrEmpty(etCheckCode.getText()
							.toString())) {
						Toast.makeText(mContext,
								getString(R.string.hint_checkcode),
								Toast.LENGTH_LONG).show();
					} else if (!downloadCertTask.isRunning()
							|| downloadCertTask.isFinished()) {
						TaskManager.getManager().submit(downloadCertTask);
					}
				}
			});

		} else {
			loginButton.setEnabled(true);
			loginButton.setText(this.getString(R.string.btn_reapply));
			loginButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Dropping the saved config and the in-memory acceptNo and status abandons the
					// pending application, so the next registCertTask sends a new request.
					ConfigUtil.clearConfig(mContext, "config");
					acceptNo = null;
					status = null;
					showRegistView();
				}
			});

		}
	}

	/**
	 * Without a certificate it clears the saved login config; otherwise it makes sure a
	 * certificate password exists and starts loginTask once.
	 */
	private void login() {
		if (loginCert == null) {
			Toast.makeText(mContext, this.getString(R.string.error_nocert),
					Toast.LENGTH_LONG).show();

			// 【删除登录信息】
			ConfigUtil.clearConfig(mContext, "config");
		} else {
			// A password already held, such as the one downloadCertTask copies from userPassword,
			// is used without reading the field; loginTask clears it on failure so the next try
			// reads the field.
			if (certPassword == null || "".equals(certPassword)) {
				certPassword = etPWD.getText().toString();
				if (certPassword == null || "".equals(certPassword)) {
					Toast.makeText(mContext, this.getString(R.string.alert_emptypwd),
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			if (!loginTask.isRunning() || loginTask.isFinished()) {
				TaskManager.getManager().submit(loginTask);
			}
		}
	}

	/** 验证登录信息 */
	Task loginTask = new Task() {
		private LoginResponse response;

		@Override
		protected void onBegin() {
			startLoading(getString(R.string.wait_login));
		}

		@Override
		protected int doBackground() throws Exception {
			// Device login with the certificate password comes first; a wrong password stops here
			// before any server call.
			loginCert.getContainer().getDevice().login(certPassword);
			certCN = loginCert.getSubjectDN().getItem("GIVENNAME", 0);

			// 获取用户信息并验证登录
			mApplication.setDevice(loginCert.getContainer().getDevice());
			// Six characters from the start of the UUID string, which all fall before its first
			// hyphen, so the challenge is six hex digits.
			String random = UUID.randomUUID().toString().substring(0, 6);
			// The server can check this signature over the random string against the Base64
			// certificate sent with it.
			String signature = loginCert.createSigner("SHA1WithRSA").signB64(
					random.getBytes());

			LoginRequest form = new LoginRequest();
			form.setRandom(random);
			form.setRandomsign(signature);
			form.setCert(loginCert.getCertB64());
			// Name, password and unit id are sent only when the register view collected them; a
			// plain certificate login sends just the certificate proof.
			if (userName != null && !"".equals(userName)) {
				form.setUsername(userName);
				form.setPassword(userPassword);
				form.setDivid(divId);
			}
			try {
				PackageManager packageManager = getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(
						getPackageName(), 0);
				String version = packageInfo.versionName;
				form.setPackageVersion(version);
			} catch (NameNotFoundException e) {
				e.printStackTrace();
			}

			// The loading indicator is closed before the network call, so the wait for the server
			// shows no spinner.
			stopLoading();
			try {
				response = ServerManager.getManager(mContext).login(form);
				return RESULT_SUCCESS;
			} catch (Exception ex) {
				showErrorTip(ex.getMessage());
				return RESULT_ERROR;
			}
		}

		@Override
		protected void onSuccess() {
			mApplication.setSignCert(loginCert);
			mApplication.setEncryptCert(encryptCert);
			// 保存用户信息
			String userID = response.getUserID();
			// A userID of "-1" means the server found no user for this certificate, so the screen
			// offers registration and flag records the case.
			if ("-1".equals(userID)) {
				stopLoading();
				showChoseView();
				flag = -1;// 用户信息验证错误
			} else {
				try {
					ConfigUtil.putString(mContext, "config", "userId", userID);
					ConfigUtil.putString(mContext, "config", "certCN", certCN);
					// The certificate password is kept DES-encrypted under "cert_pwd", next to the
					// userId and certCN of this login.
					ConfigUtil.putString(mContext, "config", "cert_pwd",
							DES.encrypt(certPassword));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 跳转到主界面 MainActivity
				Intent intent = new Intent(mContext, MainActivity.class);
				startActivity(intent);
				finish();
			}
		}

		@Override
		protected void onException(Exception e) {
			stopLoading();
			// Logging out the application and forgetting certPassword makes the next attempt read
			// the password field again.
			mApplication.logout();
			certPassword = null;
			if (e instanceof PasswordException) {
				showErrorTip(e.getMessage());
			} else {
				showErrorTip(e);
			}
		}
	};

	/** 获取用户信息并验证是否注册过 */
	Task getUserInfoTask = new Task() {
		private GetUserResponse response;

		@Override
		protected void onBegin() {
			startLoading(getString(R.string.wait_loading));
		}

		@Override
		protected int doBackground() throws Exception {
			GetUserRequest form = new GetUserRequest();
			// The userName field itself is replaced with its UTF-8 URL-encoded form, so later uses
			// of the field, including the value saved by registCertTask, see the encoded text.
			userName = URLEncoder.encode(userName, "UTF-8"); // 编码
			form.setUserName(userName);
			form.setPassword(userPassword);
			form.setDivId(divId);
			response = ServerManager.getManager(mContext).getUser(form);
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			stopLoading();
			certCN = response.getCertCN();

			// A non-empty certCN from the server means the account already has a certificate
			// bound, so enrollment stops with an error tip.
			if (certCN != null && !certCN.equals("")) {
				showErrorTip("该账号已绑定其他证书，请联系管理员解绑！");
			} else {
				// If a certificate is selected by now, the lookup only confirms the account is
				// unbound and the flow goes on to a normal login.
				if (loginCert != null) {
					login();
					return;
				}
				projectId = response.getProjectId();
				divName = response.getDivName();
				// A missing project id or unit name means the account is not registered for
				// enrollment, so no certificate request is sent.
				if (projectId == null || divName == null) {
					showErrorTip(getString(R.string.error_notregist));
				} else {
					fullName = response.getName();
					phoneNumber = response.getMobilephone();
					identityCard = response.getIdentityCard();
					if (!registCertTask.isRunning()
							|| registCertTask.isFinished()) {
						TaskManager.getManager().submit(registCertTask);
					}
				}
			}
		}

		@Override
		protected void onException(Exception e) {
			stopLoading();
			showErrorTip(e);
		}

	};

	/** 申请证书 */
	Task registCertTask = new Task() {
		@Override
		protected void onBegin() {
			super.onBegin();
			startLoading(getString(R.string.wait_connect));
		}

		@Override
		protected int doBackground() throws Exception {
			// A new request is filled in only when no application is pending; otherwise the saved
			// acceptNo is reused for the status check.
			if (acceptNo == null) {
				RequestForm form = new RequestForm();
				// ********填写注册单内容************
				form.SetStringItem("ProjectID", projectId);
				form.SetStringItem("BusinessType", BusinessType.doNew);
				// The DivID item is filled with the unit name returned by the lookup, not the unit
				// id the user typed.
				form.SetStringItem("DivID", divName);
				form.SetStringItem("UserName", fullName);
				form.SetStringItem("OperatorName", fullName);
				form.SetStringItem("OperatorPhone", phoneNumber);
				form.SetStringItem("IdentityCard", identityCard);
				// 发送手机序列号
				form.SetStringItem("SerialNumber",
						PhoneInfo.getInstance(mContext).getDeviceId());

				acceptNo = enroll.requestNew(form);

				// 保存AcceptNo和用户名等信息
				ConfigUtil.putString(mContext, "config", "acceptNo", acceptNo);
				ConfigUtil.putString(mContext, "config", "pwd",
						DES.encrypt(userPassword));
				ConfigUtil.putString(mContext, "config", "userName", userName);
				ConfigUtil.putString(mContext, "config", "fullName", fullName);
				ConfigUtil.putString(mContext, "config", "phoneNumber",
						phoneNumber);
				ConfigUtil.putString(mContext, "config", "divId", divId);
			}
			status = enroll.getStatus(acceptNo);
			if (status.equals(OnlineStatus.UnInstall)) {
				// The server is asked for a check code only when the certificate is ready to
				// install.
				enroll.getCkeckCode(acceptNo);
			}
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			stopLoading();
			showCheckcodeView();

			String message;
			if (status.equals(OnlineStatus.UnInstall)) {
				// The countdown disables re-get for 60 seconds while the user waits for the code.
				TaskManager.getManager().submit(recountTask);
				phoneNumber = ConfigUtil.getString(mContext, "config",
						"phoneNumber");
				// Only the last four digits appear in the notice, e.g. "5551234" gives "1234"; the
				// stored number must have at least four characters for substring to work.
				String endNumber = phoneNumber.substring(phoneNumber.length() - 4,
						phoneNumber.length());
				message = getString(R.string.alert_checkcode, endNumber);
			} else {
				message = getString(R.string.alert_waitcheck);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.notice));
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.OK),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
		}

		@Override
		protected void onException(Exception e) {
			super.onException(e);
			stopLoading();
			showErrorTip(e);
		}
	};

	/** 重新获取确认码（60s） */
	Task recountTask = new Task() {
		@Override
		protected void onBegin() {
			super.onBegin();
			registButton.setEnabled(false);
			registButton.setText(getString(R.string.btn_reget, "(60)"));
		}

		@Override
		protected int doBackground() throws Exception {
			int result = RESULT_SUCCESS;
			// Counts from 60 down to 1, publishing each value and sleeping one second, so the
			// button shows "(60)" to "(1)"; cancellation ends it with RESULT_CANCELED.
			for (int recount = 60; recount > 0; recount--) {
				if (isCanceled()) {
					result = RESULT_CANCELED;
					break;
				}
				publishProgress(recount, 1);
				Thread.sleep(1000);
			}
			return result;
		}

		@Override
		protected void onProgress(int progress, int step) {
			super.onProgress(progress, step);
			registButton.setText(getString(R.string.btn_reget, "(" + progress
					+ ")"));
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			registButton.setEnabled(true);
			// After a full countdown the button is enabled again with no number.
			registButton.setText(getString(R.string.btn_reget, ""));
		}

	};

	/** 下载证书 */
	Task downloadCertTask = new Task() {
		@Override
		protected void onBegin() {
			super.onBegin();
			startLoading(getString(R.string.wait_login));
		}

		@Override
		protected int doBackground() throws Exception {
			// Read from the field when the task runs, so the code typed before tapping login is
			// the one sent.
			String checkCode = etCheckCode.getText().toString();

			fullName = ConfigUtil.getString(mContext, "config", "fullName");
			String fileName = fullName;
			int index = 1;
			certFile = new File(StorageUtil.getStorageFilePath(mContext) + "/"
					+ fileName);
			// 文件已存在时在名称后追加序号
			while (certFile.exists()) {
				String tempName = fileName + index;
				certFile = new File(StorageUtil.getStorageFilePath(mContext)
						+ "/" + tempName);
				index++;
			}

			fileName = certFile.getName();

			// 新证书以用户注册时设置的密码保护
			userPassword = DES.decrypt(ConfigUtil.getString(mContext, "config", "pwd"));
			mProviderManager.createFileDevice(fileName, FileType.BKS,
					ProviderManager.FileDevicePosition.SDCard).format(userPassword,
					fileName);
			// After reset, selectDevice can see the file device just created; RegistDeviceSelect
			// picks it by its label, which was set to fileName.
			mProviderManager.reset();

			Device device = mProviderManager
					.selectDevice(true, new RegistDeviceSelect());

			device.login(userPassword);
			// Installs the issued certificate into the chosen device using the pending acceptNo
			// and the check code, then takes its first signing certificate for login.
			enroll.doNew(acceptNo, device, checkCode, fullName);
			loginCert = device.getSignCert(0);
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			super.onSuccess();
			stopLoading();
			// Setting certPassword lets login() skip the password field, since the new store uses
			// the registration password.
			certPassword = userPassword;
			userName = ConfigUtil.getString(mContext, "config", "userName");
			divId = ConfigUtil.getString(mContext, "config", "divId");
			String userPWD = ConfigUtil.getString(mContext, "config", "pwd");
			if (userPWD != null && !"".equals(userPWD)) {
				try {
					userPassword = DES.decrypt(userPWD);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// The pending-application entries are cleared so the next start does not show the
			// check-code view again; divId and phoneNumber are left in place.
			ConfigUtil.putString(mContext, "config", "acceptNo", null);
			ConfigUtil.putString(mContext, "config", "userName", null);
			ConfigUtil.putString(mContext, "config", "pwd", null);
			ConfigUtil.putString(mContext, "config", "fullName", null);
			// userName and divId are set above, so this login sends them with the new certificate.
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
	 * Picks, from the devices the provider lists, the file device created for the downloaded
	 * certificate.
	 */
	class RegistDeviceSelect implements DeviceSelect {
		@Override
		public void setContext(Context arg0) {
		}

		@Override
		public int select(List<Device> device) throws CancelException {
			// Falls back to the first device when no label matches certFile's name or reading a
			// label throws DeviceException.
			int position = 0;
			try {
				for (int i = 0; i < device.size(); i++) {
					Device temp = device.get(i);
					if (certFile.getName().equals(
							temp.getDeviceInfo().getLabel())) {
						position = i;
						break;
					}
				}
			} catch (DeviceException e) {
				e.printStackTrace();
			}
			return position;
		}
	}

}
