/*
 * Robolectric tests of app updates. updateOffered puts update-VERSION.apk and its notes file in
 * the server's files directory and restarts, so that MainActivity opens UpdateActivity with an
 * offer dialog; the main and update fields keep those activities for later asserts. Later tests
 * follow the download through UpdateService into the storage directory and its notifications, the
 * forced-update exit and the settings screen's manual check, including a failed one with the
 * server stopped.
 */
package com.tellafen.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.tellafen.log.service.UpdateService;
import com.tellafen.log.util.StorageUtil;
import com.tellafen.server.Main;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;

public class StartUpdateTest extends AppTestBase {
	/**
	 * Set by updateOffered or signIn; asserts read them after the dialog's buttons have run.
	 */
	private MainActivity main;
	private UpdateActivity update;

	/** The server holds update-VERSION.apk; the app starts again (checkUpdate) and shows UpdateActivity's dialog. */
	private AlertDialog updateOffered(String version, byte[] apk) throws Exception {
		signIn();
		File files = new File(serverData, "files");
		files.mkdirs();
		Files.write(new File(files, "update-" + version + ".apk").toPath(), apk);
		// The notes file's text is appended to the dialog message after the update-notes heading,
		// as the next test's expected message shows.
		Files.write(new File(files, "update-" + version + ".txt").toPath(), "修复考勤问题".getBytes("UTF-8"));
		restart();
		main = next(MainActivity.class);
		update = next(UpdateActivity.class);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// 有新版本：对话框 → 升级 → UpdateService下载服务器上的安装包到存储目录，进度和安装通知
	@Test
	public void updateDownloadsPackage() throws Exception {
		byte[] apk = new byte[20000];
		// Only the last byte is non-zero, so a download cut short or filled with zeros would fail
		// the byte comparison.
		apk[19999] = 7;
		AlertDialog d = updateOffered("1.1", apk);
		assertEquals("发现新版本，是否现在升级？\n更新说明：\n修复考勤问题", shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertTrue(update.isFinishing());
		// Runs the UpdateService that the positive button asked to start, so the file and
		// notifications exist afterwards.
		service(UpdateService.class);
		assertArrayEquals(apk, Files.readAllBytes(new File(StorageUtil.getStorageFilePath(app), "tellafenLog.apk").toPath()));
		List<Notification> n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, n.size());
		assertEquals("下载完成，请点击安装", shadowOf(n.get(0)).getContentText());
	}

	// 大于21,474,836字节的安装包：进度通知的百分比在1到99之间递增
	@Test
	public void largeUpdateProgressStaysInRange() throws Exception {
		// 25,000,123 bytes is above 21,474,836, the largest count whose product with 100 still
		// fits in an int (21,474,836 × 100 = 2,147,483,600), so percentages must survive sizes
		// past that bound.
		updateOffered("1.1", new byte[25000123]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		Intent start;
		// Started services come out in order; intents from MainActivity are skipped until
		// UpdateService's own intent appears.
		while (!(start = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(UpdateService.class.getName())) {
			// MainActivity's services first
		}
		File apk = new File(StorageUtil.getStorageFilePath(app), "tellafenLog.apk");
		// The service is built by hand with that intent, so this test can poll the file while the
		// download runs.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
		// Polls every 10 ms for up to 60 seconds until the file reaches full size; a stall fails
		// with the length reached.
		for (long end = System.currentTimeMillis() + 60000; apk.length() < 25000123; Thread.sleep(10)) {
			assertTrue("download stopped at " + apk.length(), System.currentTimeMillis() < end);
		}
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Integer> shown = new ArrayList<Integer>();
		// Each main-looper task may repost the progress notification; reading it after every task
		// and keeping a percentage only when it differs from the last kept one counts each value
		// once.
		for (ShadowLooper main = shadowOf(Looper.getMainLooper()); !main.isIdle();) {
			main.runOneTask();
			String text = String.valueOf(shadowOf(shadowOf(nm).getNotification(R.layout.notification_item)).getContentText());
			if (text.endsWith("%") && (shown.isEmpty() || !text.equals(shown.get(shown.size() - 1) + "%"))) {
				shown.add(Integer.valueOf(text.substring(0, text.length() - 1)));
			}
		}
		runTasks();
		// Exactly 99 distinct values, 1 to 99 in order, means no percentage was skipped, repeated
		// out of order or outside that range.
		assertEquals(99, shown.size());
		for (int i = 0; i < shown.size(); i++) {
			assertEquals(i + 1, (int) shown.get(i));
		}
	}

	// 强制更新：选择退出则关闭程序
	@Test
	public void forcedUpdateClosesApp() throws Exception {
		// For version 2.0 the offer must be the forced-update text, whose negative choice closes
		// the app.
		AlertDialog d = updateOffered("2.0", new byte[100]);
		assertTrue(shadowOf(d).getMessage().toString().startsWith("发现新版本，必须升级后才可以使用"));
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runTasks();
		assertTrue(update.isFinishing());
		assertTrue(main.isFinishing());
	}

	// 设置页的检测更新：已是最新版本
	@Test
	public void settingsSaysLatest() throws Exception {
		main = signIn();
		main.onClick(main.findViewById(R.id.bt_config));
		ConfigActivity config = next(ConfigActivity.class);
		ListView menu = (ListView) config.findViewById(R.id.lv_menu);
		// Item 0 of the settings menu is the update check; the click needs a view from the adapter
		// for that position.
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		runTasks();
		assertEquals("当前程序已经是最新版本！", toast());
	}

	// 设置页的检测更新：连不上服务器时显示错误提示，进度框关闭
	@Test
	public void settingsCheckFailureShowsTip() throws Exception {
		main = signIn();
		main.onClick(main.findViewById(R.id.bt_config));
		ConfigActivity config = next(ConfigActivity.class);
		// The server is stopped after ConfigActivity opens, so only the update check itself fails
		// to connect.
		Main.stop();
		ListView menu = (ListView) config.findViewById(R.id.lv_menu);
		menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		runTasks();
		assertEquals("世界上最远的距离不是光年而是没网！", errorTip(config));
		// The progress dialog must be dismissed on the failure path too.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
