/*
 * Wraps a Baidu map to place marker overlays with optional text labels, centre the camera at zoom
 * 15, and draw a walking route between two points. Centring shares the "latitude" and "longitude"
 * keys in the "config" store: setCenter(LatLng) writes them, and setCenter() reads them back. When
 * either key is missing, setCenter() asks LocationController for a location, stores it under the
 * same keys and then centres on it. getRoute starts an asynchronous walking search whose listener
 * draws the first route line, with both end markers using routeIcon, and then destroys that
 * search.
 */
package com.tellafen.log.controller;

import android.graphics.Color;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.tellafen.log.BaseActivity;
import com.tellafen.log.R;
import com.tellafen.log.task.Task;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.StringUtil;

public class MapController {
	
	/**
	 * Both descriptors are built once in the constructor and reused: routeIcon for both ends of
	 * every drawn route, markerIcon for every marker that addItem places.
	 */
	private BitmapDescriptor routeIcon;
	private BitmapDescriptor markerIcon;
	private BaseActivity mActivity;
	private BaiduMap mBaiduMap;
	
	public MapController(BaseActivity activity,BaiduMap baiduMap){
		mActivity = activity;
		mBaiduMap = baiduMap;
		routeIcon = BitmapDescriptorFactory.fromResource(R.drawable.transparent);
		markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.marker);
	}
	
	public void addItem(LatLng point){
		addItem(point, null);
	}
	
	/**
	 * The marker and the optional label are two separate overlays at the same point, and no handle
	 * is kept, so this class cannot remove or move either one later.
	 */
	public void addItem(LatLng point,String remark){
		OverlayOptions option =new MarkerOptions()
		.position(point)
		.icon(markerIcon);
		mBaiduMap.addOverlay(option);
		// A null or empty remark adds only the marker.
		if(!StringUtil.isNullOrEmpty(remark)){
			OverlayOptions textOption = new TextOptions()
			.text(remark)
			.position(point)
			.align(4, 8)
			.fontSize(26)
			.fontColor(Color.WHITE)
			.bgColor(Color.parseColor("#88000000"));
			mBaiduMap.addOverlay(textOption);
		}
	}
	
	/**
	 * Saved coordinates win; only when one of them is absent does it fall back to a location
	 * lookup. If a saved value does not parse as a double, the stack trace is printed and the map
	 * is left where it was.
	 */
	public void setCenter(){
		String latStr = ConfigUtil.getString(mActivity, "config", "latitude");
		String lngStr = ConfigUtil.getString(mActivity, "config", "longitude");
		if(StringUtil.isNullOrEmpty(latStr) || StringUtil.isNullOrEmpty(lngStr)){
			LocationController.getInstance(mActivity).getLocation(new Task() {
				@Override
				protected int doBackground() throws Exception {
					return RESULT_SUCCESS;
				}
				@Override
				protected void onSuccess() {
					super.onSuccess();
					BDLocation location = LocationController.getInstance(mActivity).getLocation();
					// With no location, neither the map nor the saved keys change, so the next
					// call tries the lookup again.
					if (location == null) {
						return;
					}
					// Stored as strings so that the else branch of a later call can read them back
					// with Double.parseDouble and skip the lookup.
					ConfigUtil.putString(mActivity, "config", "latitude",location.getLatitude()+"");
					ConfigUtil.putString(mActivity, "config", "longitude",location.getLongitude()+"");
					LatLng point = new LatLng(location.getLatitude(),location.getLongitude());
					MapStatus mapstatus = new MapStatus.Builder().target(point).zoom(15).build();
					MapStatusUpdate mapstatusupdate = MapStatusUpdateFactory.newMapStatus(mapstatus);
					mBaiduMap.setMapStatus(mapstatusupdate);
				}
			});
		}else{
			try{
				double lat = Double.parseDouble(latStr);
				double lng = Double.parseDouble(lngStr);
				LatLng point = new LatLng(lat,lng);
				MapStatus mapstatus = new MapStatus.Builder().target(point).zoom(15).build();
				MapStatusUpdate mapstatusupdate = MapStatusUpdateFactory.newMapStatus(mapstatus);
				mBaiduMap.setMapStatus(mapstatusupdate);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Because the point is also saved, a later no-argument setCenter() returns to this point
	 * instead of looking up the current location.
	 */
	public void setCenter(LatLng point){
		MapStatus mapstatus = new MapStatus.Builder().target(point).zoom(15).build();
		MapStatusUpdate mapstatusupdate = MapStatusUpdateFactory.newMapStatus(mapstatus);
		mBaiduMap.setMapStatus(mapstatusupdate);
		
		//记录选中位置
		ConfigUtil.putString(mActivity, "config", "latitude", point.latitude+"");
		ConfigUtil.putString(mActivity, "config", "longitude", point.longitude+"");
	}
	
	/**
	 * Each call makes its own RoutePlanSearch and hands it to the listener, which destroys it once
	 * the walking result arrives; the route is drawn after this method has returned.
	 */
	public void getRoute(LatLng stPoint,LatLng enPoint){
		PlanNode stNode = PlanNode.withLocation(stPoint);
	    PlanNode enNode = PlanNode.withLocation(enPoint);
	    RoutePlanSearch mSearch = RoutePlanSearch.newInstance();
	    mSearch.setOnGetRoutePlanResultListener(new MyRoutePlanResultListener(mSearch));
	    mSearch.walkingSearch((new WalkingRoutePlanOption()).from(stNode).to(enNode));
	}
	
	/**
	 * Only walking results are handled; getRoute issues nothing but walking searches, and the
	 * driving and transit callbacks do nothing.
	 */
	class MyRoutePlanResultListener implements OnGetRoutePlanResultListener{
		private RoutePlanSearch mSearch;
		public MyRoutePlanResultListener(RoutePlanSearch search){
			mSearch = search;
		}
		@Override
		public void onGetDrivingRouteResult(DrivingRouteResult result) {
		}
		@Override
		public void onGetTransitRouteResult(TransitRouteResult result) {
		}
		@Override
		public void onGetWalkingRouteResult(WalkingRouteResult result) {
			// Logs for a null result and for every error code, before the cases below decide
			// whether to draw.
			if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
				Log.i(MapController.this.getClass().getName(), "未找到路径");
			}
			if (result == null) {
				mSearch.destroy();
				return;
			}
			// An ambiguous address ends the search without drawing anything.
			if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
				mSearch.destroy();
	            return;
	        }
			// Only the first route line is drawn. Registering the overlay as the map's marker
			// click listener replaces any listener set earlier. Error codes other than the
			// ambiguous one skip drawing and fall through to destroy.
			if (result.error == SearchResult.ERRORNO.NO_ERROR) {
				try{
					WalkingRouteOverlay overlay = new MyWalkingRouteOverlay(mBaiduMap);
					mBaiduMap.setOnMarkerClickListener(overlay);
					overlay.setData(result.getRouteLines().get(0));
					overlay.addToMap();
				}catch (NullPointerException e) {
					e.printStackTrace();
				}
		        
		    }
			mSearch.destroy();
		}
	}
	
	/**
	 * Replaces the overlay's own start and terminal markers with routeIcon.
	 */
	private class MyWalkingRouteOverlay extends WalkingRouteOverlay{

		public MyWalkingRouteOverlay(BaiduMap baiduMap) {
			super(baiduMap);
		}

		@Override
		public BitmapDescriptor getStartMarker() {
			return routeIcon;
		}

		@Override
		public BitmapDescriptor getTerminalMarker() {
			return routeIcon;
		}
	}
}
