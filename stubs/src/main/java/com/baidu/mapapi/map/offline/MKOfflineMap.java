// Stand-in for the Baidu map SDK's offline map manager. The map stand-in draws no tiles, so every city has a
// package, it holds nothing (size 0), no newer one ever comes out, and a download starts and ends at once, both told
// to the listener on the main thread. Which packages the device holds is kept in the app's preferences (the context
// given to SDKInitializer), as the SDK keeps its packages on the device.
package com.baidu.mapapi.map.offline;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private SharedPreferences store;
	private MKOfflineMapListener listener;

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		store = SDKInitializer.getContext().getSharedPreferences("mk_offline_map", 0);
		return true;
	}

	/** Releases the manager: the listener is told nothing more. */
	public void destroy() {
		listener = null;
	}

	public ArrayList<MKOLSearchRecord> searchCity(String city) {
		ArrayList<MKOLSearchRecord> records = new ArrayList<MKOLSearchRecord>();
		if (city != null && city.length() > 0) {
			MKOLSearchRecord record = new MKOLSearchRecord();
			record.cityID = city.hashCode() & 0x7fffffff;
			record.cityName = city;
			records.add(record);
		}
		return records;
	}

	/** Null when the device holds no package of the city. */
	public MKOLUpdateElement getUpdateInfo(int cityID) {
		if (!store.contains("ratio" + cityID)) {
			return null;
		}
		MKOLUpdateElement element = new MKOLUpdateElement();
		element.ratio = store.getInt("ratio" + cityID, 0);
		return element;
	}

	public boolean remove(int cityID) {
		boolean held = store.contains("ratio" + cityID);
		store.edit().remove("ratio" + cityID).apply();
		return held;
	}

	public boolean start(final int cityID) {
		store.edit().putInt("ratio" + cityID, 0).apply();
		for (final int ratio : new int[] { 0, 100 }) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					store.edit().putInt("ratio" + cityID, ratio).apply();
					if (listener != null) {
						listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityID);
					}
				}
			});
		}
		return true;
	}
}
