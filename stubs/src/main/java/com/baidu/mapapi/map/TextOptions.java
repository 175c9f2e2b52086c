// Stand-in for the Baidu map SDK's text label options. align(h, v): h 1 puts the text's left edge at the
// position, 2 its right edge, any other value centres it; v 8 puts its top edge there, 16 its bottom edge,
// any other value centres it. Font size in pixels.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.baidu.mapapi.model.LatLng;

public final class TextOptions extends OverlayOptions {
	private String text;
	private LatLng position;
	private int alignX;
	private int alignY;
	private int fontSize = 12;
	private int fontColor = 0xFF000000;
	private int bgColor;

	public TextOptions text(String text) {
		this.text = text;
		return this;
	}

	public TextOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public TextOptions align(int alignX, int alignY) {
		this.alignX = alignX;
		this.alignY = alignY;
		return this;
	}

	public TextOptions fontSize(int fontSize) {
		this.fontSize = fontSize;
		return this;
	}

	public TextOptions fontColor(int fontColor) {
		this.fontColor = fontColor;
		return this;
	}

	public TextOptions bgColor(int bgColor) {
		this.bgColor = bgColor;
		return this;
	}

	@Override
	void draw(Canvas canvas, BaiduMap map) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize);
		float pad = fontSize / 4f;
		float w = paint.measureText(text) + 2 * pad;
		float h = paint.getFontSpacing() + 2 * pad;
		PointF p = map.toScreen(position);
		float left = alignX == 1 ? p.x : alignX == 2 ? p.x - w : p.x - w / 2;
		float top = alignY == 8 ? p.y : alignY == 16 ? p.y - h : p.y - h / 2;
		paint.setColor(bgColor);
		canvas.drawRect(left, top, left + w, top + h, paint);
		paint.setColor(fontColor);
		canvas.drawText(text, left + pad, top + pad - paint.ascent(), paint);
	}
}
