/*
 * Exercises meeting notices: the first account publishes one to the colleague, who signs in and
 * asks for leave through the row buttons. The list is then filtered through the picker and by a
 * head image, paged past ten, and cleared while a filtered request is held at the server. The
 * helpers read a row's text, build a row view through the adapter, and look up a reply in the
 * server store under its lock.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.server.Main;

import org.junit.Test;

public class MeetingJobsTest extends OfficeTestBase {

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static View row(MeetingListActivity l, int i) {
		return l.meetingAdapter.getView(i, null, l.meetingList);
	}

	static boolean replied(String content) {
		synchronized (Main.store()) {
			return Main.store().find("replies", "content", content) != null;
		}
	}

	@Test
	public void publishesSignsInAsksLeaveAndFilters() throws Exception {
		signIn();
		// The first account's id is kept as the receiver of the ten meetings published below.
		String admin = app.getUserID();
		signInColleague("张三", "13900000002");
		MainActivity main = switchTo("管理员");
		main.onClick(main.findViewById(R.id.bt_meeting));
		MeetingListActivity list = next(MeetingListActivity.class);
		assertEquals("点击+号，发起会议通知", text(list.emptyLayout, R.id.tv_empty));
		click(list, R.id.iv_right);
		MessageWriteActivity write = next(MessageWriteActivity.class);
		assertEquals("发布会议通知", text(write.findViewById(R.id.top), R.id.tv_title));
		type(write, R.id.et_content, "周五开会");
		click(write, R.id.iv_right);
		pick(write, "张三");
		assertEquals("发送成功！", toast());
		click(list, R.id.iv_left);
		View row = row(list, 0);
		assertEquals("周五开会", text(row, R.id.tv_content));
		assertEquals("张三", text(row, R.id.tv_meeting_man));
		assertEquals("0人", text(row, R.id.tv_count));
		assertEquals("2人", text(row, R.id.tv_count2));

		main = switchTo("张三");
		main.onClick(main.findViewById(R.id.bt_meeting));
		list = next(MeetingListActivity.class);
		row(list, 0).findViewById(R.id.bt_show_reply).performClick();
		runTasks();
		assertEquals("会议签到成功！", toast());
		assertTrue(replied("签到！"));
		assertEquals("1人", text(row(list, 0), R.id.tv_count));
		assertEquals("1人", text(row(list, 0), R.id.tv_count2));
		row(list, 0).findViewById(R.id.bt_show_absent).performClick();
		assertEquals("请填写请假原因:", ((EditText) list.findViewById(R.id.et_content)).getHint().toString());
		type(list, R.id.et_content, "出差");
		click(list, R.id.bt_reply);
		assertEquals("未参加会议，请假成功！", toast());
		assertTrue(replied("未参加会议，请假原因：出差"));
		click(list, R.id.iv_left);
		assertEquals("1人", text(row(list, 0), R.id.tv_count));
		assertEquals("1人", text(row(list, 0), R.id.tv_count2));
		// The leave request is a second reply on the same meeting, not a new meeting, and neither
		// counter moves.
		assertEquals(2, list.meetings.get(0).getReplies().size());

		// filter by people (the picker, a head) and clear; ten meetings of mine make a second page
		for (int i = 0; i < 10; i++) {
			// These ten are sent by the colleague, so with the first meeting there are eleven in
			// all, one more than a page of ten.
			publish(admin, "例会" + i);
		}
		list.searchBar.findViewById(R.id.tv_search).performClick();
		pick(list, "张三");
		// Filtering by the colleague as sender leaves exactly the ten just published.
		assertEquals(10, list.meetings.size());
		list.clearSearch();
		runTasks();
		ListView v = list.meetingList;
		// Reporting every row as visible and then an idle scroll state is what makes the list load
		// its next page, here the eleventh meeting.
		list.onScroll(v, 0, v.getCount(), v.getCount());
		list.onScrollStateChanged(v, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		runTasks();
		assertEquals(11, list.meetings.size());
		// Row 10 is the first account's meeting; tapping its head filters to that sender, leaving
		// one meeting and that name in the search bar.
		row(list, 10).findViewById(R.id.iv_head).performClick();
		runTasks();
		assertEquals(1, list.meetings.size());
		assertEquals("管理员", list.searchBar.getText());
		// cleared while the refresh of the filtered list still waits for the server: the whole list
		synchronized (Main.store()) {
			list.findViewById(R.id.iv_left).performClick();
			Thread.sleep(500); // the refresh's request reaches the server
			list.clearSearch();
		}
		runTasks();
		assertEquals(10, list.meetings.size());
		assertEquals(11, list.total);
	}
}
