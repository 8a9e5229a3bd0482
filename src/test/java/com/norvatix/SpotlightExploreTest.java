package com.norvatix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.norvatix.data.NorvatixState;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.event.EventsManager;
import com.norvatix.data.spotlight.SpotlightFilterManager;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.UriHelper;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SpotlightExploreTest {
	private StubServer mServer;

	@Before
	public void setUp() {
		mServer = StubServer.start();
		ShadowLog.stream = System.out;
		for (Class<?> c : new Class<?>[] { ChannelManager.class, EventsManager.class, UriHelper.class,
				SpotlightManager.class, SpotlightFilterManager.class }) {
			ReflectionHelpers.setStaticField(c, "sInstance", null);
		}
		ReflectionHelpers.setStaticField(SensorHelper.class, "instance", null);
		App.getInstance().onCreate();
		App.getInstance().getCategoryManager().downloadAndSaveCategories();
		TestSupport.setLocation(TestSupport.LAT, TestSupport.LON);
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	static String texts(Activity a) {
		return TestSupport.visibleTexts(a.getWindow().getDecorView()).replace('\n', '|');
	}

	static SpotlightActivity nearby() {
		SpotlightActivity a = Robolectric.buildActivity(SpotlightActivity.class, new Intent()).setup().get();
		ListView list = a.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list.getCount() > 3);
		return a;
	}

	static android.widget.ListAdapter contextMenu(SpotlightActivity a, int row) {
		ListView list = a.findViewById(android.R.id.list);
		list.getChildAt(row).findViewById(R.id.spotlightInfo).performLongClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		android.widget.ListAdapter ad = d.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++) System.out.println("item " + ad.getItem(i));
		return ad;
	}

	static View find(View v, String text) {
		if (v instanceof android.widget.TextView && text.equals(((android.widget.TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void filters() {
		SpotlightActivity a = nearby();
		shadowOf(a).clickMenuItem(50);
		Intent i = shadowOf(a).getNextStartedActivity();
		System.out.println("filters " + i);
		org.robolectric.android.controller.ActivityController<SpotlightFiltersActivity> fc = Robolectric.buildActivity(SpotlightFiltersActivity.class, i).setup();
		SpotlightFiltersActivity f = fc.get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("F " + texts(f));
		ListView pl = f.getListView();
		System.out.println("prefs " + pl.getCount());
		shadowOf(pl).performItemClick(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("dlg " + texts2(d));
		ListView cl = (ListView) find2(d.getWindow().getDecorView());
		System.out.println("cats " + cl.getCount());
		shadowOf(cl).performItemClick(1);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("F2 " + texts(f));
		fc.pause().stop().destroy();
		org.robolectric.android.controller.ActivityController<SpotlightActivity> ac = null;
		shadowOf(android.os.Looper.getMainLooper()).idle();
		SpotlightActivity b = nearby();
		ListView list = b.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> texts(b).contains("Fish"));
		System.out.println("AFTER " + texts(b));
	}

	static String texts2(Dialog d) {
		return TestSupport.visibleTexts(d.getWindow().getDecorView()).replace('\n', '|');
	}

	static View find2(View v) {
		if (v instanceof ListView) return v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View f = find2(((android.view.ViewGroup) v).getChildAt(i));
				if (f != null) return f;
			}
		}
		return null;
	}

	@Test
	public void maps() {
		SpotlightActivity a = nearby();
		a.findViewById(R.id.toolbar_ar).performClick();
		Intent ar = shadowOf(a).getNextStartedActivity();
		System.out.println("ar " + ar);
		Activity s3 = TestSupport.launch(ar);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("3D " + texts(s3));
		Spotlight3DActivity s3d = (Spotlight3DActivity) s3;
		System.out.println("pois " + s3d.mPOIsContainer.getPOIs().length);
		s3d.onMenuItemClick(40);
		Intent map = shadowOf(s3).getNextStartedActivity();
		System.out.println("map " + map);
		SpotlightMapActivity m = TestSupport.launch(map);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("MAP " + texts(m) + " pois " + m.mPOIsContainer.getPOIs().length);
		m.findViewById(R.id.view_back).performClick();
		System.out.println("back " + shadowOf(m).getNextStartedActivity());
		ListView list = a.findViewById(android.R.id.list);
		list.getChildAt(0).findViewById(R.id.spotlightInfo).performLongClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d.getListView()).performItemClick(1);
		Intent one = shadowOf(a).getNextStartedActivity();
		System.out.println("one " + one + one.getExtras());
		OnePoiMapActivity o = TestSupport.launch(one);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("ONE " + texts(o) + " pois " + o.mPOIsContainer.getPOIs().length);
	}

	@Test
	public void ar() {
		SpotlightActivity a = nearby();
		a.findViewById(R.id.toolbar_ar).performClick();
		Spotlight3DActivity s3 = TestSupport.launch(shadowOf(a).getNextStartedActivity());
		View biw = s3.findViewById(R.id.biw);
		System.out.println("biw " + biw);
		for (int k = 0; k < 20 && s3.mBiw.getVisibility() != View.VISIBLE; k++) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		System.out.println("3D " + texts(s3));
		s3.mBiw.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DLG " + texts2(d));
		View info = find(d.getWindow().getDecorView(), "Channel info");
		System.out.println("info " + info);
		((View) info.getParent()).performClick();
		Intent ci = shadowOf(s3).getNextStartedActivity();
		System.out.println("ci " + ci + " " + (ci == null ? null : ci.getExtras()) + " finishing " + s3.isFinishing());
	}

	@Test
	public void hidden() {
		SpotlightActivity a = nearby();
		ListView list = a.findViewById(android.R.id.list);
		list.getChildAt(0).findViewById(R.id.spotlightInfo).performLongClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d.getListView()).performItemClick(3);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("HID " + texts(a));
		SpotlightFiltersActivity f = Robolectric.buildActivity(SpotlightFiltersActivity.class, new Intent()).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("F " + texts(f));
		shadowOf(f.getListView()).performItemClick(1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog h = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("H " + texts2(h));
		ListView hl = (ListView) find2(h.getWindow().getDecorView());
		shadowOf(hl).performItemClick(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("F2 " + texts(f) + " showing " + h.isShowing());
		shadowOf(f).clickMenuItem(10);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("F3 " + texts(f));
	}

	@Test
	public void ctx() {
		SpotlightActivity a = nearby();
		contextMenu(a, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d.getListView()).performItemClick(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("fav? " + SpotlightManager.getInstance().getSpotlightFavorites().getCount());
		contextMenu(a, 1);
		d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d.getListView()).performItemClick(3);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("HIDDEN " + texts(a));
		a.findViewById(R.id.toolbar_refresh).performClick();
		ListView list = a.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list.getCount() > 3);
		System.out.println("REFRESHED " + texts(a));
		TestSupport.allowEmbeddedActivities();
		a.findViewById(R.id.toolbar_yours).performClick();
		Intent yours = shadowOf(a).getNextStartedActivity();
		System.out.println("yours " + yours);
		Activity fav = TestSupport.launch(yours);
		System.out.println("FAV " + texts(fav));
		View spots = find(fav.getWindow().getDecorView(), "Spots");
		System.out.println("spots " + spots + " clickable " + spots.isClickable() + " parent " + spots.getParent());
		((View) spots.getParent()).performClick();
		spots.performClick();
		TestSupport.waitFor(() -> texts(fav).contains("Dam Square"));
		System.out.println("FAV2 " + texts(fav));
	}

	@Test
	public void details() {
		SpotlightActivity a = nearby();
		ListView list = a.findViewById(android.R.id.list);
		list.getChildAt(0).findViewById(R.id.spotlightInfo).performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		System.out.println("details " + i + " " + i.getExtras());
		POIDetailsActivity d = TestSupport.launch(i);
		TestSupport.waitFor(() -> d.findViewById(R.id.channelDetails).getVisibility() == View.VISIBLE);
		System.out.println("D " + texts(d));
		long t = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent e1 = android.view.MotionEvent.obtain(t, t, 0, 100, 400, 0);
		android.view.MotionEvent e2 = android.view.MotionEvent.obtain(t, t + 50, 1, 100, 100, 0);
		d.onTouchEvent(e1);
		d.onTouchEvent(android.view.MotionEvent.obtain(t, t + 20, 2, 100, 250, 0));
		d.onTouchEvent(e2);
		TestSupport.waitFor(() -> false == d.isFinishing() && d.findViewById(R.id.channelDetails).getVisibility() == View.VISIBLE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("D2 " + texts(d));
		d.findViewById(R.id.launch_area).performClick();
		Intent l = TestSupport.nextStarted(d);
		System.out.println("launch " + l + " " + (l == null ? null : l.getExtras()));
	}
	@Test
	public void explore() {
		SpotlightActivity a = Robolectric.buildActivity(SpotlightActivity.class, new Intent()).setup().get();
		ListView list = a.findViewById(android.R.id.list);
		TestSupport.waitFor(() -> list.getCount() > 3);
		System.out.println("COUNT " + list.getCount() + " " + texts(a));
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("last " + list.getLastVisiblePosition());
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		TestSupport.waitFor(() -> list.getCount() > 6);
		System.out.println("COUNT2 " + list.getCount() + " " + texts(a));
		// search
		shadowOf(a).clickMenuItem(40);
		android.widget.TextView q = a.findViewById(R.id.searchInputQuery);
		q.setText("amsterdam");
		a.findViewById(R.id.searchGo).performClick();
		TestSupport.waitFor(() -> list.getCount() > 3);
		System.out.println("SEARCH " + list.getCount() + " " + texts(a));
		list.setSelection(list.getCount() - 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, 0);
		TestSupport.waitFor(() -> list.getCount() > 6);
		System.out.println("SEARCH2 " + list.getCount() + " " + texts(a));
		a.findViewById(R.id.searchCancelButton).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("CANCEL " + list.getCount() + " " + texts(a));
		a.onBackPressed();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("BACK " + list.getCount() + " " + texts(a));
		// long press first row
		list.setSelection(0);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View row = list.getChildAt(1);
		row.findViewById(R.id.spotlightInfo).performLongClick();
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("CTX " + d);
		if (d != null) System.out.println(TestSupport.visibleTexts(d.getWindow().getDecorView()));
	}
}
