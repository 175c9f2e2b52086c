/*
 * Robolectric tests of crash reports: an uncaught exception on a background thread leaves one
 * report file through CrashHandler, and the next start's MainActivity shows a dialog to view, send
 * or discard it. crashAndRestart produces that state; each test signs in first and then checks the
 * local report files and the server's crashreports table.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.tellafen.server.Main;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartCrashReportTest extends AppTestBase {
	/** An uncaught exception on a thread of the app, then the next start's MainActivity with its crash dialog. */
	private AlertDialog crashAndRestart() throws Exception {
		Thread t = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("崩溃测试");
			}
		});
		t.start();
		// join waits until the thread has ended, and the default handler runs on that thread, so
		// the report is written before it is counted.
		t.join();
		// Exactly one file proves a single report per crash and none left from earlier starts.
		assertEquals(1, CrashHandler.getInstance().getCrashReportFiles(app).length);
		restart();
		next(MainActivity.class);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// 崩溃报告：下次启动时查看（CrashViewerActivity）并发送，服务器保存，本地删除
	@Test
	public void reportIsViewedAndSent() throws Exception {
		signIn();
		AlertDialog d = crashAndRestart();
		// The dialog's watchfile view opens CrashViewerActivity, whose content must include the
		// exception message.
		d.findViewById(R.id.watchfile).performClick();
		CrashViewerActivity viewer = next(CrashViewerActivity.class);
		assertTrue(((TextView) viewer.findViewById(R.id.tv_content)).getText().toString().contains("崩溃测试"));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The upload runs as a background task; runTasks lets it finish before the toast and file
		// count are checked.
		runTasks();
		assertEquals(app.getString(R.string.upload_success), toast());
		assertEquals(0, CrashHandler.getInstance().getCrashReportFiles(app).length);
		synchronized (Main.store()) {
			assertEquals(1, Main.store().table("crashreports").size());
		}
	}

	// 不发送：删除报告
	@Test
	public void reportIsDiscarded() throws Exception {
		signIn();
		// The negative button deletes the report without sending, so neither side keeps a copy.
		crashAndRestart().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runTasks();
		assertEquals(0, CrashHandler.getInstance().getCrashReportFiles(app).length);
		synchronized (Main.store()) {
			assertEquals(0, Main.store().table("crashreports").size());
		}
	}
}
