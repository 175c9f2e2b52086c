/*
 * Runs the main attendance screen. It shows a clock that the system minute tick refreshes and
 * starts a background service. At start it logs in by signing a random string with the stored
 * certificate, then loads data and the last attendance record to set the check-in and check-out
 * indicator. Attendance starts from the check button or from a shake picked up by the
 * accelerometer. Both paths hand the one shared attendTask to the location controller, and its
 * result flips the stored type and is broadcast. Crash reports left on the device are offered for
 * upload.
 */
package com.tellafen.log;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.baidu.location.BDLocation;
import com.tellafen.crypto.Cert;
import com.tellafen.crypto.exception.CryptoException;
import com.tellafen.crypto.util.DES;
import com.tellafen.log.controller.LocationController;
import com.tellafen.log.exception.CertNotFoundException;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.AttendRequest;
import com.tellafen.log.server.request.BindPushRequest;
import com.tellafen.log.server.request.LoginRequest;
import com.tellafen.log.server.response.GetLastAttendResponse;
import com.tellafen.log.service.DaemonService;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StringUtil;

import java.util.Set;
import java.util.UUID;

public class MainActivity extends BaseActivity implements SensorEventListener {

	private final String DATE_FORMAT = "EEEE\nyyyy.MM.dd";

	private TextView timeText;

	private ImageView checkHintImage;

	protected LocationController locationController;

	private TextView checkinText;
	private TextView checkoutText;

	private ImageButton checkButton;
	private String[] crashReportFiles;
	/**
	 * The last known attendance state, Constants.TYPE_CHECKIN or anything else treated as checked
	 * out. attendTask sends the opposite value, so this decides whether the next attendance checks
	 * in or out.
	 */
	private int type;

	private ImageView checkinImage;
	private ImageView checkoutImage;

	private SensorManager sensorManager = null;
	private Vibrator vibrator = null;

	/**
	 * Time in ms of the last accelerometer sample that passed the rate limit; it is also the start
	 * of the interval that the speed is divided by.
	 */
	private long lastUpdateTime;

	/**
	 * Samples arriving less than 200 ms after the last processed one are dropped.
	 */
	private static final int UPTATE_INTERVAL_TIME = 200;

	/**
	 * Compared with the change in acceleration divided by the sample interval and multiplied by
	 * 10000. For example, a change of 16 over 200 ms gives 16 / 200 * 10000 = 800, which is not
	 * below the threshold, so it counts as a shake.
	 */
	private static final int SPEED_SHRESHOLD = 800;
	// 速度阈值，当摇晃速度达到这值后产生作用
	private float lastX;
	/**
	 * Previous reading on each axis, used for the deltas; all start at zero, so the first
	 * processed sample is measured against zero.
	 */
	private float lastY;
	private float lastZ;

	/**
	 * Time of the last shake that started attendance; for 10000 ms after it, every sample is
	 * ignored.
	 */
	private long lastShakeTime;
	private int count = 0;

	@Override
	protected void initLayout() {
		// The views cached here are used by initContent, switchButton and the tasks, so they must
		// be found before any of those run.
		super.initLayout();
		setContentView(R.layout.main);
		initTitle(getString(R.string.title_main));
		timeText = (TextView) findViewById(R.id.tv_time);
		checkinText = (TextView) findViewById(R.id.tv_checkin);
		checkoutText = (TextView) findViewById(R.id.tv_checkout);
		checkHintImage = (ImageView) findViewById(R.id.iv_check_hint);
		checkButton = (ImageButton) findViewById(R.id.bt_check);

		checkinImage = (ImageView) findViewById(R.id.iv_checkin);
		checkoutImage = (ImageView) findViewById(R.id.iv_checkout);

	}

	@Override
	protected void initContent() {
		super.initContent();
		locationController = LocationController.getInstance(mContext);

		// "checked" is written as "1" only after a successful attendance, so the hint stays
		// visible until the first one.
		String checked = ConfigUtil.getString(mContext, "config", "checked");
		if (checked == null) {
			checkHintImage.setVisibility(View.VISIBLE);
		}

		// Set the time now, because ACTION_TIME_TICK only fires at the next minute boundary.
		String time = getNowDate("HH:mm");
		timeText.setText(time);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIME_TICK);
		// Registered here and unregistered in onDestroy.
		registerReceiver(tickReceiver, intentFilter);

