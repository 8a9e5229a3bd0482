/*
 * Drives a channel's AR camera screen under Robolectric, with a StubServer started for each test.
 * Each test launches the screen through LoadNewChannelTask from a bare host activity and waits
 * until the result count appears. It then steers the screen with simulated compass readings, taps
 * on views found by their text, and menu key presses. Started screens are checked through the
 * intents the activities record, and dialogs through ShadowDialog's latest dialog. Timing rests on
 * two clocks: tick sleeps in real time and also advances the main looper's virtual time, while
 * TestSupport.waitFor polls until a condition holds or gives up.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.net.Uri;
import android.provider.MediaStore;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import java.io.File;
import android.hardware.Camera;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowSensor;

import com.norvatix.core.ARRenderer;
import com.norvatix.data.POI;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.channel.LoadNewChannelTask;
import com.norvatix.ui.dialog.AddFavoritesDialog;
import com.norvatix.ui.dialog.AutoTriggerDialog;
import com.norvatix.ui.dialog.BriefInfoDialog;
import com.norvatix.ui.dialog.ResolverDialog;
import com.norvatix.util.HttpManager;

import stubserver.StubServer;

/**
 * A channel in the AR camera view, opened as the gallery opens it, with the device a little south
 * of Dam Square and the server replacement up.
 */
@RunWith(RobolectricTestRunner.class)
public class OneChannel3DActivityTest {

	/**
	 * The device position given to TestSupport.setLocation. The detail tests expect these same
	 * values appended as lat and lon to a POI's web link.
	 */
	private static final double LAT = 52.3728;
	private static final double LON = 4.8922;

	/**
	 * Started before each test and stopped after it, so every test has a server of its own.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		// The accelerometer and magnetic sensors are added to the shadow SensorManager so that
		// getDefaultSensor in face finds them for the events it builds.
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		TestSupport.setLocation(LAT, LON);
		TestSupport.newProcess();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Opens a channel the way the gallery does and returns the AR view it starts, once POIs are in. */
	private OneChannel3DActivity open(String channel) {
		// A bare Activity acts as the gallery. LoadNewChannelTask starts its screen from this
		// host, and nextStarted reads that intent back.
		Activity gallery = Robolectric.buildActivity(Activity.class).setup().get();
		new LoadNewChannelTask(gallery, LoadNewChannelTask.ACTION_LAUNCH).execute(channel);
		// launch builds the AR screen from the recorded intent, so the screen goes through its
		// normal creation.
		OneChannel3DActivity ar = TestSupport.launch(TestSupport.nextStarted(gallery));
		// Only "results found" is awaited, not a count, because the count differs by channel and
		// filter. The assertion fails the test if waitFor gives up before the POIs arrive.
		assertTrue(TestSupport.waitFor(() -> texts(ar).contains("results found")));
		return ar;
	}

