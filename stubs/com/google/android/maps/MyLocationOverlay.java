// Stand-in for the Maps add-on (map renderer): the device's position from LocationManager.
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay {

	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER,
			LocationManager.NETWORK_PROVIDER };

	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final List<Runnable> mFirstFixRunnables = new ArrayList<Runnable>();
	private Location mLastFix;

	private final LocationListener mListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			onFix(location);
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		mMapView = mapView;
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Listens to the GPS and network providers and takes the newer of their last known locations
	 * as the fix. Returns true if one of them is enabled.
	 */
	public boolean enableMyLocation() {
		List<String> known = mLocationManager.getAllProviders();
		Location newest = null;
		boolean enabled = false;
		for (String provider : PROVIDERS) {
			if (!known.contains(provider)) {
				continue;
			}
			mLocationManager.requestLocationUpdates(provider, 0L, 0f, mListener,
					Looper.getMainLooper());
			Location last = mLocationManager.getLastKnownLocation(provider);
			if (last != null && (newest == null || last.getTime() > newest.getTime())) {
				newest = last;
			}
			enabled |= mLocationManager.isProviderEnabled(provider);
		}
		if (newest != null) {
			onFix(newest);
		}
		return enabled;
	}

	public void disableMyLocation() {
		mLocationManager.removeUpdates(mListener);
	}

	/**
	 * Runs runnable on a new thread once a fix exists: at once (returning true) if there is one
	 * already, else when the first fix arrives (returning false).
	 */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (mLastFix != null) {
			new Thread(runnable).start();
			return true;
		}
		mFirstFixRunnables.add(runnable);
		return false;
	}

	/** The last fix in microdegrees, or null before the first fix. */
	public synchronized GeoPoint getMyLocation() {
		if (mLastFix == null) {
			return null;
		}
		return new GeoPoint((int) (mLastFix.getLatitude() * 1E6),
				(int) (mLastFix.getLongitude() * 1E6));
	}

	public synchronized Location getLastFix() {
		return mLastFix;
	}

	private synchronized void onFix(Location location) {
		mLastFix = location;
		if (!mFirstFixRunnables.isEmpty()) {
			final List<Runnable> waiting = new ArrayList<Runnable>(mFirstFixRunnables);
			mFirstFixRunnables.clear();
			new Thread(new Runnable() {
				public void run() {
					for (Runnable runnable : waiting) {
						runnable.run();
					}
				}
			}).start();
		}
		mMapView.postInvalidate();
	}
}
