// Stand-in for the Baidu map SDK's marker: the overlay made from MarkerOptions, passed to marker click listeners.
package com.baidu.mapapi.map;

public final class Marker extends Overlay {
	Marker(OverlayOptions options) {
		super(options);
	}
}
