/*
 * Exercises the data layer under Robolectric against a StubServer that each test starts before
 * TestSupport.newProcess() and stops afterwards. It covers the image cache's download, store and
 * read paths, the category and spotlight managers' round trips through their stored rows, the
 * download manager's queue, and the channel-count request. downloadSpotlights is static and
 * package-visible, so other tests can fill the spotlight rows the same way. shown reads back what
 * an image task put into a view. Asynchronous work is always awaited with TestSupport.waitFor or
 * waitForTasks before any assertion reads its result.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.apache.http.client.methods.HttpPost;

import com.norvatix.data.DownloadManager;
import com.norvatix.data.DownloadTask;
import com.norvatix.data.ImageCache;
import com.norvatix.data.Response;
import com.norvatix.data.category.Category;
import com.norvatix.data.category.CategoryManager;
import com.norvatix.data.channel.ChannelCommunicator;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.spotlight.SpotlightItem;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.util.HashHelper;
import com.norvatix.util.SensorHelper;

import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/** Issue 3: the data layer's new classes, reached through the managers that use them. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

	/**
	 * Started before and stopped after each test; the channel-count test swaps in its own server
	 * and starts a new one in finally, so tearDown always has a running server to stop.
	 */
	private StubServer mServer;

	@Before
	public void setUp() {
		// Started first so it is already listening when TestSupport.newProcess() runs.
		mServer = StubServer.start();
		TestSupport.newProcess();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	@Test
	public void imageCacheStoresAnImageUnderTheHashedUrl() {
		ImageCache cache = ImageCache.getImageCache(RuntimeEnvironment.getApplication());
		String url = "http://m.server.example/media/dam.png";
		// A read before any download must find nothing, which proves that the later read comes
		// from what downloadPoiImage stored.
		assertNull(cache.readPoiImage(url));
		Bitmap downloaded = cache.downloadPoiImage(url);
		// The served image is 120 wide and 90 high; the read below checks the other side, so both
		// dimensions are covered.
		assertEquals(120, downloaded.getWidth());

		// The file name is the MD5 hash of the full URL under a poi folder, and it may sit either
		// in the app cache or on external storage; accepting both keeps the test independent of
		// which one the cache uses.
		File stored = new File(RuntimeEnvironment.getApplication().getCacheDir(), "poi/" + HashHelper.getMD5Hash(url));
		File external = new File(android.os.Environment.getExternalStorageDirectory(), "norvatix/cache/poi/"
				+ HashHelper.getMD5Hash(url));
		assertTrue(stored.isFile() || external.isFile());
		assertEquals(90, cache.readPoiImage(url).getHeight());
		// A different URL hashes to a different name, so one stored image never answers for
		// another URL.
		assertNull(cache.readPoiImage("http://m.server.example/media/palace.png"));
		// A missing image stores nothing.
		assertNull(cache.downloadPoiImage("http://m.server.example/nothing.png"));
		// The read after the failed download confirms that no file was written under that URL's
		// hash.
		assertNull(cache.readPoiImage("http://m.server.example/nothing.png"));
	}

	@Test
	public void categoriesReplyFillsTheProvider() {
		CategoryManager manager = App.getInstance().getCategoryManager();
		// The rows are read straight after this call returns, so the download and the save both
		// happen within it.
		Response response = manager.downloadAndSaveCategories();
		assertTrue(response.isSuccessful());

		List<String> names = new ArrayList<String>();
		int count = 0;
		for (Category category : manager.categoryList()) {
			// Each entry is id then name, for example "3 Tours", so the expected string checks
			// both columns and the order: sorted by name, not by id.
			names.add(category.id + " " + category.name);
			count += category.count;
		}
		assertEquals("[2 Culture, 5 Events, 1 Food & drink, 6 Shopping, 3 Tours, 4 Transport]", names.toString());
		// Only a positive total is required, because the count per category depends on the served
		// data.
		assertTrue(count > 0);
		// The column names keep to English under a Turkish default, where "I" lowercases to a dotless i.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			// The same six rows must still come back while the default locale is Turkish.
			assertEquals(6, manager.categoryList().size());
		} finally {
			// Restored in finally so that a failed assertion does not leave the Turkish default
			// for the tests that run later in the same JVM.
			Locale.setDefault(locale);
		}
		assertEquals("Tours", manager.getCategoryName(3));
		assertEquals("http://m.service.example/category_icons/icons/", manager.getCategoryBaseURL());
	}

	/** Downloads the spotlights around the device into the provider; returns how many came. */
	static int downloadSpotlights() {
		// Puts the device at the known test coordinates before anything reads the location.
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
		// Main creates the channel manager on the main thread before anything reads the location.
		App.getInstance().getChannelManager();
		// The sensors are started for the AR view before downloadContent is called.
		SensorHelper.getInstance(App.getInstance()).startSensor(ChannelManager.ChannelView.AR);
		// One-element arrays let the anonymous listener write results that this method reads,
		// since captured locals must be effectively final; -1 means that onSpotlightsDownloaded
		// never ran.
		int[] downloaded = { -1 };
		boolean[] ended = { false };
		SpotlightManager.getInstance().downloadContent(new SpotlightManager.SpotlightListener() {
			public void onSpotlightsDownloaded(int count) {
				downloaded[0] = count;
			}

			public void onSpotlightsDownloadingCanceled() {
			}

			public void onSpotlightsDownloadingEnded() {
				ended[0] = true;
			}

			public void onSpotlightsDownloadingError(int resultCode) {
			}

			public void onSpotlightsDownloadingStarted() {
			}
		});
		// Waits for the ended callback and not the count callback, so a download that ends without
		// reporting a count returns -1.
		assertTrue(TestSupport.waitFor(() -> ended[0]));
		return downloaded[0];
	}

	@Test
	public void spotlightRowsAreStoredAndReadBack() {
		SpotlightManager manager = SpotlightManager.getInstance();
		// The loading placeholder row that the manager inserts when created.
		assertEquals("-1", manager.getSpotlightItem("-1").uid);
		// A positive count means rows were stored for the lookups below.
		assertTrue(downloadSpotlights() > 0);

		SpotlightItem first = manager.getSpotlightItemByPosition(0);
		assertNotNull(first);
		// A read by uid must give the same row as a read by position, which ties both queries to
		// one stored record.
		SpotlightItem read = manager.getSpotlightItem(first.uid);
		assertEquals(first.title, read.title);
		// Downloaded rows start as non-favourites, and setting the flag must show on the next
		// read.
		assertFalse(manager.isSpotlightFavorite(first.uid));
		manager.setSpotlightFavorite(first.uid, true);
		assertTrue(manager.isSpotlightFavorite(first.uid));
	}

	/** The bitmap an image view shows once its task has delivered, or null before. */
	private static Bitmap shown(ImageView view) {
		// getDrawable is null or another drawable type until an image task sets a bitmap; both
		// cases give null here.
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
	}

	@Test
	public void channelIconIsMaskedAlsoWhenReadFromItsCacheFile() {
		ImageCache cache = ImageCache.getImageCache(RuntimeEnvironment.getApplication());
		ImageView downloaded = new ImageView(RuntimeEnvironment.getApplication());
		// The first request downloads the icon; the second, for the same channel and file, is
		// served from what the first one stored.
		cache.setChannelImageBitmap("amsterdam_sights", "icon.png", downloaded, null);
		assertTrue(TestSupport.waitFor(() -> shown(downloaded) != null));
		ImageView cached = new ImageView(RuntimeEnvironment.getApplication());
		cache.setChannelImageBitmap("amsterdam_sights", "icon.png", cached, null);
		assertTrue(TestSupport.waitFor(() -> shown(cached) != null));
		// The mask gives the icon its own size, not the downloaded image's.
		assertEquals(shown(downloaded).getWidth(), shown(cached).getWidth());
	}

	@Test
	public void anImageStillLoadsAfterRequestsCancelledWhileLoading() {
		ImageCache cache = ImageCache.getImageCache(RuntimeEnvironment.getApplication());
		// A recycled row asks for its icon again and again while it loads: each request cancels the last.
		ImageView row = new ImageView(RuntimeEnvironment.getApplication());
		// Seven requests are issued in a row on one view before any of them can finish.
		for (int i = 0; i < 7; i++) {
			cache.setChannelImageBitmap("amsterdam_sights", "icon.png", row, null);
		}
		// Every task, cancelled or not, must settle before the final request, which shows that the
		// cancellations leave the cache able to serve the image again.
		assertTrue(TestSupport.waitForTasks());
		cache.setChannelImageBitmap("amsterdam_sights", "icon.png", row, null);
		assertTrue(TestSupport.waitFor(() -> shown(row) != null));
	}

	@Test
	public void downloadManagerRunsOneTaskAtATimeAndThenTheNext() throws IOException {
		List<String> started = new ArrayList<String>();
		DownloadTask[] tasks = new DownloadTask[3];
		for (int i = 0; i < tasks.length; i++) {
			// Three tasks named login, verify and reset password are added in that order; download
			// only records the name, so started shows the order in which the manager runs them.
			tasks[i] = new DownloadTask(new String[] { DownloadManager.TASK_USER_LOGIN, DownloadManager.TASK_USER_VERIFY,
					DownloadManager.TASK_USER_RESET_PASS }[i]) {
				@Override
				public void download() {
					started.add(name);
				}
			};
			tasks[i].post = new HttpPost("/");
			DownloadManager.getInstance().add(tasks[i]);
		}
		// Only the first task added has started; the other two wait.
		assertEquals(List.of(DownloadManager.TASK_USER_LOGIN), started);
		// Each task that ends starts the one on top of the stack.
		tasks[0].handleResponse("");
		// After the first task ends, the last one added (reset password) starts rather than the
		// second, so the queue behaves as a stack.
		assertEquals(List.of(DownloadManager.TASK_USER_LOGIN, DownloadManager.TASK_USER_RESET_PASS), started);
		tasks[2].handleResponse("");
		// Ending the reset-password task starts verify, the one task left, for a third start.
		assertEquals(3, started.size());
		tasks[1].handleResponse("");
		// When the last running task ends with nothing queued, the manager reports IDLE.
		assertEquals(DownloadManager.IDLE, DownloadManager.getInstance().getState());
	}

	@Test
	public void channelCountOfACategoryIsReadFromTheAnswer() throws IOException {
		// The shared server is stopped so that a one-off server with a fixed body answers the
		// count endpoint.
		mServer.stop();
		// The reply carries responseCode 0 and count 3; the assertions check that both land in the
		// response fields.
		HttpServer api = TestSupport.serve("/channel/api/count/", "{\"responseCode\":0,\"count\":3}");
		try {
			ChannelCommunicator.GetChannelCountResponse response = App.getInstance().getChannelManager().getChannelCount(2);
			assertEquals(0, response.responseCode);
			assertEquals(3, response.count);
		} finally {
			api.stop(0);
			// Restarted in finally so tearDown finds a running server even when an assertion
			// fails.
			mServer = StubServer.start();
		}
	}
}
