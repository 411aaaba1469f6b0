// Stand-in for the Baidu location SDK's LocationClient: start() reports the device's last known location
// from Android's LocationManager (GPS, then network, then passive; null if none) on the main thread
// while started, and getBDLocationInCoorType converts bd09ll to gcj02 with the public formula.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private boolean started;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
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

	public void stop() {
		started = false;
	}

	public void start() {
		started = true;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location last = null;
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER }) {
			try {
				last = lm.getLastKnownLocation(p);
			} catch (RuntimeException e) {
			}
			if (last != null)
				break;
		}
		final BDLocation loc = last == null ? null : new BDLocation(last.getLatitude(), last.getLongitude(), last.getAccuracy());
		final List<BDLocationListener> ls = new ArrayList<>(listeners);
		// Each start() posts a single report, whereas the real client keeps reporting at the scan
		// span set in its options.
		new Handler(Looper.getMainLooper()).post(() -> {
			for (BDLocationListener l : ls)
				if (started)
					l.onReceiveLocation(loc);
		});
	}

	public static BDLocation getBDLocationInCoorType(BDLocation loc, String type) {
		if (!"bd09ll2gcj".equals(type))
			return loc;
		double x = loc.getLongitude() - 0.0065, y = loc.getLatitude() - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * Math.PI * 3000 / 180);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * Math.PI * 3000 / 180);
		return new BDLocation(z * Math.sin(theta), z * Math.cos(theta), loc.getRadius());
	}
}
