/*
 * Covers usage events, the restore point and the upgrade receiver, each run from a new process
 * with the server and the test location in place. The focus test moves the main looper's clock by
 * hand and reads the posted bodies from the server's event record. The restore test writes the
 * preference that an earlier process would have left and then starts another process. The upgrade
 * test finds the receiver named in the manifest and calls it directly.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.norvatix.data.POI;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.event.EventsManager;

import stubserver.StubServer;

/** J43 usage events, J44 the restore point after a process restart, and the upgrade receiver. */
@RunWith(RobolectricTestRunner.class)
public class EventsManagerTest {

	private StubServer mServer;
	private Application mApp;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		TestSupport.newProcess();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		mApp = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void focusEventsArePostedAfterThePostInterval() {
		assertTrue(EventsManager.getInstance().isActive());
		ChannelHandler handler = ChannelManager.getChannelManager(mApp).channelHandler;
		// A channel taken from the manager is made current, so the focus event can carry its name.
		handler.setCurrentChannel(ChannelManager.getChannelManager(mApp).getChannel("amsterdam_sights").channel);
		POI poi = new POI();
		poi.id = "poi-1";
		poi.geodistance = 120;
		handler.setFocus(poi);
		// 29 seconds of simulated time must post nothing; one more second, 30 in all, reaches the
		// interval and the event goes out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertTrue(mServer.events().isEmpty());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The post reaches the server after the timer fires, so the test waits for it to be
		// recorded.
		assertTrue(TestSupport.waitFor(() -> !mServer.events().isEmpty()));
		String posted = mServer.events().get(0);
		// The body must carry code 40 and the channel and POI set above.
		assertTrue(posted, posted.contains("\"code\":40") && posted.contains("\"channelName\":\"amsterdam_sights\"")
				&& posted.contains("\"poiId\":\"poi-1\""));
	}

	@Test
	public void newProcessResumesTheLastChannel() {
		// The restore point the last process saved with its current channel (DeepLinkTest sees it saved)
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("restorepoint.channelname", "museum_pass").commit();
		// The manager of the next process brings back the saved channel, but not at once, so the
		// check that follows waits.
		TestSupport.newProcess();
		ChannelHandler restored = ChannelManager.getChannelManager(mApp).channelHandler;
		assertTrue(TestSupport.waitFor(() -> restored.getCurrentChannel() != null));
		assertEquals("museum_pass", restored.getCurrentChannel().name);
	}

	@Test
	public void packageReplacedMarksCachedListsStale() throws Exception {
		ChannelManager manager = ChannelManager.getChannelManager(mApp);
		// Cleared first, so that the true value read later can only come from the receiver.
		manager.setCachedChannelsNeedUpdate(false);
		assertFalse(manager.cachedChannelsNeedUpdate());
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.norvatix"));
		// Robolectric registers manifest receivers without their data scheme, so the receiver the
		// manifest names gets the broadcast directly
		List<ResolveInfo> receivers = mApp.getPackageManager().queryBroadcastReceivers(replaced, 0);
		// Exactly one receiver must match the replaced-package intent.
		assertEquals(1, receivers.size());
		((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(mApp, replaced);
		assertTrue(manager.cachedChannelsNeedUpdate());
		// The featured list's update time is reset to 0; the default of -1 tells a missing key
		// apart from a reset one.
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(mApp).getLong("PREFS_UPDATE_TIME_FEATURED", -1));
	}
}
