/*
 * Drives the settings screen end to end under Robolectric. Each test signs in through the base
 * class, opens ConfigActivity from the main screen's config button, then works its menu rows,
 * dialogs and switches. It checks the toasts, started activities, stored config values and the
 * server's store. The helpers turn a menu position into a click, a switch view or the class name
 * of the next started activity, and choose() clicks an item of the latest alert dialog, so menu
 * positions 0 to 5 are the layout every test relies on. Media serves the media store, so the
 * camera path gets a content Uri and the test learns which file path the app passed.
 */
package com.tellafen.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellafen.crypto.util.DES;
import com.tellafen.log.util.ConfigUtil;
import com.tellafen.log.util.FileManager;
import com.tellafen.server.Main;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfigJobsTest extends AppTestBase {
	/** The media store the camera intent's file passes through (scan_file): gives the file a content Uri. */
	public static class Media extends InviteJobsTest.PhoneBook {
		/**
		 * Last arg passed to call(). The camera test reads it back as the path it must write the
		 * photo to, so it only has a value once the camera option has been chosen. It is static
		 * because the provider instance is not reachable from the test.
		 */
		static String scanned;

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// The returned Bundle always carries the same content Uri under EXTRA_STREAM, and the
			// camera test expects exactly that Uri as the capture intent's EXTRA_OUTPUT.
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}
	}

	/**
	 * Signs in, presses the main screen's config button and returns the ConfigActivity that this
	 * started.
	 */
	private ConfigActivity openConfig() throws Exception {
		MainActivity main = signIn();
		main.onClick(main.findViewById(R.id.bt_config));
		return next(ConfigActivity.class);
	}

	private void row(ConfigActivity c, int position) throws Exception {
		((ListView) c.findViewById(R.id.lv_menu)).performItemClick(null, position, position);
		// Lets background work started by the row, such as the update check, finish before the
		// caller asserts on toasts or started activities.
		runTasks();
	}

	private static CheckBox rowSwitch(ConfigActivity c, int position) {
		ListView menu = (ListView) c.findViewById(R.id.lv_menu);
		// Builds a fresh row view from the adapter instead of reading a ListView child, so the
		// check box shows the state the adapter binds. Calling it again after a click shows
		// whether the change was kept.
		return (CheckBox) menu.getAdapter().getView(position, null, menu).findViewById(R.id.cb_switch);
	}

	private String started() {
		// Pops the next started intent from the application shadow, so each call consumes one
		// start; with nothing started, getComponent() is called on null.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private static void choose(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	// 个人设置：姓名和部门；各行：检测更新（有新版本时"以后再说"不误作拍照结果）、更改密码、邀请、关于（版本号），
	// 两行尚未开放；两个开关保存在配置中
	@Test
	public void showsUserRowsAndSwitches() throws Exception {
		ConfigActivity c = openConfig();
		assertEquals("管理员", ((TextView) c.findViewById(R.id.tv_username)).getText().toString());
		assertEquals("快办科技", ((TextView) c.findViewById(R.id.tv_deptname)).getText().toString());
		// Row 0 is the update check; with no newer package on the server it only toasts that the
		// app is current.
		row(c, 0);
		assertEquals("当前程序已经是最新版本！", toast());
		// An apk named for version 1.1 in the server's files folder, above the reported 1.0, makes
		// the next check start UpdateActivity.
		new File(serverData, "files/update-1.1.apk").createNewFile();
		ShadowToast.reset();
		row(c, 0);
		Intent check = shadowOf(app).getNextStartedActivity();
		UpdateActivity update = (UpdateActivity) open(check);
		// Declines the update, then hands UpdateActivity's result back to settings; no toast may
		// follow, so a "later" answer is not handled as a picture result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		runTasks();
		shadowOf(c).receiveResult(check, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		assertNull(toast());
		row(c, 1);
		assertEquals(ConfigPasswordActivity.class.getName(), started());
		row(c, 4);
		assertEquals(InviteActivity.class.getName(), started());
		row(c, 5);
		ConfigAboutActivity about = next(ConfigAboutActivity.class);
		assertEquals("版本号 1.0", ((TextView) about.findViewById(R.id.tv_appversion)).getText().toString());
		// Rows 2 and 3 give the same not-yet-available toast; resetting before each click keeps an
		// earlier toast from passing the check.
		for (int position : new int[] {2, 3}) {
			ShadowToast.reset();
			row(c, position);
			assertEquals("此功能正在开发，敬请期待！", toast());
		}

		// Rows 2 and 3 also hold the two switches. Their saved values are the strings "true" or
		// "false" of the new state. bugReport's start state is read first because the test does
		// not fix it.
		CheckBox notification = rowSwitch(c, 2), bugReport = rowSwitch(c, 3);
		boolean report = bugReport.isChecked();
		notification.performClick();
		bugReport.performClick();
		assertEquals(notification.isChecked() + "", ConfigUtil.getString(c, "config", "show_notification"));
		assertEquals(!report + "", ConfigUtil.getString(c, "config", "bug_report"));
		assertEquals(notification.isChecked(), rowSwitch(c, 2).isChecked());
		assertEquals(!report, rowSwitch(c, 3).isChecked());
	}

	// 头像（看过"关于"之后）：拍照或本地图片，剪切后保存并上传；换一部手机（无本地头像）时从服务端取回
	@Test
	public void headPictureByCameraOrGallery() throws Exception {
		// Registers Media under the media store authority so the app's scan call and image Uris
		// resolve inside the test.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		ConfigActivity c = openConfig();
		// About is opened and closed first, so the head picture is set after returning to
		// settings.
		row(c, 5);
		next(ConfigAboutActivity.class).finish();
		c.findViewById(R.id.iv_head).performClick();
		choose(1);
		// Settings itself asked for the picture, so the result comes back to it
		Field asked = Activity.class.getDeclaredField("mStartedActivity");
		asked.setAccessible(true);
		assertTrue((Boolean) asked.get(c));
		Intent pick = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The gallery returns the picked Uri in the result data, and the crop intent must carry
		// that same Uri.
		shadowOf(c).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());

		c.findViewById(R.id.iv_head).performClick();
		choose(0);
		Intent camera = shadowOf(c).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals("content://media/external/images/media/8", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// Writes a 640x480 PNG at the path Media recorded, playing the camera's output, before the
		// camera result arrives with null data.
		File photo = new File(Media.scanned);
		FileOutputStream out = new FileOutputStream(photo);
		Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(c).receiveResult(camera, Activity.RESULT_OK, null);
		crop = shadowOf(c).getNextStartedActivityForResult().intent;
		// On the camera path the crop gets a file Uri of the photo rather than the content Uri.
		assertEquals(Uri.fromFile(photo), crop.getData());
		Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		// The crop result returns the 200x200 bitmap under "data"; that width is checked again
		// when the picture comes back from the server.
		shadowOf(c).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		runTasks();
		assertEquals("设置成功！", toast());
		File head = new File(new FileManager(c).getFilePath("capture", "head.jpg"));
		assertTrue(head.exists());
		// The server's store is only read while holding its monitor, as in every test here.
		synchronized (Main.store()) {
			Map<String, Object> config = Main.store().find("userconfigs", "userid", app.getUserID());
			assertEquals("head", config.get("key"));
			assertNotNull(Main.store().getFile((String) config.get("file")));
		}

		// Deleting the local head.jpg plays a new phone. Reopened settings must fetch the picture
		// from the server, and its width of 200, not 640, shows it is the cropped upload.
		assertTrue(head.delete());
		c = (ConfigActivity) open(new Intent(app, ConfigActivity.class));
		Bitmap shown = ((BitmapDrawable) ((ImageView) c.findViewById(R.id.iv_head)).getDrawable()).getBitmap();
		assertEquals(200, shown.getWidth());
	}

	// 退出登录：打卡上班时拒绝；否则确认后清除登录信息，回到登录页
	@Test
	public void logOutRefusedWhileCheckedIn() throws Exception {
		MainActivity main = signIn();
		// Gives a location, so the check button below can check in.
		locate(39.915, 116.404, "北京市东城区");
		click(main, R.id.bt_check);
		main.onClick(main.findViewById(R.id.bt_config));
		ConfigActivity c = next(ConfigActivity.class);
		// The dialog showing before quitting must still be the latest after the refusal, which
		// proves no confirm dialog opened.
		Dialog loading = ShadowAlertDialog.getLatestDialog();
		click(c, R.id.bt_quit);
		assertEquals("您现在正在打卡上班，请先打卡下班再退出登录。", toast());
		assertSame(loading, ShadowAlertDialog.getLatestDialog());
		// A second press of the check button checks out, so quitting now gets as far as the
		// confirm dialog.
		click(main, R.id.bt_check);
		click(c, R.id.bt_quit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runTasks();
		assertTrue(c.isFinishing());
		// A null certCN shows the stored sign-in info was cleared.
		assertNull(ConfigUtil.getString(c, "config", "certCN"));
		next(LoginActivity.class);
	}

	// 更改证书密码：空、不一致、与原密码相同、含非法字符时拒绝；原密码错时显示SDK的提示；新密码下次可登录
	@Test
	public void changePin() throws Exception {
		ConfigActivity c = openConfig();
		row(c, 1);
		ConfigPasswordActivity p = next(ConfigPasswordActivity.class);
		// Each row holds current PIN, new PIN, confirmation and expected toast. The last row has a
		// valid new PIN and a wrong current one, so only the current-PIN check can fail it.
		String[][] refused = {{"", "", "", "请输入当前密码"}, {PIN, "", "", "请输入新密码"}, {PIN, "abcd", "", "请确认新密码"},
				{PIN, "abcd", "abce", "两次输入的密码不一致"}, {PIN, PIN, PIN, "新旧密码不能相同"},
				{PIN, "ab-cd", "ab-cd", "密码只能由4-32位字母、数字、下划线组成"}, {"654321", "abc_12", "abc_12", "原密码错误"}};
		for (String[] r : refused) {
			type(p, R.id.et_current_pwd, r[0]);
			type(p, R.id.et_new_pwd, r[1]);
			type(p, R.id.et_confirm_pwd, r[2]);
			click(p, R.id.bt_confirm);
			assertEquals(r[3], toast());
		}
		// None of the refusals closes the screen.
		assertFalse(p.isFinishing());
		// Only the current field is retyped; new and confirm still hold abc_12 from the last
		// refused row, so this submits a valid change.
		type(p, R.id.et_current_pwd, PIN);
		click(p, R.id.bt_confirm);
		assertEquals("密码修改成功，请牢记您的新密码！", toast());
		assertTrue(p.isFinishing());
		// The new PIN is kept DES-encrypted under cert_pwd.
		assertEquals("abc_12", DES.decrypt(ConfigUtil.getString(p, "config", "cert_pwd")));

		// Signing in with the new PIN proves the certificate was re-protected with it, not only
		// the stored copy.
		LoginActivity login = signOut();
		type(login, R.id.et_password, "abc_12");
		click(login, R.id.bt_login);
		next(MainActivity.class);
		assertEquals("管理员", app.getFullName());
	}
}
