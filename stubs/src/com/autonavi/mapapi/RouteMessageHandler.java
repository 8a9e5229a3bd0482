/*
 * Stand-in of the map SDK (com.autonavi.mapapi) for this project: own code written from the app's
 * calls into it. It draws no real map tiles and asks no routing server.
 */
package com.autonavi.mapapi;

/**
 * Receives the events of a RouteOverlay.
 */
public interface RouteMessageHandler {

	void onDrag(MapView mapView, RouteOverlay routeOverlay, int index, GeoPoint pos);

	void onDragBegin(MapView mapView, RouteOverlay routeOverlay, int index, GeoPoint pos);

	void onDragEnd(MapView mapView, RouteOverlay routeOverlay, int index, GeoPoint pos);

	boolean onRouteEvent(MapView mapView, RouteOverlay routeOverlay, int index, int event);
}
