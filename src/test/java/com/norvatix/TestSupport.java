/*
 * Shared helpers for the Robolectric tests: they reset the app's static singletons to act like a
 * fresh process, place the simulated device, and run the main looper while the app's real
 * background threads work. newProcess installs TASKS as AsyncTask's default executor, so every
 * AsyncTask the app starts is counted in sUnfinishedTasks. waitForTasks, login and nextStarted all
 * build on waitFor, which idles the main looper in a polling loop so that results posted back to
 * the UI thread are delivered. The view helpers walk only visible subtrees, depth-first in child
 * order.
 */
package com.norvatix;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.norvatix.data.ImageCache;
import com.norvatix.data.NorvatixState;
import com.norvatix.data.channel.ChannelDB;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.event.EventsManager;
import com.norvatix.data.spotlight.SpotlightFilterManager;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.data.user.UserManager;
import com.norvatix.ui.SmartToast;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import com.sun.net.httpserver.HttpServer;

/**
 * What the tests and the launcher share: the device's location, the host's quirks, waiting for the
 * app's background work, and reading a screen.
 */
public final class TestSupport {

	/** The place the server replacement's data lies around. */
	public static final double LAT = 52.3731;
	public static final double LON = 4.8922;

	/**
	 * Tasks given to TASKS that have not yet returned; it rises before the hand-off and falls
	 * after the run, so it is never zero while such a task is queued or running.
	 */
	private static final AtomicInteger sUnfinishedTasks = new AtomicInteger();

