/*
 * Shows a map centred on the device's current location and draws a driving route from there to a
 * point passed in the launching intent's "latitude" and "longitude" extras. onCreate builds
 * everything: the map view, a location and compass overlay, then the route overlay for the first
 * route returned. The overlay's updates are enabled in onCreate and disabled in onDestroy. The
 * activity registers itself as the route overlay's message handler, and only the drag-end callback
 * acts, asking the overlay to renew itself.
 */
package com.norvatix;

import android.location.Location;
import android.os.Bundle;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapActivity;
import com.autonavi.mapapi.MapController;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.MyLocationOverlay;
import com.autonavi.mapapi.Route;
import com.autonavi.mapapi.RouteMessageHandler;
import com.autonavi.mapapi.RouteOverlay;
import com.norvatix.util.SensorHelper;

import java.io.IOException;
import java.util.List;

public class FindRouteActivity extends MapActivity implements
		RouteMessageHandler {
	public MapController mapController;

	public MapView myMapView;

	public MyLocationOverlay myPosition;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.route_find_in_map);

		myMapView = (MapView) findViewById(R.id.findRouteMapView);
		mapController = myMapView.getController();
		myMapView.setSatellite(true);
		myMapView.setStreetView(true);
		myMapView.displayZoomControls(false);
		myMapView.setBuiltInZoomControls(true);
		// Zoom level 15 is set before centring, so the first view of the user's position is
		// already at that zoom.
		mapController.setZoom(15);

		myPosition = new MyLocationOverlay(this, myMapView);
		myPosition.enableMyLocation();
		myPosition.enableCompass();
		myMapView.getOverlays().add(myPosition);

		// go to the user's current location
		Location location = SensorHelper.getInstance(FindRouteActivity.this)
				.getCurrentLocation();
		// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated; e.g.
		// 39.9042 becomes 39904200.
		Double geoLat = location.getLatitude() * 1E6;
		Double geoLng = location.getLongitude() * 1E6;
		GeoPoint geoPoint = new GeoPoint(geoLat.intValue(), geoLng.intValue());
		mapController.setCenter(geoPoint);

		// go to the POI user selected
		Bundle bundle = getIntent().getExtras();
		// Bundle.getDouble returns 0.0 for a missing key, so an absent extra yields a destination
		// at latitude or longitude 0.
		Double poiLat = bundle.getDouble("latitude") * 1E6;
		Double poiLng = bundle.getDouble("longitude") * 1E6;
		GeoPoint poiPoint = new GeoPoint(poiLat.intValue(), poiLng.intValue());

		int lngDiff = Math.abs(geoPoint.getLongitudeE6()
				- poiPoint.getLongitudeE6());
		int latDiff = Math.abs(geoPoint.getLatitudeE6() - poiPoint.getLatitudeE6());

		// calculate route from user's location to the POI user selected
		Route.FromAndTo ft = new Route.FromAndTo(geoPoint, poiPoint, 0);

		try {
			// Only the first route returned is drawn. With no route found, or on IOException, the
			// map stays centred on the user with no route.
			List<Route> rs = Route.calculateRoute(this, ft, 23);
			if (rs != null && !rs.isEmpty()) {
				RouteOverlay routeOverlay = new RouteOverlay(this, rs.get(0));
				routeOverlay.registerRouteMessage(this);
				routeOverlay.addToMap(myMapView);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the enable calls in onCreate, so the overlay stops its updates with the screen.
		myPosition.disableMyLocation();
		myPosition.disableCompass();
		super.onDestroy();
	}

	@Override
	public void onDrag(MapView mapView, RouteOverlay routeOverlay, int index,
			GeoPoint pos) {
	}

	@Override
	public void onDragBegin(MapView mapView, RouteOverlay routeOverlay, int index,
			GeoPoint pos) {
	}

	@Override
	public void onDragEnd(MapView mapView, RouteOverlay routeOverlay, int index,
			GeoPoint pos) {
		try {
			// A route point has just been dragged, so the overlay is renewed for the map view; if
			// that throws IOException or IllegalArgumentException, restoreOverlay is called on the
			// same view instead and the trace is printed.
			routeOverlay.renewOverlay(mapView);
		} catch (IOException e) {
			routeOverlay.restoreOverlay(mapView);
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			routeOverlay.restoreOverlay(mapView);
			e.printStackTrace();
		}
	}

	@Override
	public boolean onRouteEvent(MapView mapView, RouteOverlay routeOverlay, int index,
			int event) {
		// Returns false for every route event and does nothing else with it.
		return false;
	}

}
