/*
 * Robolectric tests of the spotlight screens: the nearby list and its paging, search,
 * hidden-channel and category filters, POI details with fling navigation, the AR view, the map,
 * favourite spots, toasts, and the content provider's queries. Each test starts a stub server and
 * a fresh process and downloads categories. nearby() then sets a known location and waits until
 * the first page has loaded. The helpers read titles and uids from list cursors while skipping the
 * fake-uid "loading" row. They also scroll, open context menus, fling, and search view trees for
 * text. The main looper is idled by hand, and TestSupport.waitFor and waitForTasks wait for
 * background work.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.autonavi.mapapi.GeoPoint;
import com.norvatix.adapters.SpotlightItemAdapter;
import com.norvatix.data.POI;
import com.norvatix.data.channel.ChannelDB;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.spotlight.SpotlightFilterManager;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.data.spotlight.SpotlightPOI;
import com.norvatix.data.user.UserManager;
import com.norvatix.provider.NorvatixProvider;
import com.norvatix.provider.SpotlightAlias;
import com.norvatix.ui.prefs.HiddenChannelsPreference;
import com.norvatix.ui.prefs.MultipleChoiceListPreference;
import com.norvatix.ui.SmartToast;
import com.norvatix.ui.dialog.BriefInfoDialog;
import com.norvatix.util.SensorHelper;

import stubserver.StubServer;

/** J25-J31: the spotlight list, search, filters, POI details, AR view, maps and favourite spots. */
@RunWith(RobolectricTestRunner.class)
public class SpotlightTest {

	private StubServer mServer;
	/**
	 * Kept in a field so the filter test can pause and resume the list while the filters screen is
	 * in front.
	 */
	private ActivityController<SpotlightActivity> mController;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		TestSupport.newProcess();
		// Downloaded before each test so category names such as Culture and Events are in place
		// for the filter dialog and the list rows.
		App.getInstance().getCategoryManager().downloadAndSaveCategories();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private SpotlightActivity nearby() {
		// The location is set before the activity is built, so its first request is for this
		// position.
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		mController = Robolectric.buildActivity(SpotlightActivity.class, new Intent()).setup();
		// Dam Square in the titles means the first page has arrived.
		assertTrue(TestSupport.waitFor(() -> titles(mController.get()).contains("Dam Square")));
		return mController.get();
	}

