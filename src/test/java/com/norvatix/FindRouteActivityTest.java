/*
 * Checks the route screen from the map through to its drawing. The test opens the sights channel's
 * map with six POIs, taps the sixth marker and its Directions entry, then builds the activity that
 * the map started from that same intent. That screen's map must hold a location overlay under a
 * route overlay, and drawing it must paint blue halfway between the screen centre and the market's
 * pixel. StubServer is started after TestSupport.newProcess and stopped after each test.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;

import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.MyLocationOverlay;
import com.autonavi.mapapi.RouteOverlay;
import com.norvatix.data.POI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindRouteActivityTest {
	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		mServer = StubServer.start();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void directionsDrawTheRouteFromTheDeviceToThePoi() {
		OneChannelMapActivity map = OneChannelMapActivityTest.openMap("amsterdam_sights", 6);
		// Index 5 is the last of the six POIs that openMap waited for; the title check right after
		// pins that the market sits there.
		POI market = map.mPOIsContainer.getPOIs()[5];
		assertEquals("Flower Market", market.title);
		Dialog details = OneChannelMapActivityTest.tapMarkerAndBar(map, market);
		((View) TestSupport.find(details.getWindow().getDecorView(), "Directions").getParent()).performClick();
		Intent intent = TestSupport.nextStarted(map);
		assertEquals(FindRouteActivity.class.getName(), intent.getComponent().getClassName());

		// setup() runs create, start and resume, so the overlays exist before they are counted.
		ActivityController<FindRouteActivity> controller = Robolectric.buildActivity(FindRouteActivity.class, intent).setup();
		FindRouteActivity route = controller.get();
		MapView view = route.myMapView;
		assertEquals(2, view.getOverlays().size());
		assertTrue(view.getOverlays().get(0) instanceof MyLocationOverlay);
		assertTrue(view.getOverlays().get(1) instanceof RouteOverlay);
		// With native graphics mode the bitmap receives real drawn pixels; its size follows the
		// laid-out view.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		// The device is the centre; the route runs from there to the market, south.
		Point target = view.getProjection().toPixels(new com.autonavi.mapapi.GeoPoint((int) (market.latitude * 1E6), (int) (market.longitude * 1E6)), new Point());
		// Midpoint of centre and target: a width of 480 and target.x 300 give (240 + 300) / 2 =
		// 270.
		int midX = (view.getWidth() / 2 + target.x) / 2;
		int midY = (view.getHeight() / 2 + target.y) / 2;
		assertEquals(Color.BLUE, drawn.getPixel(midX, midY));
		// Screen y grows downward, so a target below the centre lies south of the device.
		assertTrue(target.y > view.getHeight() / 2);

		// leaving the screen ends the overlay's location updates
		controller.pause().stop().destroy();
		// Read from the reference kept before destroy, since the controller no longer serves a
		// live screen.
		assertFalse(route.myPosition.isMyLocationEnabled());
	}
}
