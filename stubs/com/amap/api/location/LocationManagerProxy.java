// Stand-in for the AMap location SDK (com.amap.api.location.LocationManagerProxy): a location device.
// Each request gets one fix, posted on the main looper, read when it is delivered from the System
// properties qexpress.location.lat, .lng, .city, .district, .street, .poi (default: Chunxi Road, Chengdu),
// error code 0. As in the SDK, getInstance gives one shared proxy until destroy; a new request from the
// same listener replaces its pending one.
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
	private static LocationManagerProxy instance;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> pending = new HashMap<AMapLocationListener, Runnable>();
	private boolean gpsEnable = true;

	private LocationManagerProxy() {
	}

	public static synchronized LocationManagerProxy getInstance(Context context) {
		if (instance == null) {
			instance = new LocationManagerProxy();
		}
		return instance;
	}

	public synchronized void requestLocationData(final String provider, long minTime, float minDistance,
			final AMapLocationListener listener) {
		removeUpdates(listener);
		Runnable fix = new Runnable() {
			@Override
			public void run() {
				synchronized (LocationManagerProxy.this) {
					if (pending.get(listener) != this) {
						return;
					}
					pending.remove(listener);
				}
				listener.onLocationChanged(currentFix(provider));
			}
		};
		pending.put(listener, fix);
		handler.post(fix);
	}

	public synchronized void removeUpdates(AMapLocationListener listener) {
		Runnable fix = pending.remove(listener);
		if (fix != null) {
			handler.removeCallbacks(fix);
		}
	}

	/**
	 * Stored but never read, so every fix is the same either way; in the SDK this lets the proxy
	 * also locate by GPS.
	 */
	public void setGpsEnable(boolean enable) {
		gpsEnable = enable;
	}

	public synchronized void destroy() {
		for (Runnable fix : pending.values()) {
			handler.removeCallbacks(fix);
		}
		pending.clear();
		synchronized (LocationManagerProxy.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}

	private static AMapLocation currentFix(String provider) {
		AMapLocation location = new AMapLocation(provider);
		location.setLatitude(Double.parseDouble(System.getProperty("qexpress.location.lat", "30.657")));
		location.setLongitude(Double.parseDouble(System.getProperty("qexpress.location.lng", "104.066")));
		location.setTime(System.currentTimeMillis());
		location.setAddress(System.getProperty("qexpress.location.city", "四川省成都市"),
				System.getProperty("qexpress.location.district", "锦江区"),
				System.getProperty("qexpress.location.street", "红星路"),
				System.getProperty("qexpress.location.poi", "春熙路"));
		return location;
	}
}
