/*
 * Lazily created singleton that returns the device's ANDROID_ID through the application context.
 */
package com.tellafen.log.util;

import android.content.Context;
import android.provider.Settings;

public class PhoneInfo {
	private static PhoneInfo instance;
	private final Context context;

	private PhoneInfo(Context context) {
		// Keeping the application context means the singleton does not hold on to an Activity.
		// Only the first caller's context is used; contexts passed later are ignored.
		this.context = context.getApplicationContext();
	}

	public static synchronized PhoneInfo getInstance(Context context) {
		if (instance == null) {
			instance = new PhoneInfo(context);
		}
		return instance;
	}

	/** 设备标识（ANDROID_ID） */
	public String getDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
