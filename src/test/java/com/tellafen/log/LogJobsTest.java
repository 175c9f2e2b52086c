/*
 * Drives the log feature end to end against the in-process server: the first account writes a log
 * with a gallery picture, replies to it and filters by a past date, then a colleague opens the
 * team tab and filters it by person. Assertions read the activities' lists as well as the server
 * store, and every store read holds the store's lock.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.tellafen.server.Main;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LogJobsTest extends OfficeTestBase {

	@Test
	public void writesLogsAndListsMineAndTheTeams() throws Exception {
		MainActivity main = signIn();
		main.onClick(main.findViewById(R.id.bt_log));
		LogMainActivity logs = next(LogMainActivity.class);
		// The bar is hidden for this account but visible for the colleague signed in later, so
		// only the colleague can reach the team tab.
		assertEquals(View.GONE, logs.findViewById(R.id.bottom_layout).getVisibility());
		LogListSelfActivity mine = (LogListSelfActivity) logs.getLocalActivityManager().getCurrentActivity();
		click(mine, R.id.iv_right);
		LogWriteActivity write = next(LogWriteActivity.class);
		// Item 1 is the gallery choice, which attach answers as request 2.
		attach(write, 1, png("log.png"));
		type(write, R.id.et_content, "今日工作");
		click(write, R.id.iv_right);
		assertEquals("发送成功！", toast());
		// Reads lock the store so they do not interleave with the server thread's handling of
		// requests.
		synchronized (Main.store()) {
			Map<String, Object> log = Main.store().find("messages", "content", "今日工作");
			assertEquals("2", log.get("type"));
			assertEquals(PLACE, log.get("address"));
			assertTrue(Main.store().getFile((String) log.get("image")).length > 0);
		}
		// The left title button refreshes the list, and the new log then comes first.
		click(mine, R.id.iv_left);
		assertEquals("今日工作", mine.messages.get(0).getContent());
		mine.messageAdapter.getView(0, null, mine.messageList).findViewById(R.id.bt_show_reply).performClick();
		type(mine, R.id.et_content, "已阅");
		click(mine, R.id.bt_reply);
		synchronized (Main.store()) {
			assertEquals(mine.messages.get(0).getId(), Main.store().find("replies", "content", "已阅").get("msgid"));
		}
		// a date before today: no logs
		mine.findViewById(R.id.iv_choose).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -1);
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The date-filtered reload runs asynchronously; runTasks lets it finish before the empty
		// list is checked.
		runTasks();
		assertEquals(0, mine.messages.size());
		assertEquals(View.VISIBLE, mine.datePicker.getVisibility());

		// a colleague of the department sees the team tab, with my log; filter by people
		main = signInColleague("张三", "13900000002");
		main.onClick(main.findViewById(R.id.bt_log));
		logs = next(LogMainActivity.class);
		assertEquals(View.VISIBLE, logs.findViewById(R.id.bottom_layout).getVisibility());
		click(logs, R.id.bt_team);
		LogListTeamActivity team = (LogListTeamActivity) logs.getLocalActivityManager().getCurrentActivity();
		assertEquals("今日工作", team.messages.get(0).getContent());
		assertEquals("已阅", team.messages.get(0).getReplies().get(0).getContent());
		team.searchBar.findViewById(R.id.tv_search).performClick();
		pick(team, "张三");
		assertEquals(0, team.messages.size());
		// Clearing the filter reloads in the background, so the count returns to one only after
		// runTasks.
		team.clearSearch();
		runTasks();
		assertEquals(1, team.messages.size());
	}
}
