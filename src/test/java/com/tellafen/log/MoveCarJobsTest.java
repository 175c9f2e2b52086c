/*
 * Opens the move-car screen from the main menu and sends a notice only once both plates are
 * filled: each missing plate shows an error tip and keeps the screen open. The stored notice
 * carries the owner's plate, the place and a picture, which is also kept in the local file cache.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import com.tellafen.log.cache.FileCache;
import com.tellafen.server.Main;

import java.util.Map;

import org.junit.Test;

public class MoveCarJobsTest extends OfficeTestBase {

	@Test
	public void sendsNoticeOnlyWithBothPlates() throws Exception {
		MainActivity main = signIn();
		shadowOf(main).clickMenuItem(Menu.FIRST);
		MoveCarActivity car = next(MoveCarActivity.class);
		attach(car, 1, png("car.png"));
		click(car, R.id.iv_right);
		assertEquals("被挪车辆牌号不允许为空！", errorTip(car));
		type(car, R.id.et_content, "冀A12345");
		click(car, R.id.iv_right);
		assertEquals("请输入你的车牌号！", errorTip(car));
		assertFalse(car.isFinishing());
		type(car, R.id.et_ownercarno, "冀A54321");
		click(car, R.id.iv_right);
		assertEquals("发送成功！", toast());
		assertTrue(car.isFinishing());
		synchronized (Main.store()) {
			Map<String, Object> notice = Main.store().find("movecars", "carno", "冀A12345");
			assertEquals("冀A54321", notice.get("ownercarno"));
			assertEquals(PLACE, notice.get("address"));
			// The cache key is the server base URL plus /files/ plus the stored image name.
			String url = app.getProperty(App.SERVER_BASE_URL) + "/files/" + notice.get("image");
			assertTrue(new FileCache(app).getFile(url).exists());
		}
	}
}
