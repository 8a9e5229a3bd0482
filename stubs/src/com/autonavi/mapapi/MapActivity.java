/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

import android.app.Activity;

/**
 * Base of the activities that show a MapView.
 */
public class MapActivity extends Activity {

	/**
	 * Whether the activity shows a route; false unless a subclass says otherwise.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}
}
