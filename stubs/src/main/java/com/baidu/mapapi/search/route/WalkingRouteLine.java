// Stand-in for the Baidu route search's walking route: its way points and its length in metres.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.List;

public class WalkingRouteLine {
	private final List<LatLng> wayPoints;

	WalkingRouteLine(List<LatLng> wayPoints) {
		this.wayPoints = wayPoints;
	}

	public List<LatLng> getWayPoints() {
		return wayPoints;
	}

	public int getDistance() {
		double d = 0;
		for (int i = 1; i < wayPoints.size(); i++) {
			d += DistanceUtil.getDistance(wayPoints.get(i - 1), wayPoints.get(i));
		}
		return (int) Math.round(d);
	}
}
