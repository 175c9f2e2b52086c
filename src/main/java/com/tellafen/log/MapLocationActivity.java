/*
 * Shows the latest recorded positions of the current user, or of contacts picked through the
 * search bar, as markers on a map, and offers to download the offline map package for the device's
 * current city. initContent builds the map controller and the offline-map manager, then initTask
 * creates three tasks and submits the position fetch. The fetch's success handler clears the map
 * and merges nearby records into shared markers through combine. It also asks the location
 * controller for a device fix, passing either setCenterTask (when there is no response) or
 * checkOfflineTask, and both of these call checkOfflineMap. The contactIds list is shared state:
 * the fetch reads it, while clearSearch and onActivityResult replace its contents before
 * resubmitting the same task.
 */
package com.tellafen.log;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.tellafen.log.controller.LocationController;
import com.tellafen.log.controller.MapController;
import com.tellafen.log.controller.NotificationController;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.entity.Position;
import com.tellafen.log.server.request.GetPostionRequest;
import com.tellafen.log.server.response.GetPostionResponse;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;
import com.tellafen.log.ui.SearchBar;
import com.tellafen.log.util.DateUtil;
import com.tellafen.log.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MapLocationActivity extends BaseActivity {
    protected static final String TAG = "MapLocationActivity";

    protected MapView mMapView;
    protected MapController controller;
    protected BaiduMap mBaiduMap;
    protected MKOfflineMap mOffline;

    protected SearchBar searchBar;

    protected Task getLocationTask;
    protected Task setCenterTask;
    protected Task checkOfflineTask;

    /**
     * IDs of the users whose positions are fetched; it starts as the current user alone and is
     * joined into one request string with StringUtil.getListString on each fetch.
     */
    protected List<String> contactIds;

    /**
     * Built on the first offer in checkOfflineMap and reused afterwards, so its message and its
     * download button keep the first city found even if a later check finds another city.
     */
    protected AlertDialog offlineDialog;
    protected NotificationController notifyController;
    /**
     * Set only when the user accepts a download, and read by the offline listener to label
     * progress and completion notifications; it stays null until then.
     */
    protected String cityName;

    protected void initLayout() {
        super.initLayout();
        setContentView(R.layout.map_location);
        mMapView = (MapView) findViewById(R.id.bmapView);
        searchBar = (SearchBar) findViewById(R.id.search_bar);
        initTitle("位置查询");
    }

    protected void initContent() {
        super.initContent();
        contactIds = new ArrayList<String>();
        contactIds.add(mApplication.getUserID());

        // 初始化地图
        mBaiduMap = mMapView.getMap();
        controller = new MapController(this, mBaiduMap);
        controller.setCenter();

        // 初始化离线地图管理器
        mOffline = new MKOfflineMap();
        notifyController = NotificationController.getInstance();
        // Only event type 0 is handled. Its state is passed to getUpdateInfo, the same call
        // checkOfflineMap makes with a city ID. A ratio below 100 updates a progress notification,
        // and any other ratio posts a silent completion notice.
        mOffline.init(new MKOfflineMapListener() {
            @Override
            public void onGetOfflineMapState(int type, int state) {
                switch (type) {
                case 0:
                    // 处理下载进度更新提示
                    MKOLUpdateElement update = mOffline.getUpdateInfo(state);
                    if (update != null) {
                        if (update.ratio < 100) {
                            notifyController.sendProgressNotification(mContext, "正在下载 " + cityName, update.ratio);
                        } else {
                            notifyController.sendSilentNotification(mContext, cityName, "离线地图下载成功！", null);
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        });

        // initTask must run first so getLocationTask exists; the running/finished guard, repeated
        // wherever the fetch is resubmitted, keeps a fetch in progress from being submitted twice.
        initTask();
        if (!getLocationTask.isRunning() || getLocationTask.isFinished()) {
            TaskManager.getManager().submit(getLocationTask);
        }
    }

    // 初始化任务
    private void initTask() {
        // doBackground only fills response and authContactStr, and onSuccess reads both to update
        // the search bar and the map.
        getLocationTask = new Task() {
            GetPostionResponse response;
            private String authContactStr;

            protected void onBegin() {
                super.onBegin();
                startLoading("读取中，请稍候...");
            }

            protected int doBackground() throws Exception {
                GetPostionRequest form = new GetPostionRequest();
                form.setUserID(mApplication.getUserID());
                // Compared in onSuccess with the user's own ID: when they are equal the search bar
                // is hidden, otherwise it is shown and initialised for location contacts.
                authContactStr = mApplication.getAuthContactStr(Constants.TYPE_LOCATION);
                form.setGetUserID(StringUtil.getListString(contactIds));
                form.setDate(DateUtil.formatDate("yyyy-MM-dd"));

                response = ServerManager.getManager(mContext).getPositionList(form);

                return RESULT_SUCCESS;
            };

            protected void onSuccess() {
                super.onSuccess();
                // 搜索框显示
                if (mApplication.getUserID().equals(authContactStr)) {
                    searchBar.setVisibility(View.GONE);
                } else {
                    searchBar.setVisibility(View.VISIBLE);
                    searchBar.init(Constants.TYPE_LOCATION);
                }

                // 地图生成
                if (mBaiduMap != null) {
                    mBaiduMap.clear();
                }

                // Loading is not stopped on this branch; it stays visible until setCenterTask
                // calls stopLoading after the device fix arrives.
                if (response == null) {
                    Toast.makeText(mContext, "无位置记录", Toast.LENGTH_SHORT).show();
                    LocationController.getInstance(mContext).getLocation(setCenterTask);
                } else {
                    // checkOfflineTask never stops loading, so this branch calls stopLoading
                    // itself.
                    LocationController.getInstance(mContext).getLocation(checkOfflineTask);
                    stopLoading();

                    List<Position> records = response.getRecords();
                    if (records != null && records.size() > 0) {
                        Map<LatLng, String> pointMap = combine(records);
                        if (pointMap != null && pointMap.size() > 0) {
                            for (LatLng point : pointMap.keySet()) {
                                controller.addItem(point, pointMap.get(point));
                                if (pointMap.size() == 1) {
                                    controller.setCenter();
                                }
                            }
                        }
                        // Centring uses the raw record count, not the merged marker count: one
                        // record centres on its own coordinates, while two records merged into one
                        // marker still use the no-argument setCenter().
                        if (records.size() == 1) {
                            controller.setCenter(records.get(0).getLatlng());
                        } else {
                            controller.setCenter();
                        }
                    }
                }
            };

            protected void onException(Exception e) {
                super.onException(e);
                stopLoading();
                showErrorTip(e);
            };
        };

        // Handed to the location controller as a callback, and its doBackground does nothing.
        // onSuccess reads the controller's current fix and, if checkAddress returns no error
        // message, centres on it and checks the offline map for its city; it stops loading in
        // every case.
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
                        checkOfflineMap(location.getCity());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                stopLoading();
            };
        };

        // Same callback pattern, but with no centring and no loading change; an exception while
        // reading the fix or its city is caught and printed, so the offline check is simply
        // skipped.
        checkOfflineTask = new Task() {
            protected int doBackground() throws Exception {
                return RESULT_SUCCESS;
            }

            protected void onSuccess() {
                super.onSuccess();
                try {
                    BDLocation location = LocationController.getInstance(mContext).getLocation();
                    checkOfflineMap(location.getCity());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    // 合并同一位置的标注
    private Map<LatLng, String> combine(List<Position> records) {
        // Each record with coordinates joins the first existing key, in the map's iteration order,
        // that lies less than 200 metres away. Otherwise it becomes a new key. Distance is always
        // measured to the key's first point, not to a group centre. Example: A at P, B 150 m from
        // P and C 250 m from P give P -> "A(t1)\B (t2)", with C's point as a second key. Records
        // without coordinates are dropped.
        Map<LatLng, String> points = new HashMap<LatLng, String>();
        for (Position record : records) {
            boolean combined = false;
            if (record.getLatlng() != null) {
                String timeStr = DateUtil.formatSendDate("yyyy-MM-dd kk:mm:ss", record.getTime());
                for (LatLng point : points.keySet()) {
                    // Replacing the value of an existing key does not change the key set, and the
                    // loop breaks right after, so iterating keySet here is not disturbed.
                    if (DistanceUtil.getDistance(point, record.getLatlng()) < 200) {
                        String value = points.get(point);
                        points.put(point, value + "\\" + record.getUsername() + " (" + timeStr + ")");
                        combined = true;
                        break;
                    }
                }

                if (!combined) {
                    points.put(record.getLatlng(), record.getUsername() + "(" + timeStr + ")");
                }
            }
        }
        return points;
    }

    /**
     * Only the first search result for the city is used. The dialog is offered when that city ID
     * has no update info, or when its info reports an update; a city with no search results gets
     * no offer.
     */
    protected void checkOfflineMap(String city) {
        // 在所有离线地图中搜索城市名称，返回城市记录列表
        ArrayList<MKOLSearchRecord> records = mOffline.searchCity(city);
        if (records != null && records.size() > 0) {
            final MKOLSearchRecord record = records.get(0);

            // 获得指定ID城市离线地图的最新更新信息
            MKOLUpdateElement updateInfo = mOffline.getUpdateInfo(record.cityID);

            if (updateInfo == null || updateInfo.update) {
                // The null check builds the dialog once; later calls reuse it with its original
                // message and record.
                if (offlineDialog == null) {
                    String message = "检测到您所在的【" + record.cityName + "】有离线地图包可供下载("
                            + StringUtil.getReadableSize(record.size) + ")，是否现在下载？";
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setMessage(message);
                    builder.setTitle("提示");
                    builder.setPositiveButton("现在下载", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 启动指定ID城市离线地图的下载
                            cityName = record.cityName;
                            // remove runs before start, so any existing package for this city ID
                            // is dropped before the new download begins.
                            mOffline.remove(record.cityID);
                            mOffline.start(record.cityID);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    offlineDialog = builder.create();
                }
                // Checks run after every fetch, and the isShowing test keeps an open dialog from
                // being shown again on top of itself.
                if (!offlineDialog.isShowing()) {
                    offlineDialog.show();
                }
            }
        }
    }

    public void onRightBtnClicked() {
        super.onRightBtnClicked();
        Intent intent = new Intent(mContext, MapTrackActivity.class);
        startActivity(intent);
    }

    // 搜索栏事件
    public void clearSearch() {
        // Resets the queried contacts to the current user alone and hides the clear button, then
        // refetches unless a fetch is already running.
        contactIds.clear();
        contactIds.add(mApplication.getUserID());
        searchBar.showClearButton(false);
        if (!getLocationTask.isRunning() || getLocationTask.isFinished()) {
            TaskManager.getManager().submit(getLocationTask);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case Constants.REQUEST_CHOOSE_CONTACT:
            if (data != null && resultCode != RESULT_CANCELED) {
                // The picked IDs replace the list outright, so the current user is queried only if
                // the picker returned that user's ID.
                contactIds = data.getStringArrayListExtra("user_ids");
                ArrayList<String> contactNames = data.getStringArrayListExtra("user_names");
                searchBar.setText(StringUtil.getListString(contactNames));
                searchBar.showClearButton(true);
                if (!getLocationTask.isRunning() || getLocationTask.isFinished()) {
                    TaskManager.getManager().submit(getLocationTask);
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // The offline manager created in initContent is released together with the map view.
        mOffline.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mMapView.onPause();
    }
}
