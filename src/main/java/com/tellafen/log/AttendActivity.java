/*
 * Runs the clock-in and clock-out screen. It shows the date and time and refreshes them each
 * minute from the system time-tick broadcast. Button state comes first from the last_attend config
 * value and then from the server's last attendance record. A button click sets type, disables both
 * buttons and hands attendTask to the location controller. attendTask sends an attendance request
 * only when the server's last type differs from type. On success it stores the state and the
 * report interval returned by the server, then broadcasts both with a locate intent.
 */
package com.tellafen.log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.tellafen.log.controller.LocationController;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.AttendRequest;
import com.tellafen.log.server.response.GetLastAttendResponse;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StringUtil;

public class AttendActivity extends BaseActivity
{
    /**
     * Used both to start attendTask from onClick and to read the location inside that task.
     */
    protected LocationController locationController;
    protected Task               getLocationTask;
    private Task                 getLastAttendTask;
    private Task                 attendTask;

    private TextView             timeText;
    private TextView             dateText;
    private Button               checkInButton;
    private Button               checkOutButton;

    /**
     * Example output order: year.month.day, then the weekday name.
     */
    private final String         DATE_FORMAT = "yyyy.MM.dd EEEE";

    /**
     * Attendance type shared by onClick, both tasks and the button helpers; the click handler sets
     * it and the tasks overwrite it with the server's value.
     */
    private int                  type;

    @Override
    protected void initLayout()
    {
        super.initLayout();
        setContentView(R.layout.attend);
        initTitle("考勤打卡");

        timeText = (TextView) findViewById(R.id.tv_time);
        dateText = (TextView) findViewById(R.id.tv_date);
        checkInButton = (Button) findViewById(R.id.bt_checkin);
        checkOutButton = (Button) findViewById(R.id.bt_checkout);
    }

    @Override
    protected void initContent()
    {
        super.initContent();

        // Filled at once because the time-tick broadcast arrives only at minute boundaries.
        String date = getNowDate(DATE_FORMAT);
        dateText.setText(date);
        String time = getNowDate("HH:mm");
        timeText.setText(time);
        IntentFilter tickFilter = new IntentFilter();
        tickFilter.addAction(Intent.ACTION_TIME_TICK);
        // Unregistered in onDestroy.
        registerReceiver(tickReceiver, tickFilter);

        // Must run before the submit below and before any click, since both use the task fields.
        initTask();

        locationController = LocationController.getInstance(mContext);

        // The cached type sets the buttons right away, before the server reply arrives.
        String last_attend = ConfigUtil.getString(mContext, "config", "last_attend");
        if (!StringUtil.isNullOrEmpty(last_attend)) {
            type = Integer.parseInt(last_attend);
            switchButton(type);
        }
        TaskManager.getManager().submit(getLastAttendTask);
    }

