/*
 * Runs DaemonService under Robolectric and checks the results through the shadowed alarm manager,
 * started services and notification manager. One test checks that location reports are scheduled
 * on a broadcast and cancelled by a bare broadcast. Others check that weekly reminders are stored
 * in NotifyDB, scheduled, shown when they fire, updated in place when saved under the same id, and
 * hidden when notifications are switched off. One test checks that NotificationController's
 * notifications, which all share the id R.layout.notification_item, keep nothing of the one they
 * replace.
 */
package com.tellafen.log.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.tellafen.log.App;
import com.tellafen.log.MainActivity;
import com.tellafen.log.R;
import com.tellafen.log.controller.NotificationController;
import com.tellafen.log.db.DatabaseHelper;
import com.tellafen.log.db.NotifyDB;
import com.tellafen.log.server.entity.Notify;
import com.tellafen.log.util.ConfigUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
	private App app;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		app = (App) RuntimeEnvironment.getApplication();
		// The user id is stored before any service is built, so it is already in place when
		// DaemonService is created.
		ConfigUtil.putString(app, "config", "userId", "7");
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@After
	public void tearDown() {
		// Closes the database that tests open through app.getDataBase(), so the next test starts
		// without this test's handle.
		DatabaseHelper.closeDatabase();
	}

	// 上班广播：立即上报一次并按间隔定时启动LocateService；不带参数的广播取消
	@Test
	public void locateBroadcastSchedulesAndCancelsReports() {
		// The service is created before the broadcast is sent, so it is listening when the
		// broadcast arrives.
		Robolectric.buildService(DaemonService.class).create();
		app.sendBroadcast(new Intent("com.tellafen.log.locate").putExtra("type", 1)
				.putExtra("timeSpan", 60000).putExtra("forceSend", 1));
		// Broadcasts are delivered on the main looper; idling it runs the receiver before the
		// checks.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(LocateService.class.getName(), started.getComponent().getClassName());
		assertEquals(1, started.getIntExtra("forceSend", 0));
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The repeat interval is the timeSpan extra of the broadcast.
		assertEquals(60000, alarm.getIntervalMs());
		assertEquals(LocateService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// A broadcast without extras must leave no alarm scheduled.
		app.sendBroadcast(new Intent("com.tellafen.log.locate"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alarms.getNextScheduledAlarm());
	}

	// 每周重复的提醒排在下一个选中的日子，到时显示通知并排到下一次
	@Test
	public void weeklyReminderIsScheduledAndShown() throws Exception {
		Notify notify = new Notify();
		notify.setTime("08:30");
		notify.setContent("周会");
		// The test expects days "1,3" to give a Monday or a Wednesday, so the app's day numbers
		// are not Calendar's DAY_OF_WEEK values.
		notify.setDate("1,3");
		notify.setRepeat(1);
		NotifyDB.insert(app.getDataBase(), notify);
		Robolectric.buildService(DaemonService.class).create();
		app.sendBroadcast(new Intent("com.tellafen.log.notify"));
		shadowOf(Looper.getMainLooper()).idle();

		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		int day = at.get(Calendar.DAY_OF_WEEK);
		assertTrue(day == Calendar.MONDAY || day == Calendar.WEDNESDAY);
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
		// The next chosen day must fall later than now and no more than one week ahead.
		assertTrue(at.getTimeInMillis() - System.currentTimeMillis() <= 7L * 24 * 3600 * 1000);

		// Feeds the alarm's saved intent to a new service instance, as if the alarm had fired.
		Robolectric.buildService(DaemonService.class, shadowOf(alarm.operation).getSavedIntent()).create()
				.startCommand(0, 1);
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("周会", shadowOf(shown).getContentText());
	}

	// 提醒按自己的编号保存：再次保存同一条只是更新
	@Test
	public void reminderSavedUnderItsId() throws Exception {
		Notify notify = new Notify();
		notify.setId(5);
		notify.setTime("08:30");
		notify.setContent("周会");
		notify.setDate("1");
		notify.setRepeat(1);
		NotifyDB.insertOrUpdate(app.getDataBase(), notify);
		notify.setContent("例会");
		NotifyDB.insertOrUpdate(app.getDataBase(), notify);
		assertEquals(1, NotifyDB.getAll(app.getDataBase()).size());
		assertEquals("例会", NotifyDB.getById(app.getDataBase(), 5).getContent());
	}

	/** A weekly reminder "周会" at 08:30 saved (id 1), then its alarm fires */
	private void fireWeeklyReminder() throws Exception {
		Notify notify = new Notify();
		notify.setTime("08:30");
		notify.setContent("周会");
		notify.setDate("7");
		notify.setRepeat(1);
		NotifyDB.insert(app.getDataBase(), notify);
		// notifyId 1 must match the id the insert above gives the reminder, as the method comment
		// states.
		Intent fire = new Intent(app, DaemonService.class).setAction("com.tellafen.log.notify").putExtra("notifyId", 1);
		Robolectric.buildService(DaemonService.class, fire).create().startCommand(0, 1);
	}

	// 下载进度之后的提醒通知可以划掉、没有进度条；只在附加数据上不同的两条通知点开的是后一条；之后的静默通知（下载完成）不响铃不振动
	@Test
	public void notificationsKeepNothingOfTheOneBefore() throws Exception {
		NotificationController controller = NotificationController.getInstance();
		// The progress notification is posted first, so the reminder must replace it under the
		// same id.
		controller.sendProgressNotification(app, "正在下载 快办365", 40);
		fireWeeklyReminder();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(R.layout.notification_item);
		assertEquals("周会", shadowOf(shown).getContentText());
		assertFalse(shadowOf(shown).isOngoing());
		// A replaced progress notification must not leave its progress maximum behind.
		assertEquals(0, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		controller.sendTextNotification(app, "新消息", "一", new Intent(app, MainActivity.class).putExtra("id", "1"));
		// The two intents differ only in the "id" extra; the assertion below requires that tapping
		// opens the second one.
		controller.sendTextNotification(app, "新消息", "二", new Intent(app, MainActivity.class).putExtra("id", "2"));
		shown = shadowOf(nm).getNotification(R.layout.notification_item);
		assertEquals("2", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("id"));

		controller.sendSilentNotification(app, "快办365", "下载完成，请点击安装", null);
		shown = shadowOf(nm).getNotification(R.layout.notification_item);
		// A silent notification must have neither the sound bit nor the vibrate bit in defaults.
		assertEquals(0, shown.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
	}

	// 设置中关闭通知后，提醒到时不显示
	@Test
	public void reminderHiddenWhenNotificationsOff() throws Exception {
		// Turns the setting off before the reminder fires, so the service must find no
		// notification to show.
		ConfigUtil.putString(app, "config", "show_notification", "false");
		fireWeeklyReminder();
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
	}
}
