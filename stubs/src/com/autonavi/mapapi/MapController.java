/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

/**
 * Moves and zooms its MapView.
 */
public class MapController {
	/**
	 * Zoom levels zoomToSpan picks from; 19 is the closest level the app asks for.
	 */
	private static final int MIN_ZOOM = 1;
	private static final int MAX_ZOOM = 19;

	private final MapView mMapView;

	/**
	 * A span asked for before the view had a size: applied when it gets one.
	 */
	private int[] mPendingSpan;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void setZoom(int zoom) {
		mPendingSpan = null;
		mMapView.mZoom = zoom;
		mMapView.postInvalidate();
	}

	public void setCenter(GeoPoint point) {
		mMapView.mCenter = point;
		mMapView.postInvalidate();
	}

	/**
	 * Same as setCenter: the stand-in does not animate.
	 */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/**
	 * Sets the largest zoom level at which the spans, in microdegrees around the centre, fit in the
	 * view; the smallest level if none does. Before the view has a size, it waits for one.
	 */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		if (mMapView.getWidth() == 0 || mMapView.getHeight() == 0) {
			mPendingSpan = new int[] { latSpanE6, lonSpanE6 };
			return;
		}
		int zoom = MAX_ZOOM;
		while (zoom > MIN_ZOOM && !spanFits(zoom, latSpanE6, lonSpanE6)) {
			zoom--;
		}
		setZoom(zoom);
	}

	void sizeChanged() {
		if (mPendingSpan != null) {
			zoomToSpan(mPendingSpan[0], mPendingSpan[1]);
		}
	}

	private boolean spanFits(int zoom, int latSpanE6, int lonSpanE6) {
		double size = Projection.worldSize(zoom);
		int latE6 = mMapView.mCenter.getLatitudeE6();
		double width = lonSpanE6 / 1E6 / 360 * size;
		double height = (Projection.worldY(latE6 - latSpanE6 / 2)
				- Projection.worldY(latE6 + latSpanE6 / 2)) * size;
		return width <= mMapView.getWidth() && height <= mMapView.getHeight();
	}
}
