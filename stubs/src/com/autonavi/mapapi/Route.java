/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A route between two map points. There is no routing server: a route is the straight segment from
 * its start to its target.
 */
public class Route {
	private final GeoPoint mStartPos;
	private final GeoPoint mTargetPos;

	private Route(GeoPoint startPos, GeoPoint targetPos) {
		mStartPos = startPos;
		mTargetPos = targetPos;
	}

	GeoPoint getStartPos() {
		return mStartPos;
	}

	GeoPoint getTargetPos() {
		return mTargetPos;
	}

	/**
	 * The two ends of a route query. The stand-in does not use the travel mode.
	 */
	public static class FromAndTo {
		final GeoPoint mFrom;
		final GeoPoint mTo;

		public FromAndTo(GeoPoint from, GeoPoint to, int mode) {
			mFrom = from;
			mTo = to;
		}
	}

	/**
	 * Gives one route, the straight segment from the query's start to its end. The mode is not used,
	 * and nothing is asked of a server, so the IOException never comes.
	 */
	public static List<Route> calculateRoute(Context context, FromAndTo fromAndTo, int mode)
			throws IOException {
		List<Route> routes = new ArrayList<Route>();
		routes.add(new Route(fromAndTo.mFrom, fromAndTo.mTo));
		return routes;
	}
}
