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

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.autonavi.mapapi.GeoPoint;
import com.norvatix.data.POI;
import com.norvatix.data.spotlight.SpotlightFilterManager;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.data.spotlight.SpotlightPOI;
import com.norvatix.data.user.UserManager;
import com.norvatix.provider.NorvatixProvider;
import com.norvatix.provider.SpotlightAlias;
import com.norvatix.ui.prefs.HiddenChannelsPreference;
import com.norvatix.ui.prefs.MultipleChoiceListPreference;
import com.norvatix.ui.SmartToast;

import stubserver.StubServer;

/** J25-J31: the spotlight list, search, filters, POI details, AR view, maps and favourite spots. */
@RunWith(RobolectricTestRunner.class)
public class SpotlightTest {

	private StubServer mServer;
	private ActivityController<SpotlightActivity> mController;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		TestSupport.newProcess();
		App.getInstance().getCategoryManager().downloadAndSaveCategories();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private SpotlightActivity nearby() {
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		mController = Robolectric.buildActivity(SpotlightActivity.class, new Intent()).setup();
		assertTrue(TestSupport.waitFor(() -> titles(mController.get()).contains("Dam Square")));
		return mController.get();
	}

	/** The titles of the list's rows, the "loading" row left out. */
	private static List<String> titles(SpotlightListActivity activity) {
		ListView list = activity.findViewById(android.R.id.list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Cursor row = (Cursor) list.getAdapter().getItem(i);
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
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
	}

	/** Long-presses a row and picks an entry of its context menu by its text. */
	private static void contextMenu(SpotlightActivity activity, int row, String entry) {
		ListView list = activity.findViewById(android.R.id.list);
		list.getChildAt(row).findViewById(R.id.spotlightInfo).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			if (entry.equals(menu.getListView().getAdapter().getItem(i).toString())) {
				shadowOf(menu.getListView()).performItemClick(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String texts(Object window) {
		View decor = window instanceof Dialog ? ((Dialog) window).getWindow().getDecorView()
				: ((android.app.Activity) window).getWindow().getDecorView();
		return TestSupport.visibleTexts(decor);
	}

	private static View withText(View view, String text) {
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
		for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
		return condition.getAsBoolean();
	}

	private static String toast() {
		View view = ReflectionHelpers.getStaticField(SmartToast.class, "mView");
		return view == null ? "" : TestSupport.visibleTexts(view);
	}

	@Test
	public void launcherEntryListsNearbyItemsAndTheLoadingRowFetchesTheNextPage() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.norvatix");
		boolean listed = false;
		for (android.content.pm.ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
			listed |= SpotlightActivity.class.getName().equals(info.activityInfo.name);
		}
		assertTrue(listed);

		SpotlightActivity activity = nearby();
		assertEquals(List.of("Dam Square", "Square Concert", "Royal Palace", "Cafe de Dam", "Bell Tower"), titles(activity));
		String screen = texts(activity);
		assertTrue(screen, screen.contains("Dam Square\nAmsterdam Sights\n23m\nSquare Concert\nCity Events"));

		scrollToEnd(activity);
		assertTrue(TestSupport.waitFor(() -> titles(activity).size() == 10));
		assertTrue(titles(activity).containsAll(List.of("Dam Bikes", "Nieuwe Kerk")));
	}

	@Test
	public void searchGivesTheServersMatchesAndTheirNextPageCancelReturnsToNearby() {
		SpotlightActivity activity = nearby();
		shadowOf(activity).clickMenuItem(40);
		((TextView) activity.findViewById(R.id.searchInputQuery)).setText("amsterdam");
		activity.findViewById(R.id.searchGo).performClick();
		assertTrue(TestSupport.waitFor(() -> titles(activity).size() == 5 && !titles(activity).contains("Square Concert")));
		assertTrue(texts(activity).contains("Results for \"amsterdam\""));

		scrollToEnd(activity);
		assertTrue(TestSupport.waitFor(() -> titles(activity).size() == 10));
		assertTrue(titles(activity).contains("Fish Bar"));
		assertFalse(titles(activity).contains("Dam Bikes"));

		activity.findViewById(R.id.searchCancelButton).performClick();
		assertTrue(TestSupport.waitForTasks());
		activity.onBackPressed();
		assertEquals(List.of("Dam Square", "Square Concert", "Royal Palace", "Cafe de Dam", "Bell Tower"), titles(activity));
	}

	@Test
	public void hiddenChannelAndCategoryReachTheNextRequestResetUndoesThem() {
		SpotlightActivity activity = nearby();
		contextMenu(activity, 0, "Hide this channel");
		activity.findViewById(R.id.toolbar_refresh).performClick();
		assertTrue(TestSupport.waitFor(() -> titles(activity).size() == 5));
		assertFalse(titles(activity).contains("Royal Palace"));
		assertTrue(titles(activity).contains("Dam Bikes"));

		shadowOf(activity).clickMenuItem(50);
		Intent intent = shadowOf(activity).getNextStartedActivity();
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
		shadowOf((ListView) row).performItemClick(1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(screen).contains("Categories\nCulture"));
		filters.pause().stop();
		mController.resume();
		// Only museum_pass is left of the culture channels near by.
		TestSupport.waitFor(() -> titles(activity).equals(List.of("History Museum")));
		assertEquals(List.of("History Museum"), titles(activity));

		mController.pause();
		filters.restart().resume();
		shadowOf(screen).clickMenuItem(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(screen), texts(screen).contains("All categories\nHidden channels\nNo hidden channels\nRange\nServer default"));
		filters.pause().stop();
		mController.resume();
		assertTrue(TestSupport.waitFor(() -> titles(activity).contains("Dam Square")));
	}

	/** Opens the categories dialog of the filters screen and taps the given rows. */
	private static AlertDialog categoriesDialog(SpotlightFiltersActivity screen, int... rows) {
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
		SpotlightFilterManager.getInstance().excludeChannel("deals", "Deals $1", 1);
		SpotlightFiltersActivity screen = Robolectric.buildActivity(SpotlightFiltersActivity.class, new Intent()).setup().get();
		assertTrue(texts(screen), texts(screen).contains("Hidden channels\nDeals $1"));
		// A declared default value is the first value.
		HiddenChannelsPreference declared = new HiddenChannelsPreference(screen, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.key, "hidden.declared")
				.addAttribute(android.R.attr.defaultValue, "{\"name\":\"tram\",\"title\":\"Tram Tours\",\"categoryId\":4}").build());
		screen.getPreferenceScreen().addPreference(declared);
		assertEquals("Tram Tours", declared.getSummary().toString());

		// A cancelled dialog saves nothing.
		MultipleChoiceListPreference categories = (MultipleChoiceListPreference) screen.findPreference("spotlight.filters.categories");
		categoriesDialog(screen, 1).cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(categories.getValue());
		assertTrue(texts(screen), texts(screen).contains("Categories\nAll categories"));
		categoriesDialog(screen, 1).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", categories.getValue());
		// A value set afterwards is what the summary and the next dialog show: Events (5) alone.
		categories.setValue("5");
		assertEquals("Events", categories.getSummary().toString());
		categoriesDialog(screen).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5", categories.getValue());
	}

	@Test
	public void detailsFlingToTheNextItemAndLaunchItsChannelOnThatPoi() {
		SpotlightActivity activity = nearby();
		((ListView) activity.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.spotlightInfo).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("amsterdam_sights:1", intent.getStringExtra("itemId"));
		POIDetailsActivity details = TestSupport.launch(intent);
		assertTrue(TestSupport.waitFor(() -> texts(details).contains("Dam Square\nDemo City Guides\n0m\nThe heart of the city")
				&& texts(details).contains("Amsterdam Sights\nDemo City Guides\nSights, sounds and stories around the Dam\nFree")));

		long t = SystemClock.uptimeMillis();
		details.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		details.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 250, 0));
		details.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
		assertTrue(TestSupport.waitFor(() -> texts(details).startsWith("Square Concert") && texts(details).contains("City Events")));

		details.findViewById(R.id.launch_area).performClick();
		Intent launch = TestSupport.nextStarted(details);
		assertEquals(OneChannel3DActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("city_events:2", launch.getStringExtra("poiId"));
		assertTrue(launch.getBooleanExtra("dontOpenFilters", false));
	}

	@Test
	public void savedSpotShowsUnderSpotsAndOpensItsDetails() {
		TestSupport.allowEmbeddedActivities();
		SpotlightActivity activity = nearby();
		contextMenu(activity, 1, "Save spot");
		activity.findViewById(R.id.toolbar_yours).performClick();
		FavoriteActivity favorites = TestSupport.launch(shadowOf(activity).getNextStartedActivity());
		((View) withText(favorites.getWindow().getDecorView(), "Spots").getParent()).performClick();
		assertTrue(TestSupport.waitFor(() -> texts(favorites).endsWith("Spots\n23m\nSquare Concert\nCity Events\n")));

		FavoritePOIActivity spots = (FavoritePOIActivity) favorites.getLocalActivityManager().getCurrentActivity();
		((ListView) spots.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.spotlightInfo).performClick();
		Intent intent = shadowOf(spots).getNextStartedActivity();
		assertEquals("city_events:2", intent.getStringExtra("itemId"));
		assertTrue(intent.getBooleanExtra("favoriteOnly", false));
	}

	@Test
	public void arViewInfoButtonAndSpotlightMapWithAMarkerPerItem() {
		SpotlightActivity activity = nearby();
		activity.findViewById(R.id.toolbar_ar).performClick();
		Spotlight3DActivity ar = TestSupport.launch(shadowOf(activity).getNextStartedActivity());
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
		map.mMapView.getController().setZoom(18);
		Set<Point> drawn = new HashSet<Point>();
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		map.mapOverlay.draw(new Canvas(bitmap) {
			@Override
			public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
				drawn.add(new Point(dst.centerX(), dst.centerY()));
			}
		}, map.mMapView, false);
		Set<Point> markers = new HashSet<Point>();
		for (POI poi : map.mPOIsContainer.getPOIs()) {
			Point p = map.mMapView.getProjection().toPixels(new GeoPoint((int) (poi.latitude * 1E6), (int) (poi.longitude * 1E6)), new Point());
			markers.add(new Point(p.x + 1, p.y + 1));
		}
		assertEquals(5, markers.size());
		assertTrue(drawn.containsAll(markers));

		// The map's own position follows the device.
		TestSupport.setLocation(52.38, 4.90);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(52380000, map.mLocation.getLatitudeE6());
	}

