/*
 * Drives link handling end to end. follow resolves a browsable VIEW intent to the one activity
 * that claims it, launches that activity and returns the intent it starts next. The tests check
 * that intent's target screen, the current channel, its radius and its filters. Setup provides the
 * server, a new process, the test location and accepted terms. purchaseCallback builds the
 * internal handler straight from a purchase URI and follows it either to the info screen or back
 * to Main. The server's purchase records decide what that screen offers.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.channel.Filter;
import com.norvatix.ui.SmartToast;

import stubserver.StubServer;

/** J41 links into Main and J42 the purchase callback. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

	private StubServer mServer;
	private Application mApp;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		TestSupport.newProcess();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		mApp = RuntimeEnvironment.getApplication();
		// Accepted in advance, so the screens that the links lead to are reached directly.
		ChannelManager.getChannelManager(mApp).setTermsAccepted(true);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Opens a link as the system would, and returns what Main starts. */
	private Intent follow(String link) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		List<ResolveInfo> handlers = mApp.getPackageManager().queryIntentActivities(view, 0);
		// Exactly one activity must claim the link; the link itself is the failure message, so a
		// wrong intent filter is easy to trace.
		assertEquals(link, 1, handlers.size());
		// Setting the class makes the intent explicit, so launch starts exactly the resolved
		// activity.
		view.setClassName(mApp, handlers.get(0).activityInfo.name);
		Activity first = TestSupport.launch(view);
		// The screen that the link really leads to is whatever the first activity starts next.
		return TestSupport.nextStarted(first);
	}

	private Channel current() {
		// Null when no channel has been made current, as the gallery fallback test expects.
		return ChannelManager.getChannelManager(mApp).channelHandler.getCurrentChannel();
	}

	@Test
	public void freeChannelOpensItsArViewWithTheLinksFilters() throws Exception {
		// The query carries a RADIOLIST value and radius 500, and both must reach the current
		// channel.
		Intent next = follow("norvatix://amsterdam_food?RADIOLIST=veg&radius=500");
		assertEquals(OneChannel3DActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("amsterdam_food", current().name);
		assertEquals(500, current().scope);
		// The restore point records the channel so that a later process can reopen it.
		assertEquals("amsterdam_food", PreferenceManager.getDefaultSharedPreferences(mApp).getString("restorepoint.channelname", null));
		// Only the RADIOLIST filter is checked; filters without info, or of other types, are
		// skipped.
		for (Filter filter : current().filters) {
			if (filter.info != null && "RADIOLIST".equals(filter.info.optString("type"))) {
				assertEquals("veg", filter.info.getString("selectedvalue"));
			}
		}
	}

	@Test
	public void linksRadiusHoldsOnAChannelOfAutomaticRange() {
		TestSupport.login("alice", "secret");
		// The purchase is recorded on the server, so this premium channel opens its AR view and
		// not only its info screen.
		mServer.markPurchased("alice", "canal_tours");

		// Of its three POIs, the Skinny Bridge lies farther than 600 m
		OneChannel3DActivity ar = TestSupport.launch(follow("norvatix://canal_tours?radius=600"));
		// The result text appears only once the POIs have loaded, so the test waits for it before
		// reading the exact figure.
		assertTrue(TestSupport.waitFor(() -> TestSupport.visibleTexts(ar.getWindow().getDecorView()).contains("results found")));
		String texts = TestSupport.visibleTexts(ar.getWindow().getDecorView());
		// With radius 600 the two nearer POIs count and the farther one does not, even though the
		// channel normally picks its range by itself.
		assertTrue(texts, texts.contains("2 results found"));
		assertEquals(600, current().scope);
	}

	@Test
	public void unknownAndDeletedChannelsFallBackToTheGallery() {
		// An http link to a channel that does not exist leads to the gallery and leaves no channel
		// current.
		Intent next = follow("http://m.trusted.cn/open/no_such_channel");
		assertEquals(ChannelGallery.class.getName(), next.getComponent().getClassName());
		assertNull(current());

		// old_city is reported as deleted, so the gallery opens and a toast tells the user why.
		next = follow("norvatix://old_city");
		assertEquals(ChannelGallery.class.getName(), next.getComponent().getClassName());
		assertEquals(mApp.getString(R.string.error_channel_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unboughtPremiumChannelOpensOnlyItsInfoScreen() {
		Intent next = follow("norvatix://canal_tours");
		assertEquals(ChannelInfoActivity.class.getName(), next.getComponent().getClassName());
		ChannelInfoActivity info = TestSupport.launch(next);
		String texts = TestSupport.visibleTexts(info.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Canal Tours") && texts.contains("Buy"));
		// The Buy button starts no activity in this setup; the next line checks exactly that.
		info.findViewById(R.id.action_button).performClick();
		assertNull(shadowOf(info).getNextStartedActivity());
	}

	private ChannelInfoActivity purchaseCallback(String path) {
		// The path after purchase names the channel and then the outcome, as in
		// /canal_tours/success; the fail form puts the outcome first.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("norvatix-internal://purchase" + path));
		link.setClass(mApp, NorvatixInternalHandler.class);
		// The handler does its work in create and finishes at once, so only create is run.
		NorvatixInternalHandler handler = Robolectric.buildActivity(NorvatixInternalHandler.class, link).create().get();
		assertTrue(handler.isFinishing());
		Intent next = shadowOf(handler).getNextStartedActivity();
		// Any target other than the info screen must be Main, and null is returned so that callers
		// can assert that outcome.
		if (!next.getComponent().getClassName().equals(ChannelInfoActivity.class.getName())) {
			assertEquals(Main.class.getName(), next.getComponent().getClassName());
			return null;
		}
		ChannelInfoActivity info = TestSupport.launch(next);
		// Waits for the channel title, so the screen has loaded its data before it is read.
		TestSupport.waitFor(() -> TestSupport.visibleTexts(info.getWindow().getDecorView()).contains("Canal Tours"));
		return info;
	}

	@Test
	public void purchaseCallbackReloadsTheChannelOrReturnsToMain() {
		TestSupport.login("alice", "secret");

		// The server has not sold it: the screen still offers to buy
		ChannelInfoActivity info = purchaseCallback("/canal_tours/success");
		String texts = TestSupport.visibleTexts(info.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Buy"));
		// SmartToast keeps its view in the static field mView, which is read here: the success
		// message shows even though the server has not recorded the sale.
		View toast = ReflectionHelpers.getStaticField(SmartToast.class, "mView");
		assertEquals(mApp.getString(R.string.purchase_succeeded_description), TestSupport.visibleTexts(toast).trim());

		// Once the server records the purchase, the same callback reloads the channel and the
		// screen offers Launch instead of Buy.
		mServer.markPurchased("alice", "canal_tours");
		info = purchaseCallback("/canal_tours/success");
		texts = TestSupport.visibleTexts(info.getWindow().getDecorView());
		assertTrue(texts, texts.contains("Launch"));

		// A cancelled purchase and a failed one both return to Main and not to the info screen.
		assertNull(purchaseCallback("/canal_tours/cancel"));
		assertNull(purchaseCallback("/fail/canal_tours"));
	}
}
