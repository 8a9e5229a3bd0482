/*
 * Drives the gallery's embedded tabs and the spotlight filter screen. The first test finds tab
 * labels in the visible text, clicks them through their clickable ancestor, and reads which
 * embedded list activity is current and which subsection it received. The second moves the range
 * seek bar by one key step, checks that the stored preference and SpotlightFilterManager agree,
 * then resets. StubServer runs for each test, and embedded activities are allowed before any
 * gallery is built.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import com.norvatix.data.spotlight.SpotlightFilterManager;
import com.norvatix.ui.smartTab.SmartTabActivity;

import stubserver.StubServer;

/** Issue 5: the gallery's tabs, and the spotlight range preference. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTabsTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		TestSupport.newProcess();
		TestSupport.allowEmbeddedActivities();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** The view showing exactly this text, clicked through its clickable ancestor. */
	private static void click(View root, String text) {
		View view = TestSupport.find(root, text);
		// The climb ends only at a clickable view; past the top of the tree the parent is not a
		// View and the cast throws.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Idling the main looper runs the posted tab switch before the caller reads the current
		// activity.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static String subsection(SmartTabActivity tabs) {
		// The cast requires every tab's current activity to extend ChannelListActivity, or it
		// throws.
		return ((ChannelListActivity) tabs.getCurrentActivity()).selectedSubSection;
	}

	@Test
	public void galleryTabsAndSubsectionsReachTheEmbeddedList() {
		ChannelGallery gallery = Robolectric.buildActivity(ChannelGallery.class).setup().get();
		View screen = gallery.getWindow().getDecorView();
		String texts = TestSupport.visibleTexts(screen);
		for (String tab : new String[] { "Featured", "Nearby", "Popular", "Categories", "Search", "All", "Free", "Paid" }) {
			// Requiring the newline keeps a label from matching inside a longer line, unless that
			// line ends with it.
			assertTrue(tab + " in " + texts, texts.contains(tab + "\n"));
		}
		assertTrue(gallery.getCurrentActivity() instanceof FeaturedListActivity);

		click(screen, "Popular");
		assertTrue(gallery.getCurrentActivity() instanceof PopularListActivity);
		// A tab first opened gets subsection "all"; clicking Free then passes "free" to the same
		// embedded list.
		assertEquals("all", subsection(gallery));
		click(screen, "Free");
		assertEquals("free", subsection(gallery));

		// The search tab has one subsection: its row is hidden, the list still gets "all".
		click(screen, "Search");
		assertTrue(gallery.getCurrentActivity() instanceof SearchListActivity);
		assertEquals("all", subsection(gallery));
		assertTrue(!TestSupport.visibleTexts(screen).contains("Free\n"));

		// Back on Popular, the tab keeps the subsection chosen there.
		click(screen, "Popular");
		// The tab host reports the remembered subsection as a string resource id, not as text.
		assertEquals(R.string.gallery_free, gallery.getTabHost().getCurrentSubsection());
	}

	@Test
	public void rangePreferenceStoresTheIntThatTheFilterReads() {
		SpotlightFiltersActivity filters = Robolectric.buildActivity(SpotlightFiltersActivity.class).setup().get();
		SpotlightFilterManager manager = SpotlightFilterManager.getInstance();
		// 1000 is the limit in a fresh process, before the bar is touched.
		assertEquals(1000, manager.getRangeLimit());
		ListView list = filters.getListView();
		// Laying the list out at 480 by 800 creates its rows, so findViewById can reach the seek
		// bar inside one.
		list.layout(0, 0, 480, 800);
		SeekBar bar = (SeekBar) list.findViewById(R.id.seekbar);
		bar.requestFocus();
		// One right-arrow press moves the bar by its key step; the test only needs the result to
		// pass 1000.
		bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		// Reading the key back with a default of -1 means a missing value would fail the check
		// that follows.
		int stored = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getInt("spotlight.filters.range", -1);
		assertTrue(stored > 1000);
		assertEquals(stored, manager.getRangeLimit());

		// Reset puts back 0: the server's default range.
		filters.onOptionsItemSelected(new RoboMenuItem(10));
		assertTrue(manager.isRangeLimitDefault());
		// The flag and the value the filter reads are checked separately, so both must fall back
		// to serverRange.
		assertEquals(manager.serverRange, manager.getRangeLimit());
	}
}
