// Stand-in for the JPush client SDK (the push service). There is no push server: init registers the device
// with a registration id kept in the app's preferences, setAlias keeps the alias the app's server addresses
// this device by and answers on the main thread, and onResume/onPause add up the time the app is in front
// (the SDK's usage statistics).
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.UUID;

public class JPushInterface {
	private static long resumedAt = -1;

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("jpush", 0);
	}

	public static void init(Context context) {
		SharedPreferences store = store(context);
		if (!store.contains("registrationId")) {
			store.edit().putString("registrationId", UUID.randomUUID().toString()).apply();
		}
	}

	public static void onResume(Context context) {
		resumedAt = SystemClock.elapsedRealtime();
	}

	public static void onPause(Context context) {
		if (resumedAt >= 0) {
			SharedPreferences store = store(context);
			store.edit().putLong("foregroundMillis", store.getLong("foregroundMillis", 0) + SystemClock.elapsedRealtime() - resumedAt).apply();
			resumedAt = -1;
		}
	}

	public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
		store(context).edit().putString("alias", alias).apply();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.gotResult(0, alias, null);
			}
		});
	}
}
