package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.baidu.mapapi.map.MapView;
import com.tellafen.log.util.ConfigUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest {
	// 消息或考勤记录的位置：地图以该点为中心，并标出说明
	@Test
	public void showsPointWithMessage() {
		App app = (App) RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, MapViewActivity.class).putExtra("longitude", 116.404)
				.putExtra("latitude", 39.915).putExtra("message", "天安门广场");
		MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();
		assertEquals("39.915", ConfigUtil.getString(app, "config", "latitude"));
		assertEquals("116.404", ConfigUtil.getString(app, "config", "longitude"));
		MapView map = (MapView) activity.findViewById(R.id.bmapView);
		map.layout(0, 0, 480, 800);
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		assertEquals("天安门广场", shadowOf(canvas).getDrawnTextEvent(0).text);
	}
}
