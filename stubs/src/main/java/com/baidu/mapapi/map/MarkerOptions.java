// Stand-in for the Baidu map SDK's marker options: the icon stands on the position (bottom centre);
// without an icon a dot marks it.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.model.LatLng;

/**
 * The marker's box puts the icon's bottom centre on the position, at its intrinsic size or a 16 dp
 * square, which a marker without an icon fills with a red dot.
 */
public final class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private BitmapDescriptor icon;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	RectF bounds(BaiduMap map) {
		PointF p = map.toScreen(position);
		Drawable d = icon == null ? null : icon.drawable(map.view.getContext());
		float dot = 16 * map.view.getResources().getDisplayMetrics().density;
		float w = d != null && d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : dot;
		float h = d != null && d.getIntrinsicHeight() > 0 ? d.getIntrinsicHeight() : dot;
		return new RectF(p.x - w / 2, p.y - h, p.x + w / 2, p.y);
	}

	@Override
	void draw(Canvas canvas, BaiduMap map) {
		RectF b = bounds(map);
		if (icon != null) {
			Drawable d = icon.drawable(map.view.getContext());
			d.setBounds(Math.round(b.left), Math.round(b.top), Math.round(b.right), Math.round(b.bottom));
			d.draw(canvas);
		} else {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFFE53935);
			canvas.drawCircle(b.centerX(), b.centerY(), b.width() / 2, paint);
		}
	}
}
