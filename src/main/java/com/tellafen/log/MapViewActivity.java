/*
 * Shows one point on the map with a text label, taken from the latitude, longitude and message
 * extras of the starting intent. The map view is created in initLayout and used in initContent,
 * and the lifecycle callbacks forward resume, pause and destroy to it.
 */
package com.tellafen.log;

import android.content.Intent;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.tellafen.log.controller.MapController;

/**
 * 在地图上显示一个位置及其说明
 */
public class MapViewActivity extends BaseActivity {

	private MapView mMapView;

	@Override
	protected void initLayout() {
		super.initLayout();
		setContentView(R.layout.map_view);
		mMapView = (MapView) findViewById(R.id.bmapView);
		initTitle("查看位置");
	}

	@Override
	protected void initContent() {
		super.initContent();
		Intent intent = getIntent();
		// A missing coordinate extra falls back to 0.
		LatLng point = new LatLng(intent.getDoubleExtra(Constants.PARAM_LATITUDE, 0),
				intent.getDoubleExtra(Constants.PARAM_LONGITUDE, 0));
		// This needs mMapView, so initLayout must already have run.
		MapController controller = new MapController(this, mMapView.getMap());
		controller.addItem(point, intent.getStringExtra(Constants.PARAM_MESSAGE));
		controller.setCenter(point);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MapView does not follow the activity lifecycle by itself, so each callback is forwarded
		// to it.
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}
