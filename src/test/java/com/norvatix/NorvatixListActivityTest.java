/*
 * Exercises the channel list screen against StubServer. openList opens a channel in LIST view
 * through OneChannelMapActivityTest, then waits for at least the given row count and for pending
 * tasks. rows renders every adapter row fresh and reads its visible text; tapRowAndPick clicks a
 * row, records the entries of the dialog that opens and clicks the named one; menuTitles prepares
 * the options menu into a RoboMenu. The tests cover distance order, context actions, the lock
 * mark, per-channel options, the status line and restoring the last channel in a new process.
 */
package com.norvatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatix.data.channel.ChannelManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class NorvatixListActivityTest {
	private StubServer mServer;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		mServer = StubServer.start();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static NorvatixListActivity openList(String channel, int pois) {
		NorvatixListActivity list = OneChannelMapActivityTest.openChannel(channel, ChannelManager.ChannelView.LIST);
		// Rows arrive after the channel opens, so the count is awaited, not read at once.
		assertTrue(TestSupport.waitFor(() -> list.getListView().getCount() >= pois));
		// The rows read the images that their downloads write
		assertTrue(TestSupport.waitForTasks());
		return list;
	}

	/** Each row as the list shows it. */
	private static List<String> rows(ListView lv) {
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = lv.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a new row each time, so the text reflects
			// current data and no recycled view.
			rows.add(TestSupport.visibleTexts(adapter.getView(i, null, lv)));
		}
		return rows;
	}

	/** Taps a row and picks an entry of the context menu that opens; returns the menu's labels. */
	private static String tapRowAndPick(NorvatixListActivity list, int row, String label) {
		ListView lv = list.getListView();
		// The row index is passed as both position and id.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		shadowOf(Looper.getMainLooper()).idle();
		// The cast requires the latest dialog to be an AlertDialog with a list, or it throws.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < items.getCount(); i++) {
			// Every label is appended even after a match, so the return value lists the whole
			// menu.
			labels.append(items.getItemAtPosition(i)).append('\n');
			if (items.getItemAtPosition(i).toString().equals(label)) {
				// The click goes by position alone; no item view is passed.
				items.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		return labels.toString();
	}

	@Test
	public void listShowsPoisByDistanceAndAContextActionStartsItsScreen() {
		NorvatixListActivity list = openList("amsterdam_sights", 6);
		List<String> rows = rows(list.getListView());
		// "0m away" is the first POI's distance from the device location set in setUp.
		assertEquals("Amsterdam Sights\nDam Square\nThe heart of the city\n0m away\nDemo City Guides\n0m\n", rows.get(0));
		String[] order = { "Royal Palace", "Bell Tower", "Nieuwe Kerk", "Canal Ring", "Flower Market" };
		for (int i = 0; i < order.length; i++) {
			// Matching the name plus a newline pins only each row's title line.
			assertTrue(rows.get(i + 1), rows.get(i + 1).startsWith(order[i] + "\n"));
		}

		assertEquals("Read more\nAudio tour\nWatch film\nDirections\nLock on this spot\n", tapRowAndPick(list, 0, "Read more"));
		// Read more starts DetailsViewActivity with the POI's page in the UrlToOpen extra.
		Intent details = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailsViewActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("http://m.server.example/media/dam.html", details.getStringExtra("UrlToOpen"));
	}

	@Test
	public void lockMarksTheRowAndTheOptionsFollowTheChannel() {
		NorvatixListActivity list = openList("amsterdam_sights", 6);
		ListView lv = list.getListView();
		tapRowAndPick(list, 2, "Lock on this spot");
		for (int i = 0; i < 6; i++) {
			View lock = lv.getAdapter().getView(i, null, lv).findViewById(R.id.focusLock);
			// Only the locked row shows the mark; the others are GONE, not INVISIBLE.
			assertEquals("row " + i, i == 2 ? View.VISIBLE : View.GONE, lock.getVisibility());
		}
		// On a locked row the menu offers Unlock, and picking it clears the mark again.
		assertTrue(tapRowAndPick(list, 2, "Unlock").contains("Unlock"));
		assertEquals(View.GONE, lv.getAdapter().getView(2, null, lv).findViewById(R.id.focusLock).getVisibility());

		assertEquals("Share\nRefresh\nScreenshot\nChannel info\nSettings\n", menuTitles(list));
		assertTrue(shadowOf(list).clickMenuItem(5));
		// Reading from getNextStartedActivityForResult shows that channel info was started for a
		// result.
		assertEquals(ChannelInfoActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The food channel, with its single POI, shows the settings view and adds a Filter option
		// that the sights channel lacks.
		NorvatixListActivity food = openList("amsterdam_food", 1);
		assertEquals(View.VISIBLE, food.findViewById(R.id.view_settings).getVisibility());
		assertEquals("Share\nFilter\nRefresh\nScreenshot\nChannel info\nSettings\n", menuTitles(food));
	}

	@Test
	public void theStatusLineNamesRangeAndAccuracy() {
		NorvatixListActivity list = openList("amsterdam_sights", 6);
		TextView status = list.findViewById(R.id.status_text);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			// The status text changes over time, so it is sampled five times, 5 seconds apart, and
			// both texts are looked for across all samples.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			shown.append(status.getText()).append('\n');
		}
		assertTrue(shown.toString(), shown.toString().contains("Range: 749m\n") && shown.toString().contains("Accuracy: n/a\n"));
	}

	/** J44: a new process, started into a screen that stays when paused, restores the last channel. */
	@Test
	public void aNewProcessRestoresTheLastChannel() {
		// The restore point is written before newProcess and read after it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("restorepoint.channelname", "amsterdam_sights").commit();
		TestSupport.newProcess();
		// The intent names no channel, so the list has to take it from the stored restore point.
		NorvatixListActivity list = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), NorvatixListActivity.class));
		assertTrue(TestSupport.waitFor(() -> list.getListView().getCount() >= 6));
		assertTrue(TestSupport.waitForTasks());
		assertTrue(rows(list.getListView()).get(0).startsWith("Amsterdam Sights\nDam Square\n"));
	}

	private static String menuTitles(NorvatixListActivity list) {
		org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(list);
		// Only onPrepareOptionsMenu runs, so the titles are those that prepare puts into the empty
		// menu.
		list.onPrepareOptionsMenu(menu);
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < menu.size(); i++) {
			titles.append(menu.getItem(i).getTitle()).append('\n');
		}
		return titles.toString();
	}
}
