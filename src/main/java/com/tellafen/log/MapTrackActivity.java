/*
 * Draws one user's movement on a chosen day as a chain of routes and time-labelled markers on a
 * map. initContent defaults the target to the current user, prepares the date picker and the map,
 * and submits the track fetch. Picking a date or a contact resubmits the same task after
 * getUserID, getUserName or the start date changes. The success handler walks the records in
 * order. It merges positions within 200 metres of a stay's first point into one marker labelled
 * with its time span, and requests a route each time the user moves farther away.
 */
package com.tellafen.log;

import android.content.Intent;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.tellafen.log.controller.LocationController;
import com.tellafen.log.controller.MapController;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.entity.Position;
import com.tellafen.log.server.request.GetPostionRequest;
import com.tellafen.log.server.response.GetPostionResponse;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.ui.DateSelectLayout;
import com.tellafen.log.util.DateUtil;

import java.util.List;

public class MapTrackActivity extends BaseActivity {
    protected DateSelectLayout datePicker;
    private MapController controller;
    /**
     * Set to the current user in initContent when still null, replaced by the contact picker, and
     * read by doBackground on every fetch.
     */
    private String getUserID;
    /**
     * Used only in the title shown for another user; starts as the first-person label set in
     * initLayout.
     */
    private String getUserName;

    protected MapView mMapView;
    protected BaiduMap mBaiduMap;

