// Stand-in for the Baidu map SDK's overlay options: each kind draws itself on a MapView.
package com.baidu.mapapi.map;

import android.graphics.Canvas;

public abstract class OverlayOptions {
	abstract void draw(Canvas canvas, BaiduMap map);
}
