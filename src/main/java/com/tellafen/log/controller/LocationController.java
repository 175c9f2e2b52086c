/*
 * Keeps one Baidu LocationClient set up for high-accuracy bd09ll fixes with addresses, and turns
 * each location request into a one-shot callback. getLocation(Task) registers a listener that
 * takes the first non-null result, stores it for getLocation(), submits the task, unregisters
 * itself and stops the client.
 */
package com.tellafen.log.controller;

import android.annotation.SuppressLint;
import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.tellafen.log.task.Task;
import com.tellafen.log.task.TaskManager;

@SuppressLint("NewApi")
public class LocationController {
	/** 自动签到Action */
	public static final String AUTO_SIGN_ACTION = "AUTO_SIGN";
	
	private static LocationController manager;

	/** 百度地图Location client */
	private LocationClient mLocationClient;

	/** 最近一次定位结果 */
	private BDLocation mLocation;
	
	private LocationController() {
	}

	public static LocationController getInstance(Context context) {
		if (manager == null) {
			manager = new LocationController();
			manager.mLocationClient = new LocationClient(context.getApplicationContext());
			
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
	        option.setCoorType("bd09ll");
	        // 20000 ms is used both between scans and as the timeout, though the listener stops
	        // the client after its first result.
	        option.setScanSpan(20000);
	        option.setTimeOut(20000);
	        option.setIsNeedAddress(true);
	        option.setNeedDeviceDirect(false);
	        manager.mLocationClient.setLocOption(option);
		}

		return manager;
	}

	public BDLocation getLocation() {
		return mLocation;
	}

	public void getLocation(Task handleTask) {
		MyLocationListener listener = new MyLocationListener(handleTask);
		getLocation(listener);
	}

	public void getLocation(BDLocationListener myListener) {
		mLocationClient.registerLocationListener(myListener);
		// Several listeners may be registered; the client is started only if it is not already
		// running.
		if (!mLocationClient.isStarted()) {
			mLocationClient.start();
		}
	}
	
	class MyLocationListener implements BDLocationListener {
		private Task handleTask;

		public MyLocationListener(Task task) {
			handleTask = task;
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null results are ignored, leaving the listener registered and the client running
			// until a real result arrives.
			if (location != null) {
				// 定位失败（无网络或无权限）时坐标无效，不作为定位结果
				mLocation = location.getLatitude() == Double.MIN_VALUE ? null : location;
				// A task that is already running is not submitted a second time.
				if (!handleTask.isRunning()) {
					TaskManager.getManager().submit(handleTask);
				}
				mLocationClient.unRegisterLocationListener(this);
				if (mLocationClient.isStarted()) {
					mLocationClient.stop();
				}
			}
		}
	}
}
