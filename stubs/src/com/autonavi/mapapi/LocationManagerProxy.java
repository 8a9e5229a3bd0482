/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Location service of the SDK. It hands every call on to Android's LocationManager; the SDK's cell
 * provider is Android's network provider.
 */
public class LocationManagerProxy {
	/**
	 * Name of the SDK's own cell provider.
	 */
	private static final String CELL_PROVIDER = "AutonaviCellLocationProvider";

	private final LocationManager mLocationManager;

	/**
	 * The key is not checked.
	 */
	public LocationManagerProxy(Context context, String apiKey) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private static String toAndroidProvider(String provider) {
		return CELL_PROVIDER.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
	}

	public boolean isProviderEnabled(String provider) {
		return mLocationManager.isProviderEnabled(toAndroidProvider(provider));
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance,
			LocationListener listener) {
		mLocationManager.requestLocationUpdates(toAndroidProvider(provider), minTime, minDistance,
				listener);
	}

	public void removeUpdates(LocationListener listener) {
		mLocationManager.removeUpdates(listener);
	}

	public Location getLastKnownLocation(String provider) {
		return mLocationManager.getLastKnownLocation(toAndroidProvider(provider));
	}
}
