/*
 * Shows team log entries page by page, filtered by the contacts chosen in the search bar and by an
 * optional date from the date picker. getMessageResponse builds the server request and
 * getDBMessage the matching local query; both send the chosen contact ids joined by
 * StringUtil.getListString, or null when none are set. Both use a page size of 10 and the
 * reformatted date. A new date reloads through onResume, and the right title button opens
 * LogWriteActivity.
 */
package com.tellafen.log;

import android.content.Intent;
import android.view.View;

import com.tellafen.log.db.MessageDB;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.entity.Reply;
import com.tellafen.log.server.request.GetMessageRequest;
import com.tellafen.log.server.request.ReplyRequest;
import com.tellafen.log.server.response.GetMessageResponse;
import com.tellafen.log.util.DateUtil;
import com.tellafen.log.util.StringUtil;

public class LogListTeamActivity extends MessageListActivity {

	private String date;

	@Override
	protected void initLayout() {
		super.initLayout();

		// Unlike the self log screen, the search bar is shown so logs can be narrowed to chosen
		// contacts.
		showSearchBar = true;
		datePicker.setVisibility(View.VISIBLE);
		initTitle("\u56e2\u961f\u65e5\u5fd7",R.drawable.btn_add_selector,R.drawable.btn_refresh_selector);
		initEmptyView(R.drawable.log_empty, "\u70b9\u51fb+\u53f7\uff0c\u586b\u5199\u65e5\u5fd7", true);

	}

	@Override
	protected void initContent() {
		super.initContent();

		datePicker.initDate(null);
		// Sets the search bar up for log-type entries, whose picks fill contactIds.
		searchBar.init(Constants.TYPE_LOG);
	}

	@Override
	protected GetMessageResponse getMessageResponse() throws Exception {

		GetMessageResponse response = null;
		GetMessageRequest form = new GetMessageRequest();
		form.setUserid(mApplication.getUserID());
		// With no contact selection, getuserid stays null; otherwise the ids are joined into one
		// string.
		if (contactIds == null) {
			form.setGetuserid(null);
		} else {
			form.setGetuserid(StringUtil.getListString(contactIds));
		}
		if (!StringUtil.isNullOrEmpty(date)) {
			form.setDate(DateUtil.formatDate("yyyy-MM-dd", "yyyy\u5e74MM\u6708dd\u65e5", date));
		}
		form.setPagenum(pageCount);
		form.setPagesize(10);

		try {
			response = ServerManager.getManager(mContext).getLogList(form);

		} catch (Exception ex) {
			// Errors are shown as a tip and null is returned instead of the exception propagating.
			showErrorTip(ex.getMessage());
		}
		return response;
	}

	@Override
	protected GetMessageResponse getDBMessage() throws Exception {
		GetMessageRequest query = new GetMessageRequest();
		query.setType(Constants.TYPE_LOG);
		if (contactIds == null) {
			query.setGetuserid(null);
		} else {
			query.setGetuserid(StringUtil.getListString(contactIds));
		}
		if (!StringUtil.isNullOrEmpty(date)) {
			query.setDate(DateUtil.formatDate("yyyy-MM-dd", "yyyy\u5e74MM\u6708dd\u65e5", date));
		}
		// The local query uses pageCount - 1 where the server request uses pageCount, so the two
		// page numbers are offset by one.
		query.setPagenum(pageCount - 1);
		query.setPagesize(10);
		GetMessageResponse logList = MessageDB.getByPage(mApplication.getDataBase(), query);
		return logList;

	}

	protected void reply(final Reply reply, final String replyto) throws Exception {
		ReplyRequest form = new ReplyRequest();
		form.setUserid(mApplication.getUserID());
		form.setReplyid(reply.getReplyID());
		form.setReplyto(replyto);
		form.setContent(reply.getContent());
		try {
			ServerManager.getManager(mContext).replyLog(form);
		} catch (Exception ex) {
			showErrorTip(ex.getMessage());
		}
	}

	@Override
	public void onRightBtnClicked() {
		Intent intent = new Intent(mContext, LogWriteActivity.class);
		this.startActivity(intent);

	}

	@Override
	public void onDateSelected() {
		super.onDateSelected();
		// Reloads only when the picked date differs from the stored one.
		if (date == null || !date.equals(datePicker.getStartDate())) {
			date = datePicker.getStartDate();
			onResume();
		}

	}

	@Override
	protected void showList() {
		super.showList();
		datePicker.setVisibility(View.VISIBLE);
	}
}
