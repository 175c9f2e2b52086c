/*
 * Shows a paged list of meeting notices, read first from the local database and then from the
 * server, and lets the user sign in to a meeting or send a reason for leave. onResume resets to
 * page 1, fills the list from the database page and submits getMessageTask. That task fetches the
 * server page, stores messages and replies in the database, and falls back to the database page
 * when the fetch fails. showMessage appends the results and advances pageCount while the server
 * total has more rows, and scrolling to the footer submits the task again. A contact search sets
 * contactIds, which filters both queries, and then reruns onResume.
 */
package com.tellafen.log;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tellafen.log.db.MessageDB;
import com.tellafen.log.db.ReplyDB;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.entity.Message;
import com.tellafen.log.server.entity.Reply;
import com.tellafen.log.server.request.GetMessageRequest;
import com.tellafen.log.server.request.ReplyRequest;
import com.tellafen.log.server.response.GetMessageResponse;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.ui.DateSelectLayout;
import com.tellafen.log.ui.SearchBar;
import com.tellafen.log.util.DateUtil;
import com.tellafen.log.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeetingListActivity extends BaseActivity implements AbsListView.OnScrollListener {

	protected static final int PAGE_SIZE = 10;
	protected DateSelectLayout datePicker;
	protected ListView meetingList;
	protected LinearLayout loadingLayout;
	protected ProgressBar loadingIcon;
	protected TextView loadingText;
	protected SearchBar searchBar;
	
	protected View more;
	protected MeetingAdapter meetingAdapter;
	protected LinearLayout bottomLayout;
	protected EditText contentText;
	protected Button replyButton;
	
	protected List<Message> meetings;
	/**
	 * 1-based page that the next fetch asks the server for; the database query uses pageCount - 1.
	 */
	protected int pageCount;
	protected int total;
	/**
	 * User IDs to filter by, or null for no filter; both queries join them into one string.
	 */
	protected List<String> contactIds;
	/**
	 * ID of the meeting the reply box currently targets, used as the key into replyCache.
	 */
	protected String replyId;
	/**
	 * Unsent reply drafts keyed by meeting ID, saved when the box switches to another meeting or
	 * is hidden.
	 */
	protected Map<String, String> replyCache;
	
	protected boolean showSearchBar;
	/**
	 * When set, the next onResume clears it and returns without reloading; it is set on return
	 * from the map or browser screens.
	 */
	private boolean noRefresh;
	/**
	 * Set when a refresh or search comes while a fetch is running, so that fetch is made again for
	 * the new page and filter.
	 */
	private volatile boolean reload;
	
	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.meeting_list);
		
		// The "more" footer is inflated once, removed when the last page is reached, and added
		// back in onResume.
		more = getLayoutInflater().inflate(R.layout.more_item, null);
		datePicker = (DateSelectLayout) findViewById(R.id.datepicker);
		loadingIcon = (ProgressBar) findViewById(R.id.icon_loading);
		meetingList = (ListView) findViewById(R.id.lv_message);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		loadingText = (TextView) findViewById(R.id.tv_loading);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		contentText = (EditText) findViewById(R.id.et_content);
		replyButton = (Button) findViewById(R.id.bt_reply);
		searchBar = new SearchBar(mContext);
		showSearchBar = true;

		initTitle("会议通知", R.drawable.btn_add_selector, R.drawable.btn_refresh_selector);
		initEmptyView(R.drawable.message_empty, "点击+号，发起会议通知", true);
	}

	@Override
	protected void initContent() {
		super.initContent();
		meetings = new ArrayList<Message>();
		meetingAdapter = new MeetingAdapter(this, meetings);
		// With the search bar as a header, every list position shifts by one, which
		// onScrollStateChanged allows for.
		if(showSearchBar) {
			meetingList.addHeaderView(searchBar);
		}
		meetingList.addFooterView(more);
		meetingList.setAdapter(meetingAdapter);
		meetingList.setOnScrollListener(this);
		replyCache = new HashMap<String, String>();
		searchBar.init(Constants.TYPE_MEETING);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(noRefresh) {
			noRefresh = false;
			return;
		}
		// Each resume starts over at page 1, and showMessage clears the list when pageCount is 1.
		pageCount = 1;
		// The footer is added back because showMessage and showEmptyList remove it once no page
		// remains.
		if(meetingList.getFooterViewsCount() == 0) {
			meetingList.addFooterView(more);
		}
		meetings.clear();
		try {
			// A database failure is only logged, so the list stays empty and the loading layout
			// shows until the server answers.
			meetings.addAll(getDBMessage().getRecords());
		} catch (Exception e) {
			e.printStackTrace();
		}
		meetingAdapter.notifyDataSetChanged();
		// With cached rows only the small loading icon shows; otherwise the full loading layout
		// replaces the list.
		if(meetings != null && meetings.size() > 0) {
			loadingIcon.setVisibility(View.VISIBLE);
		} else {
			meetingList.setVisibility(View.GONE);
			loadingLayout.setVisibility(View.VISIBLE);
			loadingText.setText("正在加载消息列表...");
			emptyLayout.setVisibility(View.GONE);
		}

		// Submits only if the task was never submitted or the last run finished, so repeated
		// resumes do not queue a second concurrent fetch. A running fetch is made again for the new
		// page and filter.
		if(!getMessageTask.isSubmited() || getMessageTask.isFinished()) {
			TaskManager.getManager().submit(getMessageTask);	
		} else {
			reload = true;
		}
	}
	
	protected GetMessageResponse getMessageResponse() throws Exception {
		GetMessageResponse response = null;
		GetMessageRequest form = new GetMessageRequest();
		form.setUserid(mApplication.getUserID());
		if(contactIds == null) {
			form.setGetuserid(null);
		} else {
			form.setGetuserid(StringUtil.getListString(contactIds));
		}
		
		form.setPagenum(pageCount);
		form.setPagesize(PAGE_SIZE);
		try {
			response = ServerManager.getManager(mContext).getMeetingList(form);
		} catch (Exception ex) {
			// The error tip is shown and the exception rethrown, so doBackground's catch falls
			// back to the database.
			showErrorTip(ex.getMessage());
			throw ex;
		}
		return response;
	}
	
	protected GetMessageResponse getDBMessage() throws Exception {
		GetMessageRequest query = new GetMessageRequest();
		query.setType(Constants.TYPE_MEETING);
		if(contactIds == null) {
			query.setGetuserid(null);
		} else {
			query.setGetuserid(StringUtil.getListString(contactIds));
		}
		// The database pages from 0 while the server pages from 1, so server page 1 matches
		// database page 0.
		query.setPagenum(pageCount - 1);
		query.setPagesize(PAGE_SIZE);
		return MessageDB.getByPage(mApplication.getDataBase(), query);
	}
	
	protected Task getMessageTask = new Task() {
		
		private GetMessageResponse response;
		private Exception exception;

		@Override
		protected int doBackground() throws Exception {
			// Cleared before fetching so that only a refresh or search arriving during this run
			// triggers another run. The recursive call fetches again with the current pageCount
			// and contactIds, and only the last run's response is kept.
			reload = false;
			try {
				response = getMessageResponse();
				// A missing or empty server page skips the database writes.
				if(response == null || response.getRecords().size() <= 0) {
					return reload ? doBackground() : 1;
				}
				List<Message> records = response.getRecords();
				for(Message message : records) {
					// Each message and each of its replies is inserted or updated, so later
					// database reads on resume or on failure include them.
					MessageDB.insertOrUpdate(mApplication.getDataBase(), message);
					List<Reply> replies = message.getReplies();
					if(replies != null && replies.size() > 0) {
						for(Reply reply : replies) {
							ReplyDB.insertOrUpdate(mApplication.getDataBase(), reply);
						}
					}
				}
			} catch (Exception e) {
				// On failure the same page is read from the database and the error is kept, so
				// onSuccess shows the cached rows and also reports the error.
				response = getDBMessage();
				exception = e;
			}
			return reload ? doBackground() : 1;
		}
		
		@Override
		protected void onSuccess() {
			loadingIcon.setVisibility(View.GONE);
			// An empty result leaves the rows already shown. Only when nothing is listed does it
			// show an empty list (when search text is set) or the empty view that prompts to
			// create a meeting.
			if(response != null && response.getRecords().size() > 0) {
				showMessage(response);
			} else {
				if(meetings.size() <= 0) {
					if(!StringUtil.isNullOrEmpty(searchBar.getText())) {
						showEmptyList();
					} else {
						showEmptyView();
					}
				}
			}
			if(exception != null) {
				exception.printStackTrace();
				showErrorTip(exception.getMessage());
				exception = null;
			}
		}
		
		@Override
		protected void onException(Exception e) {
			e.printStackTrace();
			loadingIcon.setVisibility(View.GONE);
			showErrorTip(e);
		}
		
	};
	
	protected void showMessage(GetMessageResponse response) {
		if(pageCount == 1) {
			meetings.clear();
		}
		meetings.addAll(response.getRecords());
		meetingAdapter.notifyDataSetChanged();
		total = response.getTotal();
		// With total 25: page 1 gives 25 > 10, so pageCount becomes 2 and the footer stays; page 2
		// gives 25 > 20, so it becomes 3; page 3 gives 25 > 30, which is false, so the footer is
		// removed.
		if(total > pageCount * PAGE_SIZE) {
			pageCount++;
			more.setVisibility(View.VISIBLE);
		} else {
			meetingList.removeFooterView(more);
		}
		showList();
	}

	/**
	 * Keeps the list visible with its search header, so an empty search result can still be
	 * cleared.
	 */
	protected void showEmptyList() {
		meetings.clear();
		meetingAdapter.notifyDataSetChanged();
		meetingList.removeFooterView(more);
		showList();
	}

	@Override
	protected void showEmptyView() {
		meetingList.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
		datePicker.setVisibility(View.GONE);
	}
	
	@Override
	protected void showList() {
		meetingList.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
	}
	
	protected void meetingSign(final Message meeting, final String replyto, final String replyName) {
		String replyContent = contentText.getText().toString();
		if(!StringUtil.isNullOrEmpty(replyContent)) {
			// The draft for the previously targeted meeting is saved before replyId moves to this
			// one.
			replyCache.put(replyId, replyContent);
		}
		replyId = meeting.getId();

		final Reply reply = new Reply();
		reply.setUserID(mApplication.getUserID());
		reply.setReplyID(meeting.getId());
		reply.setContent("签到！");
		reply.setTime(DateUtil.formatDate("yyyy-MM-dd kk:mm:ss"));
		TaskManager.getManager().submit(new Task() {
			@Override
			protected void onBegin() {
				// The update runs on the UI thread before the request: the reply is appended, the
				// sign count goes up by one and the leave count down by one. This needs
				// getReplies() to return a list.
				meeting.getReplies().add(reply);
				meeting.setSigncount(meeting.getSigncount() + 1);
				meeting.setLeavecount(meeting.getLeavecount() - 1);
				meetingAdapter.notifyDataSetChanged();
				contentText.setText("");
				replyCache.remove(replyId);
			}

			@Override
			protected int doBackground() throws Exception {
				reply(reply, replyto);
				return RESULT_SUCCESS;
			}
			
			@Override
			protected void onSuccess() {
				super.onSuccess();
				Toast.makeText(mContext, "会议签到成功！", Toast.LENGTH_LONG).show();
			}
			
			@Override
			protected void onException(Exception e) {
				super.onException(e);
				Toast.makeText(mContext, "会议签到失败！", Toast.LENGTH_LONG).show();
				showErrorTip(e);
			}
		});
	}
	
	protected void absentSign(final Message meeting, final String replyto, final String replyName) {
		String replyContent = contentText.getText().toString();
		if(!StringUtil.isNullOrEmpty(replyContent)) {
			replyCache.put(replyId, replyContent);
		}
		// Opens the reply box for this meeting, restores any saved draft with the cursor at its
		// end, and shows the soft keyboard.
		bottomLayout.setVisibility(View.VISIBLE);
		replyId = meeting.getId();
		String content = replyCache.get(replyId);
		if(!StringUtil.isNullOrEmpty(content)) {
			contentText.setText(content);
			contentText.setSelection(content.length());
		} else {
			contentText.setText("");
		}
		
		contentText.setHint("请填写请假原因:");
		contentText.requestFocus();
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.showSoftInput(contentText, 0);
		
		// The listener is replaced on each call, so the send button targets the meeting from the
		// latest call.
		replyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				String content = contentText.getText().toString();
				// A blank or whitespace-only reason is refused with "请假信息不能为空！" (leave reason
				// can't be empty).
				if(StringUtil.isNullOrEmpty(content.trim())) {
					Toast.makeText(mContext, "请假信息不能为空！", Toast.LENGTH_LONG).show();
					return;
				} else {
					final Reply reply = new Reply();
					reply.setUserID(mApplication.getUserID());
					reply.setReplyID(meeting.getId());
					reply.setContent("未参加会议，请假原因："+contentText.getText().toString());
					reply.setTime(DateUtil.formatDate("yyyy-MM-dd kk:mm:ss"));
					
					// With the adapter's null replyName the local reply shows as "我"; a non-empty
					// replyName adds a suffix.
					String userName = "我";
					if(!StringUtil.isNullOrEmpty(replyName)) {
						userName = userName + " 未参加会议请假 ";
					}
					reply.setUserName(userName);

					TaskManager.getManager().submit(new Task() {
						@Override
						protected void onBegin() {
							meeting.getReplies().add(reply);
							meetingAdapter.notifyDataSetChanged();
							contentText.setText("");
							replyCache.remove(replyId);
							// The text and cache entry are cleared first, so hideReplyLayout finds
							// an empty box and saves no draft for the sent reply.
							hideReplyLayout();
							bottomLayout.setVisibility(View.GONE);
						}

						@Override
						protected int doBackground() throws Exception {
							reply(reply, replyto);
							return RESULT_SUCCESS;
						}
						
						@Override
						protected void onSuccess() {
							super.onSuccess();
							Toast.makeText(mContext, "未参加会议，请假成功！", Toast.LENGTH_LONG).show();
						}
						
						@Override
						protected void onException(Exception e) {
							super.onException(e);
							showErrorTip("参加会议，请假失败，请与管理员联系！");
						}
					});
				}
			}
		});
	}
	
	/**
	 * Sends only the current user ID, the meeting ID, the reply target and the content; the
	 * Reply's own time stays local.
	 */
	protected void reply(Reply reply, String replyto) throws Exception {
		ReplyRequest form = new ReplyRequest();
		form.setUserid(mApplication.getUserID());
		form.setReplyid(reply.getReplyID());
		form.setReplyto(replyto);
		form.setContent(reply.getContent());
		ServerManager.getManager(mContext).replyMeeting(form);
	}

	protected void hideReplyLayout() {
		// Acts only while the box is visible: it saves a non-empty draft under the current meeting
		// and hides the keyboard.
		if(bottomLayout.getVisibility() == View.VISIBLE) {
			bottomLayout.setVisibility(View.GONE);
			String replyContent = contentText.getText().toString();
			if(!StringUtil.isNullOrEmpty(replyContent)) {
				replyCache.put(replyId, replyContent);
			}
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
			imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0); 
		}
	}
	
	@Override
	public void startSearch(String contactId, String contactName) {
		if(contactIds == null) {
			contactIds = new ArrayList<String>();
		} else {
			contactIds.clear();
		}
		contactIds.add(contactId);
		searchBar.setText(contactName);
		searchBar.showClearButton(true);
		onResume();
	}
	
	@Override
	public void clearSearch() {
		contactIds = null;
		searchBar.showClearButton(false);
		onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case Constants.REQUEST_CHOOSE_CONTACT:
			// Chosen contacts replace the filter without a reload here, since Android calls
			// onResume after delivering the result.
			if(data != null && resultCode != RESULT_CANCELED) {
				contactIds = data.getStringArrayListExtra("user_ids");
				ArrayList<String> contactNames = data.getStringArrayListExtra("user_names");
				searchBar.setText(StringUtil.getListString(contactNames));
				searchBar.showClearButton(true);
			}
			break;
		case Constants.REQUEST_SHOW_MAP:
			// Returning from the map or browser sets noRefresh, so the following onResume keeps
			// the current list.
			noRefresh = true;
			break;
		case Constants.REQUEST_BROWSER:
			noRefresh = true;
			break;
		default:
			break;
		}
	}

	@Override
	public void onLeftBtnClicked() {
		// The left title button shows the refresh icon and reloads from page 1.
		onResume();
	}
	
	@Override
	public void onRightBtnClicked() {
		Intent intent = new Intent(mContext, MessageWriteActivity.class);
		intent.putExtra("writeTitle", "发布会议通知");
		startActivity(intent);
	}
	
	protected int lastItem;
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
		// Adapter position of the last visible row, counting the header and footer.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Starting a touch scroll hides the reply box.
		if(scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			hideReplyLayout();
		}
		
		if(scrollState == SCROLL_STATE_IDLE) {
			// With the header and 10 meetings the footer is at position 11 and lastIndex is 11, so
			// reaching the footer fetches the next page when no fetch is running. Once the footer
			// has been removed, lastItem is at most 10 and no fetch is made.
			int lastIndex = meetings.size();
			if(showSearchBar) lastIndex++;
			if(lastItem >= lastIndex && getMessageTask.isFinished()) {
				TaskManager.getManager().submit(getMessageTask);	
			}
		}
	}
	
	public void setNoRefresh(boolean noRefresh) {
		this.noRefresh = noRefresh;
	}

}
