/*
 * Exercises the channel map screen under Robolectric with native graphics, so the map really draws
 * into a bitmap whose pixels can be checked. Helpers open a channel as the gallery does with a
 * chosen default view, then wait for its POIs. They turn POI coordinates into screen pixels
 * through the map's projection and simulate a marker tap followed by a tap on the brief-info bar.
 * Tests check where markers are drawn, which buttons and menu items each channel shows, which
 * screens they start, and the share text. Each test begins with newProcess, a StubServer and the
 * test location.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapView;
import com.norvatix.data.POI;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.channel.LoadNewChannelTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OneChannelMapActivityTest {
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

	/** Opens a channel the way the gallery does, with the given default view, and starts that screen. */
	static <T extends Activity> T openChannel(String name, ChannelManager.ChannelView view) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The screens that an earlier step started are not this channel's.
		while (shadowOf(host).getNextStartedActivity() != null) {
		}
		// defaultView decides which screen LoadNewChannelTask starts, so it is set before the task
		// runs.
		ChannelManager.getChannelManager(RuntimeEnvironment.getApplication()).defaultView = view;
		new LoadNewChannelTask(host, LoadNewChannelTask.ACTION_LAUNCH).execute(name);
		// The generic result is cast unchecked to T, so a caller expecting the wrong screen type
		// fails with a ClassCastException where it assigns the result.
		return TestSupport.launch(TestSupport.nextStarted(host));
	}

	static OneChannelMapActivity openMap(String name, int pois) {
		OneChannelMapActivity map = openChannel(name, ChannelManager.ChannelView.MAP);
		// Uses >= because the count only has to reach the given minimum; 1 is enough when only
		// loading matters.
		assertTrue(TestSupport.waitFor(() -> map.mPOIsContainer.getPOIs().length >= pois));
		return map;
	}

	static Point pixelOf(MapView view, POI poi) {
		// GeoPoint takes microdegrees as ints. The (int) cast truncates, so a product just under a
		// whole number loses one microdegree.
		return view.getProjection().toPixels(new GeoPoint((int) (poi.latitude * 1E6), (int) (poi.longitude * 1E6)), new Point());
	}

	/** Taps the POI's marker, then the brief-info bar that shows it; returns the details dialog. */
	static Dialog tapMarkerAndBar(OneChannelMapActivity map, POI poi) {
		Point p = pixelOf(map.mMapView, poi);
		// Down and up at the same pixel and the same time make a tap rather than a drag.
		long now = SystemClock.uptimeMillis();
		map.mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		map.mMapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// A second of looper time lets the map's tap handling and the bar update run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(TestSupport.visibleTexts(map.mBiw).contains(poi.title));
		// Clicking the bar opens the details dialog, which is taken as the latest dialog.
		map.mBiw.performClick();
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void mapFromTheARViewShowsAMarkerPerPoiAndATapFocusesIt() {
		OneChannel3DActivity ar = openChannel("amsterdam_sights", ChannelManager.ChannelView.AR);
		assertTrue(TestSupport.waitFor(() -> TestSupport.visibleTexts(ar.getWindow().getDecorView()).contains("6 results found")));
		ar.findViewById(R.id.view_map).performClick();
		OneChannelMapActivity map = TestSupport.launch(TestSupport.nextStarted(ar));
		// The channel has a title, so the brief-info bar gets its logo before any POI is shown.
		assertTrue(TestSupport.waitFor(() -> map.mBiw.logo.getDrawable() != null));
		MapView view = map.mMapView;
		// The map is drawn into an offscreen bitmap whose pixels native graphics fills in.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		Set<Point> places = new HashSet<Point>();
		for (POI poi : map.mPOIsContainer.getPOIs()) {
			Point p = pixelOf(view, poi);
			assertTrue(poi.title, p.x >= 0 && p.x < view.getWidth() && p.y >= 0 && p.y < view.getHeight());
			// >>> 24 takes the alpha byte, and a non-zero alpha means something was drawn at the
			// marker's pixel.
			assertNotEquals(poi.title, 0, drawn.getPixel(p.x, p.y) >>> 24);
			// Set.add returns false for a repeated point, so no two markers may share a pixel.
			assertTrue(poi.title + " has a place of its own", places.add(p));
		}

		// The container's POI at index 1 must be the Royal Palace.
		POI palace = map.mPOIsContainer.getPOIs()[1];
		assertEquals("Royal Palace", palace.title);
		Dialog details = tapMarkerAndBar(map, palace);
		assertSame(palace, map.mPOIsContainer.getFocus());
		assertTrue(details.isShowing());
		String texts = TestSupport.visibleTexts(details.getWindow().getDecorView());
		// Title and description appear joined by a newline, and the actions include Directions.
		assertTrue(texts, texts.contains("Royal Palace\nOpen daily 10-17") && texts.contains("Directions"));
	}

	@Test
	public void buttonsAndMenuFollowTheChannel() {
		OneChannelMapActivity food = openMap("amsterdam_food", 1);
		// The food channel shows the settings button and no user button.
		assertEquals(View.VISIBLE, food.viewSettingsButton.getVisibility());
		assertEquals(View.GONE, food.viewUserButton.getVisibility());
		food.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The menu items in order, each followed by a newline from visibleTexts.
		assertEquals("Share\nFilter\nRefresh\nScreenshot\nChannel info\nSettings\n", TestSupport.visibleTexts(food.mMenu));
		food.viewListButton.performClick();
		assertEquals(NorvatixListActivity.class.getName(), shadowOf(food).getNextStartedActivity().getComponent().getClassName());
		// Switching to the list finishes the map instead of keeping it underneath.
		assertTrue(food.isFinishing());

		OneChannelMapActivity sights = openMap("amsterdam_sights", 6);
		assertEquals(View.GONE, sights.viewSettingsButton.getVisibility());
		assertEquals(View.GONE, sights.viewUserButton.getVisibility());
		sights.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The sights channel's menu has no Filter item.
		assertFalse(TestSupport.visibleTexts(sights.mMenu).contains("Filter"));
		// Item 1 starts channel info for a result, with useCurrentChannel set.
		sights.onMenuItemClick(1);
		Intent info = shadowOf(sights).getNextStartedActivityForResult().intent;
		assertEquals(ChannelInfoActivity.class.getName(), info.getComponent().getClassName());
		assertTrue(info.getBooleanExtra("useCurrentChannel", false));
		// A cancelled result from channel info finishes the map.
		shadowOf(sights).receiveResult(info, Activity.RESULT_CANCELED, null);
		assertTrue(sights.isFinishing());

		OneChannelMapActivity museum = openChannel("museum_pass", ChannelManager.ChannelView.MAP);
		assertEquals(View.GONE, museum.viewSettingsButton.getVisibility());
		assertEquals(View.VISIBLE, museum.viewUserButton.getVisibility());
		// The channel's POIs need a login: the handler opens its page once; then the user button.
		assertTrue(TestSupport.waitFor(() -> museum.mChannelManager.channelHandler.getCurrentChannel().triedAuthOnce));
		// Pops the login page that the handler opened, so the next intent is the one from the user
		// button.
		while (shadowOf(museum).getNextStartedActivity() != null) {
		}
		museum.viewUserButton.performClick();
		Intent login = TestSupport.nextStarted(museum);
		assertEquals("http://m.channelhost.example/auth/museum_pass", login.getStringExtra("UrlToOpen"));
	}

	@Test
	public void shareNamesTheChannelAsWritten() {
		OneChannelMapActivity map = openMap("amsterdam_sights", 6);
		// The $ in the name checks that the share text puts it in literally.
		map.mChannelManager.channelHandler.getCurrentChannel().name = "deals$1";
		// Item 4 opens the share resolver.
		map.onMenuItemClick(4);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Intent share = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAdapter"), "mIntent");
		assertEquals("I am using the channel deals$1 on NorvaTix. Try it too!", share.getStringExtra(Intent.EXTRA_TEXT));
		// with no current channel there is nothing to share
		map.mChannelManager.channelHandler.setCurrentChannel(null);
		map.onMenuItemClick(4);
		// No new dialog appears, so the latest dialog is still the earlier share dialog.
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}
}
