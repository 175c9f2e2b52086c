/*
 * Robolectric tests of app start: what App sets up before any activity, the path from
 * SplashActivity to LoginActivity on a phone without a saved sign-in, the direct path to
 * MainActivity with one, and the older bak_MainActivity opened by hand.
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
import android.content.Intent;

import com.baidu.mapapi.SDKInitializer;

import org.junit.Test;

public class StartTest extends AppTestBase {
	// 首次启动：App装好崩溃处理和替身SDK；启动页显示两秒后进入登录页，手机上没有证书，提供两种注册
	@Test
	public void firstStartOpensLogin() throws Exception {
		// These checks run before launch, so CrashHandler, the map SDK context and the push
		// registration id must already be set up by App itself.
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertSame(app, SDKInitializer.getContext());
		assertNotNull(app.getSharedPreferences("jpush", 0).getString("registrationId", null));
		Activity splash = launch();
		assertTrue(splash instanceof SplashActivity);
		LoginActivity login = next(LoginActivity.class);
		// SplashActivity finishes itself when it hands over, so Back cannot return to it.
		assertTrue(splash.isFinishing());
		assertTrue(login.findViewById(R.id.bt_registadmin).isShown());
		assertTrue(login.findViewById(R.id.bt_registnewuser).isShown());
	}

	// 已保存登录：重新启动后直接进入主界面（检查更新），证书登录成功，不回登录页
	@Test
	public void savedSignInOpensMain() throws Exception {
		signIn();
		String userId = app.getUserID();
		Activity splash = restart();
		MainActivity main = next(MainActivity.class);
		assertTrue(splash.isFinishing());
		// Only the start-up path sets checkUpdate, which StartUpdateTest relies on to offer
		// updates.
		assertTrue(main.getIntent().getBooleanExtra("checkUpdate", false));
		// No activity after MainActivity means the certificate sign-in did not send the user back
		// to LoginActivity.
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(errorTip(main));
		assertEquals(userId, app.getUserID());
		assertEquals("管理员", app.getFullName());
	}

	// 旧主界面（清单中有，无调用者）：已登录时打开，以证书登录，无错误
	@Test
	public void oldMainOpens() throws Exception {
		signIn();
		// bak_MainActivity is opened with an explicit intent and must stay open without an error
		// tip while signed in.
		Activity bak = open(new Intent(app, bak_MainActivity.class));
		assertFalse(bak.isFinishing());
		assertNull(errorTip(bak));
	}
}
