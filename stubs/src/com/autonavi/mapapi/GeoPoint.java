/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

/**
 * A point on the map in microdegrees (degrees × 1E6).
 */
public class GeoPoint {
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return mLatitudeE6;
	}

	public int getLongitudeE6() {
		return mLongitudeE6;
	}
}
