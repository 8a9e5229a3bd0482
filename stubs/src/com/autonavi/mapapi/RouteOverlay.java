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

import java.io.IOException;

/**
 * Draws a route on the map as a line from its start to its target.
 */
public class RouteOverlay extends Overlay {
	private static final float LINE_WIDTH = 6;

	private final Route mRoute;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point mStart = new Point();
	private final Point mTarget = new Point();

	public RouteOverlay(Context context, Route route) {
		mRoute = route;
		mPaint.setColor(Color.BLUE);
		mPaint.setStrokeWidth(LINE_WIDTH);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	/**
	 * The stand-in's route cannot be dragged, so there are no events to send and the handler is
	 * not kept.
	 */
	public void registerRouteMessage(RouteMessageHandler handler) {
	}

	/**
	 * Adds this overlay on top of the map's overlays.
	 */
	public void addToMap(MapView mapView) {
		mapView.getOverlays().add(this);
		mapView.postInvalidate();
	}

	/**
	 * Redraws the route. Its points never move, so there is nothing to calculate again.
	 */
	public void renewOverlay(MapView mapView) throws IOException {
		mapView.postInvalidate();
	}

	/**
	 * Redraws the route as it was; it never changes in the stand-in.
	 */
	public void restoreOverlay(MapView mapView) {
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Projection projection = mapView.getProjection();
		projection.toPixels(mRoute.getStartPos(), mStart);
		projection.toPixels(mRoute.getTargetPos(), mTarget);
		canvas.drawLine(mStart.x, mStart.y, mTarget.x, mTarget.y, mPaint);
	}
}
