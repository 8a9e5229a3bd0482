/*
 * Walks through the favourites hub on a tall screen. A channel is added from a gallery row's
 * context menu, then found under Yours and removed. The hub is opened with a named tab and a saved
 * previous view, the Purchased tab is checked for a user who bought nothing, and a channel spot is
 * dragged while its icon loads. longPressAndPick drives the context menus, which appear as alert
 * dialogs, and the ChannelGalleryTest helpers find rows and texts. Each test starts from a new
 * process with the server, embedded activities and the test location in place.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.norvatix.data.channel.ChannelManager;

import com.norvatix.data.ImageCache;
import com.norvatix.data.channel.Channel;
import com.norvatix.ui.ChannelSpot;

import stubserver.StubServer;

/**
 * Favourites (J21, J24): a channel added from a gallery list shows in the hub's Yours tab and leaves
 * it again; the Purchased tab lists what the signed-in user bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h1200dp")
public class FavoriteActivityTest {

	private StubServer mServer;

	@Before
	public void setUp() {
		TestSupport.newProcess();
		mServer = StubServer.start();
		TestSupport.allowEmbeddedActivities();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Holds the row of a list long and picks an entry of the context menu that comes up. */
	private static void longPressAndPick(View root, String title, String entry) {
		// Reset so that the dialog read below is the one this long press raised, not one left by
		// an earlier press.
		ShadowAlertDialog.reset();
		ChannelGalleryTest.row(root, title).findViewById(R.id.info_area).performLongClick();
		// A condition that is always true only gives the pending work a chance to run, so the menu
		// can appear.
		TestSupport.waitFor(() -> true);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull("no context menu", menu);
		ListView items = menu.getListView();
		// Entries are matched by their text; the first match is clicked and the method returns.
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (entry.equals(items.getAdapter().getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				TestSupport.waitFor(() -> true);
				return;
			}
		}
		// Reached only when no entry has that text.
		throw new AssertionError("no " + entry + " in the context menu");
	}

	@Test
	public void aChannelAddedFromAListShowsInYoursUntilRemoved() {
		ChannelGallery gallery = Robolectric.buildActivity(ChannelGallery.class).setup().get();
		View galleryRoot = gallery.getWindow().getDecorView();
		ChannelGalleryTest.waitForText(galleryRoot, "Amsterdam Food");
		// The featured list embedded in the gallery is the activity that starts the next screen.
		Activity featured = gallery.getCurrentActivity();
		longPressAndPick(galleryRoot, "Amsterdam Food", "Add to favorites");
		// Adding a favourite moves on to the favourites hub.
		Intent next = TestSupport.nextStarted(featured);
		assertEquals(FavoriteActivity.class.getName(), next.getComponent().getClassName());

		// A bookmarked channel offers a problem report by mail.
		longPressAndPick(galleryRoot, "Amsterdam Food", "Report a problem");
		// The report arrives as a chooser whose EXTRA_INTENT holds the mail intent.
		Intent mail = shadowOf(featured).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@norvatix.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Amsterdam Food"));

		FavoriteActivity hub = TestSupport.launch(next);
		View root = hub.getWindow().getDecorView();
		String yours = ChannelGalleryTest.waitForText(root, "Amsterdam Food");
		// The Yours row also shows the channel's description.
		assertTrue(yours, yours.contains("Where to eat near you"));
		longPressAndPick(root, "Amsterdam Food", "Remove from favorites");
		// After removal the row is gone from the list.
		assertNull(TestSupport.find(root, "Amsterdam Food"));
	}

	@Test
	public void aLaunchThatNamesATabAndAPreviousViewOpensThem() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FavoriteActivity.class)
				.putExtra(FavoriteActivity.TAB_TO_OPEN, FavoriteActivity.CHANNEL_LIST_POIS)
				.putExtra(FavoriteActivity.PREVIOUS_VIEW, ChannelManager.ChannelView.AR);
		ActivityController<FavoriteActivity> hub = Robolectric.buildActivity(FavoriteActivity.class, intent).setup();
		// The tab extra opens the spots list.
		assertTrue(hub.get().getCurrentActivity() instanceof FavoritePOIActivity);
		Bundle state = new Bundle();
		hub.saveInstanceState(state);
		// The previous view is saved in the state as the enum's name, "AR".
		assertEquals("AR", state.getString(FavoriteActivity.PREVIOUS_VIEW));
	}

	@Test
	public void purchasedIsEmptyForAUserWhoBoughtNothing() {
		assertEquals(0, TestSupport.login("alice", "secret"));

		FavoriteActivity hub = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		View root = hub.getWindow().getDecorView();
		ChannelGalleryTest.tap(root, "Purchased");
		assertTrue(hub.getCurrentActivity() instanceof PurchasedListActivity);
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		// With no purchases, a toast says so and the list stays empty.
		assertEquals("No channels found.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((PurchasedListActivity) hub.getCurrentActivity()).getListView().getCount());

		// Tapping a tab label swaps the hub's current embedded activity.
		ChannelGalleryTest.tap(root, "Spots");
		assertTrue(hub.getCurrentActivity() instanceof FavoritePOIActivity);
	}

	/** A spot moved on to a channel whose icon is still loading hands on no icon when dragged. */
	@Test
	public void aSpotDraggedWhileItsIconLoadsHandsOnNoOtherIcon() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The first channel's icon starts downloading before the spot moves on.
		ImageCache.getImageCache(host).downloadChannelImage("amsterdam_sights", "icon.png");
		Channel sights = new Channel();
		sights.name = "amsterdam_sights";
		Channel food = new Channel();
		food.name = "amsterdam_food";
		ChannelSpot from = new ChannelSpot(host);
		ChannelSpot to = new ChannelSpot(host);
		from.setChannel(sights, null);
		// The spot is moved to a second channel while the first channel's icon is still loading.
		from.setChannel(food, null);
		// The drop hands the spot's channel on to the target spot.
		from.onDropCompleted(to, true);
		// The target's icon stays hidden rather than showing the first channel's icon.
		assertEquals(View.INVISIBLE, to.getChildAt(0).getVisibility());
		assertTrue(TestSupport.waitForTasks());
		// Once all tasks have settled, the target's own icon shows.
		assertEquals(View.VISIBLE, to.getChildAt(0).getVisibility());
	}
}
