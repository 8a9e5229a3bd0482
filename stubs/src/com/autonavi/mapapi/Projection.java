/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

import android.graphics.Point;

/**
 * Turns map points into pixels of a MapView: plain Web Mercator with 256-pixel tiles, the view's
 * centre point in the middle of the view at the view's zoom level.
 */
public class Projection {
	private static final int TILE_SIZE = 256;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	/**
	 * Fills out with the pixel of the point in the view, and returns it.
	 */
	public Point toPixels(GeoPoint in, Point out) {
		double size = worldSize(mMapView.mZoom);
		GeoPoint center = mMapView.mCenter;
		out.x = (int) Math.round((worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6())) * size)
				+ mMapView.getWidth() / 2;
		out.y = (int) Math.round((worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6())) * size)
				+ mMapView.getHeight() / 2;
		return out;
	}

	/**
	 * The map point at a pixel of the view; the inverse of toPixels.
	 */
	GeoPoint fromPixels(int x, int y) {
		double size = worldSize(mMapView.mZoom);
		GeoPoint center = mMapView.mCenter;
		double wx = worldX(center.getLongitudeE6()) + (x - mMapView.getWidth() / 2) / size;
		double wy = worldY(center.getLatitudeE6()) + (y - mMapView.getHeight() / 2) / size;
		double lon = wx * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/**
	 * Width and height of the whole world in pixels at a zoom level: one tile at level 0.
	 */
	static double worldSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	/**
	 * Position across the world, from 0 at 180°W to 1 at 180°E.
	 */
	static double worldX(int longitudeE6) {
		return (longitudeE6 / 1E6 + 180) / 360;
	}

	/**
	 * Mercator position down the world, 0.5 at the equator, growing southwards.
	 */
	static double worldY(int latitudeE6) {
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
