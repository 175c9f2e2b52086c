// Stand-in for the Baidu map SDK's map controller: holds the overlays and the map status of its MapView and
// projects positions to the view (Web Mercator, 256 dp tiles, the target at the view's centre).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Projects positions by Web Mercator, 256 dp tiles scaled by 2^zoom, around the status target;
 * before setMapStatus nothing is drawn or tapped, and a tap reaches only the last-added marker
 * under it.
 */
public class BaiduMap {
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	final View view;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus status;
	private OnMarkerClickListener markerListener;

	BaiduMap(View view) {
		this.view = view;
	}

	public Overlay addOverlay(OverlayOptions options) {
		Overlay overlay = options instanceof MarkerOptions ? new Marker(options) : new Overlay(options);
		overlays.add(overlay);
		view.invalidate();
		return overlay;
	}

	public void setMapStatus(MapStatusUpdate update) {
		status = update.status;
		view.invalidate();
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public void clear() {
		overlays.clear();
		view.invalidate();
	}

	PointF toScreen(LatLng p) {
		double scale = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, status.zoom);
		return new PointF((float) (view.getWidth() / 2.0 + (x(p) - x(status.target)) * scale),
				(float) (view.getHeight() / 2.0 + (y(p) - y(status.target)) * scale));
	}

	private static double x(LatLng p) {
		return (p.longitude + 180) / 360;
	}

	private static double y(LatLng p) {
		double sin = Math.sin(Math.toRadians(p.latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	void draw(Canvas canvas) {
		if (status != null) {
			for (Overlay o : overlays) {
				o.options.draw(canvas, this);
			}
		}
	}

	void click(float x, float y) {
		if (status == null || markerListener == null) {
			return;
		}
		for (int i = overlays.size() - 1; i >= 0; i--) {
			Overlay o = overlays.get(i);
			if (o instanceof Marker && ((MarkerOptions) o.options).bounds(this).contains(x, y)) {
				markerListener.onMarkerClick((Marker) o);
				return;
			}
		}
	}
}
