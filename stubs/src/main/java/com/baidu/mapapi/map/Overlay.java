// Stand-in for the Baidu map SDK's overlay: what BaiduMap.addOverlay put on the map, drawn from its options.
package com.baidu.mapapi.map;

public class Overlay {
	final OverlayOptions options;

	Overlay(OverlayOptions options) {
		this.options = options;
	}
}