	/** The titles of the list's rows, the "loading" row left out. */
	private static List<String> titles(SpotlightListActivity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<String>();
		// Before the list has an adapter the loop runs zero times and the result is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) list.getAdapter().getItem(i);
			// The "loading" row has a fake uid and is left out, so the counts and orders in the
			// tests are real items only.
			if (!SpotlightAlias.isFakeUid(row.getString(row.getColumnIndex("uid")))) {
				titles.add(row.getString(row.getColumnIndex("title")));
			}
		}
		return titles;
	}

	/** Scrolls to the last row, as the user does to reach the "loading" row. */
	private static void scrollToEnd(SpotlightActivity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		list.setSelection(list.getCount() - 1);
		// Idling lets the list lay out the new selection before the scroll listener is told of it.
		shadowOf(Looper.getMainLooper()).idle();
		// 0 is AbsListView's SCROLL_STATE_IDLE, so the listener reacts as at the end of a real
		// scroll that has reached the last row.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
	}

	/** Long-presses a row and picks an entry of its context menu by its text. */
	private static void contextMenu(SpotlightActivity activity, int row, String entry) {
		ListView list = activity.findViewById(android.R.id.list);
		// The long press is made on the row's spotlightInfo view, and the latest dialog is taken
		// to be the menu it opened.
		list.getChildAt(row).findViewById(R.id.spotlightInfo).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Entries are matched by their exact text. Every matching entry is clicked, and an
			// entry that is missing clicks nothing.
			if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu.getListView()).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Flings a finger up the screen, which shows the next item. */
	private static void flingUp(POIDetailsActivity details) {
		long t = SystemClock.uptimeMillis();
		// The three events move from y 400 to y 100 in 40 ms, a fast 300-pixel swipe upward.
		details.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		details.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 250, 0));
		details.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
	}

	private static String texts(Object window) {
		// Both a Dialog and an Activity are read through their window's decor view, so one helper
		// serves screens and dialogs.
		View decor = window instanceof Dialog ? ((Dialog) window).getWindow().getDecorView()
				: ((android.app.Activity) window).getWindow().getDecorView();
		return TestSupport.visibleTexts(decor);
	}

	private static View withText(View view, String text) {
		// Depth-first, children in order. It returns the first TextView whose whole text equals
		// the given text, or null if there is none.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Lets the screens' timed refreshes run until the condition holds. */
	private static boolean runUntil(BooleanSupplier condition) {
		// At most 50 steps of 200 ms, so 10 s of looper time. The final check is returned so the
		// caller can assert it.
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		return condition.getAsBoolean();
	}

	private static String toast() {
		// Reads SmartToast's static mView. When there is no toast view the result is the empty
		// string, so contains() checks fail.
		View view = ReflectionHelpers.getStaticField(SmartToast.class, "mView");
		return view == null ? "" : TestSupport.visibleTexts(view);
	}

	@Test
	public void launcherEntryListsNearbyItemsAndTheLoadingRowFetchesTheNextPage() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.norvatix");
		boolean listed = false;
		for (android.content.pm.ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			// |= keeps the result true once any launcher activity is SpotlightActivity.
			listed |= SpotlightActivity.class.getName().equals(info.activityInfo.name);
		}
		assertTrue(listed);

		SpotlightActivity activity = nearby();
		assertEquals(List.of("Dam Square", "Square Concert", "Royal Palace", "Cafe de Dam", "Bell Tower"), titles(activity));
		String screen = texts(activity);
		// Each row shows its title, then its channel title, then its distance.
		assertTrue(screen, screen.contains("Dam Square\nAmsterdam Sights\n23m\nSquare Concert\nCity Events"));

		scrollToEnd(activity);
		// Reaching the loading row fetches the next page, and five more items give 10.
		assertTrue(TestSupport.waitFor(() -> titles(activity).size() == 10));
		assertTrue(titles(activity).containsAll(List.of("Dam Bikes", "Nieuwe Kerk")));
	}

	@Test
	public void compassViewportHoldsEveryVisibleRowTheLastOneToo() {
		SpotlightActivity activity = nearby();
		assertTrue(TestSupport.waitForTasks());
		ListView list = activity.findViewById(android.R.id.list);
		List<String> visible = new ArrayList<String>();
		// The loop includes getLastVisiblePosition, so the last visible row must also appear in
		// the compass viewport.
		for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition(); i++) {
			Cursor row = (Cursor) list.getAdapter().getItem(i);
			if (!SpotlightAlias.isFakeUid(row.getString(row.getColumnIndex("uid")))) {
				visible.add(row.getString(row.getColumnIndex("uid")));
			}
		}
		assertTrue(visible.size() > 1);
		// The compass's inViewport must hold the visible uids in the same order, with the loading
		// row left out.
		assertEquals(visible, ReflectionHelpers.getField(activity.findViewById(R.id.compass), "inViewport"));
	}

	@Test
	public void searchGivesTheServersMatchesAndTheirNextPageCancelReturnsToNearby() {
		SpotlightActivity activity = nearby();
		shadowOf(activity).clickMenuItem(40);
		((TextView) activity.findViewById(R.id.searchInputQuery)).setText("amsterdam");
		activity.findViewById(R.id.searchGo).performClick();
		// Five results without Square Concert show that the server's matches have replaced the
		// nearby list.
		assertTrue(TestSupport.waitFor(() -> titles(activity).size() == 5 && !titles(activity).contains("Square Concert")));
		assertTrue(texts(activity).contains("Results for \"amsterdam\""));

		scrollToEnd(activity);
		assertTrue(TestSupport.waitFor(() -> titles(activity).size() == 10));
		assertTrue(titles(activity).contains("Fish Bar"));
		// Dam Bikes is on the nearby second page, so its absence shows that the search's own next
		// page was fetched.
		assertFalse(titles(activity).contains("Dam Bikes"));

		activity.findViewById(R.id.searchCancelButton).performClick();
		assertTrue(TestSupport.waitForTasks());
		activity.onBackPressed();
		// After cancel and Back, the nearby first page is shown again in its original order.
		assertEquals(List.of("Dam Square", "Square Concert", "Royal Palace", "Cafe de Dam", "Bell Tower"), titles(activity));
	}

	@Test
	public void hiddenChannelAndCategoryReachTheNextRequestResetUndoesThem() {
		SpotlightActivity activity = nearby();
		// Row 0 is Dam Square, whose channel is Amsterdam Sights, as the filters screen later
		// shows.
		contextMenu(activity, 0, "Hide this channel");
		activity.findViewById(R.id.toolbar_refresh).performClick();
		assertTrue(TestSupport.waitFor(() -> titles(activity).size() == 5));
		// Royal Palace shares the hidden channel, so it disappears and Dam Bikes moves up into the
		// five.
		assertFalse(titles(activity).contains("Royal Palace"));
		assertTrue(titles(activity).contains("Dam Bikes"));

		shadowOf(activity).clickMenuItem(50);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The list is paused before the filters screen is built, as Android would do when one
		// activity covers another.
		mController.pause();
		ActivityController<SpotlightFiltersActivity> filters = Robolectric.buildActivity(SpotlightFiltersActivity.class, intent).setup();
		SpotlightFiltersActivity screen = filters.get();
		assertTrue(texts(screen).contains("Hidden channels\nAmsterdam Sights"));
		shadowOf(screen.getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(dialog).contains("[Select all]\nCulture\nEvents\nFood & drink"));
		View row = withText(dialog.getWindow().getDecorView(), "Culture");
		while (!(row instanceof ListView)) {
			row = (View) row.getParent();
		}
		// Position 1 is Culture, because [Select all] is at 0.
		shadowOf((ListView) row).performItemClick(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(screen).contains("Categories\nCulture"));
		filters.pause().stop();
		// Stopping the filters screen and resuming the list makes the list reload with the new
		// filters.
		mController.resume();
		// Only museum_pass is left of the culture channels near by.
		TestSupport.waitFor(() -> titles(activity).equals(List.of("History Museum")));
		assertEquals(List.of("History Museum"), titles(activity));

		mController.pause();
		// The same filters activity is restarted rather than built again, so `screen` still refers
		// to it.
		filters.restart().resume();
		shadowOf(screen).clickMenuItem(10);
		shadowOf(Looper.getMainLooper()).idle();
		// After the reset the categories preference holds the empty string, not null.
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(screen).getString("spotlight.filters.categories", null));
		assertTrue(texts(screen), texts(screen).contains("All categories\nHidden channels\nNo hidden channels\nRange\nServer default"));
		filters.pause().stop();
		mController.resume();
		// With the filters reset, the nearby items come back.
		assertTrue(TestSupport.waitFor(() -> titles(activity).contains("Dam Square")));
	}

	/** Opens the categories dialog of the filters screen and taps the given rows. */
	private static AlertDialog categoriesDialog(SpotlightFiltersActivity screen, int... rows) {
		// Row 0 of the filters list opens the categories dialog. The rows are tapped by position,
		// and the dialog is returned neither confirmed nor cancelled, so the caller chooses which.
		shadowOf(screen.getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		View list = withText(dialog.getWindow().getDecorView(), "Culture");
		while (!(list instanceof ListView)) {
			list = (View) list.getParent();
		}
		for (int row : rows) {
			shadowOf((ListView) list).performItemClick(row);
		}
		return dialog;
	}

	@Test
	public void filterSummariesShowTitlesAsTheyAreAndTheChecksFollowTheValue() {
		// A channel title containing a dollar sign must appear in the summary exactly as given.
		SpotlightFilterManager.getInstance().excludeChannel("deals", "Deals $1", 1);
		SpotlightFiltersActivity screen = Robolectric.buildActivity(SpotlightFiltersActivity.class, new Intent()).setup().get();
		assertTrue(texts(screen), texts(screen).contains("Hidden channels\nDeals $1"));
		// A declared default value is the first value.
		HiddenChannelsPreference declared = new HiddenChannelsPreference(screen, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.key, "hidden.declared")
				.addAttribute(android.R.attr.defaultValue, "{\"name\":\"tram\",\"title\":\"Tram Tours\",\"categoryId\":4}").build());
		screen.getPreferenceScreen().addPreference(declared);
		// The summary comes from the title field of the default JSON value.
		assertEquals("Tram Tours", declared.getSummary().toString());

		// A cancelled dialog saves nothing.
		MultipleChoiceListPreference categories = (MultipleChoiceListPreference) screen.findPreference("spotlight.filters.categories");
		categoriesDialog(screen, 1).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancelling after tapping Culture leaves the value null and the summary at All
		// categories.
		assertNull(categories.getValue());
		assertTrue(texts(screen), texts(screen).contains("Categories\nAll categories"));
		categoriesDialog(screen, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping row 1, Culture, and confirming stores "2", so row positions and stored values
		// differ.
		assertEquals("2", categories.getValue());
		// A value set afterwards is what the summary and the next dialog show: Events (5) alone.
		categories.setValue("5");
		assertEquals("Events", categories.getSummary().toString());
		// No rows are tapped here, so confirming keeps "5" only if the dialog's checks were set
		// from the value.
		categoriesDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5", categories.getValue());
	}

	@Test
	public void detailsFlingToTheNextItemAndLaunchItsChannelOnThatPoi() {
		SpotlightActivity activity = nearby();
		((ListView) activity.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.spotlightInfo).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Item ids take the form channel name, colon, number.
		assertEquals("amsterdam_sights:1", intent.getStringExtra("itemId"));
		POIDetailsActivity details = TestSupport.launch(intent);
		assertTrue(TestSupport.waitFor(() -> texts(details).contains("Dam Square\nDemo City Guides\n0m\nThe heart of the city")
				&& texts(details).contains("Amsterdam Sights\nDemo City Guides\nSights, sounds and stories around the Dam\nFree")));

		long t = SystemClock.uptimeMillis();
		details.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		details.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 250, 0));
		details.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
		// The upward fling moves to the next list item, Square Concert of City Events.
		assertTrue(TestSupport.waitFor(() -> texts(details).startsWith("Square Concert") && texts(details).contains("City Events")));

		details.findViewById(R.id.launch_area).performClick();
		Intent launch = TestSupport.nextStarted(details);
		assertEquals(OneChannel3DActivity.class.getName(), launch.getComponent().getClassName());
		// The channel opens on the item now shown, not on the one the details screen started with.
		assertEquals("city_events:2", launch.getStringExtra("poiId"));
		assertTrue(launch.getBooleanExtra("dontOpenFilters", false));
	}

	@Test
	public void aChannelArrivingAfterASwipeLeavesTheNextItemsChannel() {
		SpotlightActivity activity = nearby();
		Context app = RuntimeEnvironment.getApplication();
		// City Events is stored on the device before the details open, so only Dam Square's
		// channel lookup goes through an AsyncTask.
		ChannelDB.getInstance(app).addChannel(ChannelManager.getChannelManager(app).getChannel("city_events").channel);
		((ListView) activity.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.spotlightInfo).performClick();
		// Dam Square's channel is fetched; the fetch ends only after the swipe to Square Concert.
		List<Runnable> held = new ArrayList<Runnable>();
		// Tasks are held instead of run, so Dam Square's channel fetch finishes only after the
		// fling. The held tasks run once the real executor is put back.
		AsyncTask.setDefaultExecutor(held::add);
		POIDetailsActivity details = TestSupport.launch(shadowOf(activity).getNextStartedActivity());
		flingUp(details);
		AsyncTask.setDefaultExecutor(TestSupport.TASKS);
		held.forEach(TestSupport.TASKS::execute);
		assertTrue(TestSupport.waitForTasks());
		assertTrue(texts(details), texts(details).startsWith("Square Concert") && texts(details).contains("City Events\nDemo City\n"));
		// The late result for Dam Square must not replace the channel of the item now shown.
		assertFalse(texts(details).contains("Amsterdam Sights"));
		details.findViewById(R.id.info_area).performClick();
		assertEquals("city_events", shadowOf(details).getNextStartedActivity().getStringExtra("channelname"));
	}

	@Test
	public void detailsOfAnItemShownAfterOneWithoutDetailsOrFeaturesInTheSameLayout() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// Items 0, 2 and 4 take turns in one of the two layouts; item 2 has no details.
		String[][] rows = { { "Zero", "video" }, { "One", "" }, { null, "" }, { "Three", "" }, { "Four", "audio" } };
		for (int i = 0; i < rows.length; i++) {
			SpotlightPOI poi = new SpotlightPOI();
			poi.uid = "t:" + i;
			poi.title = "Item " + i;
			poi.line2 = rows[i][0];
			poi.features = rows[i][1];
			resolver.insert(NorvatixProvider.SPOTLIGHTS_CONTENT_URI, SpotlightAlias.generateValues(poi));
		}
		POIDetailsActivity details = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), POIDetailsActivity.class).putExtra("itemId", "t:0"));
		for (int i = 0; i < 4; i++) {
			// Four flings go from item 0 to item 4. Items 0, 2 and 4 share one of the switcher's
			// two views.
			flingUp(details);
		}
		ViewSwitcher switcher = (ViewSwitcher) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(texts(details), texts(details).startsWith("Item 4") && texts(details).contains("Four"));
		// Item 0 showed a video feature in this same view, so item 4, which has audio only, must
		// hide it.
		assertEquals(View.GONE, switcher.getCurrentView().findViewById(R.id.poiFeatureVideo).getVisibility());
		assertEquals(View.VISIBLE, switcher.getCurrentView().findViewById(R.id.poiFeatureSound).getVisibility());
	}

	@Test
	public void savedSpotShowsUnderSpotsAndOpensItsDetails() {
		// The favourites screen hosts its tabs as embedded activities through a
		// LocalActivityManager, which the test needs to allow.
		TestSupport.allowEmbeddedActivities();
		SpotlightActivity activity = nearby();
		// Row 1 is Square Concert.
		contextMenu(activity, 1, "Save spot");
		activity.findViewById(R.id.toolbar_yours).performClick();
		FavoriteActivity favorites = TestSupport.launch(shadowOf(activity).getNextStartedActivity());
		((View) withText(favorites.getWindow().getDecorView(), "Spots").getParent()).performClick();
		assertTrue(TestSupport.waitFor(() -> texts(favorites).endsWith("Spots\n23m\nSquare Concert\nCity Events\n")));

		FavoritePOIActivity spots = (FavoritePOIActivity) favorites.getLocalActivityManager().getCurrentActivity();
		((ListView) spots.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.spotlightInfo).performClick();
		Intent intent = shadowOf(spots).getNextStartedActivity();
		assertEquals("city_events:2", intent.getStringExtra("itemId"));
		// favoriteOnly is set because the details were opened from the saved spots.
		assertTrue(intent.getBooleanExtra("favoriteOnly", false));
	}

	@Test
	public void arViewInfoButtonAndSpotlightMapWithAMarkerPerItem() {
		SpotlightActivity activity = nearby();
		activity.findViewById(R.id.toolbar_ar).performClick();
		Spotlight3DActivity ar = TestSupport.launch(shadowOf(activity).getNextStartedActivity());
		// The info button only appears after the AR view's timed refreshes, so the looper is
		// advanced until it does.
		assertTrue(runUntil(() -> ar.mBiw.getVisibility() == View.VISIBLE));
		ar.mBiw.performClick();
		Dialog biw = ShadowDialog.getLatestDialog();
		assertTrue(texts(biw), texts(biw).contains("Dam Square\nThe heart of the city"));
		((View) withText(biw.getWindow().getDecorView(), "Channel info").getParent()).performClick();
		Intent info = shadowOf(ar).getNextStartedActivity();
		assertEquals(ChannelInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("amsterdam_sights", info.getStringExtra("channelname"));

		ar.onMenuItemClick(40);
		SpotlightMapActivity map = TestSupport.launch(shadowOf(ar).getNextStartedActivity());
		assertTrue(texts(map).contains("5 results found"));
		// A fixed zoom makes the projected marker positions repeatable.
		map.mMapView.getController().setZoom(18);
		Set<Point> drawn = new HashSet<Point>();
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		// The canvas records the centre of each bitmap drawn instead of drawing it, so markers can
		// be compared as points.
		map.mapOverlay.draw(new Canvas(bitmap) {
			@Override
			public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
				drawn.add(new Point(dst.centerX(), dst.centerY()));
			}
		}, map.mMapView, false);
		Set<Point> markers = new HashSet<Point>();
		for (POI poi : map.mPOIsContainer.getPOIs()) {
			// GeoPoint takes microdegrees: a latitude of 52.38 becomes 52380000.
			Point p = map.mMapView.getProjection().toPixels(new GeoPoint((int) (poi.latitude * 1E6), (int) (poi.longitude * 1E6)), new Point());
			// The expected centre is one pixel right of and below the projected point.
			markers.add(new Point(p.x + 1, p.y + 1));
		}
		// Five distinct points show that no two items share a marker position.
		assertEquals(5, markers.size());
		assertTrue(drawn.containsAll(markers));

		// The map's own position follows the device.
		TestSupport.setLocation(52.38, 4.90);
		shadowOf(Looper.getMainLooper()).idle();
		// 52.38 × 1E6 gives 52380000, the new device latitude in microdegrees.
		assertEquals(52380000, map.mLocation.getLatitudeE6());
	}

	@Test
	public void searchWidgetShowsTheQueryAsTypedAndOffersAHistoryEntryOnce() {
		// A widget whose screen sets no hint attaches with the layout's own.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A plain Activity that inflates the layout sets no hint of its own, so the hint the
		// layout brings is null.
		host.setContentView(R.layout.spotlight_list);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((TextView) host.findViewById(R.id.searchInputQuery)).getHint());

		SpotlightActivity activity = nearby();
		shadowOf(activity).clickMenuItem(40);
		AutoCompleteTextView query = activity.findViewById(R.id.searchInputQuery);
		query.setText("Cafe de Dam");
		activity.findViewById(R.id.searchGo).performClick();
		assertTrue(TestSupport.waitForTasks());
		activity.findViewById(R.id.searchCancelButton).performClick();
		query.setText("lunch under $10");
		activity.findViewById(R.id.searchGo).performClick();
		// The query is shown as typed, dollar sign included.
		assertTrue(texts(activity).contains("Results for \"lunch under $10\""));
		assertTrue(TestSupport.waitForTasks());

		// "d" begins two words of "Cafe de Dam"
		int[] offered = { -1 };
		((Filterable) query.getAdapter()).getFilter().filter("d", count -> offered[0] = count);
		assertTrue(TestSupport.waitFor(() -> offered[0] >= 0));
		assertEquals("Cafe de Dam", query.getAdapter().getItem(0));
		// "Cafe de Dam" matches "d" by two words but is offered only once. "lunch under $10" has
		// no word beginning with "d".
		assertEquals(1, offered[0]);
	}

	/** The rows, top first, of the compass strip's opaque pixels of the category icons' colour. */
	private static List<Integer> iconRows(Bitmap strip) {
		List<Integer> rows = new ArrayList<Integer>();
		// A null strip gives an empty list.
		for (int y = 0; strip != null && y < strip.getHeight(); y++) {
			// The inner loop stops once row y is added, so each row appears once, in ascending
			// order.
			for (int x = 0; x < strip.getWidth() && !rows.contains(y); x++) {
				if (strip.getPixel(x, y) == 0xFF33AA33) {
					rows.add(y);
				}
			}
		}
		return rows;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCompassCentresTheHighlightedIconAndDrawsWhenPutBack() {
		SpotlightActivity activity = nearby();
		ViewGroup compass = activity.findViewById(R.id.compass);
		View strip = compass.getChildAt(0);
		// The wait lasts until the prerendered strip holds icon pixels.
		assertTrue(TestSupport.waitFor(() -> !iconRows(ReflectionHelpers.getField(strip, "prerendered")).isEmpty()));
		// The tapped row's image highlights its item: only that icon keeps its full colour.
		((ListView) activity.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.imageBox).performClick();
		// Advancing 20 ms of looper time lets the highlight start before the background tasks are
		// awaited.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertTrue(TestSupport.waitForTasks());
		List<Integer> rows = iconRows(ReflectionHelpers.getField(strip, "prerendered"));
		// The gap above the first icon row must equal the gap below the last. With a height of 40
		// and icon rows 10 to 29, 40 - 1 - 29 = 10 matches the first row, 10.
		assertEquals(rows.toString(), strip.getHeight() - 1 - rows.get(rows.size() - 1), (int) rows.get(0));

		ViewGroup parent = (ViewGroup) compass.getParent();
		parent.removeView(compass);
		// Removing the compass and adding it back detaches and reattaches it. The draw that
		// follows must then succeed before any new strip is rendered.
		parent.addView(compass, 0);
		// drawn before the strip is rendered again
		compass.draw(new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void anItemAdapterAnnouncesEveryItemOfABatch() {
		SpotlightItemAdapter adapter = new SpotlightItemAdapter(RuntimeEnvironment.getApplication());
		List<Integer> announced = new ArrayList<Integer>();
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// Records the item count at each change, so the last entry is what the final
				// notification reported.
				announced.add(adapter.getCount());
			}
		});
		adapter.addSpotlightItems(List.of(new SpotlightPOI(), new SpotlightPOI()));
		// The last notification must already count both items of the batch.
		assertEquals(2, (int) announced.get(announced.size() - 1));
	}

	@Test
	public void aToastFollowsTheRotationOnlyWhileShownAndAnotherToastsCancelHidesIt() {
		Context app = RuntimeEnvironment.getApplication();
		SmartToast.makeText(app, "Saved", SmartToast.LENGTH_LONG).show();
		shadowOf(Looper.getMainLooper()).idle();
		View shown = ReflectionHelpers.getStaticField(SmartToast.class, "mView");
		Set<?> listeners = ReflectionHelpers.getField(SensorHelper.getInstance(app), "mScreenRotationListeners");
		// A shown toast's view is registered for screen rotation.
		assertTrue(listeners.contains(shown));

		SmartToast.makeText(app, "Not shown", SmartToast.LENGTH_LONG).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", toast());
		// The cancel of a toast that was never shown still hides the toast on screen and
		// unregisters its view.
		assertFalse(listeners.contains(shown));
	}

	@Test
	public void detailsKeepTheChannelOfThePoiFlungTo() {
		SpotlightActivity activity = nearby();
		activity.findViewById(R.id.toolbar_ar).performClick();
		Spotlight3DActivity ar = TestSupport.launch(shadowOf(activity).getNextStartedActivity());
		assertTrue(runUntil(() -> ar.mBiw.getVisibility() == View.VISIBLE));
		ar.mBiw.performClick();
		BriefInfoDialog biw = (BriefInfoDialog) ShadowDialog.getLatestDialog();
		assertTrue(TestSupport.waitForTasks());

		// City Events is stored on the device; Amsterdam Sights is looked up on the server.
		ChannelDB.getInstance(ar).addChannel(ChannelManager.getChannelManager(ar).getChannel("city_events").channel);
		POI sights = null, events = null;
		for (POI poi : ar.mPOIsContainer.getPOIs()) {
			// The loop keeps the last POI of each channel.
			sights = "amsterdam_sights".equals(poi.channelName) ? poi : sights;
			events = "city_events".equals(poi.channelName) ? poi : events;
		}
		biw.setPOI(sights);
		// Both POIs are set back to back. The server lookup for Amsterdam Sights may end after
		// City Events is shown, and must not replace its channel.
		biw.setPOI(events);
		assertTrue(TestSupport.waitForTasks());
		assertEquals("City Events", ((TextView) biw.findViewById(R.id.channelTitle)).getText().toString());
	}

	@Test
	public void noFixNoConnectionAndReloginAfterAnExpiredToken() throws InterruptedException {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With both providers off there is no fix, and the activity asks for the location
		// settings.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		mController = Robolectric.buildActivity(SpotlightActivity.class, new Intent()).setup();
		SpotlightActivity activity = mController.get();
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
		assertTrue(texts(ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.openGPSSettingPrompt)));

		// The first fix retries the download.
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		assertTrue(TestSupport.waitFor(() -> titles(activity).contains("Dam Square")));

		mServer.stop();
		activity.findViewById(R.id.toolbar_refresh).performClick();
		// With the server down, a refresh shows the no-connection toast.
		assertTrue(TestSupport.waitFor(() -> toast().contains(activity.getString(R.string.error_no_connection))));
		// This server's tokens live two seconds
		System.setProperty("stubserver.tokenLifetime", "2");
		mServer = StubServer.start();
		// The property is cleared right after the start, so servers in later tests use their
		// normal token lifetime.
		System.clearProperty("stubserver.tokenLifetime");

		// Error 45, an expired token: the token is dropped, the stored user logs in again and the list reloads.
		TestSupport.login("alice", "secret");
		UserManager users = new UserManager(activity);
		String expired = users.getToken();
		// 2.5 s is longer than the 2 s token lifetime, so the next request uses an expired token.
		Thread.sleep(2500);
		activity.findViewById(R.id.toolbar_refresh).performClick();
		assertTrue(TestSupport.waitFor(() -> users.getToken() != null && !expired.equals(users.getToken())
				&& titles(activity).contains("Dam Square")));
		// Nothing is started, so the login happens without any screen being opened.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void filterSelectionAndProviderQueries() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		SpotlightManager manager = SpotlightManager.getInstance();
		SpotlightFilterManager filters = SpotlightFilterManager.getInstance();
		// Columns: uid, channel name, category id, priced, search.
		String[][] rows = { { "a:1", "a", "2", "0", "0" }, { "b:1", "b", "3", "1", "0" }, { "c:1", "c's", "2", "0", "1" } };
		for (String[] r : rows) {
			SpotlightPOI poi = new SpotlightPOI();
			poi.uid = r[0];
			poi.title = r[0];
			poi.channelName = r[1];
			poi.categoryId = Integer.parseInt(r[2]);
			poi.priced = r[3].equals("1");
			poi.search = r[4].equals("1");
			resolver.insert(NorvatixProvider.SPOTLIGHTS_CONTENT_URI, SpotlightAlias.generateValues(poi));
		}
		// The main list: non-search rows and the "loading" row; the search list: search rows.
		assertEquals(List.of("-1", "c:1"), uids(manager.getSearchCursor()));
		// The "-1" uid, the loading row, heads both cursors.
		assertEquals(List.of("-1", "a:1", "b:1"), uids(manager.getMainCursor()));

		prefs().putBoolean("spotlight.filters.paid", false).commit();
		// With paid off, b:1, which is priced, goes. c:1 is a search row and is not in the
		// filtered list, which leaves a:1.
		assertEquals(List.of("a:1"), uids(manager.getFilteredCursor()));
		prefs().putBoolean("spotlight.filters.paid", true).putString("spotlight.filters.categories", "3").commit();
		assertEquals(List.of("b:1"), uids(manager.getFilteredCursor()));
		prefs().putString("spotlight.filters.categories", "0,2,3").commit();
		// A channel name with an apostrophe must still work in the exclusion.
		filters.excludeChannel("c's", "C", 2);
		filters.excludeChannel("a", "A", 2);
		// Excluded channels are joined with commas in the order they were added.
		assertEquals("c's,a", filters.getExcludedChannelsAsList());
		// Channels a and c's are excluded, and b:1 is in category 3, which is allowed.
		assertEquals(List.of("b:1"), uids(manager.getFilteredCursor()));
		assertTrue(manager.newDataExist());
		// The first call reports new data and the second does not, so each change is reported
		// once.
		assertFalse(manager.newDataExist());
		prefs().putInt("spotlight.filters.maxresults", 20).commit();
		// The preference change is read into maxResults.
		assertEquals(20, filters.maxResults);

		manager.setSpotlightFavorite("c:1", true);
		assertEquals(List.of("c:1"), uids(manager.getSpotlightFavorites()));
		Cursor one = resolver.query(NorvatixProvider.SPOTLIGHTS_CONTENT_URI.buildUpon().appendQueryParameter("limit", "1,1").build(),
				new String[] { "UID" }, null, null, null);
		// "1,1" skips one row and takes one. The rows run -1, a:1, b:1, so the result is a:1.
		assertEquals(List.of("a:1"), uids(one));
		try {
			// The projection "UID" is accepted but "uid" throws IllegalArgumentException.
			resolver.query(NorvatixProvider.SPOTLIGHTS_CONTENT_URI, new String[] { "uid" }, null, null, null);
			throw new AssertionError("column names are not projections");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static android.content.SharedPreferences.Editor prefs() {
		// Callers chain their puts onto the editor and commit it.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private static List<String> uids(Cursor cursor) {
		List<String> uids = new ArrayList<String>();
		while (cursor.moveToNext()) {
			uids.add(cursor.getString(cursor.getColumnIndex("uid")));
		}
		// The cursor is read to its end and closed, so each cursor passed in can be used only
		// once.
		cursor.close();
		return uids;
	}
}
