/*
 * Robolectric tests of the settings screen, once as a developer who fixes the location, country
 * and distance units, and once as an ordinary user. Each test starts a fresh stub server and
 * process state and sets a known device location. It then opens SettingsActivity with a
 * restartARView extra, changes preferences through their Preference objects and checks their
 * summaries and their effects elsewhere. Finally it presses Back to see whether an AR view is
 * restarted. tearDown stops the server and clears the shared user, so a login in one test cannot
 * carry into the next.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.norvatix.data.NorvatixState;
import com.norvatix.data.user.UserManager;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

import stubserver.StubServer;

/** J38: the settings screen, for a user and for a developer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	/**
	 * Started anew in every setUp and stopped in tearDown, so no test sees another's server state.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		TestSupport.newProcess();
		// The device position that the developer test later overrides with a fixed location of
		// 52.5, 4.5.
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
	}

	@After
	public void tearDown() {
		mServer.stop();
		// The user lives in the NorvatixState singleton, so a login left here would carry into the
		// next test.
		NorvatixState.getInstance().setUser(null);
	}

	/**
	 * restartARView decides what Back does: with 1, Back starts OneChannel3DActivity; with 0, it
	 * only finishes. setup() runs the activity through create, start and resume before it is
	 * returned.
	 */
	private SettingsActivity open(int restartARView) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
		return Robolectric.buildActivity(SettingsActivity.class, intent.putExtra("restartARView", restartARView)).setup().get();
	}

	@Test
	public void developerFixesLocationCountryAndUnits() {
		// The test expects 0 from this login. Only after it does the screen hold developer entries
		// such as prefs.location.fixed, which the user test finds null.
		assertEquals(0, TestSupport.login("devon", "secret"));

		SettingsActivity settings = open(1);
		((EditTextPreference) settings.findPreference("prefs.location.lat")).setText("52.5");
		((EditTextPreference) settings.findPreference("prefs.location.lon")).setText("4.5");
		((ListPreference) settings.findPreference("prefs.location.countrycode")).setValue("HK");
		((CheckBoxPreference) settings.findPreference("prefs.location.fixed")).setChecked(true);
		ListPreference units = (ListPreference) settings.findPreference("prefs.distance.units");
		units.setValue("US");

		// The summary follows the chosen value at once, shown as its entry text.
		assertEquals("US (miles)", units.getSummary());
		assertEquals("52.5", settings.findPreference("prefs.location.lat").getSummary());
		// 500 m is about 0.31 miles, so with US units chosen it prints as "0.3mi".
		assertEquals("0.3mi", Util.getDistanceTextLong(500));
		// With the fixed-location box checked, the reported location is the typed 52.5, 4.5 and
		// not the position set in setUp.
		Location here = SensorHelper.getInstance(settings).getCurrentLocation();
		assertEquals(52.5, here.getLatitude(), 1e-4);
		assertEquals(4.5, here.getLongitude(), 1e-4);
		assertEquals("HK", UriHelper.getInstance().countryCode);

		// Back reopens the AR view it came from
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// restartARView 1 makes Back start the AR view and finish settings.
		assertEquals(OneChannel3DActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}

	@Test
	public void userSettingsShowChoicesAndUnitsApplyAtOnce() {
		// This list is opened before the units change, so the same row can be read again after it.
		// Row 2 shows 110m in metric.
		ListView rows = NorvatixListActivityTest.openList("amsterdam_sights", 6).getListView();
		assertTrue(TestSupport.visibleTexts(rows.getAdapter().getView(2, null, rows)).endsWith("\n110m\n"));

		SettingsActivity settings = open(0);
		assertNull("developer settings for a user", settings.findPreference("prefs.location.fixed"));
		ListPreference video = (ListPreference) settings.findPreference("prefs.autotriggers.video");
		assertEquals("Always ask", video.getSummary());
		video.setValue("NEVER LAUNCH");
		assertEquals("Never launch", video.getSummary());

		// Units change at once: the open channel's list shows feet
		((ListPreference) settings.findPreference("prefs.distance.units")).setValue("US");
		String row = TestSupport.visibleTexts(rows.getAdapter().getView(2, null, rows));
		// In US units the same 110 m row reads 360ft.
		assertTrue(row, row.startsWith("Bell Tower\n") && row.endsWith("\n360ft\n"));
		assertEquals("0.3mi", Util.getDistanceTextLong(500));
		// 16 m is 52.5 ft and shows as "52ft". 2000 m is 1.24 mi and shows as "1.2mi". 20000 m is
		// 12.4 mi and shows as "12mi", with no decimal.
		assertEquals("52ft", Util.getDistanceTextLong(16));
		assertEquals("1.2mi", Util.getDistanceTextLong(2000));
		assertEquals("12mi", Util.getDistanceTextLong(20000));

		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// With restartARView 0, Back starts nothing and only finishes the screen.
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertTrue(settings.isFinishing());
		// No login took place in this test, so the user is not a developer.
		assertFalse(new UserManager(settings).isDeveloper());
	}
}
