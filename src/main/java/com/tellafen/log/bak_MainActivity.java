/*
 * Main menu screen. Once shown, it starts the background service, optionally checks for updates
 * and offers any stored crash reports in a dialog. It then logs the signing certificate in to the
 * server and preloads contacts and user details. onResume toggles two new-item badges from
 * per-certificate config values, which onClick clears when the matching screen is opened; onClick
 * also maps each menu button to its activity. The crash dialog reads crashReportFiles, which the
 * startup task fills before showCrashDialog is called.
 */
package com.tellafen.log;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.tellafen.crypto.Cert;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.util.DES;
import com.tellafen.log.exception.CertNotFoundException;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.LoginRequest;
import com.tellafen.log.service.DaemonService;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StringUtil;

import java.util.UUID;

public class bak_MainActivity extends BaseActivity {

	/**
	 * Names of pending crash reports. Set in the startup task and indexed by spinner position in
	 * the crash dialog, so it has to stay unchanged while the dialog is open.
	 */
	private String[] crashReportFiles;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.main_bak);
		initTitle(getString(R.string.title_main));
	}

	@Override
	protected void initContent() {
		super.initContent();
		// Startup work is one Task: onBegin does the local setup and dialogs, doBackground the
		// server login and cache loading, and onException handles credential failures.
		TaskManager.getManager().submit(new Task() {

			@Override
			protected void onBegin() {
				Intent intent = new Intent(mContext, DaemonService.class);
				startService(intent);

				// Updates are checked only when the launching intent carries checkUpdate=true; an
				// absent extra defaults to false.
				boolean checkUpdate = getIntent().getBooleanExtra(
						"checkUpdate", false);
				if (checkUpdate) {
					// 判断版本更新
					TaskManager.getManager().submit(new CheckUpdateTask(true));
				}

				// 判断崩溃日志
				crashReportFiles = CrashHandler.getInstance()
						.getCrashReportFiles(mContext);
				// The dialog is shown only when at least one report file exists; null or empty
				// means there is nothing to offer.
				if (crashReportFiles != null && crashReportFiles.length > 0) {
					showCrashDialog();
				}
			}

			@Override
			protected int doBackground() throws Exception {
				Cert loginCert = mApplication.getSignCert();
				String encryptPwd = ConfigUtil.getString(mContext,
						"config", "cert_pwd");
				// The certificate PIN is stored DES-encrypted under config/cert_pwd and is
				// decrypted just before the device login, which comes before signing.
				String certPassword = DES.decrypt(encryptPwd);
				loginCert.getContainer().getDevice().login(certPassword);
				// The challenge is the first six characters of a random UUID string, e.g.
				// "3f2a9c"; the plain value, its SHA1-with-RSA Base64 signature and the Base64
				// certificate all go into one LoginRequest.
				String random = UUID.randomUUID().toString().substring(0, 6);
				String signature = loginCert.createSigner("SHA1WithRSA")
						.signB64(random.getBytes());

				LoginRequest form = new LoginRequest();
				form.setRandom(random);
				form.setRandomsign(signature);
				form.setCert(loginCert.getCertB64());
				ServerManager.getManager(mContext).login(form);

				// After login the application caches are warmed: the full contact tree, the
				// authorised contacts for log, attendance and location, and the user's name and
				// department. A failure here also reaches onException.
				mApplication.getAllContacts();
				mApplication.getAuthContacts(Constants.TYPE_LOG);
				mApplication.getAuthContacts(Constants.TYPE_ATTEND);
				mApplication.getAuthContacts(Constants.TYPE_LOCATION);
				mApplication.getFullName();
				mApplication.getDeptName();
				return RESULT_SUCCESS;
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);
				String errorMessage = e.getMessage();
				// A non-empty detail message from the crypto layer replaces the generic exception
				// message passed to the login screen.
				if (e instanceof CryptoException) {
					CryptoException ex = (CryptoException) e;
					if (ex.getDetailMessage() != null && !"".equals(ex.getDetailMessage())) {
						errorMessage = ex.getDetailMessage();
					} 
				}
				// Only missing-certificate and crypto failures force a logout, close every
				// activity and restart at LoginActivity as a new task; other exceptions get just
				// the base handling.
				if (e instanceof CertNotFoundException
						|| e instanceof CryptoException) {
					e.printStackTrace();
					mApplication.logout();
					mApplication.finishAllActivity();
					Intent intent = new Intent(mContext, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("errorMessage", errorMessage);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Badge state is kept per certificate CN under the "<certCN>_message" name, read with "1"
		// for messages and "2" for logs. onClick writes null there when the matching list is
		// opened, so a badge shows only while a non-empty value remains.
		String certCN = ConfigUtil.getString(mContext,
				"config", "certCN");
		String newMessage = ConfigUtil
				.getString(mContext, certCN + "_"
						+ "message", "1");
		String newLog = ConfigUtil
				.getString(mContext, certCN + "_"
						+ "message", "2");
		if (!StringUtil.isNullOrEmpty(newMessage)) {
			findViewById(R.id.iv_new_message).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.iv_new_message).setVisibility(View.INVISIBLE);
		}
		if (!StringUtil.isNullOrEmpty(newLog)) {
			findViewById(R.id.iv_new_log).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.iv_new_log).setVisibility(View.INVISIBLE);
		}
	}

	public void onClick(View view) {
		Intent intent = null;

		String certCN = ConfigUtil.getString(mContext,
				"config", "certCN");
		// Buttons without a case leave intent null, so nothing starts.
		switch (view.getId()) {
		case R.id.bt_message:
			intent = new Intent(mContext, MessageListActivity.class);
			// Opening the message list clears the stored value that onResume reads for the message
			// badge; the log button does the same for the log badge.
			ConfigUtil.putString(mContext, certCN + "_"
					+ "message", "1", null);
			break;
		case R.id.bt_log:
			intent = new Intent(mContext, LogMainActivity.class);
			ConfigUtil.putString(mContext, certCN + "_"
					+ "message", "2", null);
			break;
		case R.id.bt_attend:
			intent = new Intent(mContext, AttendMainActivity.class);
			break;
		case R.id.bt_location:
			intent = new Intent(mContext, MapLocationActivity.class);
			break;
		case R.id.bt_contact:
			intent = new Intent(mContext, ContactListActivity.class);
			break;
		case R.id.bt_config:
			intent = new Intent(mContext, ConfigActivity.class);
			break;
		case R.id.bt_notify:
			intent = new Intent(mContext, NotifyListActivity.class);
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * Builds the crash-report dialog: a spinner of report names, a button to view the selected
	 * report, and send and don't-send actions. It depends on crashReportFiles being non-empty.
	 */
	private void showCrashDialog() {
		LinearLayout spinnerLayout = (LinearLayout) View.inflate(this,
				R.layout.crash_spinner, null);

		final Spinner fileSelect = (Spinner) spinnerLayout
				.findViewById(R.id.fileselect);
		ArrayAdapter<String> fileAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, crashReportFiles);
		fileAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileSelect.setAdapter(fileAdapter);
		fileSelect.setVisibility(View.VISIBLE);

		String sendButtonText = getString(R.string.btn_sendreport);
		// The positive button switches to the send-all text when there is more than one report;
		// the upload call itself takes no file name.
		if (crashReportFiles.length > 1)
			sendButtonText = getString(R.string.btn_sendall);

		Button watchFile = (Button) spinnerLayout.findViewById(R.id.watchfile);
		watchFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner position indexes straight into crashReportFiles, the same array that
				// backs the adapter, so the two stay in step.
				int position = fileSelect.getSelectedItemPosition();
				Intent intent = new Intent(mContext,
						CrashViewerActivity.class);
				intent.putExtra("crashFileName",
						crashReportFiles[position]);
				startActivity(intent);
			}
		});

		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.notice))
				.setMessage(getString(R.string.alert_crashreport))
				.setView(spinnerLayout)
				.setPositiveButton(sendButtonText,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, int which) {
								// The upload runs as its own Task with a loading indicator, and
								// the dialog is dismissed on both success and failure.
								TaskManager.getManager().submit(
										new Task() {

											@Override
											protected void onBegin() {
												super.onBegin();
												startLoading(getString(R.string.upload_wait));
											}

											@Override
											protected int doBackground()
													throws Exception {
												CrashHandler
														.getInstance()
														.sendCrashReportsToServer(
																mContext);
												return RESULT_SUCCESS;
											}

											@Override
											protected void onSuccess() {
												stopLoading();
												Toast.makeText(
														mContext,
														getString(R.string.upload_success),
														Toast.LENGTH_LONG)
														.show();
												// Reports are cleared only after a successful
												// upload; on failure they stay stored.
												CrashHandler
														.getInstance()
														.clearCrashReports(
																mContext);
												dialog.dismiss();
											}

											@Override
											protected void onException(
													Exception e) {
												stopLoading();
												Toast.makeText(
														mContext,
														getString(R.string.upload_fail),
														Toast.LENGTH_LONG)
														.show();
												dialog.dismiss();
											}

										});
							}
						})
				.setNegativeButton(getString(R.string.btn_notsend),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, int which) {
								// Declining deletes the reports without sending them.
								CrashHandler.getInstance().clearCrashReports(
										mContext);
								dialog.dismiss();
							}
						}).create().show();
	}
}