    private Task getLocationTask;
    private Task setCenterTask;

    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.map_track);
        datePicker = (DateSelectLayout) findViewById(R.id.datepicker);
        mMapView = (MapView) findViewById(R.id.bmapView);
        getUserName = "我";
        initTitle("我的轨迹");
    }

    protected void initContent() {
        super.initContent();
        if (getUserID == null) {
            getUserID = mApplication.getUserID();
        }
        datePicker.initDate(null);

        // 初始化地图
        mBaiduMap = mMapView.getMap();
        controller = new MapController(this, mBaiduMap);
        controller.setCenter();

        // 初始化任务
        initTask();

        // 开始获取轨迹
        if (!getLocationTask.isRunning() || getLocationTask.isFinished()) {
            TaskManager.getManager().submit(getLocationTask);
        }
    }

    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    private void initTask() {
        getLocationTask = new Task() {
            private GetPostionResponse response;
            private String authContactStr;

            protected void onBegin() {
                super.onBegin();
                startLoading("读取中，请稍候...");
            }

            protected int doBackground() throws Exception {
                authContactStr = mApplication.getAuthContactStr(Constants.TYPE_LOCATION);
                GetPostionRequest form = new GetPostionRequest();
                form.setUserID(mApplication.getUserID());
                form.setGetUserID(getUserID);
                // The picker's start date, held in its display pattern, is converted to yyyy-MM-dd
                // for the request.
                form.setDate(DateUtil.formatDate("yyyy-MM-dd", "yyyy年MM月dd日", datePicker.getStartDate()));

                response = ServerManager.getManager(mContext).getTrackList(form);

                return RESULT_SUCCESS;
            }

            protected void onSuccess() {
                super.onSuccess();
                // When the auth contact string equals the user's own ID the plain title is shown;
                // otherwise the title names the tracked user and carries a button image.
                if (mApplication.getUserID().equals(authContactStr)) {
                    initTitle("我的轨迹");
                } else {
                    initTitle(getUserName + "的轨迹", R.drawable.btn_person_selector);
                }

                // 清除可能存在的轨迹
                mBaiduMap.clear();
                // With no response, loading stays visible until setCenterTask stops it after a
                // device fix.
                if (response == null) {
                    Toast.makeText(mContext, "无位置记录", Toast.LENGTH_SHORT).show();
                    LocationController.getInstance(mContext).getLocation(setCenterTask);
                } else {
                    stopLoading();

                    List<Position> records = response.getRecords();
                    if (records != null && records.size() > 0) {

                        LatLng startPoint = null;
                        String startTime = null;
                        String endTime = null;
                        // 最后几条记录可能没有位置，最后一个点取最后一条有位置的记录
                        int lastIndex = records.size() - 1;
                        // Example: five records whose last two lack coordinates give lastIndex 2,
                        // so the final marker and centring happen at index 2. Index 0 is never
                        // skipped, even without coordinates.
                        while (lastIndex > 0 && records.get(lastIndex).getLatlng() == null) {
                            lastIndex--;
                        }
                        for (int i = 0; i < records.size(); i++) {
                            Position currentRecord = records.get(i);
                            if (currentRecord.getLatlng() != null) {
                                LatLng currentPoint = currentRecord.getLatlng();
                                if (currentPoint != null) {
                                    // startPoint and startTime describe the current stay. endTime
                                    // trails one located record behind, holding the time of the
                                    // previous located record.
                                    if (startPoint == null) {
                                        startPoint = currentRecord.getLatlng();
                                        startTime = currentRecord.getTime();
                                    } else if (DistanceUtil.getDistance(startPoint, currentPoint) > 200) {
                                        // Moving more than 200 metres from the stay's first point
                                        // ends that stay: a route is requested and the stay is
                                        // marked from its first to its last time before the new
                                        // point starts the next stay. Example: P at 08:00, 100 m
                                        // away at 08:10, then 500 m away at 08:20 gives a route
                                        // from P, a marker "08:00 - 08:10" at P, and a final
                                        // marker "08:20".
                                        controller.getRoute(startPoint, currentPoint);
                                        showPoint(startPoint, startTime, endTime);

                                        // 创建一个新的起始点
                                        startPoint = currentPoint;
                                        startTime = currentRecord.getTime();
                                    }

                                    // At the last located record the open stay is marked, ending
                                    // at this record's time, and the map centres on this record's
                                    // point.
                                    if (i >= lastIndex) {
                                        // 显示最后一个点
                                        showPoint(startPoint, startTime, currentRecord.getTime());
                                        controller.setCenter(currentPoint);
                                    }

                                    endTime = currentRecord.getTime();
                                }
                            }
                        }
                    }
                }
            };

            // The map is cleared so a failed fetch does not leave the previous track under the
            // error tip.
            protected void onException(Exception e) {
                super.onException(e);
                stopLoading();
                showErrorTip(e);
                // 清除可能存在的轨迹
                mBaiduMap.clear();
            };

            // Both times must be in yyyy-MM-dd kk:mm:ss form and are cut down to kk:mm. Equal
            // strings give a single time label, and different ones give a "start - end" label, so
            // two records in the same minute show one time.
            private void showPoint(LatLng point, String startTime, String endTime) {
                String startTimeStr = DateUtil.formatDate("kk:mm", "yyyy-MM-dd kk:mm:ss", startTime);
                String endTimeStr = DateUtil.formatDate("kk:mm", "yyyy-MM-dd kk:mm:ss", endTime);
                if (startTimeStr.equals(endTimeStr)) {// 单次位置更新
                    controller.addItem(point, startTimeStr);
                } else {
                    controller.addItem(point, startTimeStr + " - " + endTimeStr);
                }
            };
        };

        // Used only when the server returns nothing: it centres the map on the device fix when
        // checkAddress finds no error, and then always stops loading.
        setCenterTask = new Task() {
            protected int doBackground() throws Exception {
                return RESULT_SUCCESS;
            };

            protected void onSuccess() {
                BDLocation location = LocationController.getInstance(mContext).getLocation();
                String errorMessage = checkAddress(location);
                if (errorMessage != null) {
                    showErrorTip(errorMessage);
                } else {
                    LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                    try {
                        controller.setCenter(point);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopLoading();
            };
        };
    }

    /**
     * Opens the contact list in track mode; the chosen contact comes back through onActivityResult
     * under REQUEST_CHOOSE_CONTACT.
     */
    public void onRightBtnClicked() {
        super.onRightBtnClicked();
        Intent intent = new Intent(mContext, ContactListActivity.class);
        intent.putExtra("type", Constants.TYPE_TRACK);
        startActivityForResult(intent, Constants.REQUEST_CHOOSE_CONTACT);
    }

    /**
     * The picked user's ID and name are stored before the refetch, and the title changes only when
     * that fetch succeeds.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case Constants.REQUEST_CHOOSE_CONTACT:
            if (data != null && resultCode != RESULT_CANCELED) {
                getUserID = data.getStringExtra("user_id");
                getUserName = data.getStringExtra("user_name");
                if (!getLocationTask.isRunning() || getLocationTask.isFinished()) {
                    TaskManager.getManager().submit(getLocationTask);
                }
            }
            break;
        }
    }

    /**
     * Refetches the track for the newly selected date; a date chosen while a fetch is still
     * running is not requested until another trigger resubmits the task.
     */
    public void onDateSelected() {
        super.onDateSelected();
        if (!getLocationTask.isRunning() || getLocationTask.isFinished()) {
            TaskManager.getManager().submit(getLocationTask);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }

}
