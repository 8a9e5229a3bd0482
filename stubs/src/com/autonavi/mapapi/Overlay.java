/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

import android.graphics.Canvas;

/**
 * A layer drawn on a MapView. The MapView draws its overlays in list order and hands a tap to them
 * from the last to the first.
 */
public abstract class Overlay {

	/**
	 * Draws nothing; subclasses draw their layer.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns false: the tap is not consumed and goes on to the overlay below.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