		Intent intent = new Intent(mContext, DaemonService.class);
		startService(intent);
		// The extra defaults to false, so the update check runs only when the launching intent
		// asks for it.
		boolean checkUpdate = getIntent().getBooleanExtra("checkUpdate", false);
		if (checkUpdate) {
			TaskManager.getManager().submit(new CheckUpdateTask(true));
		}
		// Restores the cached type so the indicator is right before the server replies; the value
		// is only ever written as an int plus "".
		String lastAttend = ConfigUtil.getString(mContext, "config", "last_attend");
		if (!StringUtil.isNullOrEmpty(lastAttend)) {
			type = Integer.parseInt(lastAttend);
			switchButton(type);
		}
		// The push alias is the user ID; only on response code 0 is the alias bound on the server
		// together with the certificate CN.
		JPushInterface.setAlias(mContext, mApplication.getUserID(), new TagAliasCallback() {

			@Override
			public void gotResult(int responseCode, final String alias, Set<String> tags) {
				if (responseCode == 0) {
					TaskManager.getManager().submit(new Task() {

						@Override
						protected int doBackground() throws Exception {
							BindPushRequest form = new BindPushRequest();
							form.setCertCN(ConfigUtil.getString(mContext, "config", "certCN"));
							form.setUserID(alias);
							ServerManager.getManager(mContext).bindPush(form);
							return RESULT_SUCCESS;
						}

					});
				}
			}

		});

