// Stand-in for the Baidu location SDK's client (the device). After start() it takes the newest last known
// location of Android's LocationManager over all providers (a Robolectric run sets it with ShadowLocationManager)
// and the address from Android's Geocoder (set through a Geocoder shadow), and hands the fix to the registered
// listeners on the main thread, again after each scan span. With no location known the fix has no position and no
// address, as the SDK reports a failed fix.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private volatile boolean started;
	private final Runnable locate = new Runnable() {
		@Override
		public void run() {
			BDLocation fix = lastFix();
			for (BDLocationListener l : listeners) {
				l.onReceiveLocation(fix);
			}
			if (started && option.scanSpan >= 1000) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public boolean isStarted() {
		return started;
	}

	public void start() {
		if (!started) {
			started = true;
			handler.post(locate);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(locate);
	}

	private BDLocation lastFix() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getAllProviders()) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		if (best == null) {
			return new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, null, null);
		}
		Address a = option.needAddress ? address(best) : null;
		if (a == null) {
			return new BDLocation(best.getLatitude(), best.getLongitude(), null, null);
		}
		StringBuilder s = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			s.append(a.getAddressLine(i));
		}
		if (s.length() == 0) {
			for (String part : new String[] { a.getAdminArea(), a.getLocality(), a.getSubLocality(), a.getThoroughfare(), a.getFeatureName() }) {
				if (part != null) {
					s.append(part);
				}
			}
		}
		return new BDLocation(best.getLatitude(), best.getLongitude(), s.length() == 0 ? null : s.toString(),
				a.getLocality() != null ? a.getLocality() : a.getAdminArea());
	}

	private Address address(Location l) {
		try {
			List<Address> list = new Geocoder(context).getFromLocation(l.getLatitude(), l.getLongitude(), 1);
			return list == null || list.isEmpty() ? null : list.get(0);
		} catch (IOException e) {
			return null;
		}
	}
}
