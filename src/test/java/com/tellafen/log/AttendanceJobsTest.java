/*
 * Drives the attendance features end to end on top of AppTestBase. Each test signs in against the
 * replacement server, fakes the phone's GPS position and geocoder answer with at, clicks through
 * screens, and checks toasts, views, preferences and the server's store. Every read or change of
 * Main.store() runs inside a block synchronized on the store. The picker flows go through pick,
 * which opens ContactListActivity from the caller's for-result Intent and feeds its result back.
 * map renders the map view onto a recording canvas so that drawn labels and route lines can be
 * compared. colleagueWalked prepares a second user with a check-in and a later position, then
 * leaves the administrator signed in.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.tellafen.log.service.DaemonService;
import com.tellafen.log.service.LocateService;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.server.Main;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Home screen, check in/out, background positions, attendance screens and maps, from MainActivity after signing in. */
public class AttendanceJobsTest extends AppTestBase {
	/**
	 * Addresses the faked geocoder returns: A is used for check-ins, B for the later position
	 * about 1 km away.
	 */
	static final String A = "石家庄市长安区中山东路", B = "石家庄市桥西区自强路";

	/** The phone at lat/lng, in the city of Shijiazhuang, with the address (null: none). */
	void at(double lat, double lng, String address) {
		locate(lat, lng, address);
		// The locality is the city that the offline-map offer in mapLocationOfPickedPeople names.
		if (address != null) {
			Geo.at.get(0).setLocality("石家庄市");
		}
	}

	/** Answers the contact picker the caller opened last: the named people, then "完成" when it picks several. */
	void pick(Activity caller, String... names) throws Exception {
		// The request is read from the caller's for-result queue. One entry is also taken off the
		// app's started-activities queue, so a later next() does not find the picker's Intent.
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(app).getNextStartedActivity();
		ContactListActivity picker = (ContactListActivity) open(request);
		// Each name is searched and the first row clicked. A single-choice picker finishes on that
		// click, which is why bt_finish is clicked only while it is still open.
		for (String name : names) {
			type(picker, R.id.et_search, name);
			click(picker, R.id.bt_search);
			((ListView) picker.findViewById(R.id.lv_contacts)).performItemClick(null, 0, 0);
		}
		if (!picker.isFinishing()) {
			click(picker, R.id.bt_finish);
		}
		// The picker's result code and data reach the caller as onActivityResult would receive
		// them, and the tasks this starts then run.
		shadowOf(caller).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		runTasks();
	}

	/** The map drawn on 480x800. */
	static ShadowCanvas drawn(Activity a) {
		MapView map = (MapView) a.findViewById(R.id.bmapView);
		// The map is laid out by hand to 480x800 before drawing, so label positions can be
		// compared with the canvas middle, e.g. y 400.
		map.layout(0, 0, 480, 800);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		return shadowOf(canvas);
	}

