// Stand-in for the Baidu map demo's walking route overlay: draws a walking route's line with a start and a
// terminal marker (the icons of getStartMarker/getTerminalMarker, a dot when null) and takes the clicks on
// its own markers.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.WalkingRouteLine;

import java.util.ArrayList;
import java.util.List;

public class WalkingRouteOverlay implements BaiduMap.OnMarkerClickListener {
	private final BaiduMap map;
	private final List<Overlay> markers = new ArrayList<Overlay>();
	private WalkingRouteLine line;

	public WalkingRouteOverlay(BaiduMap map) {
		this.map = map;
	}

	public void setData(WalkingRouteLine line) {
		this.line = line;
	}

	public void addToMap() {
		List<LatLng> points = line.getWayPoints();
		map.addOverlay(new PolylineOptions().points(points).color(0xAA3F7FD8).width(10));
		markers.add(map.addOverlay(new MarkerOptions().position(points.get(0)).icon(getStartMarker())));
		markers.add(map.addOverlay(new MarkerOptions().position(points.get(points.size() - 1)).icon(getTerminalMarker())));
	}

	public BitmapDescriptor getStartMarker() {
		return null;
	}

	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		return markers.contains(marker);
	}
}
