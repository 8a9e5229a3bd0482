package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.autonavi.mapapi.GeoPoint;
import com.norvatix.data.POI;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.SensorHelper;

import stubserver.StubServer;

/** Issue 4: the map SDK stand-in under SensorHelper and ui/MapOverlay. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		TestSupport.newProcess();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static void simulate(String provider, double lat) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(TestSupport.LON);
		location.setAccuracy(25);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
	}

	@Test
	public void sensorHelperHandsOnLocationsAndFallsBackWhenGpsIsOff() {
		ChannelManager channels = App.getInstance().getChannelManager();
		SensorHelper sensor = channels.mSensorHelper;
		List<Location> heard = new ArrayList<Location>();
		sensor.registerLocationListener(heard::add);
		sensor.startSensor(ChannelManager.ChannelView.MAP);
		assertTrue(sensor.isGPSEnabled());
		assertEquals(TestSupport.LAT, sensor.getCurrentLocation().getLatitude(), 1e-9);

		simulate(LocationManager.GPS_PROVIDER, 52.38);
		assertEquals(52.38, heard.get(heard.size() - 1).getLatitude(), 1e-9);
		assertEquals(25f, sensor.getCurrentAccuracy(), 0);

		// GPS off: the helper says so, and the network provider it turns to takes over.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sensor.isGPSEnabled());
		simulate(LocationManager.NETWORK_PROVIDER, 52.39);
		assertEquals(52.39, sensor.getCurrentLocation().getLatitude(), 1e-9);
		assertEquals(52.39, heard.get(heard.size() - 1).getLatitude(), 1e-9);
	}

	/** Records where bitmaps are drawn. */
	private static class RecordingCanvas extends Canvas {
		final List<Rect> drawn = new ArrayList<Rect>();

		RecordingCanvas() {
			super(Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
			drawn.add(new Rect(dst));
		}

		@Override
		public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
		}
	}

	@Test
	public void mapOverlayPlacesPoisByTheProjectionAndATapFocusesOne() {
		ChannelManager channels = App.getInstance().getChannelManager();
		ChannelManager.ChannelResponse response = channels.getChannel("amsterdam_sights");
		assertTrue(response.isSuccessful());
		ChannelHandler handler = channels.channelHandler;
		handler.setCurrentChannel(response.channel);

		OneChannelMapActivity map = Robolectric.buildActivity(OneChannelMapActivity.class).setup().get();
		POI[] found = new POI[1];
		// The POIs come in pages: wait for the one on the last.
		assertTrue(TestSupport.waitFor(() -> {
			for (POI poi : handler.getPOIs()) {
				if (poi.title.equals("Flower Market")) {
					found[0] = poi;
				}
			}
			return found[0] != null;
		}));
		POI target = found[0];
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		RecordingCanvas canvas = new RecordingCanvas();
		map.mMapView.draw(canvas);
		Point at = map.mMapView.getProjection().toPixels(
				new GeoPoint((int) (target.latitude * 1E6), (int) (target.longitude * 1E6)), new Point());
		boolean placed = false;
		for (Rect rect : canvas.drawn) {
			placed |= Math.abs(rect.centerX() - at.x) <= 1 && Math.abs(rect.centerY() - at.y) <= 1;
		}
		assertTrue(at + " in " + canvas.drawn, placed);

		long now = SystemClock.uptimeMillis();
		map.mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
		map.mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
		assertSame(target, handler.getFocus());
		assertTrue(handler.isFocusLock());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(TestSupport.visibleTexts(map.getWindow().getDecorView()).contains("Flower Market\n"));

		// A tap on empty map releases the focus.
		map.mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 1, 1, 0));
		assertFalse(handler.isFocusLock());
	}
}
