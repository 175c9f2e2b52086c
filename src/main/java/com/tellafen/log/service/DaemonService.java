/*
 * Keeps two sets of alarms alive in a sticky service: a repeating one that starts LocateService,
 * and one-shot alarms built from NotifyDB reminders. onCreate restores both from saved settings
 * and the database. The broadcast receiver reschedules either set on request. A fired reminder
 * comes back through onStartCommand, is shown, and triggers a full reschedule.
 */
package com.tellafen.log.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.tellafen.log.App;
import com.tellafen.log.Constants;
import com.tellafen.log.controller.LocationController;
import com.tellafen.log.controller.NotificationController;
import com.tellafen.log.db.DBException;
import com.tellafen.log.db.NotifyDB;
import com.tellafen.log.server.entity.Notify;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.DateUtil;
import com.tellafen.log.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 后台服务：上班期间定时启动LocateService上报位置，并按提醒列表设置闹钟
 */
public class DaemonService extends Service {

	private AlarmManager alarmManager;
	// 已设置闹钟的提醒ID，重新设置前先取消
	private List<Integer> notifyIds = new ArrayList<Integer>();

	/**
	 * Both actions in the filter arrive here. A locate broadcast reconfigures the repeating
	 * report, and the other action, which can only be the notify action, rebuilds every reminder
	 * alarm.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Constants.LOCATE_ACTION.equals(intent.getAction())) {
				// 不带参数的广播（注销、服务端签退）取消定时上报
				setLocateAlarm(intent.getIntExtra("type", 0), intent.getIntExtra("timeSpan", 0),
						intent.getIntExtra("forceSend", 0));
			} else {
				setNotifyAlarms();
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		IntentFilter filter = new IntentFilter(Constants.LOCATE_ACTION);
		filter.addAction(Constants.NOTIFY_ACTION);
		registerReceiver(receiver, filter);
		// 服务重新启动时按保存的考勤状态和上报间隔恢复定时上报
		String lastAttend = ConfigUtil.getString(this, "config", "last_attend");
		String attendSpan = ConfigUtil.getString(this, "config", "attend_span");
		if ("1".equals(lastAttend) && !StringUtil.isNullOrEmpty(attendSpan)) {
			setLocateAlarm(Constants.TYPE_CHECKIN, Integer.parseInt(attendSpan), 0);
		}
		setNotifyAlarms();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 提醒闹钟到时
		if (intent != null && Constants.NOTIFY_ACTION.equals(intent.getAction())) {
			showNotify(intent.getIntExtra("notifyId", -1));
		}
		// START_STICKY lets the system recreate the service after it is killed, possibly with a
		// null intent, which is why the check above tests for null. onCreate then restores the
		// alarms.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	// 上班时立即上报一次位置，之后每隔timeSpan毫秒上报；其他状态取消
	private void setLocateAlarm(int type, int timeSpan, int forceSend) {
		Intent intent = new Intent(this, LocateService.class);
		intent.setAction(LocationController.AUTO_SIGN_ACTION);
		// Every call builds an equal intent with the same request code, so cancel removes the
		// alarm left by any earlier call before a new one is set.
		PendingIntent pendingIntent = PendingIntent.getService(this, Constants.ALARM_AUTOSIGN, intent, 0);
		alarmManager.cancel(pendingIntent);
		if (type == Constants.TYPE_CHECKIN) {
			// The first report starts at once with the forceSend extra, but the repeating
			// PendingIntent carries no such extra. With a timeSpan of 600000, the next report
			// fires ten minutes later and then every ten minutes.
			startService(new Intent(intent).putExtra("forceSend", forceSend));
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeSpan, timeSpan,
					pendingIntent);
		}
	}

	private PendingIntent getNotifyIntent(int id) {
		Intent intent = new Intent(this, DaemonService.class);
		intent.setAction(Constants.NOTIFY_ACTION);
		intent.putExtra("notifyId", id);
		// The reminder id doubles as the request code, giving each reminder its own PendingIntent.
		// That lets alarms be set and cancelled one reminder at a time.
		return PendingIntent.getService(this, id, intent, 0);
	}

	private SQLiteDatabase getDataBase() {
		return ((App) getApplicationContext()).getDataBase();
	}

	// 按数据库中的提醒重新设置闹钟；没有登录的用户（注销后）时只取消，不打开数据库
	private void setNotifyAlarms() {
		// Ids live only in memory, so after a process restart this loop cancels nothing. Setting
		// the same PendingIntent again below replaces any alarm still pending for it.
		for (int id : notifyIds) {
			alarmManager.cancel(getNotifyIntent(id));
		}
		notifyIds.clear();
		if (((App) getApplicationContext()).getUserID() == null) {
			return;
		}
		try {
			for (Notify notify : NotifyDB.getAll(getDataBase())) {
				Calendar next = getNextTime(notify);
				if (next != null) {
					alarmManager.set(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), getNotifyIntent(notify.getId()));
					notifyIds.add(notify.getId());
				}
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
	}

	// 下一次提醒时间，已过期的单次提醒返回null
	public static Calendar getNextTime(Notify notify) {
		Calendar now = Calendar.getInstance();
		if (notify.getRepeat() == 1) {
			Calendar time = DateUtil.getCalendar("kk:mm", notify.getTime());
			Calendar next = null;
			for (String day : notify.getDate().split(",")) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
				calendar.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
				calendar.set(Calendar.SECOND, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				// 1-7为周一至周日，对应DAY_OF_WEEK的2-7和1
				int week = Integer.parseInt(day) % 7 + 1;
				// With now Monday 10:00, a time of 09:00 and day "1", the start is today at 09:00.
				// That is not after now, so the loop adds seven days and lands on next Monday
				// 09:00; at most seven days are ever added.
				while (calendar.get(Calendar.DAY_OF_WEEK) != week || !calendar.after(now)) {
					calendar.add(Calendar.DAY_OF_MONTH, 1);
				}
				// Keeps the earliest candidate across all listed weekdays, so for days "1,3"
				// checked on a Tuesday, the Wednesday time wins.
				if (next == null || calendar.before(next)) {
					next = calendar;
				}
			}
			return next;
		}
		// A one-shot reminder that is at or before now yields null.
		Calendar calendar = DateUtil.getCalendar("yyyy年MM月dd日 kk:mm", notify.getDate() + " " + notify.getTime());
		return calendar.after(now) ? calendar : null;
	}

	private void showNotify(int id) {
		try {
			Notify notify = NotifyDB.getById(getDataBase(), id);
			// 设置中关闭了通知时不显示
			if (notify != null && !"false".equals(ConfigUtil.getString(this, "config", "show_notification"))) {
				NotificationController.getInstance().sendTextNotification(this, "定时提醒", notify.getContent(), null);
			}
		} catch (DBException e) {
			e.printStackTrace();
		}
		// 重复提醒排到下一次
		setNotifyAlarms();
	}
}
