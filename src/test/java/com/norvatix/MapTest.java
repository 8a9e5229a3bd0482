/*
 * Checks SensorHelper as held by the app's ChannelManager. A registered listener must receive
 * simulated fixes, and when GPS is turned off the helper must report it and take the next network
 * fix. simulate builds a fix at the shared longitude with 25 m accuracy and current times, pushes
 * it through Robolectric's LocationManager shadow, then runs the main looper 15 seconds ahead so
 * that pending delivery happens. StubServer runs around each test.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.SensorHelper;

import stubserver.StubServer;

/** Issue 4: the map SDK stand-in's location under SensorHelper. */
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
		// Both the wall-clock and the elapsed-realtime stamps are set to now, so the fix is
		// current by either clock.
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
		// heard::add collects every delivered location; the checks read the last one.
		sensor.registerLocationListener(heard::add);
		sensor.startSensor(ChannelManager.ChannelView.MAP);
		assertTrue(sensor.isGPSEnabled());
		// The 1e-9 tolerance compares the doubles by value, so rounding in conversion does not
		// fail the check.
		assertEquals(TestSupport.LAT, sensor.getCurrentLocation().getLatitude(), 1e-9);

		simulate(LocationManager.GPS_PROVIDER, 52.38);
		assertEquals(52.38, heard.get(heard.size() - 1).getLatitude(), 1e-9);
		// The accuracy set in simulate comes back unchanged.
		assertEquals(25f, sensor.getCurrentAccuracy(), 0);

		// GPS off: the helper says so, and the network provider it turns to takes over.
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Idling delivers the provider change to the helper before isGPSEnabled is asked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sensor.isGPSEnabled());
		simulate(LocationManager.NETWORK_PROVIDER, 52.39);
		// Both the helper's current location and the listener must show the network fix.
		assertEquals(52.39, sensor.getCurrentLocation().getLatitude(), 1e-9);
		assertEquals(52.39, heard.get(heard.size() - 1).getLatitude(), 1e-9);
	}
}
