// Stand-in for the Baidu map SDK's marker image: a drawable resource, loaded when first drawn.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
	private final int resId;
	private Drawable drawable;

	BitmapDescriptor(int resId) {
		this.resId = resId;
	}

	Drawable drawable(Context context) {
		if (drawable == null) {
			drawable = context.getDrawable(resId);
		}
		return drawable;
	}
}
