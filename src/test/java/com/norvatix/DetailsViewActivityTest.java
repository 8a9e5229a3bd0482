/*
 * Checks the screens that show web pages and media. They are the about page opened from the
 * gallery menu, the link routing in the details view's WebViewClient and the plain web view
 * screen. They also include the video and audio players and the inline AudioView. Robolectric's
 * shadows of WebView, VideoView and MediaPlayer let the tests read the last loaded URL, fire
 * listeners by hand and inspect player states. For audio, ShadowMediaPlayer.addMediaInfo registers
 * the clip's length before a player prepares it, and the displayed duration comes from that value.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.norvatix.data.channel.ChannelManager;
import com.norvatix.ui.AudioView;

import stubserver.StubServer;

/** J39 About, J18 the web details view and WebviewActivity, J16 video and J17 audio. */
@RunWith(RobolectricTestRunner.class)
public class DetailsViewActivityTest {

	private static final String AUDIO = "http://m.server.example/media/dam.wav";
	private static final String VIDEO = "http://m.server.example/media/dam.mp4";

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

	/**
	 * Opens the details view with the URL extra and returns the launched activity.
	 */
	private DetailsViewActivity open(String url) {
		Intent intent = new Intent(mApp, DetailsViewActivity.class).putExtra(DetailsViewActivity.EXTRAS_URL_TO_OPEN, url);
		return TestSupport.launch(intent);
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webview);
	}

	@Test
	public void aboutPageLoadsFromTheServer() {
		TestSupport.allowEmbeddedActivities();
		ChannelGallery gallery = Robolectric.buildActivity(ChannelGallery.class).setup().get();
		// Menu.FIRST + 3 is the gallery menu entry that opens the about page.
		shadowOf(gallery).clickMenuItem(Menu.FIRST + 3);
		Activity details = TestSupport.launch(shadowOf(gallery).getNextStartedActivity());
		String loaded = shadowOf(webView(details)).getLastLoadedUrl();
		// Only the start and the end of the URL are fixed, so the query parameters between them
		// are not checked.
		assertTrue(loaded, loaded.startsWith("http://api.example:5984/terms/ZH-CN/about.html?"));
		assertTrue(loaded, loaded.endsWith("&versionstring=0.1.1&version=0.1"));
	}

	@Test
	public void pageLinksOpenMediaChannelsAndTheApp() {
		DetailsViewActivity details = open("http://m.server.example/media/dam.html");
		WebView web = webView(details);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// Ordinary http pages return false, which leaves loading them to the web view itself.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://m.server.example/media/menu.html"));
		assertTrue(client.shouldOverrideUrlLoading(web, "video://m.server.example/media/dam.mp4"));
		Intent video = shadowOf(details).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(VIDEO, video.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(web, "audio://m.server.example/media/dam.wav"));
		Intent audio = shadowOf(details).getNextStartedActivity();
		assertEquals(AudioActivity.class.getName(), audio.getComponent().getClassName());
		assertEquals(AUDIO, audio.getDataString());

		// A channel link makes that channel current with the link's filters and closes the page
		assertTrue(client.shouldOverrideUrlLoading(web, "http://m.channelhost.example/open/amsterdam_food?radius=700"));
		// The page closes only after the channel switch, which can happen later, so the test waits
		// on isFinishing before checking the channel.
		assertTrue(TestSupport.waitFor(details::isFinishing));
		assertEquals("amsterdam_food", ChannelManager.getChannelManager(mApp).channelHandler.getCurrentChannel().name);
		assertEquals(700, ChannelManager.getChannelManager(mApp).channelHandler.getCurrentChannel().scope);

		// The back-to-app page closes the screen
		details = open("http://m.server.example/media/tower.html");
		// Firing onPageFinished by hand for the back-to-app page closes the screen at once, with
		// no wait needed.
		shadowOf(webView(details)).getWebViewClient().onPageFinished(webView(details), "http://m.channelhost.example/media/getbacktoapp.html");
		assertTrue(details.isFinishing());

		WebviewActivity plain = TestSupport.launch(new Intent(mApp, WebviewActivity.class).putExtra(WebviewActivity.EXTRAS_URL, VIDEO));
		// The plain screen's content holds a WebView as its first child, loaded with the URL
		// extra.
		assertEquals(VIDEO, shadowOf((WebView) ((android.view.ViewGroup) plain.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());
	}

	@Test
	public void videoPlaysUntilItEnds() {
		VideoActivity activity = TestSupport.launch(new Intent(mApp, VideoActivity.class).setData(Uri.parse(VIDEO)));
		VideoView video = (VideoView) activity.findViewById(R.id.video);
		assertEquals(VIDEO, shadowOf(video).getVideoURIString());
		// The video is playing right after launch, before prepared is reported.
		assertTrue(video.isPlaying());
		// Both listeners are fired by hand with null players; completion must finish the activity.
		shadowOf(video).getOnPreparedListener().onPrepared(null);
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void audioPlaysInItsScreenAndInline() {
		// 125000 ms is 2 minutes 5 seconds, which the screen shows as 02:05 once the player is
		// prepared.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(125000, 0));
		ActivityController<AudioActivity> controller = Robolectric.buildActivity(AudioActivity.class, new Intent(mApp, AudioActivity.class).setData(Uri.parse(AUDIO))).setup();
		AudioActivity activity = controller.get();
		// The play button becomes visible only after preparation, so the duration text can be
		// checked right after.
		assertTrue(TestSupport.waitFor(() -> activity.findViewById(R.id.btnPlay).getVisibility() == View.VISIBLE));
		assertTrue(TestSupport.visibleTexts(activity.getWindow().getDecorView()).contains("02:05"));
		activity.findViewById(R.id.btnPlay).performClick();

		// Leaving the screen releases its player; coming back plays a new one
		MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
		// Pausing and stopping must release the player, which the shadow reports as END.
		controller.pause().stop();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// Coming back creates a fresh player; the field is read again each time, so the released
		// one is never checked.
		controller.restart().resume();
		assertTrue(TestSupport.waitFor(() -> ReflectionHelpers.getField(activity, "mediaPlayer") != null));
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(activity, "mediaPlayer")).isPlaying());

		// The inline view plays the same clip without a player screen and shows the same duration.
		AudioView inline = new AudioView(activity, null);
		inline.play(new Intent(Intent.ACTION_VIEW, Uri.parse(AUDIO)));
		assertTrue(TestSupport.waitFor(() -> TestSupport.visibleTexts(inline).contains("02:05")));

		// A source that cannot be prepared shows the error, and OK closes the player
		AudioActivity broken = TestSupport.launch(new Intent(mApp, AudioActivity.class).setData(Uri.parse("http://m.server.example/media/none.wav")));
		// This source has no registered media info, so the failure shows up as an alert dialog.
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work that the OK click posted before the test checks
		// that the screen finished.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(broken.isFinishing());
	}

	@Test
	public void theInlinePlayerReleasesEachTrackItLeaves() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(125000, 0));
		// Hosted in a bare activity, with no player screen around it.
		AudioView inline = new AudioView(Robolectric.buildActivity(Activity.class).setup().get(), null);
		inline.play(new Intent(Intent.ACTION_VIEW, Uri.parse(AUDIO)));
		assertTrue(TestSupport.waitFor(() -> ReflectionHelpers.getField(inline, "mediaPlayer") != null));
		MediaPlayer first = ReflectionHelpers.getField(inline, "mediaPlayer");

		// Played again, then closed
		inline.play(new Intent(Intent.ACTION_VIEW, Uri.parse(AUDIO)));
		// play replaces the player later, so the test waits for a field that is both new and
		// non-null.
		assertTrue(TestSupport.waitFor(() -> ReflectionHelpers.getField(inline, "mediaPlayer") != first
				&& ReflectionHelpers.getField(inline, "mediaPlayer") != null));
		// The first player must already be released once the second one has taken its place.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		MediaPlayer second = ReflectionHelpers.getField(inline, "mediaPlayer");
		inline.findViewById(R.id.btnClose).performClick();
		// Close releases the current player as well.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
	}
}