		TaskManager.getManager().submit(new Task() {

			private GetLastAttendResponse lastAttend;

			@Override
			protected int doBackground() throws Exception {

				// The device must be logged in with the decrypted password before the certificate
				// can sign.
				Cert loginCert = MainActivity.this.mApplication.getSignCert();
				// 2通过随机数计算 签名数据
				String encryptPwd = ConfigUtil.getString(mContext, "config", "cert_pwd");
				String certPassword = DES.decrypt(encryptPwd);
				loginCert.getContainer().getDevice().login(certPassword);
				// The challenge is the first 6 characters of a random UUID, signed with
				// SHA1WithRSA and sent in Base64 with the certificate.
				String random = UUID.randomUUID().toString().substring(0, 6);
				String signature = loginCert.createSigner("SHA1WithRSA").signB64(random.getBytes());
				// 3调用登录接口
				LoginRequest form = new LoginRequest();
				form.setRandom(random);
				form.setRandomsign(signature);
				form.setCert(loginCert.getCertB64());
				// The version name is optional; if the package lookup fails, the request is sent
				// without it.
				try {
		            PackageManager pm = getPackageManager();
		            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
		            form.setPackageVersion(pi.versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				ServerManager.getManager(mContext).login(form);

				// These run on the background thread after login succeeds; their return values are
				// not used here.
				MainActivity.this.mApplication.getAllContacts();
				MainActivity.this.mApplication.getAuthContacts(Constants.TYPE_LOG);
				MainActivity.this.mApplication.getAuthContacts(Constants.TYPE_ATTEND);
				MainActivity.this.mApplication.getAuthContacts(Constants.TYPE_LOCATION);
				MainActivity.this.mApplication.getFullName();
				MainActivity.this.mApplication.getDeptName();
				lastAttend = ServerManager.getManager(mContext).getLastAttend(MainActivity.this.mApplication.getUserID());
				return RESULT_SUCCESS;
			}

			@Override
			protected void onSuccess() {
				super.onSuccess();
				// A null record means there is no attendance yet and is treated as checked out, so
				// the next attendance checks in.
				if (lastAttend != null) {
					type = lastAttend.getType();
				} else {
					type = Constants.TYPE_CHECKOUT;
				}
				// Persisted so the next start can restore the indicator at once.
				ConfigUtil.putString(mContext, "config", "last_attend", type + "");
				switchButton(type);
			}

			@Override
			protected void onException(Exception e) {
				super.onException(e);
				// A CryptoException's detail message replaces the plain message when it is
				// non-empty.
				String errorMessage = e.getMessage();
				if(e instanceof CryptoException) {
					CryptoException ex = (CryptoException) e;
					if(ex.getDetailMessage() != null && !"".equals(ex.getDetailMessage())) {
						errorMessage = ex.getDetailMessage();
					}
				}
				// Certificate and crypto failures log out, close every activity and open the login
				// screen with the message; other exceptions only reach super.onException.
				if (e instanceof CertNotFoundException || e instanceof CryptoException) {
					e.printStackTrace();
					MainActivity.this.mApplication.logout();
					MainActivity.this.mApplication.finishAllActivity();
					Intent intent = new Intent(mContext, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("errorMessage", errorMessage);
					startActivity(intent);
				}
			}

		});

		crashReportFiles = CrashHandler.getInstance().getCrashReportFiles(mContext);
		if (crashReportFiles != null && crashReportFiles.length > 0) {
			showCrashDialog();
		}
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		// Unread flags are stored per certificate CN in the "<CN>_message" store under keys "1",
		// "2" and "3"; a non-empty value shows the notice icon, and onClick clears it by writing
		// null.
		String certCN = ConfigUtil.getString(mContext, "config", "certCN");
		//更新图标
		String newMessage = ConfigUtil.getString(mContext, certCN + "_" + "message", "1");
		String newLog = ConfigUtil.getString(mContext, certCN + "_" + "message", "2");
		String newMeeting = ConfigUtil.getString(mContext, certCN + "_" + "message", "3");
		//更新新消息
		ImageButton messageButton = (ImageButton) findViewById(R.id.bt_message);
		if (!StringUtil.isNullOrEmpty(newMessage)) {
			messageButton.setImageResource(R.drawable.btn_message_notice_selector);
		} else {
			messageButton.setImageResource(R.drawable.btn_message_selector);
		}
		
		//更新newsLog
		ImageButton logButton = (ImageButton) findViewById(R.id.bt_log);
		if (!StringUtil.isNullOrEmpty(newLog)) {
			logButton.setImageResource(R.drawable.btn_log_notice_selector);
		} else {
			logButton.setImageResource(R.drawable.btn_log_selector);
		}
		//更新newsMeeting
		ImageButton meetingButton = (ImageButton) findViewById(R.id.bt_meeting);
		if (!StringUtil.isNullOrEmpty(newMeeting)) {
			meetingButton.setImageResource(R.drawable.btn_meeting_notice_selector);
		} else {
			meetingButton.setImageResource(R.drawable.btn_meeting_selector);
		}
		

		// Registered here and removed in onPause, so shakes are only detected while the screen is
		// in the foreground; sensorManager is set in onCreate.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void onClick(View view) {
		Intent intent = null;
		// For the message, log and meeting buttons, the unread flag is cleared before the target
		// activity opens.
		String certCN = ConfigUtil.getString(mContext, "config", "certCN");
		switch (view.getId()) {
		case R.id.bt_message:
			intent = new Intent(mContext, MessageListActivity.class);
			ConfigUtil.putString(mContext, certCN + "_" + "message", "1", null);
			break;
		case R.id.bt_log:
			intent = new Intent(mContext, LogMainActivity.class);
			ConfigUtil.putString(mContext, certCN + "_" + "message", "2", null);
			break;
		case R.id.bt_attend:
			intent = new Intent(mContext, AttendListActivity.class);
			break;
		case R.id.bt_location:
			intent = new Intent(mContext, MapLocationActivity.class);
			break;
		case R.id.bt_track:
			intent = new Intent(mContext, MapTrackActivity.class);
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
		case R.id.bt_check:
			// Ignored while attendTask is submitted and not yet finished, so only one attendance
			// runs at a time.
			if (attendTask.isSubmited() && !attendTask.isFinished()) {
				return;
			}
			// Re-enabled by attendTask in both onSuccess and onException.
			checkButton.setEnabled(false);
			startLoading("打卡中，请稍候...");
			locationController.getLocation(attendTask);
			break;
		case R.id.bt_meeting:
			intent = new Intent(mContext, MeetingListActivity.class);
			ConfigUtil.putString(mContext, certCN + "_" + "message", "3", null);
			break;
		default:
			break;
		}
		if (intent != null) {
			startActivity(intent);
		}
	}

	/**
	 * 展示上次Crash信息
	 */
	private void showCrashDialog() {
		LinearLayout spinnerLayout = (LinearLayout) View.inflate(this, R.layout.crash_spinner, null);
		final Spinner fileSelect = (Spinner) spinnerLayout.findViewById(R.id.fileselect);
		// The spinner is backed by crashReportFiles itself, so a selected position indexes that
		// array directly.
		ArrayAdapter<String> fileAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, crashReportFiles);
		fileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fileSelect.setAdapter(fileAdapter);
		fileSelect.setVisibility(View.VISIBLE);
		String sendButtonText = getString(R.string.btn_sendreport);
		// With more than one file, the positive button is labeled to send all of them.
		if (crashReportFiles.length > 1) {
			sendButtonText = getString(R.string.btn_sendall);
		}
		Button watchFile = (Button) spinnerLayout.findViewById(R.id.watchfile);

		watchFile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int position = fileSelect.getSelectedItemPosition();
				Intent crashFileInfo = new Intent(mContext, CrashViewerActivity.class);
				crashFileInfo.putExtra("crashFileName", crashReportFiles[position]);
				startActivity(crashFileInfo);
			}
		});
		new AlertDialog.Builder(this).setTitle(getString(R.string.notice)).setMessage(getString(R.string.alert_crashreport)).setView(spinnerLayout)
				.setPositiveButton(sendButtonText, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						// On success the upload clears the reports; on failure they are kept for
						// the next start. Both paths dismiss the dialog.
						TaskManager.getManager().submit(new Task() {

							@Override
							protected void onBegin() {
								super.onBegin();
								startLoading(getString(R.string.upload_wait));
							}

							@Override
							protected int doBackground() throws Exception {
								CrashHandler.getInstance().sendCrashReportsToServer(mContext);
								return RESULT_SUCCESS;
							}

							@Override
							protected void onSuccess() {
								stopLoading();
								Toast.makeText(mContext, getString(R.string.upload_success), Toast.LENGTH_LONG).show();
								CrashHandler.getInstance().clearCrashReports(mContext);
								dialog.dismiss();
							}

							@Override
							protected void onException(Exception e) {
								stopLoading();
								Toast.makeText(mContext, getString(R.string.upload_fail), Toast.LENGTH_LONG).show();
								dialog.dismiss();
							}
						});
					}
				}).setNegativeButton(getString(R.string.btn_notsend), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Declining deletes the reports as well, so the dialog is not shown again
						// for them.
						CrashHandler.getInstance().clearCrashReports(mContext);
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * One instance is reused for every attendance, so its fields keep their values between runs.
	 */
	private Task attendTask = new Task() {
		// The default interval is 10 minutes (600000 ms), replaced by the server's frequency when
		// that is numeric.
		int timeSpan = 10 * 60 * 1000;
		int forceSend = 1;
		GetLastAttendResponse lastAttend = null;

		@Override
		protected int doBackground() throws Exception {
			// Reset on each run; it stays 1 unless the server state already differs from the local
			// one.
			forceSend = 1;
			lastAttend = ServerManager.getManager(mContext).getLastAttend(mApplication.getUserID());
			// If the server's last type differs from the local type, the local state is stale. No
			// attendance is sent; the server record is adopted and forceSend becomes 0.
			if (lastAttend != null && type != lastAttend.getType()) {
				forceSend = 0;
			} else {
				BDLocation location = locationController.getLocation();
				String errorMessage = checkAddress(location);
				if (errorMessage != null) {
					throw new Exception(errorMessage);
				}
				AttendRequest form = new AttendRequest();
				form.setUserId(mApplication.getUserID());
				// Sends the opposite of the current state: when checked in, this checks out,
				// otherwise it checks in.
				if (type == Constants.TYPE_CHECKIN) {
					form.setType(Constants.TYPE_CHECKOUT);
				} else {
					form.setType(Constants.TYPE_CHECKIN);
				}

				form.setLongitude(location.getLongitude() + "");
				form.setLatitude(location.getLatitude() + "");
				form.setAddress(location.getAddrStr());
				String frequency = ServerManager.getManager(mContext).attend(form);
				try {
					// An empty or non-numeric frequency keeps the previous timeSpan.
					if (!StringUtil.isNullOrEmpty(frequency)) {
						timeSpan = Integer.parseInt(frequency);
					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Re-read so that onSuccess shows the type the server recorded.
				lastAttend = ServerManager.getManager(mContext).getLastAttend(mApplication.getUserID());
			}
			// 生成考勤请求，上传
			return RESULT_SUCCESS;
		}

		@Override
		protected void onSuccess() {
			stopLoading();
			type = lastAttend.getType();
			switchButton(type);

			checkButton.setEnabled(true);


			String s = "";
			if (type == Constants.TYPE_CHECKIN) {

				s = "上班";
			} else {
				s = "下班";
			}
			Toast.makeText(mContext, s + "打卡成功！", Toast.LENGTH_LONG).show();
			// Persists the new state, the interval and the checked flag, which hides the first-use
			// hint from now on.
			ConfigUtil.putString(mContext, "config", "last_attend", "" + type);
			ConfigUtil.putString(mContext, "config", "attend_span", timeSpan + "");
			ConfigUtil.putString(mContext, "config", "checked", "1");
			checkHintImage.setVisibility(View.GONE);
			// Passes the new type, the interval and forceSend to receivers of
			// "com.tellafen.log.locate".
			Intent intent = new Intent("com.tellafen.log.locate");
			intent.putExtra("type", type);
			intent.putExtra("timeSpan", timeSpan);
			intent.putExtra("forceSend", forceSend);
			sendBroadcast(intent);

		}

		@Override
		protected void onException(Exception e) {
			checkButton.setEnabled(true);
			stopLoading();
			showErrorTip(e);
		}

	};

	private BroadcastReceiver tickReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				String time = getNowDate(DATE_FORMAT);
				time = getNowDate("HH:mm");
				timeText.setText(time);
			}
		}
	};

	/**
	 * Marks the current state with the checked icon and highlight color, and the other state with
	 * the unchecked icon; any type other than TYPE_CHECKIN is shown as checked out.
	 */
	private void switchButton(int type) {
		if (type == Constants.TYPE_CHECKIN) {// 已签到未签退
			checkinImage.setImageResource(R.drawable.icon_checked);
			checkinText.setTextColor(Color.parseColor("#1462A6"));

			checkoutImage.setImageResource(R.drawable.icon_uncheck);
			checkoutText.setTextColor(Color.parseColor("#979797"));

		} else {// 已签退未签到
			checkoutImage.setImageResource(R.drawable.icon_checked);
			checkoutText.setTextColor(Color.parseColor("#1462A6"));

			checkinImage.setImageResource(R.drawable.icon_uncheck);
			checkinText.setTextColor(Color.parseColor("#979797"));

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration in initContent.
		unregisterReceiver(tickReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// sensor管理器
		sensorManager = (SensorManager) this.getSystemService(this.SENSOR_SERVICE);
		// 震动的服务
		vibrator = (Vibrator) this.getSystemService(this.VIBRATOR_SERVICE);
    }

	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case MENU_ITEM:
			intent = new Intent(mContext,MoveCarActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
		// Only MENU_ITEM is handled; the method returns false either way.
		return false;
	}
	/**
	 * The id of the only option item, used when the menu is built and when a selection is handled.
	 */
	private static final int MENU_ITEM = Menu.FIRST;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE,MENU_ITEM,Menu.NONE,R.string.movecar);
		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		// values[0]:X轴，values[1]：Y轴，values[2]：Z轴
		float[] values = event.values;
		long currentUpdateTime = System.currentTimeMillis();
		// 两次检测的时间间隔
		long timeInterval = (currentUpdateTime - lastUpdateTime);
		// There are two gates: a 10000 ms cooldown after a shake and the 200 ms minimum gap
		// between samples. The cooldown check uses the time of the current sample.
		if ((currentUpdateTime - lastShakeTime) < 10000 || timeInterval < UPTATE_INTERVAL_TIME) {
			return;
		}
		// 现在的时间变成last时间
		lastUpdateTime = currentUpdateTime;
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		// The deltas use the previous sample, which is then replaced with this one, before the
		// sensor type is checked.
		float deltaX = x - lastX;
		float deltaY = y - lastY;
		float deltaZ = z - lastZ;
		lastX = x;
		lastY = y;
		lastZ = z;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeInterval * 10000;
			if (speed < SPEED_SHRESHOLD) {
				return;
			}
			// The same guard as the check button, so a shake cannot start a second attendance.
			if (attendTask.isSubmited() && !attendTask.isFinished()) {
					return;
			}
			// Starts the 10 second cooldown from this sample.
			lastShakeTime = lastUpdateTime;
			checkButton.setEnabled(false);
			startLoading("打卡中，请稍候...");
			locationController.getLocation(attendTask);
			vibrator.vibrate(500);
			stopLoading();

		}
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}
}
