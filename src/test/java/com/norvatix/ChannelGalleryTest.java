/*
 * Drives the channel gallery under Robolectric against a stub server that is started for each
 * test, with location set and embedded tab activities allowed. Helpers find views by visible text,
 * tap them through whichever parent handles the tap, and wait for the screen and background tasks
 * before reading every visible text. The tests cover the featured, nearby, popular, category and
 * search tabs, opening free and premium channels, back navigation and the options menu. Channel
 * status rules and ChannelManager refresh results are checked directly.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelHelper;
import com.norvatix.data.channel.ChannelManager;

import stubserver.StubServer;

/**
 * The channel gallery (J1-J9): its tabs and subsections fill their lists from the server, and a row
 * opens a channel or its info.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class ChannelGalleryTest {

	private StubServer mServer;
	/**
	 * Kept so tests can deliver new intents and pause the gallery.
	 */
	private ActivityController<ChannelGallery> mController;
	private ChannelGallery mGallery;

	@Before
	public void setUp() {
		TestSupport.newProcess();
		// The server is up and the location is set before the gallery is built, because the first
		// tab loads its list as soon as the gallery starts.
		mServer = StubServer.start();
		TestSupport.allowEmbeddedActivities();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		// setup takes the activity through create, start and resume, so tab activities already
		// exist when a test begins.
		mController = Robolectric.buildActivity(ChannelGallery.class).setup();
		mGallery = mController.get();
	}

	@After
	public void tearDown() {
		// Only the server is stopped; the gallery is not destroyed here.
		mServer.stop();
	}

	/** Taps the text where it listens for taps: itself or the nearest parent that does. */
	static void tap(View root, String text) {
		View view = TestSupport.find(root, text);
		assertNotNull("no " + text + " in:\n" + TestSupport.visibleTexts(root), view);
		// Climbs to the first view with a click listener, a CompoundButton, or a direct ListView
		// child. A ListView row is clicked through its list.
		while (!view.hasOnClickListeners() && !(view instanceof CompoundButton)
				&& !(view.getParent() instanceof ListView)) {
			view = (View) view.getParent();
		}
		if (view.getParent() instanceof ListView) {
			ListView list = (ListView) view.getParent();
			int position = list.getPositionForView(view);
			// Position and id come from the list, so the item listener gets the same arguments a
			// real tap would give.
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		TestSupport.waitFor(() -> true);
	}

	/** The row of the list showing a channel title. */
	static View row(View root, String title) {
		View view = TestSupport.find(root, title);
		assertNotNull("no row " + title + " in:\n" + TestSupport.visibleTexts(root), view);
		// Climbs from the title text to the row, whose launch and info areas the tests click.
		while (view.getId() != R.id.channel_list_item) {
			view = (View) view.getParent();
		}
		return view;
	}

	private View screen() {
		// The gallery's decor view contains the tab frame, so texts of embedded tab activities are
		// found here too.
		return mGallery.getWindow().getDecorView();
	}

	/**
	 * Waits until the screen shows the text (or the time runs out) and the list's task has added its
	 * other channels, which arrive one at a time, and returns what it shows.
	 */
	static String waitForText(View root, String text) {
		TestSupport.waitFor(() -> TestSupport.find(root, text) != null);
		TestSupport.waitForTasks();
		return TestSupport.visibleTexts(root);
	}

	@Test
	public void featuredSubsectionsShowTheirOwnChannels() {
		// The first tab starts on its all subsection, which lists both free and paid channels.
		String all = waitForText(screen(), "Canal Tours");
		assertTrue(all, all.contains("Amsterdam Sights") && all.contains("City Events") && all.contains("USD0.99"));
		assertFalse(all, all.contains("Bike Rental"));

		// A subsection tap reloads the list with that subsection's channels only.
		tap(screen(), "Free");
		String free = waitForText(screen(), "Amsterdam Sights");
		assertTrue(free, free.contains("Museum Pass") && free.contains("City Events"));
		assertFalse(free, free.contains("Canal Tours"));

		tap(screen(), "Paid");
		String paid = waitForText(screen(), "Canal Tours");
		assertFalse(paid, paid.contains("Amsterdam Sights"));
	}

	@Test
	public void nearbyListsByTheFixAndPopularByPopularity() {
		waitForText(screen(), "Canal Tours");
		tap(screen(), "Nearby");
		String nearby = waitForText(screen(), "City Events");
		// Sorted by the distance the server reckons from the fix sent: City Events lies nearer than Food.
		assertTrue(nearby, nearby.indexOf("City Events") < nearby.indexOf("Amsterdam Food"));
		// A subsection of the nearby tab filters in the same way as on the featured tab.
		tap(screen(), "Paid");
		String paid = waitForText(screen(), "Canal Tours");
		assertFalse(paid, paid.contains("Amsterdam Sights"));

		tap(screen(), "Popular");
		String popular = waitForText(screen(), "Bike Rental");
		assertTrue(popular, popular.indexOf("Amsterdam Sights") < popular.indexOf("Amsterdam Food")
				&& popular.indexOf("Amsterdam Food") < popular.indexOf("Bike Rental"));
	}

	@Test
	public void refreshedCategoriesOpenTheirChannels() {
		tap(screen(), "Categories");
		// The refresh item is clicked while the categories tab is current.
		shadowOf(mGallery).clickMenuItem(MENU_REFRESH);
		String categories = waitForText(screen(), "Culture");
		assertTrue(categories, categories.contains("Food & drink") && categories.contains("Transport"));

		tap(screen(), "Culture");
		// The category list is an embedded activity, so it, not the gallery, is the one that
		// starts the next screen.
		Intent next = TestSupport.nextStarted(mGallery.getCurrentActivity());
		assertEquals(CategoryChannelsListActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric records started intents without running them, so the next screen is launched
		// by hand.
		Activity category = TestSupport.launch(next);
		View root = category.getWindow().getDecorView();
		String channels = waitForText(root, "Museum Pass");
		assertTrue(channels, channels.contains("Amsterdam Sights"));
		assertFalse(channels, channels.contains("Amsterdam Food") || channels.contains("Old City Walk"));
		// The title is the name of the category that was tapped.
		assertEquals("Culture", category.getTitle().toString());
	}

	@Test
	public void searchShowsMatchesOrTheNoResultsToast() throws IOException {
		tap(screen(), "Search");
		SearchListActivity search = (SearchListActivity) mGallery.getCurrentActivity();
		AutoCompleteTextView query = (AutoCompleteTextView) search.findViewById(R.id.input_search_query);
		// Go stays disabled while the query is empty.
		assertFalse(search.findViewById(R.id.button_go).isEnabled());
		// An empty query is ignored, also from the keyboard's search key.
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(TestSupport.waitForTasks());
		assertNull(ShadowToast.getLatestToast());
		assertEquals(0, search.getListView().getCount());

		query.setText("canal");
		// The go button and the keyboard's search key are both tried below.
		search.findViewById(R.id.button_go).performClick();
		String found = waitForText(screen(), "Canal Tours");
		assertFalse(found, found.contains("Amsterdam Sights"));

		query.setText("zeppelin");
		query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("No channels match your search.", ShadowToast.getTextOfLatestToast());
		// A search with no results also clears the earlier results.
		assertNull(TestSupport.find(screen(), "Canal Tours"));
		// The history is kept for the next start.
		mController.pause();
		// Newest query first, one per line, each line ending with a newline.
		assertEquals("zeppelin\ncanal\n", new String(Files.readAllBytes(
				new File(search.getFilesDir(), "searchhistory.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aFreeChannelOpensItsViewAnUnboughtPremiumOneDoesNot() {
		waitForText(screen(), "Canal Tours");
		Activity featured = mGallery.getCurrentActivity();
		// An unbought premium channel: the launch area only fetches the channel.
		row(screen(), "Canal Tours").findViewById(R.id.launch_area).performClick();
		// The channel is fetched first: nothing starts once that ends
		assertTrue(TestSupport.waitForTasks());
		assertNull(shadowOf(featured).getNextStartedActivity());

		// A free channel opens its 3D view and becomes the manager's current channel.
		row(screen(), "Amsterdam Sights").findViewById(R.id.launch_area).performClick();
		Intent next = TestSupport.nextStarted(featured);
		assertEquals(OneChannel3DActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("amsterdam_sights", ChannelManager.getChannelManager(featured).channelHandler.getCurrentChannel().name);
	}

	@Test
	public void infoOfAnUnboughtPremiumChannelShowsThePriceAndOpensNothing() {
		waitForText(screen(), "Canal Tours");
		Activity featured = mGallery.getCurrentActivity();
		// The info area starts the info screen, passing the channel's name as an extra.
		row(screen(), "Canal Tours").findViewById(R.id.info_area).performClick();
		Intent next = TestSupport.nextStarted(featured);
		assertEquals("canal_tours", next.getStringExtra(ChannelInfoActivity.EXTRAS_CHANNEL_NAME));
		Activity info = TestSupport.launch(next);
		View root = info.getWindow().getDecorView();
		String shown = waitForText(root, "Canal Tours");
		assertTrue(shown, shown.contains("USD0.99") && shown.contains("Demo Boats Ltd"));
		// Buy on an unbought premium channel starts nothing here.
		tap(root, "Buy");
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	@Test
	public void backFromTheGalleryReopensThePreviousView() {
		for (ChannelManager.ChannelView view : new ChannelManager.ChannelView[] { ChannelManager.ChannelView.AR,
				ChannelManager.ChannelView.MAP }) {
			// Delivers the previous view as if the gallery were opened again from that view.
			mController.newIntent(new Intent(mGallery, ChannelGallery.class)
					.putExtra(ChannelGallery.PREVIOUS_VIEW, view));
			mGallery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			Intent next = shadowOf(mGallery).getNextStartedActivity();
			// The action is the same for both views; only the activity it resolves to differs.
			assertEquals(ChannelGallery.OPEN_MAP, next.getAction());
			String target = view == ChannelManager.ChannelView.AR ? OneChannel3DActivity.class.getName()
					: OneChannelMapActivity.class.getName();
			assertEquals(target, mGallery.getPackageManager().resolveActivity(next, 0).activityInfo.name);
		}
	}

	@Test
	public void optionsMenuOpensItsScreens() {
		// Menu ids: one below the refresh item and three above it, in the order of the screens
		// listed next.
		int[] items = { MENU_REFRESH - 1, MENU_REFRESH + 1, MENU_REFRESH + 2, MENU_REFRESH + 3 };
		Class<?>[] screens = { FavoriteActivity.class, UserWelcomeActivity.class, DetailsViewActivity.class,
				SettingsActivity.class };
		for (int i = 0; i < items.length; i++) {
			shadowOf(mGallery).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(mGallery).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void channelRulesDecideWhatOpens() {
		Channel channel = new Channel();
		// Status 1 without a premium part counts as free; premium is free only once purchased.
		channel.status = 1;
		assertTrue(ChannelHelper.isFree(channel));
		channel.premium = new Channel.Premium();
		assertFalse(ChannelHelper.isFree(channel));
		channel.premium.purchased = true;
		assertTrue(ChannelHelper.isFree(channel));
		// Status 1 passes checkStatus with no toast; statuses 2 and 3 return true and show the
		// unavailable toast.
		assertFalse(ChannelHelper.checkStatus(mGallery, channel));
		assertNull(ShadowToast.getLatestToast());
		for (int deleted : new int[] { 2, 3 }) {
			channel.status = deleted;
			assertTrue(ChannelHelper.checkStatus(mGallery, channel));
			assertEquals("This channel is no longer available.", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void aFeaturedRefreshOfOneSubsectionKeepsTheOthers() {
		waitForText(screen(), "Canal Tours");
		ChannelManager manager = ChannelManager.getChannelManager(mGallery);
		// 0 means the refresh succeeded; only the free subsection is refetched and the callback
		// does nothing.
		assertEquals(0, manager.initializeFeaturedChannels((channel, channels) -> { }, "free"));
		assertEquals(names(manager.getFeaturedChannels("free", null, null)),
				"amsterdam_sights amsterdam_food museum_pass city_events ");
		assertEquals(names(manager.getFeaturedChannels("paid", null, null)), "canal_tours ");
		// Channels of the all subsection loaded earlier are still there after the free-only
		// refresh.
		assertTrue(names(manager.getFeaturedChannels("all", null, null)).contains("canal_tours"));
	}

	@Test
	public void aRefreshThatFailsLeavesTheListsDue() {
		waitForText(screen(), "Canal Tours");
		ChannelManager manager = ChannelManager.getChannelManager(mGallery);
		// A bookmark gives the favorites something to update.
		manager.addBookmark(manager.getFeaturedChannels("all", null, null).get(0));
		manager.setCachedChannelsNeedUpdate(true);
		// With the server down the refresh fails and returns -3, and both update flags must stay
		// set.
		mServer.stop();
		assertEquals(-3, manager.initializeFeaturedChannels((channel, channels) -> { }, "all"));
		manager.updateModifiedBookmarkChannels();
		assertTrue(manager.featuredNeedUpdate());
		assertTrue(manager.favoritesNeedUpdate());
	}

	private static String names(List<Channel> channels) {
		// Names are each followed by a space, so two channels give "a b ".
		StringBuilder out = new StringBuilder();
		for (Channel channel : channels) {
			out.append(channel.name).append(' ');
		}
		return out.toString();
	}

	/**
	 * The other menu items in optionsMenuOpensItsScreens are given relative to this one.
	 */
	private static final int MENU_REFRESH = android.view.Menu.FIRST + 1;
}