	/** The map drawn: its texts, then the number of route lines. */
	static List<String> map(Activity a) {
		ShadowCanvas c = drawn(a);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < c.getTextHistoryCount(); i++) {
			out.add(c.getDrawnTextEvent(i).text);
		}
		// The final element counts painted paths, e.g. [A, "0"] for one labelled marker and no
		// route line.
		out.add("" + c.getPathPaintHistoryCount());
		return out;
	}

	/** The clock shows the time after the minute's tick. */
	void assertClock(Activity a) {
		// The time-tick broadcast makes the screen refresh its clock display.
		app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(new SimpleDateFormat("HH:mm").format(new Date()), text(a, R.id.tv_time));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** kk:mm of the user's i-th position of today on the server (-1: the last). */
	static String hm(String userId, int i) {
		synchronized (Main.store()) {
			List<Map<String, Object>> l = Main.store().findAll("positions", "userid", userId);
			// A negative index counts from the end: -1 with 3 stored positions selects index 2.
			String time = (String) l.get(i < 0 ? l.size() + i : i).get("time");
			// The stored yyyy-MM-dd kk:mm:ss time becomes kk:mm, the form of the time in the map
			// labels.
			return com.tellafen.log.util.DateUtil.formatDate("kk:mm", "yyyy-MM-dd kk:mm:ss", time);
		}
	}

	/**
	 * User id of the colleague, set by colleagueWalked and read by the map tests.
	 */
	String colleague;

	/** A colleague who checked in at A and was then seen at B (1 km east), then the administrator again. */
	MainActivity colleagueWalked() throws Exception {
		signIn();
		MainActivity main = signInColleague("张三", "13900000002");
		colleague = app.getUserID();
		// The colleague checks in at A. A later position 0.0115 degrees further east is then
		// reported by starting LocateService directly; at latitude 38.04 that is about 111.3 km ×
		// 0.788 × 0.0115 ≈ 1.0 km.
		at(38.04, 114.51, A);
		click(main, R.id.bt_check);
		at(38.04, 114.5215, B);
		Robolectric.buildService(LocateService.class).create().startCommand(0, 1);
		runTasks();
		// The colleague's certificate stays on the phone; switchTo signs out and back in as the
		// administrator.
		return switchTo("管理员");
	}

	// 主界面：时钟、证书登录后缓存联系人和权限、推送别名绑定、新消息标记、菜单挪车、各功能入口；证书丢失回登录页
	@Test
	public void homeScreen() throws Exception {
		MainActivity main = signIn();
		assertClock(main);
		// Right after sign-in, last_attend holds 2, the same value that a check-out stores later.
		assertEquals("2", ConfigUtil.getString(app, "config", "last_attend"));
		synchronized (Main.store()) {
			assertEquals(app.getUserID(), Main.store().find("accounts", "id", app.getUserID()).get("pushalias"));
		}
		// Sign-in started DaemonService.
		assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A message badge stored in the preferences file named after the certificate's CN must
		// survive the restart. The restart launches through the launcher screen, which starts
		// MainActivity.
		String badges = ConfigUtil.getString(app, "config", "certCN") + "_message";
		ConfigUtil.putString(app, badges, "1", "1");
		restart();
		main = next(MainActivity.class);
		assertEquals(R.drawable.btn_message_notice_selector,
				shadowOf(((android.widget.ImageButton) main.findViewById(R.id.bt_message)).getDrawable()).getCreatedFromResId());
		int[] ids = { R.id.bt_message, R.id.bt_log, R.id.bt_attend, R.id.bt_location, R.id.bt_track, R.id.bt_contact,
				R.id.bt_config, R.id.bt_notify, R.id.bt_meeting };
		Class<?>[] screens = { MessageListActivity.class, LogMainActivity.class, AttendListActivity.class, MapLocationActivity.class,
				MapTrackActivity.class, ContactListActivity.class, ConfigActivity.class, NotifyListActivity.class, MeetingListActivity.class };
		// ids and screens are parallel arrays: each entry button must start the screen at the same
		// index.
		for (int i = 0; i < ids.length; i++) {
			main.onClick(main.findViewById(ids[i]));
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
		// After the clicks, the badge entry is gone from its preferences file.
		assertNull(ConfigUtil.getString(app, badges, "1"));
		shadowOf(main).clickMenuItem(Menu.FIRST);
		assertEquals(MoveCarActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// Deleting the files in the app's device directory and external files directory removes
		// the certificate store. After a restart, MainActivity then sends the user back to
		// LoginActivity with the certificate-not-found tip.
		for (File dir : new File[] { app.getDir("device", 0), app.getExternalFilesDir(null) }) {
			for (File f : dir.listFiles()) {
				f.delete();
			}
		}
		restart();
		next(MainActivity.class);
		assertTrue(errorTip(next(LoginActivity.class)).startsWith("未找到登录的数字证书"));
	}

	// 主界面打卡：按钮上班，摇一摇下班；状态显示并记在last_attend
	@Test
	public void checkInByButtonOutByShake() throws Exception {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// An accelerometer is registered with the shadow sensor manager before signIn creates
		// MainActivity.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		MainActivity main = signIn();
		at(38.04, 114.51, A);
		click(main, R.id.bt_check);
		assertEquals("上班打卡成功！", toast());
		assertEquals("1", ConfigUtil.getString(app, "config", "last_attend"));
		// A check-in turns the check-in label #1462A6 and hides the hint icon.
		assertEquals(Color.parseColor("#1462A6"), ((TextView) main.findViewById(R.id.tv_checkin)).getCurrentTextColor());
		assertEquals(View.GONE, main.findViewById(R.id.iv_check_hint).getVisibility());

		// Two readings 300 ms apart, with x jumping from 0 to 30, form the shake that triggers the
		// check-out.
		for (float x : new float[] { 0, 30 }) {
			Thread.sleep(300);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { x, 0, 9.8f }).build());
		}
		runTasks();
		assertEquals("下班打卡成功！", toast());
		assertEquals("2", ConfigUtil.getString(app, "config", "last_attend"));
		assertEquals(Color.parseColor("#1462A6"), ((TextView) main.findViewById(R.id.tv_checkout)).getCurrentTextColor());
		synchronized (Main.store()) {
			List<Map<String, Object>> attends = Main.store().findAll("attends", "userid", app.getUserID());
			// The server holds both records in order, types 1 then 2; the check-out has address A
			// because the phone did not move.
			assertEquals(Arrays.asList("1", "2"), Arrays.asList(attends.get(0).get("type"), attends.get(1).get("type")));
			assertEquals(A, attends.get(1).get("address"));
		}
	}

	// 主界面从昨天开着（上班）：今天打卡是下班，再打卡是上班
	@Test
	public void checkOutOnNewDay() throws Exception {
		MainActivity main = signIn();
		at(38.04, 114.51, A);
		click(main, R.id.bt_check);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Moving the check-in to 18:00 yesterday leaves an open check-in from a past day. The next
		// check is then a check-out, and the one after it a check-in again.
		synchronized (Main.store()) {
			Main.store().find("attends", "userid", app.getUserID()).put("time",
					new SimpleDateFormat("yyyy-MM-dd 18:00:00").format(yesterday.getTime()));
		}
		click(main, R.id.bt_check);
		assertEquals("下班打卡成功！", toast());
		click(main, R.id.bt_check);
		assertEquals("上班打卡成功！", toast());
		assertEquals("1", ConfigUtil.getString(app, "config", "last_attend"));
	}

	// 无定位、有位置无地址：都提示获取地理位置失败，不打卡
	@Test
	public void checkWithoutLocationShowsTip() throws Exception {
		MainActivity main = signIn();
		// With no GPS position at all, the check fails with the location tip and the button stays
		// enabled.
		click(main, R.id.bt_check);
		assertTrue(errorTip(main).startsWith("获取地理位置失败"));
		assertTrue(main.findViewById(R.id.bt_check).isEnabled());
		// A position whose geocoding gives no address fails the same way, and nothing is stored on
		// the server.
		at(38.04, 114.51, null);
		click(main, R.id.bt_check);
		assertTrue(errorTip(main).startsWith("获取地理位置失败"));
		assertEquals("2", ConfigUtil.getString(app, "config", "last_attend"));
		synchronized (Main.store()) {
			assertTrue(Main.store().findAll("attends", "userid", app.getUserID()).isEmpty());
		}
	}

	// 后台定位：上班后DaemonService立即并定时启动LocateService上报位置；服务端已下班时记下并取消定时
	@Test
	public void positionsSentWhileCheckedIn() throws Exception {
		MainActivity main = signIn();
		// The DaemonService that sign-in started is created and run here, before the check-in.
		service(DaemonService.class);
		at(38.04, 114.51, A);
		click(main, R.id.bt_check);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// After the check-in, the repeating alarm fires every 600000 ms, which is ten minutes.
		assertEquals(600000, alarms.peekNextScheduledAlarm().getIntervalMs());
		// LocateService stops itself after reporting; at this point the server holds two positions
		// for the user.
		assertTrue(shadowOf(service(LocateService.class)).isStoppedBySelf());
		String me = app.getUserID();
		synchronized (Main.store()) {
			assertEquals(2, Main.store().findAll("positions", "userid", me).size());
		}

		// A check-out is written straight to the server, so the app still believes the user is
		// checked in.
		com.tellafen.log.server.request.AttendRequest out = new com.tellafen.log.server.request.AttendRequest();
		out.setUserId(me);
		out.setType(2);
		out.setAddress(A);
		out.setLongitude("114.51");
		out.setLatitude("38.04");
		com.tellafen.log.server.ServerManager.getManager(app).attend(out);
		at(38.04, 114.5215, B);
		// The alarm's saved Intent starts LocateService as the alarm would. It finds the user
		// checked out, stores last_attend 2 and cancels the alarm, while the position at B still
		// reaches the server at index 3.
		Intent alarm = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
		Robolectric.buildService(LocateService.class, alarm).create().startCommand(0, 1);
		runTasks();
		assertEquals("2", ConfigUtil.getString(app, "config", "last_attend"));
		assertNull(alarms.peekNextScheduledAlarm());
		synchronized (Main.store()) {
			assertEquals(B, Main.store().findAll("positions", "userid", me).get(3).get("address"));
		}
	}

	// 考勤页签：打卡页显示时钟和状态并可上班打卡，查询页显示本人记录
	@Test
	public void attendTabs() throws Exception {
		signIn();
		at(38.04, 114.51, A);
		// The tab children are looked up in the ActivityGroup's LocalActivityManager by their ids.
		ActivityGroup tabs = (ActivityGroup) open(new Intent(app, AttendMainActivity.class));
		AttendActivity attend = (AttendActivity) tabs.getLocalActivityManager().getActivity("com.tellafen.log.attend");
		assertClock(attend);
		assertTrue(attend.findViewById(R.id.bt_checkin).isEnabled());
		assertFalse(attend.findViewById(R.id.bt_checkout).isEnabled());
		// A check-in swaps which of the two buttons is enabled.
		click(attend, R.id.bt_checkin);
		assertTrue(attend.findViewById(R.id.bt_checkout).isEnabled());
		assertFalse(attend.findViewById(R.id.bt_checkin).isEnabled());
		assertEquals("1", ConfigUtil.getString(app, "config", "last_attend"));

		// The query tab lists the administrator's single record.
		click(tabs, R.id.bt_query);
		AttendListActivity list = (AttendListActivity) tabs.getLocalActivityManager().getActivity("com.tellafen.log.query");
		assertEquals("管理员", text(list, R.id.tv_name));
		assertEquals(1, ((ListView) list.findViewById(R.id.lv_records)).getAdapter().getCount());
	}

	// 考勤记录：按日显示（工时、异常天数），选日期、翻页、看打卡地点，选其他人（无记录）
	@Test
	public void attendListByDayAndPerson() throws Exception {
		signIn();
		Calendar month = Calendar.getInstance();
		month.add(Calendar.MONTH, -1);
		String ym = new SimpleDateFormat("yyyy-MM-").format(month.getTime());
		synchronized (Main.store()) {
			Map<String, Object> admin = Main.store().find("accounts", "id", app.getUserID());
			// Days 1 to 15 of last month each get a check-in and a check-out. The times are 08:30
			// and 18:30, except day 15, which starts at 09:30.
			for (int d = 1; d <= 15; d++) {
				for (String[] p : new String[][] { { "1", d == 15 ? "09:30" : "08:30" }, { "2", "18:30" } }) {
					Main.store().insert("attends", new HashMap<String, Object>(Map.of("userid", admin.get("id"), "type", p[0],
							"time", ym + String.format("%02d ", d) + p[1] + ":00", "longitude", "114.51", "latitude", "38.04", "address", A)));
				}
			}
			// A colleague without any attendance records, to be picked later.
			Main.store().addAccount(divid, (String) admin.get("deptid"), "13900000002", "pw", "张三", "13900000002", "");
		}
		restart();
		MainActivity main = next(MainActivity.class);
		main.onClick(main.findViewById(R.id.bt_attend));
		ActivityController<AttendListActivity> c = Robolectric.buildActivity(AttendListActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		runTasks();
		AttendListActivity list = c.get();
		ListView rows = (ListView) list.findViewById(R.id.lv_records);
		// The screen opens without records because all of them lie in last month.
		assertEquals("当前无打卡记录", errorTip(list));

		// Picks day 20 of last month in the date dialog.
		list.findViewById(R.id.datepicker).findViewById(R.id.iv_choose).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 20);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		// Day 15 is the only abnormal day: 09:30 to 18:30 gives 9.0 hours, shown in red. The first
		// page holds 11 of the 15 days, newest first.
		assertEquals("考勤异常天数：1", text(list, R.id.tv_time));
		assertEquals(11, rows.getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(ym + "15", ((TextView) row.findViewById(R.id.tv_day)).getText());
		assertEquals("9.0小时", ((TextView) row.findViewById(R.id.tv_total)).getText());
		assertEquals(Color.RED, ((TextView) row.findViewById(R.id.tv_total)).getCurrentTextColor());
		// Scrolling so that the last of 11 rows is visible, then going idle, loads the next page
		// and brings the count to 15.
		list.onScroll(rows, 0, 11, 11);
		list.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		runTasks();
		assertEquals(15, rows.getCount());

		((android.view.ViewGroup) row.findViewById(R.id.ll_attends)).getChildAt(0).performClick();
		assertEquals(Arrays.asList(A, "0"), map(next(MapViewActivity.class)));

		// Pause and resume bracket the picker as the list leaving and regaining the foreground;
		// after resume it shows the picked person, who has no records.
		c.pause();
		list.findViewById(R.id.iv_right).performClick();
		pick(list, "张三");
		c.resume();
		runTasks();
		assertEquals("张三", text(list, R.id.tv_name));
		assertEquals("当前无打卡记录", errorTip(list));
	}

	// 位置查询：今天本人无位置时提示并提供离线地图；选多人后200米内合并标注；清除后回到本人
	@Test
	public void mapLocationOfPickedPeople() throws Exception {
		MainActivity main = colleagueWalked();
		// The administrator now stands about 60 m from the colleague's last position at B. That is
		// 0.0005 degrees north (≈56 m) and 0.0003 degrees west (≈26 m).
		at(38.0405, 114.5212, A);
		main.onClick(main.findViewById(R.id.bt_location));
		MapLocationActivity location = next(MapLocationActivity.class);
		// With no position of the administrator today, the screen toasts and offers the offline
		// map of the geocoded city. Accepting downloads it and posts a success notification.
		assertEquals("无位置记录", toast());
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(offer.isShowing());
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("检测到您所在的【石家庄市】有离线地图包"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("离线地图下载成功！", shadowOf(done).getContentText());

		// Checking in from MainActivity gives the administrator a position for today.
		click(main, R.id.bt_check);
		location.findViewById(R.id.tv_search).performClick();
		pick(location, "张三", "管理员");
		// The two people are within 200 m of each other, so a single label joins both names with
		// their times. The drawn list then has just 2 items: that text and the route count.
		String me = app.getUserID(), mine = "管理员(" + hm(me, -1) + ")";
		List<String> drawn = map(location);
		assertEquals(2, drawn.size());
		assertTrue(drawn.get(0).startsWith("张三(" + hm(colleague, -1) + ")"));
		assertTrue(drawn.get(0).endsWith(mine.replace("(", " (")));
		// An ACTION_UP 10 px from the right edge of the search field clears the picked people, and
		// the map falls back to the user's own marker.
		View search = location.findViewById(R.id.tv_search);
		search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth() - 10, 5, 0));
		runTasks();
		assertEquals(Arrays.asList(mine, "0"), map(location));
	}

	// 定位失败时不记作地图中心：之后有定位，选两人查看位置时地图以所在位置为中心
	@Test
	public void mapCentredAfterFailedFix() throws Exception {
		signIn();
		// Two colleagues each get a position at A with the current time.
		synchronized (Main.store()) {
			Map<String, Object> admin = Main.store().find("accounts", "id", app.getUserID());
			for (String[] p : new String[][] { { "张三", "13900000002" }, { "李四", "13900000003" } }) {
				Object id = Main.store().addAccount(divid, (String) admin.get("deptid"), p[1], "pw", p[0], p[1], "").get("id");
				Main.store().insert("positions", new HashMap<String, Object>(Map.of("userid", id, "time",
						new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "longitude", "114.51", "latitude", "38.04", "address", A)));
			}
		}
		restart();
		MainActivity main = next(MainActivity.class);
		main.onClick(main.findViewById(R.id.bt_location));
		MapLocationActivity location = next(MapLocationActivity.class);
		// The phone's position becomes known only after the screen has opened.
		at(38.04, 114.51, A);
		location.findViewById(R.id.tv_search).performClick();
		pick(location, "张三", "李四");
		// The first label lies within 100 px of y 400, the middle of the 800 px map, so the map is
		// centred on the phone's position.
		assertEquals(400, drawn(location).getDrawnTextEvent(0).y, 100);
	}

	// 轨迹：本人今天无记录时提示；选其他人后标题改为其轨迹，相距200米以上的停留点用步行路线连接
	@Test
	public void mapTrackOfPickedPerson() throws Exception {
		MainActivity main = colleagueWalked();
		main.onClick(main.findViewById(R.id.bt_track));
		MapTrackActivity track = next(MapTrackActivity.class);
		assertEquals("无位置记录", toast());
		assertEquals("我的轨迹", text(track, R.id.tv_title));
		track.findViewById(R.id.iv_right).performClick();
		pick(track, "张三");
		assertEquals("张三的轨迹", text(track, R.id.tv_title));
		// The colleague's two stops, A and B about 1 km apart, are labelled with their times and
		// joined by one walking route line.
		assertEquals(Arrays.asList(hm(colleague, 0), hm(colleague, 1), "1"), map(track));

		// 最后一条记录无位置：最后的停留点照常显示
		synchronized (Main.store()) {
			// A newest position with empty coordinates and address must not hide the final stop.
			Main.store().insert("positions", new HashMap<String, Object>(Map.of("userid", colleague, "time",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "longitude", "", "latitude", "", "address", "")));
		}
		track.findViewById(R.id.iv_right).performClick();
		pick(track, "张三");
		assertEquals(Arrays.asList(hm(colleague, 0), hm(colleague, 1), "1"), map(track));
	}
}
