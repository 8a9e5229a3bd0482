/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The map: a centre point and a zoom level, with overlays drawn on it in list order. A tap goes to
 * the overlays from the last to the first, until one takes it. Without map tiles the view shows
 * only its background under the overlays.
 */
public class MapView extends ViewGroup {
	GeoPoint mCenter = new GeoPoint(0, 0);
	int mZoom = 1;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return mController;
	}

	/**
	 * The overlays, drawn in this order; the list may be changed.
	 */
	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public Projection getProjection() {
		return mProjection;
	}

	/**
	 * Does nothing: the stand-in shows no zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	/**
	 * Does nothing: the stand-in has no street layer.
	 */
	public void setStreetView(boolean on) {
	}

	/**
	 * Does nothing: the stand-in has no satellite layer.
	 */
	public void setSatellite(boolean on) {
	}

	/**
	 * Does nothing: the stand-in shows no zoom controls.
	 */
	public void displayZoomControls(boolean takeFocus) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mController.sizeChanged();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * On the finger's release, the map point under it goes to the overlays' onTap, from the last
	 * overlay to the first, until one returns true.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unlike the SDK's map, which pans under a drag, this stub never moves on touch: every
		// event is consumed, and only the release is used, as a tap.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = mProjection.fromPixels((int) event.getX(), (int) event.getY());
			for (int i = mOverlays.size() - 1; i >= 0; i--) {
				if (mOverlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}
}