	/**
	 * The platform's pool, counting the tasks handed to it until they end: the pool itself does not
	 * count a task that a worker has been handed but not yet begun.
	 */
	public static final Executor TASKS = task -> {
		// Counted before execute, so a waiter never reads zero in the gap before the pool has
		// queued the task.
		sUnfinishedTasks.incrementAndGet();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			try {
				task.run();
			} finally {
				// Lowered in finally so that a task that throws still counts down; otherwise every
				// later waitForTasks would run into its time-out.
				sUnfinishedTasks.decrementAndGet();
			}
		});
	};

	private TestSupport() {
	}

	/**
	 * Robolectric's SDK 35 fails to start an activity inside an ActivityGroup (the gallery's tabs)
	 * while the SDK-sandbox activity flag is on; the app has nothing to do with that sandbox.
	 */
	public static void allowEmbeddedActivities() {
		// Starts from the real flag values so that every other flag keeps its value, and only the
		// sandbox flag is forced off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		// The static field is replaced through reflection, and newProcess does not restore it.
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	/**
	 * Starts the app as a new process would: the app's singletons outlive a test in Robolectric's
	 * class loader and keep an earlier test's application, preferences, login and toast.
	 */
	public static void newProcess() {
		// Classes that keep their singleton in a static field named sInstance; setting it to null
		// drops the object left by the earlier test.
		for (Class<?> c : new Class<?>[] { ChannelManager.class, EventsManager.class, UriHelper.class,
				SpotlightManager.class, SpotlightFilterManager.class, com.norvatix.data.DownloadManager.class }) {
			ReflectionHelpers.setStaticField(c, "sInstance", null);
		}
		// The same reset for classes that name the field instance; both DownloadManager classes,
		// from different packages, are cleared.
		for (Class<?> c : new Class<?>[] { SensorHelper.class, ImageCache.class, com.norvatix.util.DownloadManager.class }) {
			ReflectionHelpers.setStaticField(c, "instance", null);
		}
		// The database handle also belongs to the earlier application, so it is cleared too.
		ReflectionHelpers.setStaticField(ChannelDB.class, "db", null);
		ReflectionHelpers.setStaticField(SmartToast.class, "mView", null);
		// Clears any login that a previous test left in the shared state object.
		NorvatixState.getInstance().setUser(null);
		// A test that switches units would otherwise pass its choice on to later tests.
		Util.distanceUnit = Util.Units.METRIC;
		// The platform runs the AsyncTasks of an app that targets SDK 12 or lower in parallel.
		AsyncTask.setDefaultExecutor(TASKS);
		// Runs only after the statics are cleared and the counting executor is in place, so
		// whatever onCreate starts is built fresh and is counted.
		App.getInstance().onCreate();
		// A first start stores the device's language and loads its categories in the background.
		waitForTasks();
	}

	/** Puts the device at a place, as its GPS and network providers report it. */
	public static void setLocation(double lat, double lon) {
		LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers report the same place, so code that asks either one gets it.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(manager).setProviderEnabled(provider, true);
			Location location = new Location(provider);
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setAccuracy(10);
			// Stamped with both the wall clock and the elapsed-realtime clock, so the location
			// reads as current whichever clock an age check uses.
			location.setTime(System.currentTimeMillis());
			location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(manager).simulateLocation(location);
		}
	}

	/** Runs the main looper until the condition holds, while the app's threads work; false on time-out. */
	public static boolean waitFor(BooleanSupplier condition) {
		// A twenty-second deadline on the wall clock; with a 20 ms sleep each round, the condition
		// is checked about a thousand times at most.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Idling the main looper first runs posted callbacks, such as onPostExecute, before
			// the condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				// Gives the background threads time to make progress between checks.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as if it had timed out.
				return false;
			}
		}
		return false;
	}

	/**
	 * Waits until the app's background tasks, its image downloads among them, have ended and handed
	 * their results to the main thread, as a user's pause would.
	 */
	public static boolean waitForTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// All four conditions must hold at once. The counter covers tasks passed through TASKS,
		// the pool checks cover work sent to THREAD_POOL_EXECUTOR directly, and the idle looper
		// means that posted results have been handled.
		return waitFor(() -> sUnfinishedTasks.get() == 0 && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Logs a user in as the app does, and waits for the server's answer; returns its response code. */
	public static int login(String username, String password) {
		// Integer.MIN_VALUE marks that no answer has come yet, because real codes include 0 and
		// -1. It is also the value returned if waitFor times out.
		int[] code = { Integer.MIN_VALUE };
		// The handler writes into the array because a lambda cannot assign a local variable.
		new UserManager(RuntimeEnvironment.getApplication()).login(username, password, r -> code[0] = r.getResponseCode());
		waitFor(() -> code[0] != Integer.MIN_VALUE);
		return code[0];
	}

	/**
	 * Answers every request under the path on port 80 with the body, in the place of the server
	 * replacement, which the caller stops first.
	 */
	public static HttpServer serve(String path, String body) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		// HttpServer matches contexts by path prefix, so "/" answers every request.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The declared length is the exact body size, so the client reads a fixed-length body.
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Waits for the next activity that the given one starts. */
	public static Intent nextStarted(Activity activity) {
		// A one-element array lets the lambda keep the intent it read.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so successive calls yield
		// successive starts; it gives null until the activity starts something.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		// Null if nothing was started before the time-out.
		return next[0];
	}

	/** Builds, starts and shows the activity that an intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		try {
			// The class is loaded by name from the intent's component, so the intent must be
			// explicit.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume and makes its window
			// visible; the intent becomes the activity's getIntent().
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The first visible view showing the text, or null. */
	public static View find(View root, String text) {
		// A view that is invisible or gone hides its whole subtree, so the search stops here.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The match is on the whole text exactly; buttons are TextViews, so they can match too.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			// Searched depth-first in child order, so the first match in layout order wins.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = find(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The visible texts of a screen, one a line. */
	public static String visibleTexts(View view) {
		StringBuilder out = new StringBuilder();
		collectTexts(view, out);
		return out.toString();
	}

	/**
	 * Walks the tree the same way as find, appending each text followed by a newline.
	 */
	private static void collectTexts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped, so blank fields add no lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), out);
			}
		}
	}
}
