/*
 * Background service that takes one location fix per start and uploads it. onStartCommand reads a
 * forceSend extra and hands an AutoAttendTask to LocationController. The task reads the
 * controller's current location and sends it with the app's user id through ServerManager. It
 * records a checkout result and broadcasts it, then stops the service whether it succeeded or
 * failed.
 */
package com.tellafen.log.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.tellafen.log.App;
import com.tellafen.log.Constants;
import com.tellafen.log.controller.LocationController;
import com.tellafen.log.server.ServerManager;
import com.tellafen.log.server.request.SendPositionRequest;
import com.tellafen.log.task.Task;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StringUtil;

public class LocateService extends Service {
	private LocationController locationController;
	private App app;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		locationController = LocationController.getInstance(this);
		app = (App)getApplicationContext();
		// forceSend stays 0 when the system restarts the service with a null intent.
		int forceSend = 0;
		if(intent!=null){
			forceSend = intent.getIntExtra("forceSend", 0);
		}
		locationController.getLocation(new AutoAttendTask(forceSend));
		return super.onStartCommand(intent, flags, startId);
	}
	
	class AutoAttendTask extends Task{
		int forceSend = 0;
		public AutoAttendTask(int forceSend) {
			this.forceSend = forceSend;
		}
		@Override
		protected int doBackground() throws Exception {
			BDLocation location = locationController.getLocation();
			// With no fix or no street address nothing is sent. Success is still returned, so
			// onSuccess runs and the service stops.
			if(location == null || StringUtil.isNullOrEmpty(location.getAddrStr())){
				return RESULT_SUCCESS;
			}
			SendPositionRequest positionForm = new SendPositionRequest();
			positionForm.setUserID(app.getUserID());
			positionForm.setLongitude(location.getLongitude()+"");
			positionForm.setLatitude(location.getLatitude()+"");
			positionForm.setAddress(location.getAddrStr());
			positionForm.setForceSend(forceSend);
			int type = ServerManager.getManager(app).sendPosition(positionForm);
			// Only a checkout result is saved under last_attend and announced on
			// com.tellafen.log.locate; other result types are not recorded.
			if(type == Constants.TYPE_CHECKOUT){
				ConfigUtil.putString(LocateService.this, "config", "last_attend", type+"");
				sendBroadcast(new Intent("com.tellafen.log.locate"));
			}
			Log.i("Test", "Upload Success");
			return RESULT_SUCCESS;
		}
		
		@Override
		protected void onSuccess() {
			super.onSuccess();
			stopSelf();
		}
		
		@Override
		protected void onException(Exception e) {
			super.onException(e);
			// Stopping here as well keeps a failed upload from leaving the service running.
			stopSelf();
		}
		
	}

}
