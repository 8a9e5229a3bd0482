/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;

/**
 * Draws the device's last known location (GPS, else network) as a dot, while enableMyLocation has
 * been called and disableMyLocation not since.
 */
public class MyLocationOverlay extends Overlay {
	private static final float DOT_RADIUS = 8;

	private final LocationManager mLocationManager;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point mPoint = new Point();
	private boolean mMyLocationEnabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mPaint.setColor(Color.BLUE);
	}

	public void enableMyLocation() {
		mMyLocationEnabled = true;
	}

	public void disableMyLocation() {
		mMyLocationEnabled = false;
	}

	public boolean isMyLocationEnabled() {
		return mMyLocationEnabled;
	}

	/**
	 * The stand-in has no compass, so there is nothing to switch on.
	 */
	public void enableCompass() {
	}

	/**
	 * The stand-in has no compass, so there is nothing to switch off.
	 */
	public void disableCompass() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (!mMyLocationEnabled) {
			return;
		}
		// The SDK's overlay registers for location updates on enableMyLocation and redraws on each
		// fix; this stub only reads the last known location when the map happens to redraw.
		Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (location == null) {
			return;
		}
		GeoPoint point = new GeoPoint((int) (location.getLatitude() * 1E6),
				(int) (location.getLongitude() * 1E6));
		mapView.getProjection().toPixels(point, mPoint);
		canvas.drawCircle(mPoint.x, mPoint.y, DOT_RADIUS, mPaint);
	}
}
