// Stand-in for the Baidu map SDK's initializer: keeps the application context, where the map stand-ins keep
// their local data (the offline packages).
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
	private static Context context;

	public static void initialize(Context c) {
		context = c.getApplicationContext();
	}

	/** For the stand-ins: the context given to initialize. */
	public static Context getContext() {
		return context;
	}
}
