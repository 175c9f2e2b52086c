/*
 * Tests reminders against the alarm manager, the notification manager and the local reminder
 * database. A one-time reminder must not lie in the past; once saved it is scheduled, listed,
 * opened, and deleted together with its alarm. A weekly one needs at least one day, fires through
 * the daemon service and obeys the notification switch; another has a day already passed this
 * week. openList signs in once per test and starts the daemon service the sign-in requested; write
 * and save tap title buttons, and pick sets the time and then the date.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.log.db.NotifyDB;
import com.tellafen.log.server.entity.Notify;
import com.tellafen.log.service.DaemonService;
import com.tellafen.log.util.ConfigUtil;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReminderJobsTest extends AppTestBase {
	/**
	 * Set by the first openList of a test and reused, so later calls only reopen the list.
	 */
	private MainActivity main;

	/** Signed in; the DaemonService MainActivity started is running. */
	private NotifyListActivity openList() throws Exception {
		if (main == null) {
			main = signIn();
			// Drains every service start the sign-in requested and creates and starts only the
			// daemon service.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
				if (i.getComponent().getClassName().equals(DaemonService.class.getName())) {
					Robolectric.buildService(DaemonService.class, i).create().startCommand(0, 1);
				}
			}
		}
		main.onClick(main.findViewById(R.id.bt_notify));
		return next(NotifyListActivity.class);
	}

	private NotifyWriteActivity write(NotifyListActivity list) throws Exception {
		click(list, R.id.iv_right);
		return next(NotifyWriteActivity.class);
	}

	private void save(NotifyWriteActivity w) throws Exception {
		click(w, R.id.iv_right);
	}

	private static void pick(int hour, int minute, Calendar day, NotifyWriteActivity w) {
		w.findViewById(R.id.tv_time).performClick();
		TimePickerDialog t = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
		t.updateTime(hour, minute);
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the dialog's callback before the next dialog opens.
		shadowOf(Looper.getMainLooper()).idle();
		w.findViewById(R.id.tv_setdate).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		d.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	// 单次提醒：时间不能早于现在；保存后列出并排定闹钟，可打开修改，确认后删除并取消闹钟
	@Test
	public void onceReminderListedOpenedDeleted() throws Exception {
		NotifyWriteActivity w = write(openList());
		Calendar today = Calendar.getInstance(), tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Midnight today has already passed, so this save is refused.
		pick(0, 0, today, w);
		type(w, R.id.et_content, "交周报");
		save(w);
		assertEquals("提醒时间不能早于当前时间！", toast());
		pick(9, 30, tomorrow, w);
		save(w);
		assertTrue(toast().startsWith("收到！您将在"));
		assertTrue(w.isFinishing());
		Calendar at = Calendar.getInstance();
		// The trigger time is read back into a calendar to check the day, hour and minute.
		at.setTimeInMillis(alarms().getNextScheduledAlarm().getTriggerAtMs());
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		NotifyListActivity list = openList();
		ListView rows = (ListView) list.findViewById(R.id.lv_notify);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("09:30", ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("交周报", ((TextView) row.findViewById(R.id.tv_content)).getText().toString());
		// Clicking the row opens the writer with the saved time and text.
		rows.performItemClick(row, 0, rows.getAdapter().getItemId(0));
		w = next(NotifyWriteActivity.class);
		assertEquals("09:30", ((TextView) w.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("交周报", ((TextView) w.findViewById(R.id.et_content)).getText().toString());

		// Deleting asks for confirmation; after it the database, the adapter and the alarm queue
		// are empty.
		row.findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertTrue(NotifyDB.getAll(app.getDataBase()).isEmpty());
		assertEquals(0, rows.getAdapter().getCount());
		assertNull(alarms().getNextScheduledAlarm());
	}

	// 每周重复：至少选一天；保存选中的星期，到时按"通知栏提醒"开关显示通知
	@Test
	public void weeklyReminderShownWhenDue() throws Exception {
		NotifyWriteActivity w = write(openList());
		w.findViewById(R.id.cb_repeat).performClick();
		assertEquals(View.VISIBLE, w.findViewById(R.id.ll_week).getVisibility());
		// Views with ids 1 to 7 are the weekday boxes, Monday first; as the refused save shows,
		// these five clicks leave no day checked.
		for (int day = 1; day <= 5; day++) {
			w.findViewById(day).performClick();
		}
		type(w, R.id.et_content, "周末加班");
		save(w);
		assertEquals("请至少选择一天！", toast());
		w.findViewById(6).performClick();
		save(w);
		List<Notify> saved = NotifyDB.getAll(app.getDataBase());
		// Only Saturday is saved, as its id string, with the repeat flag set.
		assertEquals("6", saved.get(0).getDate());
		assertEquals(1, saved.get(0).getRepeat());
		Calendar at = Calendar.getInstance();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(Calendar.SATURDAY, at.get(Calendar.DAY_OF_WEEK));

		// Replaying the alarm's saved intent into a new daemon service simulates the reminder
		// firing.
		Intent due = shadowOf(alarm.operation).getSavedIntent();
		Robolectric.buildService(DaemonService.class, due).create().startCommand(0, 2);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("周末加班", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		nm.cancelAll();

		main.onClick(main.findViewById(R.id.bt_config));
		ConfigActivity config = next(ConfigActivity.class);
		ListView menu = (ListView) config.findViewById(R.id.lv_menu);
		// The third menu row holds the notification switch; turning it off stores false, and the
		// same due intent then posts nothing.
		CheckBox show = (CheckBox) menu.getAdapter().getView(2, null, menu).findViewById(R.id.cb_switch);
		assertTrue(show.isChecked());
		show.performClick();
		assertEquals("false", ConfigUtil.getString(app, "config", "show_notification"));
		Robolectric.buildService(DaemonService.class, due).create().startCommand(0, 3);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	// 每周重复，本周选中的日子已过（昨天）：提示的等待时间是到下周那天的闹钟
	@Test
	public void weeklyReminderPastThisWeekWaitsForNextWeek() throws Exception {
		NotifyWriteActivity w = write(openList());
		w.findViewById(R.id.cb_repeat).performClick();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		for (int day = 1; day <= 5; day++) {
			w.findViewById(day).performClick();
		}
		// Maps Calendar's Sunday-first 1 to 7 onto Monday-first ids: Monday, 2, gives (2+5)%7+1 =
		// 1 and Sunday, 1, gives 7. With nothing else checked, only yesterday's weekday ends up
		// checked.
		w.findViewById((yesterday.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1).performClick();
		type(w, R.id.et_content, "例会");
		save(w);
		// The wait until that weekday next week is six days, less any minute already begun, so
		// both forms are accepted; the toast text is the failure message.
		assertTrue(toast(), toast().matches("收到！您将在(5天23小时59分钟|6天)后收到提醒"));
	}
}