    private void initTask()
    {
        getLastAttendTask = new Task() {
            private GetLastAttendResponse lastAttend;

            @Override
            protected void onBegin()
            {
                super.onBegin();
                startLoading("加载中，请稍候...");
            }

            @Override
            protected int doBackground() throws Exception
            {
                lastAttend = ServerManager.getManager(mContext).getLastAttend(mApplication.getUserID());
                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess()
            {
                stopLoading();
                // With no record on the server, the user counts as checked out, so switchButton
                // enables only check-in.
                if (lastAttend != null) {
                    type = lastAttend.getType();
                } else {
                    type = Constants.TYPE_CHECKOUT;
                }
                ConfigUtil.putString(mContext, "config", "last_attend", type + "");
                switchButton(type);
            }

            @Override
            protected void onException(Exception e)
            {
                stopLoading();
                showErrorTip(e);
            }
        };

        attendTask = new Task() {
            // Starts at 10 * 60 * 1000 = 600000. The task object is reused, so a value parsed on
            // an earlier run stays when a later reply is empty or not a number.
            int timeSpan  = 10 * 60 * 1000;
            int forceSend = 1;

            @Override
            protected int doBackground() throws Exception
            {
                // Reset on every run because the reused task may hold 0 from an earlier skipped
                // run.
                forceSend = 1;

                // 看一下服务器的上班状态，如果与当前状态相同，则不再重复打卡
                GetLastAttendResponse lastAttend = ServerManager.getManager(mContext).getLastAttend(
                        mApplication.getUserID());

                // When the server already has this type, no request is sent and forceSend 0 goes
                // out in the broadcast.
                if (lastAttend != null && type == lastAttend.getType()) {
                    forceSend = 0;
                    type = lastAttend.getType(); // 刷新状态
                } else {
                    BDLocation location = locationController.getLocation();
                    // checkAddress returns error text or null; the error is thrown so onException
                    // re-enables the chosen button and shows it.
                    String addressError = checkAddress(location);
                    if (addressError != null) {
                        throw new Exception(addressError);
                    }

                    AttendRequest request = new AttendRequest();
                    request.setUserId(mApplication.getUserID());
                    request.setType(type);
                    request.setLongitude(location.getLongitude() + "");
                    request.setLatitude(location.getLatitude() + "");
                    request.setAddress(location.getAddrStr());

                    // The reply body, when it is an integer, becomes the new interval sent in the
                    // broadcast.
                    String str = ServerManager.getManager(mContext).attend(request);
                    try {
                        if (!StringUtil.isNullOrEmpty(str)) {
                            timeSpan = Integer.parseInt(str);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                return RESULT_SUCCESS;
            }

            @Override
            protected void onSuccess()
            {
                stopLoading();

                // After success the chosen state is shown as current: for example, check-in leaves
                // only check-out enabled.
                switchButton(type);

                ConfigUtil.putString(mContext, "config", "last_attend", type + "");
                ConfigUtil.putString(mContext, "config", "attend_span", timeSpan + "");

                // 通知定位服务当前考勤状态和上报间隔
                Intent intent = new Intent("com.tellafen.log.locate");
                intent.putExtra("type", type);
                intent.putExtra("timeSpan", timeSpan);
                intent.putExtra("forceSend", forceSend);
                sendBroadcast(intent);
            }

            @Override
            protected void onException(Exception e)
            {
                stopLoading();
                // Re-enables the button the user pressed so the attempt can be repeated: after a
                // failed check-in, only check-in is enabled.
                resetButton(type);

                showErrorTip(e);
            }
        };
    }

    public void onClick(View v)
    {
        switch (v.getId()) {
            case R.id.bt_checkin:
                type = Constants.TYPE_CHECKIN;
                break;

            case R.id.bt_checkout:
                type = Constants.TYPE_CHECKOUT;
                break;
        }

        // A new attempt starts only when the task is not running; type was already set from the
        // button above.
        if (!attendTask.isSubmited() || attendTask.isFinished()) {
            checkInButton.setEnabled(false);
            checkOutButton.setEnabled(false);

            startLoading("打卡中，请稍候...");

            locationController.getLocation(attendTask);
        }
    }

    /**
     * Types other than the two constants leave both buttons as they are.
     */
    private void resetButton(int type)
    {
        if (type == Constants.TYPE_CHECKIN) {
            checkInButton.setEnabled(true);
            checkOutButton.setEnabled(false);
        }
        if (type == Constants.TYPE_CHECKOUT) {
            checkInButton.setEnabled(false);
            checkOutButton.setEnabled(true);
        }
    }

    /**
     * Any value other than check-in, including an unknown one, enables only check-in.
     */
    private void switchButton(int type)
    {
        if (type == Constants.TYPE_CHECKIN) {
            checkInButton.setEnabled(false);
            checkOutButton.setEnabled(true);
        } else {
            checkInButton.setEnabled(true);
            checkOutButton.setEnabled(false);
        }
    }

    private BroadcastReceiver tickReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_TIME_TICK)) {
                String date = getNowDate(DATE_FORMAT);
                dateText.setText(date);
                String time = getNowDate("HH:mm");
                timeText.setText(time);
            }
        }
    };

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Matches the registerReceiver call in initContent.
        unregisterReceiver(tickReceiver);
    }
}