	/** Holds the device upright in landscape, its camera facing the heading (degrees from north). */
	private static void face(double heading) {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// the compass listener, registered with the sensors of the test that first made it
		SensorEventListener compass = ChannelManager.getChannelManager(RuntimeEnvironment.getApplication()).mSensorHelper;
		// The heading's sine and cosine turn the horizontal part of the field. Heading 0 gives a
		// magnetic vector of (-30, 0, -30), heading 90 gives (-30, 30, 0) and heading 180 gives
		// (-30, 0, 30).
		float sin = (float) Math.sin(Math.toRadians(heading));
		float cos = (float) Math.cos(Math.toRadians(heading));
		// the compass smooths its readings: a few hundred of them settle it
		for (int i = 0; i < 400; i++) {
			// Gravity of 9.81 lies along x alone. Every pass sends one accelerometer event and
			// then one magnetic event, so 400 passes deliver 800 events to the listener.
			compass.onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 9.81f, 0, 0 }).build());
			compass.onSensorChanged(SensorEventBuilder.newBuilder()
					.setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { -30, 30 * sin, -30 * cos }).build());
		}
	}

	/** Lets the screen's half-second refresh run a few times; the focus itself keeps for half a second of real time. */
	private static void tick() {
		// Each of the three rounds sleeps half an interval of wall time and then advances the
		// looper by a full interval. The refresh posted on the looper can then fire about three
		// times while about one and a half intervals pass in real time.
		for (int i = 0; i < 3; i++) {
			try {
				Thread.sleep(Norvatix3DActivity.VIEW_REFRESH_INTERVAL / 2);
			} catch (InterruptedException e) {
				// An interrupt ends the ticking early without failing the test.
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Norvatix3DActivity.VIEW_REFRESH_INTERVAL));
		}
	}

	private static String texts(Activity activity) {
		// Reads only the activity's own decor view. Dialogs, which have windows of their own, are
		// read separately through their own decor views.
		return TestSupport.visibleTexts(activity.getWindow().getDecorView());
	}

	/** The view showing the text, shown or not yet. */
	private static View find(View root, String text) {
		// contentEquals compares characters with any CharSequence, so styled TextView text matches
		// as well. The search is depth-first, and the first match in child order wins.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		// Returned when no TextView in the tree holds exactly this text; a text that only contains
		// it does not count.
		return null;
	}

	/** Taps the view showing the text, or the nearest clickable parent of it. */
	private static void tap(View root, String text) {
		View view = find(root, text);
		// A missing view fails here with its text in the message, rather than with a
		// NullPointerException below.
		assertNotNull("no " + text, view);
		// A label often sits inside a clickable container, so the walk climbs parents until it
		// reaches one that takes clicks.
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		// Idling the main looper runs whatever the click posted, such as starting a screen or
		// showing a dialog, before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menu(OneChannel3DActivity ar, String item) {
		// Only the key-up event is sent, which is enough for the activity's onKeyUp to open its
		// menu. The item is then tapped by its label.
		ar.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		tap(ar.getWindow().getDecorView(), item);
	}

	@Test
	public void arViewShowsPOIsAndTheOneAhead() {
		// amsterdam_sights yields six POIs, and facing north must put Dam Square on screen.
		OneChannel3DActivity ar = open("amsterdam_sights");
		face(0);
		tick();
		String screen = texts(ar);
		// The whole screen text is passed as the message, so a failure shows what was visible.
		assertTrue(screen, screen.contains("6 results found"));
		assertTrue(screen, screen.contains("Dam Square"));
		// Turning south must bring Flower Market onto the screen. Each turn needs its own tick so
		// that the refresh redraws with the settled heading.
		face(180);
		tick();
		screen = texts(ar);
		assertTrue(screen, screen.contains("Flower Market"));
	}

	@Test
	public void buttonsAndMenuStartTheirScreens() {
		OneChannel3DActivity ar = open("amsterdam_food");
		View root = ar.getWindow().getDecorView();
		// Each tap must start exactly the named screen, and the started intents are checked in the
		// order of the taps.
		tap(root, "Map");
		assertEquals(OneChannelMapActivity.class.getName(), TestSupport.nextStarted(ar).getComponent().getClassName());
		tap(root, "List");
		assertEquals(NorvatixListActivity.class.getName(), TestSupport.nextStarted(ar).getComponent().getClassName());
		tap(root, "Gallery");
		assertEquals(ChannelGallery.class.getName(), TestSupport.nextStarted(ar).getComponent().getClassName());
		// The settings button opens the filter screen; SettingsActivity is started only by the
		// menu's Settings item below.
		ar.findViewById(R.id.view_settings).performClick();
		assertEquals(FilterSettingsActivity.class.getName(), TestSupport.nextStarted(ar).getComponent().getClassName());
		// The eye-level button starts no screen. It switches the renderer to a bird's-eye view.
		ar.findViewById(R.id.view_eyelevel).performClick();
		assertTrue(ar.mRenderer.isBirdseye());
		// Each pair holds a menu label and the class of the activity that label must start.
		String[][] items = { { "Filter", FilterSettingsActivity.class.getName() }, { "Channel info", ChannelInfoActivity.class.getName() },
				{ "Settings", SettingsActivity.class.getName() } };
		for (String[] item : items) {
			menu(ar, item[0]);
			assertEquals(item[1], TestSupport.nextStarted(ar).getComponent().getClassName());
		}
		// Refresh reloads the POIs, and the count must come back to the same six.
		menu(ar, "Refresh");
		assertTrue(TestSupport.waitFor(() -> texts(ar).contains("6 results found")));
	}

	@Test
	public void settingsBackReopensTheARView() {
		OneChannel3DActivity ar = open("amsterdam_sights");
		menu(ar, "Settings");
		SettingsActivity settings = TestSupport.launch(TestSupport.nextStarted(ar));
		// Back in settings starts the AR screen anew rather than only finishing, so the intent
		// recorded on settings must name OneChannel3DActivity.
		settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(OneChannel3DActivity.class.getName(), TestSupport.nextStarted(settings).getComponent().getClassName());
	}

	/** Opens the details of the POI ahead (heading north: Dam Square; west: Royal Palace...). */
	private static BriefInfoDialog details(OneChannel3DActivity ar, double heading) {
		// The heading picks the POI in focus, and tick lets that focus settle before the view
		// R.id.biw is clicked.
		face(heading);
		tick();
		ar.findViewById(R.id.biw).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The click shows a BriefInfoDialog, and getLatestDialog returns it. A dialog shown later
		// would be returned in its place.
		return (BriefInfoDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Taps an action in the dialog and returns the intent that the AR screen then started, or null
	 * if it started none.
	 */
	private static Intent act(OneChannel3DActivity ar, BriefInfoDialog dialog, String label) {
		tap(dialog.getWindow().getDecorView(), label);
		return shadowOf(ar).getNextStartedActivity();
	}

	@Test
	public void detailActionsStartTheirScreens() {
		OneChannel3DActivity ar = open("amsterdam_sights");
		BriefInfoDialog dialog = details(ar, 0);
		String shown = TestSupport.visibleTexts(dialog.getWindow().getDecorView());
		// The dialog shows the POI's title together with the channel's title.
		assertTrue(shown, shown.contains("Dam Square") && shown.contains("Amsterdam Sights"));
		Intent web = act(ar, dialog, "Read more");
		assertEquals(DetailsViewActivity.class.getName(), web.getComponent().getClassName());
		// The web link carries the device position as lat and lon query values. startsWith is used
		// because further parameters follow them.
		assertTrue(web.getStringExtra("UrlToOpen").startsWith("http://m.server.example/media/dam.html?lat=52.3728&lon=4.8922"));
		Intent video = act(ar, dialog, "Watch film");
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		// The film's link travels as the intent's data, not as an extra.
		assertEquals("http://m.server.example/media/dam.mp4", video.getDataString());
		Intent route = act(ar, dialog, "Directions");
		assertEquals(FindRouteActivity.class.getName(), route.getComponent().getClassName());
		// The route target is the POI's own latitude, 52.3731, not the device's 52.3728.
		assertEquals(52.3731, route.getDoubleExtra("latitude", 0), 1e-6);
		// Audio tour starts no screen. Instead it makes the AR screen's audio view visible.
		act(ar, dialog, "Audio tour");
		assertEquals(View.VISIBLE, ar.findViewById(R.id.norvatix_3d_audio).getVisibility());

		// The channel is opened again for each new heading, so each dialog comes from a freshly
		// loaded screen.
		ar = open("amsterdam_sights");
		dialog = details(ar, 312);
		// For the POI faced at heading 312, Call, Text and Mail each start a chooser. The chooser
		// wraps an inner intent whose data is the phone number or address.
		for (String[] action : new String[][] { { "Call", "tel:+31200000000" }, { "Text", "sms:+31600000000" }, { "Mail", "mailto:info@palace.example" } }) {
			Intent chooser = act(ar, dialog, action[0]);
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(action[1], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		}
		ar = open("amsterdam_sights");
		dialog = details(ar, 300);
		Intent other = act(ar, dialog, "Boat tours");
		// An action that points to another channel also goes through a chooser, with the channel
		// link as the inner intent's data.
		assertEquals("http://m.channels.example/open/canal_tours", ((Intent) other.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	@Test
	public void aWebLinkWithItsOwnQueryGetsThePlaceAppended() {
		OneChannel3DActivity ar = open("amsterdam_sights");
		BriefInfoDialog dialog = details(ar, 0);
		// mPoi is read by reflection so that the first action of the POI on show can be changed in
		// place.
		POI dam = ReflectionHelpers.getField(dialog, "mPoi");
		dam.actions[0].actionUri = "http://m.server.example/media/dam.html?lang=en";
		// setPOI is called again with the changed POI before its action is tapped.
		dialog.setPOI(dam);
		Intent web = act(ar, dialog, "Read more");
		// The link's own query stays first. lat, lon and clientType follow it joined with & rather
		// than a second ?.
		assertEquals("http://m.server.example/media/dam.html?lang=en&lat=52.3728&lon=4.8922&clientType=Android", web.getStringExtra("UrlToOpen"));
	}

	@Test
	public void aLinkToTheSameChannelAppliesItsFilters() {
		OneChannel3DActivity ar = open("amsterdam_food");
		BriefInfoDialog dialog = details(ar, 30);
		assertTrue(TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains("Cafe de Dam"));
		// The link points to the channel already open, so no screen starts. The dialog closes and
		// the POIs reload under the link's filter, dropping from six to two.
		tap(dialog.getWindow().getDecorView(), "More vegetarian");
		assertFalse(dialog.isShowing());
		assertTrue(TestSupport.waitFor(() -> texts(ar).contains("2 results found")));
	}

	@Test
	public void lockAndUnlockTheFocus() {
		OneChannel3DActivity ar = open("amsterdam_sights");
		BriefInfoDialog dialog = details(ar, 0);
		// Opening the details locks the focus, so turning south must leave Dam Square in focus.
		assertTrue(ar.mChannelHandler.isFocusLock());
		face(180);
		tick();
		assertEquals("Dam Square", ar.mChannelHandler.getFocus(180).title);
		// Done releases the lock, and after a tick the screen follows the heading again to Flower
		// Market.
		tap(dialog.getWindow().getDecorView(), "Done");
		tick();
		assertFalse(ar.mChannelHandler.isFocusLock());
		assertTrue(texts(ar), texts(ar).contains("Flower Market"));
	}

	@Test
	public void anAutoTriggerInRangeAsks() {
		OneChannel3DActivity ar = open("amsterdam_sights");
		// An auto trigger is in range of the start position, so a dialog asks before launching.
		// waitFor allows for the POI load to finish first.
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AutoTriggerDialog));
		AutoTriggerDialog ask = (AutoTriggerDialog) ShadowDialog.getLatestDialog();
		// Launch plays the trigger's audio, which shows as the visible audio view.
		tap(ask.getWindow().getDecorView(), "Launch");
		assertEquals(View.VISIBLE, ar.findViewById(R.id.norvatix_3d_audio).getVisibility());
	}

	@Test
	public void autoTriggerSettingsLaunchWithoutAskingOrNever() {
		// The setting is written before the channel opens, so the first load already follows it.
		ChannelManager.getChannelManager(RuntimeEnvironment.getApplication()).setAutoTriggerAlwaysAllow("audio", "LAUNCH WITHOUT ASKING");
		OneChannel3DActivity ar = open("amsterdam_sights");
		// The wait ticks on every check so the trigger logic gets refresh rounds to act in.
		assertTrue(TestSupport.waitFor(() -> {
			tick();
			return ar.findViewById(R.id.norvatix_3d_audio).getVisibility() == View.VISIBLE;
		}));
		assertFalse(ShadowDialog.getLatestDialog() instanceof AutoTriggerDialog);
		// the choice "always" in the dialog writes the same setting
		ar.mChannelManager.setAutoTriggerAlwaysAllow("audio", "NEVER LAUNCH");
		// The current channel is cleared, so the second open starts from no channel, as the first
		// one did.
		ar.mChannelManager.channelHandler.setCurrentChannel(null);
		OneChannel3DActivity again = open("amsterdam_sights");
		tick();
		// Under NEVER LAUNCH the audio view stays gone and no dialog asks.
		assertEquals(View.GONE, again.findViewById(R.id.norvatix_3d_audio).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog() instanceof AutoTriggerDialog);
	}

	private static FilterSettingsActivity filters(OneChannel3DActivity ar) {
		// The radar view opens the filter settings, and launch builds that screen from the intent.
		ar.findViewById(R.id.radar).performClick();
		return TestSupport.launch(TestSupport.nextStarted(ar));
	}

	@Test
	public void appliedFiltersChangeThePOIRequest() {
		OneChannel3DActivity ar = open("amsterdam_food");
		assertTrue(texts(ar).contains("6 results found"));
		FilterSettingsActivity settings = filters(ar);
		View root = settings.getWindow().getDecorView();
		String shown = TestSupport.visibleTexts(root);
		// The food channel's filter screen must show these labels.
		assertTrue(shown, shown.contains("Name") && shown.contains("Kitchen") && shown.contains("Price level up to") && shown.contains("Has") && shown.contains("Range"));
		tap(root, "Wifi");
		// Cancel discards the Wifi choice, so the AR screen restarts with all six results.
		tap(root, "Cancel");
		OneChannel3DActivity back = TestSupport.launch(TestSupport.nextStarted(settings));
		assertTrue(TestSupport.waitFor(() -> texts(back).contains("6 results found")));

		settings = filters(back);
		root = settings.getWindow().getDecorView();
		tap(root, "Wifi");
		// Applying Wifi leaves three results.
		tap(root, "Apply");
		OneChannel3DActivity applied = TestSupport.launch(TestSupport.nextStarted(settings));
		assertTrue(TestSupport.waitFor(() -> texts(applied).contains("3 results found")));

		settings = filters(applied);
		root = settings.getWindow().getDecorView();
		tap(root, "Fish");
		// Fish is tapped on the screen opened from the Wifi-filtered view, and the result narrows
		// to one.
		tap(root, "Apply");
		OneChannel3DActivity fish = TestSupport.launch(TestSupport.nextStarted(settings));
		assertTrue(texts(fish), TestSupport.waitFor(() -> texts(fish).contains("1 results found")));
	}

	@Test
	public void aRefreshSendsTheAccuracyOfTheFix() {
		OneChannel3DActivity ar = open("amsterdam_sights");
		// A fix good to 10 m reaches the open view.
		TestSupport.setLocation(LAT, LON);
		// sClient is HttpManager's static client, so an interceptor added to it sees every request
		// the refresh sends.
		DefaultHttpClient client = ReflectionHelpers.getStaticField(HttpManager.class, "sClient");
		// Synchronized because the interceptor may run on request threads other than the test's
		// own.
		List<String> sent = Collections.synchronizedList(new ArrayList<String>());
		HttpRequestInterceptor recorder = (request, context) -> sent.add(request.getRequestLine().getUri());
		client.addRequestInterceptor(recorder);
		try {
			menu(ar, "Refresh");
			assertTrue(TestSupport.waitFor(() -> texts(ar).contains("results found")));
			// Waiting for the tasks ensures the POI request has gone out before the interceptor is
			// removed.
			assertTrue(TestSupport.waitForTasks());
		} finally {
			// Removal by class drops every interceptor of this lambda's class. Doing it in finally
			// keeps later tests from recording into this list.
			client.removeRequestInterceptorByClass(recorder.getClass());
		}
		// Picks the first POI request. When there is none, the whole list becomes the failure
		// message.
		String pois = sent.stream().filter(uri -> uri.contains("/PhoneGetPOIs")).findFirst().orElse(sent.toString());
		// The POI request must carry the accuracy of the fix as accuracy=10.0.
		assertTrue(pois, pois.contains("accuracy=10.0"));
	}

	@Test
	public void aFilterWhoseControlCannotBeBuiltIsLeftOutOnSaveAndApply() {
		OneChannel3DActivity ar = open("amsterdam_food");
		// The channel's list of options, without the ids that the control reads
		ar.mChannelHandler.getCurrentChannel().filters[1].info.remove("optionids");
		ar.findViewById(R.id.radar).performClick();
		// A controller is built instead of using launch, so the screen can be recreated below.
		ActivityController<FilterSettingsActivity> controller = Robolectric.buildActivity(FilterSettingsActivity.class,
				TestSupport.nextStarted(ar)).setup();
		// Recreating builds the controls again, and the filter without ids must stay out the
		// second time as well.
		controller.recreate();
		View root = controller.get().getWindow().getDecorView();
		// The Kitchen filter is left out because its control cannot be built.
		assertFalse(texts(controller.get()).contains("Kitchen"));
		tap(root, "Wifi");
		tap(root, "Apply");
		OneChannel3DActivity applied = TestSupport.launch(TestSupport.nextStarted(controller.get()));
		// Apply still works with the remaining Wifi filter and gives the same three results as
		// before.
		assertTrue(TestSupport.waitFor(() -> texts(applied).contains("3 results found")));
	}

	@Test
	public void favouritesDialogAddsAndRemovesTheChannel() {
		OneChannel3DActivity ar = open("amsterdam_sights");
		// On a channel that is not bookmarked, Favorites offers to add it.
		tap(ar.getWindow().getDecorView(), "Favorites");
		Dialog add = ShadowDialog.getLatestDialog();
		assertTrue(add instanceof AddFavoritesDialog);
		assertTrue(TestSupport.visibleTexts(add.getWindow().getDecorView()).contains("Add this channel to your favorites?"));
		tap(add.getWindow().getDecorView(), "Yes");
		// Yes bookmarks the current channel.
		assertTrue(ar.mChannelManager.isBookmarked(ar.mChannelHandler.getCurrentChannel()));
		tap(ar.getWindow().getDecorView(), "Favorites");
		Dialog remove = ShadowDialog.getLatestDialog();
		// Once the channel is bookmarked, the same button asks about removal instead, with
		// different wording.
		assertFalse(TestSupport.visibleTexts(remove.getWindow().getDecorView()).contains("Add this channel"));
		tap(remove.getWindow().getDecorView(), "Yes");
		assertFalse(ar.mChannelManager.isBookmarked(ar.mChannelHandler.getCurrentChannel()));
	}

	@Test
	public void shareOffersTheChannel() {
		OneChannel3DActivity ar = open("amsterdam_sights");
		menu(ar, "Share");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ResolverDialog);
		assertTrue(TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains("Share with"));
		// The share intent is read by reflection from the resolver dialog's adapter: first
		// mAdapter, then its mIntent.
		Intent share = ReflectionHelpers.getField(ReflectionHelpers.getField(dialog, "mAdapter"), "mIntent");
		// The channel's name goes into the share text as it is.
		assertEquals("I am using the channel amsterdam_sights on NorvaTix. Try it too!", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Takes a screenshot of the AR view, its camera frame and GL image given, and waits for the saved file. */
	private static Dialog shoot(OneChannel3DActivity ar) {
		// the camera preview's surface comes up as the system brings it
		ar.preview.surfaceCreated(ar.preview.getHolder());
		// surfaceChanged receives a 64 by 48 size. The frame below is sized from the camera's
		// preview size, not from these numbers.
		ar.preview.surfaceChanged(ar.preview.getHolder(), 0, 64, 48);
		menu(ar, "Screenshot");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This dialog stays open while the shot is taken.
		assertTrue(TestSupport.visibleTexts(dialog.getWindow().getDecorView()).contains("Hold the phone steady"));
		Camera.Size size = ar.preview.mCamera.getParameters().getPreviewSize();
		// A frame holds width times height times 3/2 bytes; a 640 by 480 preview would take
		// 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// The listener being set shows that the screenshot request reached the renderer. Only then
		// is the preview frame delivered.
		assertTrue(TestSupport.waitFor(() -> ReflectionHelpers.getField(ar.mRenderer, "screenshotListener") != null));
		shadowOf(ar.preview.mCamera).invokePreviewCallback(frame);
		// GL draws nothing here: the renderer's next frame hands its bitmap to the listener
		assertTrue(TestSupport.waitFor(() -> ReflectionHelpers.getField(ar.mRenderer, "screenshotListener") != null));
		ARRenderer.ScreenshotListener listener = ReflectionHelpers.getField(ar.mRenderer, "screenshotListener");
		// A blank bitmap the size of the layout is handed over as the GL image.
		listener.screenshotReady(Bitmap.createBitmap(ar.mLayout.getWidth(), ar.mLayout.getHeight(), Bitmap.Config.ARGB_8888));
		File folder = new File(Environment.getExternalStorageDirectory(), "smartGEO");
		// Ticks while waiting for exactly one non-empty file in smartGEO. A file already in that
		// folder would keep the count from being one.
		assertTrue(TestSupport.waitFor(() -> {
			tick();
			String[] saved = folder.list();
			return saved != null && saved.length == 1 && new File(folder, saved[0]).length() > 0;
		}));
		return dialog;
	}

	@Test
	public void screenshotIsSavedAndShared() {
		// Registering the provider under MediaStore's authority lets the saved file be scanned.
		// aScreenshotTheScanFailsOnClosesItsDialog runs without this provider.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		OneChannel3DActivity ar = open("amsterdam_sights");
		shoot(ar);
		// After the scan, the AR screen starts ScreenshotActivity with the file's Uri as its data.
		Intent viewer = TestSupport.nextStarted(ar);
		assertEquals(ScreenshotActivity.class.getName(), viewer.getComponent().getClassName());
		ScreenshotActivity screenshot = TestSupport.launch(viewer);
		screenshot.findViewById(R.id.shareButton).performClick();
		Intent share = shadowOf(screenshot).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared stream must be the same Uri as the viewer's data.
		assertEquals(viewer.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("amsterdam_sights"));

		// a title and a channel name are put into the texts as written
		viewer.putExtra("title", "Drinks at $1 \\o/").putExtra("channel", "deals$2");
		screenshot = TestSupport.launch(viewer);
		screenshot.findViewById(R.id.shareButton).performClick();
		share = shadowOf(screenshot).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The dollar signs and the backslash must appear unchanged in the subject and the text.
		assertEquals("NorvaTix screenshot: Drinks at $1 \\o/", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("A screenshot from the channel deals$2 on NorvaTix.", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** With no media store to scan it into, the screenshot stays saved, its dialog closes and the AR view stays. */
	@Test
	public void aScreenshotTheScanFailsOnClosesItsDialog() {
		OneChannel3DActivity ar = open("amsterdam_sights");
		Dialog dialog = shoot(ar);
		// Without the provider the scan fails, and the dialog must still close.
		assertTrue(TestSupport.waitFor(() -> !dialog.isShowing()));
		// No viewer starts, and the AR screen keeps running.
		assertNull(shadowOf(ar).getNextStartedActivity());
		assertFalse(ar.isFinishing());
	}

	/** The device's media store, which the screenshot is scanned into: it files each path under its own Uri. */
	public static class MediaStoreProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle result = new Bundle();
			result.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return result;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		/**
		 * The remaining operations play no part in the scan and return null or zero.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
