/*
 * Shows attendance records for one user and the date chosen in the picker, one page at a time.
 * onResume reloads from page 1 unless the screen is returning from the map. getAttendTask fetches
 * page pageCount, fills the header, shows or removes the "more" footer and appends the rows.
 * Scrolling to the footer while idle submits the same task again for the next page. The right
 * title button opens a contact chooser whose result sets the user to show; picking a date reloads
 * through onResume.
 */
package com.tellafen.log;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellafen.crypto.enroll.OnlineException;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.entity.Record;
import com.tellafen.log.server.request.GetAttendListRequest;
import com.tellafen.log.server.response.GetAttendListResponse;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.ui.DateSelectLayout;
import com.tellafen.log.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class AttendListActivity extends BaseActivity implements AbsListView.OnScrollListener
{
    /**
     * Rows per request; also used to decide whether another page remains.
     */
    protected static final int PAGE_SIZE = 10;

    protected ProgressBar    loadingProgress;
    protected TextView       loadingText;

    private DateSelectLayout datePicker;
    private ImageView        headImage;
    private TextView         nameText;
    private TextView         badTimeText;
    private ListView         recordList;

    /**
     * Footer row shown while more pages remain and removed on the last page.
     */
    protected View           more;
    private Task             getAttendTask;

    /**
     * Page to request next: onResume sets it to 1, and onSuccess raises it only while the total
     * exceeds the rows requested so far.
     */
    protected int            pageCount = 0;
    /**
     * Adapter position of the last visible row. The footer is a row too, so when it shows, the
     * value can reach records.size().
     */
    protected int            lastItem;

    private List<Record>     records;
    private RecordAdapter    recordAdapter;

    /**
     * User whose records are shown; defaults to the signed-in user and is replaced by the contact
     * chooser's result.
     */
    private String           getUserID;
    /**
     * Set on return from the map so the next onResume keeps the current list.
     */
    private boolean          noRefresh;
    private boolean          badOnly;

    @Override
    protected void initLayout()
    {
        super.initLayout();
        setContentView(R.layout.attend_list);

        more = getLayoutInflater().inflate(R.layout.more_item, null);

        datePicker = (DateSelectLayout) findViewById(R.id.datepicker);
        headImage = (ImageView) findViewById(R.id.iv_head);
        nameText = (TextView) findViewById(R.id.tv_name);
        badTimeText = (TextView) findViewById(R.id.tv_time);
        recordList = (ListView) findViewById(R.id.lv_records);
        loadingText = (TextView) findViewById(R.id.tv_loading);
        loadingProgress = (ProgressBar) findViewById(R.id.pb_loading);

        initTitle("考勤记录");
    }

    @Override
    protected void initContent()
    {
        super.initContent();
        // Only defaulted when empty, so a user already chosen is kept.
        if (getUserID == null) {
            getUserID = mApplication.getUserID();
        }
        datePicker.initDate(null);

        records = new ArrayList<Record>();
        recordAdapter = new RecordAdapter(this, records);
        // Added before setAdapter and hidden until a response shows more pages remain.
        recordList.addFooterView(more);
        more.setVisibility(View.GONE);
        recordList.setAdapter(recordAdapter);
        recordList.setOnScrollListener(this);

        initTask();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (noRefresh) {
            noRefresh = false;
        } else {
            // A full reload: page 1, an empty list, and then a fresh request.
            pageCount = 1;
            records.clear();
            recordAdapter.notifyDataSetChanged();
            // Skipped while a request is still running.
            if (!getAttendTask.isSubmited() || getAttendTask.isFinished()) {
                TaskManager.getManager().submit(getAttendTask);
            }
        }
    }

    private void initTask()
    {
        getAttendTask = new Task() {
            private GetAttendListResponse response;
            private String                authContactStr;

            @Override
            protected void onBegin()
            {
                startLoading("加载中，请稍候...");
            }

            @Override
            protected int doBackground() throws Exception
            {
                GetAttendListRequest request = new GetAttendListRequest();
                request.setUserID(mApplication.getUserID());
                request.setGetUserID(getUserID);
                // The picker's start date is converted from its display pattern into yyyy-MM-dd
                // for the request.
                request.setDate(DateUtil.formatDate(
                        "yyyy-MM-dd",
                        "yyyy年MM月dd日",
                        datePicker.getStartDate()));
                request.setPageNum(pageCount);
                request.setPageSize(PAGE_SIZE);
                request.setBadOnly(badOnly);

                response = ServerManager.getManager(mContext).getAttendList(request);

                // Read here, off the UI thread, because the first call may load contacts; later
                // calls use the App cache.
                authContactStr = mApplication.getAuthContactStr(Constants.TYPE_ATTEND);

                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess()
            {
                // When the joined authorised-id string is exactly the own id, the title has no
                // person button; otherwise it gets the button that opens the chooser.
                if (mApplication.getUserID().equals(authContactStr)) {
                    initTitle("考勤查询");
                } else {
                    initTitle("考勤查询", R.drawable.btn_person_selector);
                }

                nameText.setText(response.getUserName());
                if (response.getBadDays() > 0) {
                    badTimeText.setVisibility(View.VISIBLE);
                    badTimeText.setText("考勤异常天数：" + response.getBadDays());
                } else {
                    badTimeText.setVisibility(View.GONE);
                }

                // Worked example with 10 rows per page: pageCount 1 and total 15 gives 15 > 10, so
                // pageCount becomes 2 and the footer is shown (again, after a reload removed it). On
                // page 2, 15 > 20 is false, so the footer is removed.
                if (response.getTotal() > pageCount * PAGE_SIZE) {
                    pageCount++;
                    if (recordList.getFooterViewsCount() == 0) {
                        recordList.addFooterView(more);
                    }
                    more.setVisibility(View.VISIBLE);
                } else {
                    recordList.removeFooterView(more);
                }
                // A null record list adds nothing, and the empty-list check below still runs.
                if (response.getRecords() != null) {
                    records.addAll(response.getRecords());
                }
                if (records.size() == 0) {
                    showError("当前无打卡记录");
                } else {
                    showList();
                }

                recordAdapter.notifyDataSetChanged();
            }

            @Override
            protected void onException(Exception e)
            {
                // Server errors show their detail message; any other error shows its own message.
                if (e instanceof OnlineException) {
                    showError(((OnlineException) e).getDetailMessage());
                } else {
                    showError(e.getMessage());
                }
                e.printStackTrace();
            }
        };
    }

    @Override
    public void onRightBtnClicked()
    {
        super.onRightBtnClicked();

        Intent intent = new Intent(mContext, ContactListActivity.class);
        intent.putExtra("type", Constants.TYPE_ATTEND);

        // The chosen user comes back through onActivityResult.
        startActivityForResult(intent, Constants.REQUEST_CHOOSE_CONTACT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case Constants.REQUEST_CHOOSE_CONTACT:
                if (data == null || resultCode == RESULT_CANCELED) {
                    break;
                }
                // onActivityResult runs before onResume, so the reload that follows uses this
                // user.
                getUserID = data.getStringExtra("user_id");
                break;
            case Constants.REQUEST_SHOW_MAP:
                // Returning from the map sets the flag, so the next onResume keeps the list and
                // its scroll position.
                noRefresh = true;
                break;
        }
    }

    @Override
    protected void startLoading(String text)
    {
        // The list is hidden while loading, so stale rows are not shown during a reload.
        loadingText.setText(text);
        loadingText.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);
        recordList.setVisibility(View.GONE);
    }

    @Override
    protected void showList()
    {
        recordList.setVisibility(View.VISIBLE);
        loadingText.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Hides the list and both loading views, then shows the text as an error tip.
     */
    protected void showError(String text)
    {
        recordList.setVisibility(View.GONE);
        loadingText.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
        showErrorTip(text);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Example: first visible 5 and 6 visible gives 10. With 10 records plus the footer,
        // position 10 is the footer, which equals records.size().
        lastItem = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
        // Loads the next page only when scrolling has stopped at the footer and no request is
        // running.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastItem >= records.size()
                && getAttendTask.isFinished()) {
            TaskManager.getManager().submit(getAttendTask);
        }
    }

    @Override
    public void onDateSelected()
    {
        // A new date reuses onResume's reload from page 1.
        onResume();
    }

}
