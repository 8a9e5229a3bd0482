/*
 * Runs Main, the start-up activity, from a launcher intent against StubServer and checks where it
 * goes next. Helpers seed default preferences for a returning user, answer the terms screen by
 * clicking a button and feeding its result back into Main, and read the class of the intent Main
 * started. The tests cover both answers on first run, the no-connection dialog in landscape, the
 * silent login codes, the update dialog and its one-day gap, leaving with Back while the update
 * check is held, and a changed locale reloading the categories. Each test starts from
 * TestSupport.newProcess with the server up, embedded activities allowed and the device location
 * set.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.norvatix.data.category.Category;

import stubserver.StubServer;

/**
 * The start-up job (Main): terms on a first run, the silent login, the update check, the
 * categories, then the gallery.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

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

	private static SharedPreferences prefs() {
		// Tests write keys here before startMain, so Main finds them when it is created.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	private static Main startMain() {
		return Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String className(Intent intent) {
		// Null-safe, so an absent start compares as null; an intent without a component would
		// still throw.
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Starts Main on a first run, shows the terms it got and taps a button on them. */
	private static Main answerTerms(int button) {
		// Called with no terms flag stored, so Main takes the first-run path.
		Main main = startMain();
		assertTrue(TestSupport.visibleTexts(main.getWindow().getDecorView()).contains(text(R.string.main_showing_terms)));
		Intent terms = TestSupport.nextStarted(main);
		assertEquals(TermsActivity.class.getName(), className(terms));
		Activity screen = TestSupport.launch(terms);
		assertTrue(TestSupport.visibleTexts(screen.getWindow().getDecorView()).contains("This is the demo server replacement."));
		screen.findViewById(button).performClick();
		assertTrue(screen.isFinishing());
		// Robolectric does not pass one activity's result to another by itself; handing the terms
		// screen's code and data to Main's shadow calls Main's onActivityResult as a device would.
		shadowOf(main).receiveResult(terms, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		return main;
	}

	/** Terms accepted on an earlier run, and maybe a stored user. */
	private static void returningUser(String username, String password) {
		// commit writes synchronously, so the values are already there when Main is created right
		// after.
		prefs().edit().putBoolean("PREFS_TERMS_31_ACCEPTED", true).putString("settings.user.username", username)
				.putString("settings.user.password", password).commit();
	}

	@Test
	public void firstRunAcceptOpensGalleryWithCategories() {
		Main main = answerTerms(R.id.acceptButton);
		assertEquals(ChannelGallery.class.getName(), className(TestSupport.nextStarted(main)));
		assertTrue(main.isFinishing());
		assertTrue(prefs().getBoolean("PREFS_TERMS_31_ACCEPTED", false));
		List<String> names = new ArrayList<String>();
		// Categories are filled before the gallery starts, so the manager's list can be read here
		// in the order it is kept.
		for (Category category : App.getInstance().getCategoryManager().categoryList()) {
			names.add(category.name);
		}
		assertEquals("[Culture, Events, Food & drink, Shopping, Tours, Transport]", names.toString());
	}

	@Test
	public void firstRunDeclineQuits() {
		Main main = answerTerms(R.id.declineButton);
		assertTrue(main.isFinishing());
		// Idling runs whatever Main posted after the decline, so a late start would show up in the
		// next check.
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(prefs().getBoolean("PREFS_TERMS_31_ACCEPTED", false));
	}

	/**
	 * The longer side of the box of pixels that a view's text changes when the dialog is drawn: the
	 * length of its drawn line (its glyphs' ink, a little short of the line's advance), whichever
	 * way the dialog turns it.
	 */
	private static int drawnLength(View decor, TextView view) {
		Bitmap with = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(with));
		CharSequence text = view.getText();
		view.setText("");
		Bitmap without = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// The text is cleared only for this second drawing and put back straight after, so the
		// view ends as it started.
		decor.draw(new Canvas(without));
		view.setText(text);
		// The box starts inverted; if no pixel differs, the result is max(-1 - width, -1 - height)
		// + 1, so an 800 by 480 decor gives -480 and fails every check.
		int left = decor.getWidth(), top = decor.getHeight(), right = -1, bottom = -1;
		for (int x = 0; x < decor.getWidth(); x++) {
			for (int y = 0; y < decor.getHeight(); y++) {
				if (with.getPixel(x, y) != without.getPixel(x, y)) {
					left = Math.min(left, x);
					top = Math.min(top, y);
					right = Math.max(right, x);
					bottom = Math.max(bottom, y);
				}
			}
		}
		// Both edges are inclusive: changed pixels from x 10 to 109 give a length of 100.
		return Math.max(right - left, bottom - top) + 1;
	}

	@Test
	@Config(qualifiers = "land")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void noServerShowsNoConnectionAndDismissingQuits() {
		// Stopping the server before Main exists makes its first request fail.
		mServer.stop();
		Main main = startMain();
		assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null));
		Dialog dialog = ShadowDialog.getLatestDialog();
		View decor = dialog.getWindow().getDecorView();
		assertTrue(TestSupport.visibleTexts(decor).contains(text(R.string.error_no_connection)));
		// On the landscape screen, turned as the dialog asks, the message and the button's word are
		// drawn whole
		TextView message = (TextView) dialog.findViewById(R.id.message);
		// A line clipped by the turned dialog would draw well under 90% of its laid-out width.
		assertTrue(drawnLength(decor, message) >= 0.9f * message.getLayout().getLineWidth(0));
		TextView cancel = (TextView) dialog.findViewById(R.id.cancelButton);
		assertTrue(drawnLength(decor, cancel) >= 0.9f * cancel.getPaint().measureText(text(R.string.cancel)));
		assertFalse(main.isFinishing());
		// Dismissing through Cancel finishes Main without starting any other screen.
		dialog.findViewById(R.id.cancelButton).performClick();
		idle();
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void silentLoginWithWrongPasswordOpensLogin() {
		returningUser("alice", "wrong");
		Main main = startMain();
		Intent next = TestSupport.nextStarted(main);
		assertEquals(UserLoginActivity.class.getName(), className(next));
		// The login screen's username field is prefilled with the stored name.
		assertEquals("alice", ((TextView) TestSupport.launch(next).findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void silentLoginCodes() {
		// 0: logged in, on to the gallery
		returningUser("alice", "secret");
		Main main = startMain();
		assertEquals(ChannelGallery.class.getName(), className(TestSupport.nextStarted(main)));
		// Only the token's prefix is checked, not its whole value.
		assertTrue(prefs().getString("settings.user.logintoken", "").startsWith("t-"));

		// 42: bound to another phone: password forgotten, login screen
		returningUser("bob", "secret");
		main = startMain();
		assertEquals(UserLoginActivity.class.getName(), className(TestSupport.nextStarted(main)));
		// A null default shows that the key was removed, not just emptied.
		assertNull(prefs().getString("settings.user.password", null));
		assertTrue(prefs().getBoolean("settings.user.otherphone", false));
		assertNull(prefs().getString("settings.user.logintoken", null));

		// 44: suspended: a toast, and the waiting screen stays
		returningUser("carol", "secret");
		main = startMain();
		assertTrue(TestSupport.waitFor(() -> text(R.string.account_suspended).equals(ShadowToast.getTextOfLatestToast())));
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(main.isFinishing());
	}

	@Test
	public void updateCheck() {
		// The server offers the latest version, this build's; the installed one is older.
		String name = RuntimeEnvironment.getApplication().getPackageName();
		// Setting the installed versionCode to 0 places it below the version the server offers.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).versionCode = 0;
		prefs().edit().putBoolean("PREFS_TERMS_31_ACCEPTED", true).commit();

		// Update: the store opens and Main stays
		Main main = startMain();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.upgrade), shadowOf(dialog).getTitle().toString());
		assertEquals("Spotlight: places near you in every channel. Faster maps.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent store = TestSupport.nextStarted(main);
		assertEquals("market://details?id=com.norvatix", store.getDataString());
		assertFalse(main.isFinishing());

		// Later: the gallery
		prefs().edit().remove("version.last.checked").commit();
		ShadowAlertDialog.reset();
		main = startMain();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(ChannelGallery.class.getName(), className(TestSupport.nextStarted(main)));

		// Checked less than a day ago: no question
		ShadowAlertDialog.reset();
		main = startMain();
		assertEquals(ChannelGallery.class.getName(), className(TestSupport.nextStarted(main)));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void leavingDuringTheUpdateCheckShowsNoDialog() throws InterruptedException {
		String name = RuntimeEnvironment.getApplication().getPackageName();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(name).versionCode = 0;
		prefs().edit().putBoolean("PREFS_TERMS_31_ACCEPTED", true).commit();
		// The start's tasks are held until the user has left with Back.
		List<Runnable> held = new ArrayList<Runnable>();
		// held::add serves as the executor, so Main's tasks are only queued and none of them runs
		// before destroy.
		AsyncTask.setDefaultExecutor(held::add);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup();
		// Restored right after setup, so the test's own later tasks run normally.
		AsyncTask.setDefaultExecutor(TestSupport.TASKS);
		controller.get().finish();
		controller.pause().stop().destroy();
		// Each held task runs on its own thread and is joined, in the order queued; the idle after
		// the loop then delivers their posted results to the destroyed Main.
		for (Runnable task : held) {
			Thread thread = new Thread(task);
			thread.start();
			thread.join();
		}
		idle();
		// The stored time shows that the check itself ran, even though no dialog was shown.
		assertTrue(prefs().getLong("version.last.checked", 0) > 0);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aLanguageChosenAfterTheStartIsStoredAndReloadsTheCategories() {
		prefs().edit().putBoolean("PREFS_TERMS_31_ACCEPTED", true).commit();
		Intent gallery = TestSupport.nextStarted(startMain());
		Locale before = Locale.getDefault();
		// The locale changes after Main has handed over but before the gallery launches, so only
		// the gallery sees the new language; finally restores it for later tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			TestSupport.launch(gallery);
			assertTrue(TestSupport.waitForTasks());
			// Locale.GERMANY has the country code DE, which is what gets stored.
			assertEquals("DE", prefs().getString("prefs.location.language", null));
			List<String> names = new ArrayList<String>();
			for (Category category : App.getInstance().getCategoryManager().categoryList()) {
				names.add(category.name);
			}
			assertTrue(names.toString(), names.contains("Kultur"));
		} finally {
			Locale.setDefault(before);
		}
	}
}