	@Test
	public void noFixNoConnectionAndReloginAfterAnExpiredToken() throws InterruptedException {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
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
		assertTrue(TestSupport.waitFor(() -> toast().contains(activity.getString(R.string.error_no_connection))));
		// This server's tokens live two seconds
		System.setProperty("stubserver.tokenLifetime", "2");
		mServer = StubServer.start();
		System.clearProperty("stubserver.tokenLifetime");

		// Error 45, an expired token: the token is dropped, the stored user logs in again and the list reloads.
		TestSupport.login("alice", "secret");
		UserManager users = new UserManager(activity);
		String expired = users.getToken();
		Thread.sleep(2500);
		activity.findViewById(R.id.toolbar_refresh).performClick();
		assertTrue(TestSupport.waitFor(() -> users.getToken() != null && !expired.equals(users.getToken())
				&& titles(activity).contains("Dam Square")));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void filterSelectionAndProviderQueries() {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		SpotlightManager manager = SpotlightManager.getInstance();
		SpotlightFilterManager filters = SpotlightFilterManager.getInstance();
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
		assertEquals(List.of("-1", "a:1", "b:1"), uids(manager.getMainCursor()));

		prefs().putBoolean("spotlight.filters.paid", false).commit();
		assertEquals(List.of("a:1"), uids(manager.getFilteredCursor()));
		prefs().putBoolean("spotlight.filters.paid", true).putString("spotlight.filters.categories", "3").commit();
		assertEquals(List.of("b:1"), uids(manager.getFilteredCursor()));
		prefs().putString("spotlight.filters.categories", "0,2,3").commit();
		filters.excludeChannel("c's", "C", 2);
		filters.excludeChannel("a", "A", 2);
		assertEquals("c's,a", filters.getExcludedChannelsAsList());
		assertEquals(List.of("b:1"), uids(manager.getFilteredCursor()));
		assertTrue(manager.newDataExist());
		assertFalse(manager.newDataExist());

		manager.setSpotlightFavorite("c:1", true);
		assertEquals(List.of("c:1"), uids(manager.getSpotlightFavorites()));
		Cursor one = resolver.query(NorvatixProvider.SPOTLIGHTS_CONTENT_URI.buildUpon().appendQueryParameter("limit", "1,1").build(),
				new String[] { "UID" }, null, null, null);
		assertEquals(List.of("a:1"), uids(one));
		try {
			resolver.query(NorvatixProvider.SPOTLIGHTS_CONTENT_URI, new String[] { "uid" }, null, null, null);
			throw new AssertionError("column names are not projections");
		} catch (IllegalArgumentException expected) {
		}
	}

	private static android.content.SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	private static List<String> uids(Cursor cursor) {
		List<String> uids = new ArrayList<String>();
		while (cursor.moveToNext()) {
			uids.add(cursor.getString(cursor.getColumnIndex("uid")));
		}
		cursor.close();
		return uids;
	}
}
