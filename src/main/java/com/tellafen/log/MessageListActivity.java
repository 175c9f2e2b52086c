/*
 * Shows the current user's messages a page at a time, optionally filtered to chosen contacts, and
 * lets the user reply to a message inline. On each refresh, onResume resets to page 1, shows the
 * matching page from the local database at once, then runs the shared getMessageTask to fetch the
 * same page from the server. That task stores every fetched message and its replies in the
 * database and falls back to the database page if the request fails. Scrolling onto the "more"
 * footer fetches the next page, and reply drafts are kept per message while the user switches
 * between messages.
 */
package com.tellafen.log;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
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

public class MessageListActivity extends BaseActivity implements
		OnScrollListener {

	/**
	 * Used for both the server and the database query. Together with pageCount it decides whether
	 * more pages exist.
	 */
	protected static final int PAGE_SIZE = 10;

	/**
	 * When true, the next onResume only clears it and keeps the current list and page. It is set
	 * after returning from the map or browser screen, or through setNoRefresh.
	 */
	private boolean noRefresh;
	/**
	 * Set when a refresh or search comes while a fetch is running, so that fetch is made again for
	 * the new page and filter.
	 */
	private volatile boolean reload;
	protected View more;
	protected LinearLayout loadingLayout;
	protected TextView loadingText;
	protected DateSelectLayout datePicker;
	protected ProgressBar loadingIcon;
	protected ListView messageList;
	protected LinearLayout bottomLayout;
	protected EditText contentText;
	protected Button replyButton;
	protected SearchBar searchBar;

	/**
	 * Page number sent to the server, reset to 1 by onResume and raised only in showMessage when
	 * the total shows more rows. The database query gets pageCount - 1 instead.
	 */
	protected int pageCount;
	protected int total;
	/**
	 * Adapter position of the last visible row, counting the search bar header and the footer.
	 */
	protected int lastItem;
	protected List<Message> messages;
	protected List<String> contactIds;
	protected MessageAdapter messageAdapter;
	/**
	 * Unsent reply text keyed by message id, so switching the reply target does not lose a draft.
	 */
	protected Map<String, String> replyCache;
	/**
	 * Id of the message the reply bar currently targets, used as the key for replyCache.
	 */
	protected String replyId;

	/**
	 * Set in initLayout and read in initContent. When true, the header takes adapter position 0,
	 * so onScrollStateChanged shifts its footer index by one.
	 */
	protected boolean showSearchBar;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.message_list);

		more = getLayoutInflater().inflate(R.layout.more_item, null);
		datePicker = (DateSelectLayout) findViewById(R.id.datepicker);
		loadingIcon = (ProgressBar) findViewById(R.id.icon_loading);
		messageList = (ListView) findViewById(R.id.lv_message);
		loadingLayout = (LinearLayout) findViewById(R.id.loading_layout);
		loadingText = (TextView) findViewById(R.id.tv_loading);
		bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		contentText = (EditText) findViewById(R.id.et_content);
		replyButton = (Button) findViewById(R.id.bt_reply);
		searchBar = new SearchBar(mContext);

		showSearchBar = true;
		initTitle("消息", R.drawable.btn_add_selector,
				R.drawable.btn_refresh_selector);
		initEmptyView(R.drawable.message_empty, "点击+号，发送消息", true);
	}

	@Override
	protected void initContent() {
		super.initContent();

		messages = new ArrayList<Message>();
		messageAdapter = new MessageAdapter(this, messages);
		if (showSearchBar) {
			// Header and footer are added before setAdapter, which ListView requires on older
			// platform levels.
			messageList.addHeaderView(searchBar);
		}
		messageList.addFooterView(more);
		messageList.setAdapter(messageAdapter);
		messageList.setOnScrollListener(this);
		replyCache = new HashMap<String, String>();
		searchBar.init(Constants.TYPE_MESSAGE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (noRefresh) {
			noRefresh = false;
		} else {
			// A refresh always starts from page 1. The footer is re-added because showMessage or
			// showEmptyList may have removed it when the last page was reached.
			pageCount = 1;
			if (messageList.getFooterViewsCount() == 0) {
				messageList.addFooterView(more);
			}
			messages.clear();
			// The cached page is shown while the network fetch runs. A database error is only
			// printed, so the fetch below is still submitted.
			try {
				GetMessageResponse response = getDBMessage();
				messages.addAll(response.getRecords());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			messageAdapter.notifyDataSetChanged();
			// With cached rows, only the small spinner appears. Without them, the full-screen
			// loading layout replaces the list.
			if (messages != null && messages.size() > 0) {
				loadingIcon.setVisibility(View.VISIBLE);
			} else {
				messageList.setVisibility(View.GONE);
				loadingLayout.setVisibility(View.VISIBLE);
				loadingText.setText("正在加载消息列表...");
				emptyLayout.setVisibility(View.GONE);
			}
			// This avoids resubmitting the shared task while a fetch is still running; that fetch
			// is then made again for the new page and filter.
			if (!getMessageTask.isSubmited() || getMessageTask.isFinished()) {
				TaskManager.getManager().submit(getMessageTask);
			} else {
				reload = true;
			}
		}
	}

	/**
	 * Builds the server request from the user id, the current page and the contact filter. A null
	 * filter asks for all contacts. On failure it shows an error tip and rethrows, so the task's
	 * catch can fall back to the database.
	 */
	protected GetMessageResponse getMessageResponse() throws Exception {
		GetMessageResponse response = null;
		GetMessageRequest form = new GetMessageRequest();
		form.setUserid(mApplication.getUserID());
		if (contactIds == null) {
			form.setGetuserid(null);
		} else {
			form.setGetuserid(StringUtil.getListString(contactIds));
		}
		form.setPagenum(pageCount);
		form.setPagesize(PAGE_SIZE);

		try {
			response = ServerManager.getManager(mContext).getMessageList(form);
		} catch (Exception ex) {
			showErrorTip(ex.getMessage());
			throw ex;
		}
		return response;
	}

	/**
	 * Same filter and page size as the server request, limited to message-type rows. For page 1
	 * the database gets page 0.
	 */
	protected GetMessageResponse getDBMessage() throws Exception {
		GetMessageRequest query = new GetMessageRequest();
		query.setType(Constants.TYPE_MESSAGE);
		if (contactIds == null) {
			query.setGetuserid(null);
		} else {
			query.setGetuserid(StringUtil.getListString(contactIds));
		}
		query.setPagenum(pageCount - 1);
		query.setPagesize(PAGE_SIZE);

		GetMessageResponse response = MessageDB.getByPage(
				mApplication.getDataBase(), query);
		return response;
	}

	/**
	 * One shared instance, so response and exception survive between runs. Callers check
	 * isFinished before resubmitting it.
	 */
	protected Task getMessageTask = new Task() {
		private GetMessageResponse response;;
		private Exception exception;

		protected int doBackground() throws Exception {
			// Cleared at the start, so only a refresh arriving during this run sets it again.
			reload = false;
			try {
				response = getMessageResponse();
				if (response != null && response.getRecords().size() > 0) {
					List<Message> records = response.getRecords();
					for (Message message : records) {
						/* 加入到数据库 */
						MessageDB.insertOrUpdate(
								mApplication.getDataBase(), message);

						// Replies are stored alongside their message, so the database fallback can
						// show them offline.
						List<Reply> replies = message.getReplies();
						if (replies != null && replies.size() > 0) {
							for (Reply reply : replies) {
								ReplyDB.insertOrUpdate(mApplication.getDataBase(),
										reply);
							}
						}
					}
				}
			} catch (Exception ex) {
				// The cached page replaces the failed result, and the error is held until
				// onSuccess has shown it. If this database read also throws, the exception leaves
				// doBackground.
				response = getDBMessage();
				exception = ex;
			}
			// A refresh during the run makes the task fetch again with the new pageCount and
			// contactIds. The recursion continues until a run ends without reload being set.
			return reload ? doBackground() : 1;
		}

		// With no records and an empty list, an active search text shows an empty list that keeps
		// the search bar reachable. Otherwise the empty view is shown. Records already on screen
		// are left alone. The held exception is cleared so the next run does not report it again.
		protected void onSuccess() {
			loadingIcon.setVisibility(View.GONE);
			if (response != null && response.getRecords().size() > 0) {
				showMessage(response);
			} else if(messages.size() <= 0){
				if(!StringUtil.isNullOrEmpty(searchBar.getText())){
					showEmptyList();
				}else{
					showEmptyView();
				}
			}
			if (exception != null) {
				exception.printStackTrace();
				showErrorTip(exception.getMessage());
				exception = null;
			}
		};

		protected void onException(Exception ex) {
			ex.printStackTrace();
			loadingIcon.setVisibility(View.GONE);
			showErrorTip(ex);
		};
	};

	/**
	 * Page 1 replaces the rows, including those loaded from the database in onResume, and later
	 * pages append. For example, with total 25: after page 1, 25 > 10, so pageCount becomes 2;
	 * after page 2, 25 > 20, so it becomes 3; after page 3, 25 > 30 fails and the footer is
	 * removed.
	 */
	protected void showMessage(GetMessageResponse response) {
		if (pageCount == 1) {
			messages.clear();
		}
		messages.addAll(response.getRecords());
		messageAdapter.notifyDataSetChanged();

		total = response.getTotal();
		if (total > pageCount * PAGE_SIZE) {
			pageCount++;
			more.setVisibility(View.VISIBLE);
		} else {
			messageList.removeFooterView(more);
		}
		showList();
	}
	
	/**
	 * Keeps the list, and with it the search header, visible with no rows, instead of the
	 * full-screen empty view.
	 */
	protected void showEmptyList() {
		messages.clear();
		messageAdapter.notifyDataSetChanged();
		messageList.removeFooterView(more);
		showList();
	}

	protected void showEmptyView() {
		messageList.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.VISIBLE);
	}

	protected void showList() {
		messageList.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		emptyLayout.setVisibility(View.GONE);
	}

	/**
	 * Saves the draft typed for the previous target before switching, then restores any draft for
	 * this message. The hint names replyName if given, else the message author. The click listener
	 * is replaced on each call so sending uses this message and replyto.
	 */
	protected void showReplyLayout(final Message message,
			final String replyto, final String replyName) {
		String replyContent = contentText.getText().toString();
		if (!StringUtil.isNullOrEmpty(replyContent)) {
			replyCache.put(replyId, replyContent);
		}

		bottomLayout.setVisibility(View.VISIBLE);
		replyId = message.getId();
		String content = replyCache.get(replyId);
		if (!StringUtil.isNullOrEmpty(content)) {
			contentText.setText(content);
			contentText.setSelection(content.length());
		} else {
			contentText.setText("");
		}
		if (StringUtil.isNullOrEmpty(replyName)) {
			contentText.setHint("回复:" + message.getUserName());
		} else {
			contentText.setHint("回复:" + replyName);
		}
		contentText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(contentText, 0);

		replyButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = contentText.getText().toString();
				// Whitespace-only text is rejected, but the text is sent untrimmed.
				if (StringUtil.isNullOrEmpty(content.trim())) {
					Toast.makeText(mContext, "消息不能为空！", Toast.LENGTH_LONG)
							.show();
					return;
				}
				final Reply reply = new Reply();
				reply.setUserID(mApplication.getUserID());
				reply.setReplyID(message.getId());
				reply.setContent(contentText.getText().toString());
				reply.setTime(DateUtil.formatDate("yyyy-MM-dd kk:mm:ss"));

				// The reply is shown locally under a fixed self label, extended with the target's
				// name when replying to a specific person.
				String userName = "我";
				if (!StringUtil.isNullOrEmpty(replyName)) {
					userName += " 回复 " + replyName;
				}
				reply.setUserName(userName);

				TaskManager.getManager().submit(new Task() {
					// The reply is shown before the server call. The text and cache entry are
					// cleared before hideReplyLayout, so that method finds an empty field and does
					// not store the sent text again as a draft.
					protected void onBegin() {
						message.getReplies().add(reply);
						messageAdapter.notifyDataSetChanged();

						contentText.setText("");
						replyCache.remove(replyId);
						hideReplyLayout();
						bottomLayout.setVisibility(View.GONE);
					}

					protected int doBackground() throws Exception {
						reply(reply, replyto);
						return RESULT_SUCCESS;
					};

					protected void onSuccess() {
						super.onSuccess();
						Toast.makeText(mContext, "消息回复成功！", Toast.LENGTH_LONG)
								.show();
					};

					protected void onException(Exception ex) {
						super.onException(ex);
						showErrorTip("消息回复失败，请与管理员联系！");
					};
				});
			}
		});
	}

	/**
	 * Shows the error tip and rethrows, so the submitted task's onException also runs.
	 */
	protected void reply(Reply reply, String replyto) throws Exception {
		ReplyRequest form = new ReplyRequest();
		form.setUserid(mApplication.getUserID());
		form.setReplyid(reply.getReplyID());
		form.setReplyto(replyto);
		form.setContent(reply.getContent());

		try {
			ServerManager.getManager(mContext).replyMessage(form);
		} catch (Exception ex) {
			showErrorTip(ex.getMessage());
			throw ex;
		}
	};

	/**
	 * Acts only while the bar is visible. It saves the unsent text under the current replyId and
	 * hides the keyboard.
	 */
	protected void hideReplyLayout() {
		if (bottomLayout.getVisibility() == View.VISIBLE) {
			bottomLayout.setVisibility(View.GONE);
			String replyContent = contentText.getText().toString();
			if (!StringUtil.isNullOrEmpty(replyContent)) {
				replyCache.put(replyId, replyContent);
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(contentText.getWindowToken(), 0);
		}
	}

	@Override
	public void startSearch(String contactId, String contactName) {
		// Filters to exactly one contact, then calls onResume directly to reload page 1 with that
		// filter.
		if (contactIds == null) {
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
		// A null list sends no user filter, so all messages load again.
		contactIds = null;
		searchBar.showClearButton(false);
		onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case Constants.REQUEST_CHOOSE_CONTACT: {
			// The chosen contacts become the filter. The reload happens in the onResume that
			// follows this result.
			if (data != null && resultCode != RESULT_CANCELED) {
				contactIds = data.getStringArrayListExtra("user_ids");
				ArrayList<String> contactNames = data
						.getStringArrayListExtra("user_names");
				searchBar.setText(StringUtil.getListString(contactNames));
				searchBar.showClearButton(true);
			}
			break;
		}
		case Constants.REQUEST_SHOW_MAP: {
			// Returning from the map or browser keeps the list as it was.
			noRefresh = true;
			break;
		}
		case Constants.REQUEST_BROWSER: {
			noRefresh = true;
			break;
		}
		}
	}

	@Override
	public void onLeftBtnClicked() {
		// Left title button forces a full reload from page 1.
		onResume();
	}

	@Override
	public void onRightBtnClicked() {
		Intent intent = new Intent(mContext, MessageWriteActivity.class);
		intent.putExtra("writeTitle", "写消息");
		startActivity(intent);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// firstVisibleItem + visibleItemCount - 1 gives the last visible position. For example,
		// rows 5 to 12 on screen give 5 + 8 - 1 = 12.
		lastItem = firstVisibleItem + visibleItemCount - 1;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			hideReplyLayout();
		}
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// The footer sits at messages.size(), or one later behind the header. For example, 10
			// messages plus the search bar put the footer at 11. A fetch starts only when the
			// footer is visible and no fetch is running, and it uses the pageCount that
			// showMessage advanced. Once the footer is removed, lastItem cannot reach this index.
			int lastIndex = messages.size();
			if (showSearchBar) {
				lastIndex++;
			}
			if (lastItem >= lastIndex && getMessageTask.isFinished()) {
				TaskManager.getManager().submit(getMessageTask);
			}
		}
	}

	/**
	 * Lets other code skip the next onResume reload.
	 */
	public void setNoRefresh(boolean noRefresh) {
		this.noRefresh = noRefresh;
	}
}
