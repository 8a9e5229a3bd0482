/*
 * Drives the account screens through Robolectric against StubServer, and calls UserManager
 * directly to check which login state it keeps for each response code. Each test begins with
 * TestSupport.newProcess and a fresh stub server; tests that stop the server do so to force the
 * network-failure path. Screens are chained by hand: a started intent is read with nextStarted and
 * launched, and its result is fed back to the caller with receiveResult, because Robolectric does
 * not deliver activity results between activities by itself. Server answers arrive asynchronously,
 * so every assertion on them waits through waitFor or alertAfterClick.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.text.SimpleDateFormat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.json.JSONException;
import org.json.JSONObject;

import com.norvatix.data.Response;
import com.norvatix.data.user.User;
import com.norvatix.data.user.UserManager;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/**
 * The account screens (jobs J32-J37) run against the server replacement, and UserManager's handling of
 * the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAccountTest {

	/** ChannelGallery.MENU_ACCOUNT. */
	private static final int GALLERY_MENU_ACCOUNT = android.view.Menu.FIRST + 2;

	/**
	 * The stub server for the current test; a test that stops it for its own purposes restarts it
	 * before tearDown stops it again.
	 */
	private StubServer mServer;

	@Before
	public void startServer() {
		// The app is reset before the server starts, so each test begins logged out with no cached
		// state.
		TestSupport.newProcess();
		mServer = StubServer.start();
	}

	@After
	public void stopServer() {
		mServer.stop();
	}

	private static SharedPreferences prefs() {
		// The app's default preferences, where the account keys checked below are stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Taps a view, then waits for the server's answer to show as a new alert. */
	private static String alertAfterClick(Activity activity, int id) {
		// Keeping the previous latest dialog lets the wait tell the server's new alert from one an
		// earlier step left behind; the comparison is by identity.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.findViewById(id).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before));
		// The message of the newest dialog, which the assertions compare with string resources.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(int resId) {
		// Resolves a string resource so that the assertions follow the app's own texts.
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	/** Types the name and password into a login screen and taps Log in. */
	private static UserLoginActivity submit(UserLoginActivity login, String username, String password) {
		type(login, R.id.username, username);
		type(login, R.id.password, password);
		// The click only starts the login; callers wait for the outcome because the answer comes
		// asynchronously.
		login.findViewById(R.id.loginButton).performClick();
		return login;
	}

	private static UserLoginActivity logIn(String username, String password) {
		// setupActivity takes the screen through create, start and resume before any typing
		// happens.
		return submit(Robolectric.setupActivity(UserLoginActivity.class), username, password);
	}

	@Test
	public void accountMenuOpensWelcomeWhenLoggedOutAndSettingsWhenLoggedIn() {
		// Must come before setupActivity, because the gallery starts its tab activities during
		// setup.
		TestSupport.allowEmbeddedActivities();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		ChannelGallery gallery = Robolectric.setupActivity(ChannelGallery.class);
		// The user starts out logged out, because newProcess cleared the user.
		shadowOf(gallery).clickMenuItem(GALLERY_MENU_ACCOUNT);
		Intent welcomeIntent = TestSupport.nextStarted(gallery);
		assertEquals(UserWelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
		UserWelcomeActivity welcome = TestSupport.launch(welcomeIntent);
		welcome.findViewById(R.id.loginButton).performClick();
		Intent loginIntent = TestSupport.nextStarted(welcome);
		UserLoginActivity login = submit(TestSupport.launch(loginIntent), "alice", "secret");
		assertTrue(TestSupport.waitFor(login::isFinishing));
		// The login screen's result is handed to the welcome screen by hand, and the welcome
		// screen then finishes.
		shadowOf(welcome).receiveResult(loginIntent, shadowOf(login).getResultCode(), null);
		assertTrue(welcome.isFinishing());

		// With the user now logged in, the same menu item opens settings instead.
		shadowOf(gallery).clickMenuItem(GALLERY_MENU_ACCOUNT);
		assertEquals(UserSettingsActivity.class.getName(), TestSupport.nextStarted(gallery).getComponent().getClassName());
	}

	@Test
	public void logInStoresTheTokenAndAWrongPasswordShowsTheAlert() {
		UserLoginActivity wrong = Robolectric.setupActivity(UserLoginActivity.class);
		type(wrong, R.id.username, "alice");
		type(wrong, R.id.password, "wrong");
		// A wrong password gives the alert, without closing the screen or storing a token.
		assertEquals(text(R.string.wrong_username_password), alertAfterClick(wrong, R.id.loginButton));
		assertFalse(wrong.isFinishing());
		assertNull(prefs().getString("settings.user.logintoken", null));

		UserLoginActivity right = logIn("alice", "secret");
		// A successful login finishes the screen asynchronously, hence the wait.
		assertTrue(TestSupport.waitFor(right::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
		// Both the password and the token are kept in preferences under these keys.
		assertEquals("secret", prefs().getString("settings.user.password", null));
		assertNotNull(prefs().getString("settings.user.logintoken", null));
	}

	@Test
	public void createAccountLogsTheNewUserInAndATakenEmailShowsTheAlert() {
		// The controller is kept so that the same welcome instance receives the result later.
		ActivityController<UserWelcomeActivity> welcome = Robolectric.buildActivity(UserWelcomeActivity.class).setup();
		welcome.get().findViewById(R.id.createAccountButton).performClick();
		Intent createIntent = TestSupport.nextStarted(welcome.get());
		UserCreateActivity create = TestSupport.launch(createIntent);
		type(create, R.id.username, "erin");
		type(create, R.id.email, "alice@example.org");
		type(create, R.id.password, "secret1");
		// The server rejects an email it already knows with this alert, and the screen stays open.
		assertEquals(text(R.string.user_email_exists), alertAfterClick(create, R.id.createButton));

		type(create, R.id.email, "erin@example.org");
		// With a new email the create call succeeds and the confirmation screen starts.
		create.findViewById(R.id.createButton).performClick();
		Intent confirmIntent = TestSupport.nextStarted(create);
		assertEquals(UserCreateConfirmationActivity.class.getName(), confirmIntent.getComponent().getClassName());
		UserCreateConfirmationActivity confirm = TestSupport.launch(confirmIntent);
		confirm.findViewById(R.id.continueButton).performClick();
		// The confirmation's result is passed to the create screen, which then closes with
		// RESULT_OK.
		shadowOf(create).receiveResult(confirmIntent, shadowOf(confirm).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		// RESULT_OK from the create screen makes welcome log the stored user in; it finishes only
		// once that asynchronous login succeeds.
		shadowOf(welcome.get()).receiveResult(createIntent, Activity.RESULT_OK, null);
		assertTrue(TestSupport.waitFor(welcome.get()::isFinishing));
		assertEquals("erin", new UserManager(welcome.get()).getUsername());
		assertTrue(new UserManager(welcome.get()).isLoggedIn());
	}

	@Test
	public void aFailedLoginAfterCreatingTheAccountKeepsTheWelcomeScreen() {
		UserWelcomeActivity welcome = Robolectric.setupActivity(UserWelcomeActivity.class);
		welcome.findViewById(R.id.createAccountButton).performClick();
		Intent createIntent = TestSupport.nextStarted(welcome);
		// What the create screen stores before it closes with RESULT_OK
		UserManager manager = new UserManager(welcome);
		// The name and password that welcome's login reads after RESULT_OK.
		manager.setUsername("erin");
		manager.setPassword("secret1");
		// Stopped so that the login welcome starts fails on the network.
		mServer.stop();
		shadowOf(welcome).receiveResult(createIntent, Activity.RESULT_OK, null);
		// No alert existed earlier in this test, so any alert is the new one.
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(text(R.string.error_logging_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The failed login leaves welcome open and the user logged out.
		assertFalse(welcome.isFinishing());
		assertFalse(manager.isLoggedIn());
	}

	@Test
	public void forgotPasswordSendsTheLinkToAKnownEmailOnly() {
		UserForgotPasswordActivity forgot = Robolectric.setupActivity(UserForgotPasswordActivity.class);
		type(forgot, R.id.email, "nobody@example.org");
		// An unknown address gets the server's error; a known one gets the confirmation text. Both
		// appear as alerts.
		assertEquals(text(R.string.user_error_nonexistant_email), alertAfterClick(forgot, R.id.submitButton));
		type(forgot, R.id.email, "bob@example.org");
		assertEquals(text(R.string.user_forgot_password_sent_confirmation_text), alertAfterClick(forgot, R.id.submitButton));
	}

	@Test
	public void logOutClearsTheTokenAndOpensTheWelcomeScreen() {
		// Logs in through the screen and waits for it to close before settings opens.
		assertTrue(TestSupport.waitFor(logIn("devon", "secret")::isFinishing));
		UserSettingsActivity settings = Robolectric.setupActivity(UserSettingsActivity.class);
		String shown = TestSupport.visibleTexts(settings.getWindow().getDecorView());
		// For this account the screen shows the name, the verified state and the development-mode
		// text.
		assertTrue(shown, shown.contains("Logged in as devon"));
		assertTrue(shown, shown.contains(text(R.string.account_verified)));
		assertTrue(shown, shown.contains(text(R.string.development_mode_description)));

		// Logging out opens the welcome screen, finishes settings and removes the token from
		// preferences.
		settings.findViewById(R.id.logoutButton).performClick();
		Intent next = TestSupport.nextStarted(settings);
		assertEquals(UserWelcomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(settings.isFinishing());
		assertNull(prefs().getString("settings.user.logintoken", null));
	}

	@Test
	public void settingsShowANameWithADollarSignOrBackslashAsItIs() {
		Response[] created = { null };
		// The Java literal is the name jo$1\x. Its dollar sign and backslash are the characters a
		// regular-expression replacement string treats as special.
		new UserManager(RuntimeEnvironment.getApplication()).createUser("jo$1\\x", "jo@example.org", "secret1", r -> created[0] = r);
		assertTrue(TestSupport.waitFor(() -> created[0] != null));
		// 0 is the code that every successful call in these tests returns.
		assertEquals(0, TestSupport.login("jo$1\\x", "secret1"));
		UserSettingsActivity settings = Robolectric.setupActivity(UserSettingsActivity.class);
		String shown = TestSupport.visibleTexts(settings.getWindow().getDecorView());
		// The name must appear unchanged after the prefix text.
		assertTrue(shown, shown.contains("Logged in as jo$1\\x"));
	}

	@Test
	public void settingsShowAnUnverifiedAccountAndResendTheLink() {
		assertTrue(TestSupport.waitFor(logIn("bob", "secret")::isFinishing));
		UserSettingsActivity settings = Robolectric.setupActivity(UserSettingsActivity.class);
		String shown = TestSupport.visibleTexts(settings.getWindow().getDecorView());
		// This account is unverified: settings say so and show no development-mode text.
		assertTrue(shown, shown.contains(text(R.string.account_not_verified)));
		assertFalse(shown, shown.contains(text(R.string.development_mode_description)));
		// The resend button asks the server and shows the sent confirmation.
		assertEquals(text(R.string.account_verification_link_sent), alertAfterClick(settings, R.id.sendVerificationLink));
	}

	@Test
	public void screensNothingStartsWorkWhenStarted() {
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		welcome.findViewById(R.id.welcome_skip).performClick();
		// The dialog's negative button lets the skip finish the screen with RESULT_OK and turns
		// the login reminder off, as asserted below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idles the looper so the click's posted work runs before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
		assertFalse(new UserManager(welcome).hasToRemindToLogin());

		UserForgotPasswordConfirmationActivity confirmation = Robolectric.setupActivity(UserForgotPasswordConfirmationActivity.class);
		confirmation.findViewById(R.id.doneButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());

		// The verification prompt needs a logged-in account for its resend call.
		assertTrue(TestSupport.waitFor(logIn("bob", "secret")::isFinishing));
		UserVerificationPromptActivity prompt = Robolectric.setupActivity(UserVerificationPromptActivity.class);
		assertEquals(text(R.string.account_verification_link_sent), alertAfterClick(prompt, R.id.sendVerificationButton));
		prompt.findViewById(R.id.loginAnotherButton).performClick();
		// The other-login button opens the login screen.
		assertEquals(UserLoginActivity.class.getName(), TestSupport.nextStarted(prompt).getComponent().getClassName());
	}

	@Test
	public void formChecksRunInTheCodesOrderBeforeTheServerAnswers() {
		UserCreateActivity create = Robolectric.setupActivity(UserCreateActivity.class);
		// All three fields are invalid at once, so the alerts show the order of the checks: email
		// first, then username length, then password length.
		type(create, R.id.username, "ab");
		type(create, R.id.email, "not-an-email");
		type(create, R.id.password, "123");
		assertEquals(text(R.string.user_email_invalid), alertAfterClick(create, R.id.createButton));
		type(create, R.id.email, "erin@example.org");
		assertEquals(text(R.string.user_username_length), alertAfterClick(create, R.id.createButton));
		type(create, R.id.username, "alice");
		assertEquals(text(R.string.user_password_length), alertAfterClick(create, R.id.createButton));
		type(create, R.id.password, "123456");
		// Only when every field is valid does the request reach the server, which reports this
		// name as taken.
		assertEquals(text(R.string.user_exists), alertAfterClick(create, R.id.createButton));

		UserForgotPasswordActivity forgot = Robolectric.setupActivity(UserForgotPasswordActivity.class);
		// A local check rejects the address before any request is sent.
		type(forgot, R.id.email, "bob@");
		assertEquals(text(R.string.user_email_invalid), alertAfterClick(forgot, R.id.submitButton));
		// With the server gone, a valid address reaches the network and fails with the recovery
		// error.
		mServer.stop();
		type(forgot, R.id.email, "bob@example.org");
		assertEquals(text(R.string.user_error_recovery_password), alertAfterClick(forgot, R.id.submitButton));
	}

	@Test
	public void loginScreenTellsOfASuspendedAccountAndOfAnotherPhone() {
		UserLoginActivity suspended = Robolectric.setupActivity(UserLoginActivity.class);
		type(suspended, R.id.username, "carol");
		type(suspended, R.id.password, "secret");
		// A suspended account gets its own alert.
		assertEquals(text(R.string.account_suspended), alertAfterClick(suspended, R.id.loginButton));

		// The silent login at the start does not force: bob's account is bound to another phone.
		assertEquals(42, TestSupport.login("bob", "secret"));
		UserLoginActivity login = Robolectric.setupActivity(UserLoginActivity.class);
		// The password field starts empty, because a 42 answer clears the stored password, as
		// userManagerKeepsOrClearsTheLoginByResponseCode checks.
		assertEquals("", ((TextView) login.findViewById(R.id.password)).getText().toString());
		// The title and the warning switch to the multiple-login texts.
		assertEquals(text(R.string.multiple_login_title), login.getTitle().toString());
		String shown = TestSupport.visibleTexts(login.getWindow().getDecorView());
		assertTrue(shown, shown.contains(text(R.string.multiple_login_warning)));
		// The link starts a chooser, and the ACTION_SEND intent it wraps is read from
		// EXTRA_INTENT.
		login.findViewById(R.id.otherPhoneLink).performClick();
		Intent chooser = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	/** Calls the server through UserManager and returns the response code its handler receives. */
	private interface Call {
		/**
		 * Starts the call and gives it a handler that stores its Response in out[0].
		 */
		void run(UserManager manager, Response[] out);
	}

	private static int answer(UserManager manager, Call call) {
		// Stays null until the handler runs; on a time-out the assertion fails before the code is
		// read.
		Response[] out = { null };
		call.run(manager, out);
		assertTrue(TestSupport.waitFor(() -> out[0] != null));
		return out[0].getResponseCode();
	}

	@Test
	public void userManagerKeepsOrClearsTheLoginByResponseCode() {
		UserManager manager = new UserManager(RuntimeEnvironment.getApplication());
		// A logout with nobody logged in gets 43.
		assertEquals(43, answer(manager, (m, out) -> m.logout(r -> out[0] = r)));

		// Code 0 logs the user in, keeps the user and reports the account as verified.
		assertEquals(0, answer(manager, (m, out) -> m.login("alice", "secret", r -> out[0] = r)));
		assertTrue(manager.isLoggedIn());
		assertEquals("alice", manager.getLoggedInUser().getUsername());
		assertTrue(manager.isAccountVerified());

		// Code 41 logs the user out but keeps the stored password.
		assertEquals(41, answer(manager, (m, out) -> m.login("alice", "wrong", r -> out[0] = r)));
		assertFalse(manager.isLoggedIn());
		assertEquals("secret", manager.getPassword());

		// Code 42 clears the stored password and sets the other-phone flag.
		assertEquals(42, answer(manager, (m, out) -> m.login("bob", "secret", r -> out[0] = r)));
		assertNull(manager.getPassword());
		assertTrue(manager.isOtherPhone());

		// The extra true argument makes a second login succeed with 0 and clears the other-phone
		// flag; this account is unverified.
		assertEquals(0, answer(manager, (m, out) -> m.login("bob", "secret", r -> out[0] = r, true)));
		assertFalse(manager.isOtherPhone());
		assertFalse(manager.isAccountVerified());
		// A successful logout clears the login, the password and the user, but keeps the username.
		assertEquals(0, answer(manager, (m, out) -> m.logout(r -> out[0] = r)));
		assertFalse(manager.isLoggedIn());
		assertNull(manager.getPassword());
		assertNull(manager.getLoggedInUser());
		assertEquals("bob", manager.getUsername());

		// With no server running, the call reports -1.
		mServer.stop();
		assertEquals(-1, answer(manager, (m, out) -> m.login("alice", "secret", r -> out[0] = r)));
	}

	@Test
	public void anAnswerThatIsNoJsonReachesEveryHandlerAsAFailure() throws IOException {
		UserManager manager = new UserManager(RuntimeEnvironment.getApplication());
		// Logs in first so that the calls below run as a logged-in user.
		assertEquals(0, answer(manager, (m, out) -> m.login("alice", "secret", r -> out[0] = r)));
		// A web page in place of the server's answer, as a portal or proxy sends
		mServer.stop();
		// Port 80 is free once the stub has stopped; "/" answers every path with the HTML page.
		HttpServer page = TestSupport.serve("/", "<html><body>Service unavailable</body></html>");
		try {
			// Every kind of call turns the unparseable answer into -1 rather than a success code.
			assertEquals(-1, answer(manager, (m, out) -> m.verifyAccount(r -> out[0] = r)));
			assertEquals(-1, answer(manager, (m, out) -> m.resetPassword("alice@example.org", r -> out[0] = r)));
			assertEquals(-1, answer(manager, (m, out) -> m.logout(r -> out[0] = r)));
			assertEquals(-1, answer(manager, (m, out) -> m.login("alice", "secret", r -> out[0] = r)));
			assertEquals(-1, answer(manager, (m, out) -> m.createUser("erin", "erin@example.org", "secret1", r -> out[0] = r)));
		} finally {
			// Stops the page at once and restarts the stub, so tearDown has a running server to
			// stop.
			page.stop(0);
			mServer = StubServer.start();
		}
	}

	@Test
	public void aUsersLastLoginAtNoonKeepsItsHour() throws JSONException {
		User user = User.parse(new JSONObject("{\"username\":\"alice\",\"userState\":\"activated\",\"countryCode\":\"NL\","
				+ "\"phoneId\":\"\",\"last_login\":\"2010-06-01 12:30:00\"}"));
		// Formatting with the 24-hour HH pattern shows that the hour is kept; a 12-hour hh pattern
		// without an AM/PM marker would read 12 as hour 0.
		assertEquals("2010-06-01 12:30:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(user.getLastLogin()));
	}
}
