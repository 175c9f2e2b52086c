// Stand-in for the Baidu map SDK's distance tool: great-circle (haversine) distance in metres.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class DistanceUtil {
	private static final double EARTH_RADIUS = 6371008.8;

	public static double getDistance(LatLng a, LatLng b) {
		double p1 = Math.toRadians(a.latitude);
		double p2 = Math.toRadians(b.latitude);
		double sinLat = Math.sin((p2 - p1) / 2);
		double sinLng = Math.sin(Math.toRadians(b.longitude - a.longitude) / 2);
		double h = sinLat * sinLat + Math.cos(p1) * Math.cos(p2) * sinLng * sinLng;
		return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.min(1, h)));
	}
}
