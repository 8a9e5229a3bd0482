/*
 * Shows the list of spotlight points of interest with a compass widget, a search bar and toolbar
 * shortcuts to other screens. The list rows come from a cursor supplied by the inherited spotlight
 * manager. getCursor, onCancel, onSearch and updateSearchControls swap the adapter between the
 * main cursor and the search cursor, depending on whether a search is running. When scrolling
 * stops, when the window gains focus and when data changes, _checkMore asks the manager for more
 * rows if the list is empty or its last row is an on-screen pending item. The compass is told
 * which visible POI uids are in view whenever rows are added, removed or scrolling stops, and the
 * active flag (set in onResume, cleared in onPause) gates loading.
 */
package com.norvatix;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.norvatix.adapters.SpotlightPOICursorAdapter;
import com.norvatix.data.spotlight.SpotlightFilterManager;
import com.norvatix.data.user.UserManager;
import com.norvatix.provider.ResolverHelper;
import com.norvatix.provider.SpotlightAlias;
import com.norvatix.ui.SearchWidget;
import com.norvatix.ui.compass.SpotlightCompassWidget;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

import java.util.ArrayList;

public class SpotlightActivity extends SpotlightListActivity implements
								SearchWidget.SearchListener, View.OnClickListener {

	private static final String TAG = Util.generateTAG(SpotlightActivity.class);
	
	/**
	 * Intent extra key under which onSaveState stores the first visible list position and
	 * onRestoreState reads it back.
	 */
	private static final String STATE_LIST_POSITION = "listPosition";

	/**
	 * Options menu item ids; MENU_SEARCH (40) goes into the "more" submenu even though its value
	 * falls between the top-level items.
	 */
	private static final int MENU_CATALOG = 10;
	private static final int MENU_YOURS = 20;
	private static final int MENU_GOTO_AR = 30;
	private static final int MENU_FILTERS = 50;
	private static final int MENU_SEARCH = 40;
	private static final int MENU_ACCOUNT = 60;
	private static final int MENU_ABOUT = 70;
	private static final int MENU_SETTINGS = 80;

	/**
	 * Context menu item id; it shares the value 50 with MENU_FILTERS, but the two are handled in
	 * different callbacks, so they do not collide.
	 */
	private static final int CONTEXT_MENU_HIDE_CHANNEL = 50;

	/**
	 * Set in onCreate and null before it, which is why _isSearchActive and _isSearching check
	 * viewSearchWidget for null.
	 */
	private SearchWidget viewSearchWidget;
	private View viewSearchNoResultsBar;
	private SpotlightCompassWidget viewCompass;
	/**
	 * True from onResume until onPause, and also set by most options menu actions; _checkMore does
	 * nothing while it is false.
	 */
	private boolean active;



	/**
	 * If there are pending items - we should load more
	 */
	private void _checkMore() {
		// Skipped while not active, so data changes arriving after onPause do not start new loads.
		if (active) {
			final int count = mAdapter.getCount();
			// An empty list with no recorded connection error triggers a load; after a connection
			// error the empty list is left as is rather than re-requested on every check.
			if (count == 0 && !mConnectionError) {
				Util.debug(TAG, "_checkMore(): count=0");
				mSpotlightManager.loadMore(this);
			} else {
				if (mAdapter.hasPendingItem()) {
					final int lastVisiblePosition = viewListView.getLastVisiblePosition();
					Util.debug(TAG, "_checkMore(): " + lastVisiblePosition + "/" + count);
					// Take into account that total count of items
					// could be changed because of pending items!
					if (lastVisiblePosition == count - 1) {
						mSpotlightManager.loadMore(this);
					}
				}
			}
		}
	}

	/**
	 * Return POIs in the current listview viewpoint
	 * @return list of POI uids
	 */
	private ArrayList<String> _getViewportPoiIds() {
		// Collects the uids of on-screen rows, dropping null uids and fake placeholder uids;
		// positions at or past the adapter count are skipped because the list view may report more
		// positions than the adapter currently holds.
		final ArrayList<String> uids = new ArrayList<String>();
		final int firstPos = viewListView.getFirstVisiblePosition();
		final int lastPos = viewListView.getLastVisiblePosition();

		Util.debug(TAG, "_getViewportPoiIds: first=" + firstPos + " last=" + lastPos);
		
		for (int i = firstPos; i <= lastPos; ++i) {
			if (i < mAdapter.getCount()) {
				final Cursor cursor = (Cursor) mAdapter.getItem(i);
				final String uid = cursor.getString(cursor
						.getColumnIndex(SpotlightAlias.UID.column));
				if (uid != null && !SpotlightAlias.isFakeUid(uid)) {
					uids.add(uid);
				}
			}
		}
		return uids;
	}

	/**
	 * Any row view added to or removed from the list changes what is visible, so each event sends
	 * the compass a freshly computed viewport.
	 */
	private ViewGroup.OnHierarchyChangeListener _hierarchyChangeListener() {
		return new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				viewCompass.viewportChanged(_getViewportPoiIds());
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				viewCompass.viewportChanged(_getViewportPoiIds());
			}
		};
	}

	/**
	 * Return 'true' if the search widget is active
	 * @return
	 */
	private boolean _isSearchActive() {
		return (viewSearchWidget != null && viewSearchWidget.isActive());
	}

	/**
	 * Return 'true' if there is an active searching process
	 * @return
	 */
	private boolean _isSearching() {
		return (viewSearchWidget != null && viewSearchWidget.isActive() && 
				viewSearchWidget.isSearchingActive());
	}

	/**
	 * Work is done only when scrolling settles to idle, not on every onScroll frame, so the
	 * compass viewport and more-loading are refreshed once per scroll.
	 */
	private AbsListView.OnScrollListener _scrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItemPos,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					viewCompass.viewportChanged(_getViewportPoiIds());
					_checkMore();
				}
			}
		};
	}

	/**
	 * Registers the exclusion with the filter manager, then re-queries through getCursor so
	 * whichever cursor (main or search) backs the list is reloaded without that channel.
	 */
	private void excludeChannel(final String channel, final String channelTitle, final int categoryID) {
		 SpotlightFilterManager.getInstance().excludeChannel(channel, channelTitle, categoryID);

		mAdapter.changeCursor(getCursor());

		/** 
		 * After we hide something, if that someting was the bottom one
		 * (thus not scrolled off-screen) we should make sure the scroller
		 * will scroll down and find the next item down the list
		 */
		onDataChange();
	}


	
	@Override
	protected int getContentView() {
		return R.layout.spotlight_list;
	}

	@Override
	protected Cursor getCursor() {

		// The search cursor backs the list only while the widget is active and a search is
		// running; otherwise the main cursor does.
		return (_isSearching() ? 
				mSpotlightManager.getSearchCursor() : 
					mSpotlightManager.getMainCursor());
	}


	@Override
	public void onBackPressed() {
		
		// If we are using search, deactivate search UI instead of quitting
		if (_isSearchActive()) {
			// Deactivating search also restores the main cursor and hides the no-results bar, and
			// the activity stays open.
			updateSearchControls(false);
			return;
		}
		
		super.onBackPressed();
	}



	@Override
	public void onCancel(View view) {
		Util.debug(TAG, "onCancel()");
		// Stops the manager's current work and returns to the main cursor, undoing any no-results
		// state set by onSpotlightsDownloaded.
		mSpotlightManager.cancel();
		viewListView.setVisibility(View.VISIBLE);
		viewSearchNoResultsBar.setVisibility(View.GONE);
		mAdapter.changeCursor(mSpotlightManager.getMainCursor());
		viewCompass.dataChanged();
	}


	@Override
	public void onClick(View v) {
		// Each toolbar id opens a screen; the AR screen uses FLAG_ACTIVITY_CLEAR_TOP so an
		// existing instance in the task is brought back instead of stacked, and the scan intent is
		// started for a result with request code 0.
		switch (v.getId()) {
		case R.id.toolbar_catalog:
			Intent i = new Intent(SpotlightActivity.this, ChannelGallery.class);
			startActivity(i);
			break;
		case R.id.toolbar_yours:
			Intent j = new Intent(SpotlightActivity.this, FavoriteActivity.class);
			startActivity(j);
			break;
		case R.id.toolbar_ar:
			Intent h = new Intent(SpotlightActivity.this, Spotlight3DActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(h);
			break;
		case R.id.toolbar_barcode:
			Intent k = new Intent("com.google.zxing.client.android.SCAN");
			startActivityForResult(k, 0);
			break;
		case R.id.toolbar_refresh:
			mSpotlightManager.refreshAll(this);
			// Refreshing also clears any highlighted POI in both the compass and the list.
			viewCompass.hightlight(null);
			mAdapter.highlight(null);
			break;
		}
		
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int menuType = item.getItemId();

		switch (menuType) { 
		// Uses mSelectedPoi, which onCreateContextMenu required to be non-null before adding this
		// item; the case falls into default, so the superclass still receives the item.
		case CONTEXT_MENU_HIDE_CHANNEL:
			excludeChannel(
					mSelectedPoi.channelName, 
					mSelectedPoi.channelTitle, 
					mSelectedPoi.categoryId);
		default:
			break;
		}
		
		return super.onContextItemSelected(item);
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// viewListView, mAdapter and mSpotlightManager are not assigned in this class, so these
		// calls rely on super.onCreate having run first.
		viewListView.setOnScrollListener(_scrollListener());
		viewListView.setOnHierarchyChangeListener(_hierarchyChangeListener());

		// Compass widget (instance defined in super)
		viewCompass = (SpotlightCompassWidget) findViewById(R.id.compass);
		viewCompass.setSpotlight(mSpotlightManager);
		
		// Search controls
		viewSearchWidget = (SearchWidget) findViewById(R.id.searchWidget);
		viewSearchWidget.setBackgroundResource(R.drawable.spotlight_tap_background);
		viewSearchWidget.setHint(R.string.stream_search_hint);
		viewSearchWidget.setSearchListener(this);
		
		// Search UI
		viewSearchNoResultsBar = findViewById(R.id.searchNoResults);
		
		// Toolbar handling
		findViewById(R.id.toolbar_catalog).setOnClickListener(this);
		findViewById(R.id.toolbar_yours).setOnClickListener(this);
		findViewById(R.id.toolbar_ar).setOnClickListener(this);
		findViewById(R.id.toolbar_refresh).setOnClickListener(this);

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The hide item is offered only when the superclass has selected a POI for the
		// long-pressed row.
		if (mSelectedPoi != null) {
			menu.add(0, CONTEXT_MENU_HIDE_CHANNEL, 50, R.string.hide_this_channel);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(0, MENU_CATALOG, 0, R.string.menu_catalog).setIcon(R.drawable.menu_catalog);
		menu.add(0, MENU_YOURS, 0,  R.string.menu_yours).setIcon(R.drawable.menu_yours);
		menu.add(0, MENU_GOTO_AR, 0, R.string.menu_goto_ar).setIcon(R.drawable.menu_ar);
		menu.add(0, MENU_FILTERS, 0, R.string.menu_filter).setIcon(R.drawable.menu_filters);
		
		// Search, account, about and settings are grouped under a "more" submenu.
		final SubMenu more = menu.addSubMenu(R.string.menu_more).setIcon(android.R.drawable.ic_menu_more);
		more.add(0, MENU_SEARCH, 0, R.string.search);
		more.add(0, MENU_ACCOUNT, 0, R.string.menu_user);
		more.add(0, MENU_ABOUT, 0, R.string.menu_about);
		more.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDataChange() {
		// The compass is refreshed on every data change, but more-loading waits while
		// mWaitingLocation is set.
		super.onDataChange();
		viewCompass.dataChanged();
		if (!mWaitingLocation) {
			// Update the list based on changed data
			_checkMore();
		}
	}


	@Override
	protected void onItemClick(int id, SpotlightPOICursorAdapter.ItemHolder tag) {
		// Tapping a row's image toggles its highlight: tapping the uid already highlighted clears
		// it with null, and any other uid replaces it. The change is posted on the compass with a
		// 20 ms delay rather than run inline, and other clicks go to the superclass.
		if (id == R.id.imageBox) {
			Highlighter highlighter;
			if (tag.uid.equals(mAdapter.getHighlightedUid())) {
				highlighter = new Highlighter(null);
				
			} else {
				highlighter = new Highlighter(tag.uid);
			}
			viewCompass.postDelayed(highlighter, 20);
		} else {
			super.onItemClick(id, tag);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case MENU_CATALOG:
			Intent i = new Intent(SpotlightActivity.this, ChannelGallery.class);
			startActivity(i);
			active = true;
			break;
		case MENU_YOURS:
			Intent j = new Intent(SpotlightActivity.this, FavoriteActivity.class);
			startActivity(j);
			break;
		case MENU_GOTO_AR:
			Intent h = new Intent(SpotlightActivity.this, Spotlight3DActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(h);
			active = true;
			break;
		case MENU_FILTERS:
			Intent k = new Intent(SpotlightActivity.this, SpotlightFiltersActivity.class);
			startActivity(k);
			active = true;
			break;
		case MENU_SEARCH:
			onSearchPressed();
			active = true;
			break;
		case MENU_SETTINGS:
			Intent l = new Intent(SpotlightActivity.this, SettingsActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(l);
			active = true;
			break;
		case MENU_ACCOUNT:
			final Context appContext = getApplicationContext();
			// Goes to the welcome screen when no user is logged in, otherwise to the user settings
			// screen.
			if (!new UserManager(appContext).isLoggedIn()) {
				final Intent welcome = new Intent(this, UserWelcomeActivity.class);
				startActivity(welcome);	
			} else {
				final Intent userSettings = new Intent(this, UserSettingsActivity.class);
				startActivity(userSettings);
			}
			active = true;
			break;
		case MENU_ABOUT:
			Intent m = new Intent(this, DetailsViewActivity.class)
			.putExtra("UrlToOpen", Uri.decode(UriHelper.getInstance().getAboutUri().toString()));
			startActivity(m);
			active = true;
			break;

		default:
			return super.onOptionsItemSelected(item);
		}
		return active;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the compass, hides the soft keyboard for the search widget's window and clears
		// active, so no loading starts while paused.
		viewCompass.stopCompassView();
		
		// Hide keyboard
		final InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
		imm.hideSoftInputFromWindow(viewSearchWidget.getWindowToken(), 0);
		active = false;
	}


	@Override
	protected void onRestoreState() {
		// Reads the position that onSaveState put into the launching intent's extras;
		// INVALID_POSITION (-1) is never applied.
		final String key = STATE_LIST_POSITION;
		super.onRestoreState();
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey(key)) {
			final int position = bundle.getInt(key);
			Util.debug(TAG, "position: " + position);
			// An invalid position is not applied.
			if (position != AdapterView.INVALID_POSITION) {
				viewListView.setSelection(position);
			}
			bundle.remove(key);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// active is set before loading so _checkMore, reached through data callbacks, is not
		// blocked; then the compass restarts and gets both the data and the current viewport.
		active = true;
		if (mSpotlightManager.newDataExist()) {
			Util.debug(TAG, "NEW DATA EXISTS!");
			mSpotlightManager.loadMore(this);
		}
		viewCompass.startCompassView();
		viewCompass.dataChanged();
		viewCompass.viewportChanged(_getViewportPoiIds());
	}


	/**
	 * Tasks: persist list position
	 */
	@Override
	protected void onSaveState() {
		super.onSaveState();
		final Intent intent = getIntent();
		// Save listview position
		final int position = viewListView.getFirstVisiblePosition();
		intent.putExtra(STATE_LIST_POSITION, position);
	}


	@Override
	public void onSearch(View view, String query) {
		// TextUtils.isEmpty covers both null and "", so such queries do nothing; otherwise the
		// list is shown, the search starts, the adapter switches to the search cursor and the
		// keyboard is hidden.
		if (!TextUtils.isEmpty(query)) {
			Util.debug(TAG, "onSearch(" + query + ")");
			viewListView.setVisibility(View.VISIBLE);
			viewSearchNoResultsBar.setVisibility(View.GONE);
			mSpotlightManager.search(query, this, true);
			mAdapter.changeCursor(mSpotlightManager.getSearchCursor());
			// Hide keyboard
			final InputMethodManager imm = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(viewSearchWidget.getWindowToken(), 0);
		}
	}




	@Override
	public void onSearchPressed() {
		super.onSearchPressed();
		Util.debug(TAG, "onSearchPressed()");
		// Activating the widget is followed by onCancel, so any previous search is stopped and the
		// main cursor shows until a query is submitted.
		updateSearchControls(true);
		onCancel(viewSearchWidget);
	}


	@Override
	public void onSpotlightsDownloaded(int count) {
		super.onSpotlightsDownloaded(count);
		// Handle result
		if (count == 0) {
			final int listCount = mAdapter.getCount();
			if (listCount == 1) {
				final Cursor c = (Cursor) mAdapter.getItem(0);
				final String uid = ResolverHelper.getColumnString(c, SpotlightAlias.UID.column);
				// Make sure there is no result now
				if (SpotlightAlias.isFakeUid(uid)) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							viewListView.setVisibility(View.GONE);
							viewSearchNoResultsBar.setVisibility(View.VISIBLE);
							final View searchTip = viewSearchNoResultsBar.findViewById(R.id.searchNoResultsTip);
							if (_isSearching()) {
								searchTip.setVisibility(View.VISIBLE);
							} else {
								searchTip.setVisibility(View.GONE);
							}
						}
					});
				}
			}
		}
	}

	@Override
	public void onSpotlightsDownloadingCanceled() {
		super.onSpotlightsDownloadingCanceled();
		// The search widget is disabled while a download runs and re-enabled when it ends or is
		// canceled, only while the search UI is active.
		if (_isSearchActive()) {
			viewSearchWidget.setEnabled(true);
		}
	}

	@Override
	public void onSpotlightsDownloadingEnded() {
		super.onSpotlightsDownloadingEnded();
		if (_isSearchActive()) {
			viewSearchWidget.setEnabled(true);
		}
	}

	@Override
	public void onSpotlightsDownloadingStarted() {
		super.onSpotlightsDownloadingStarted();
		if (_isSearchActive()) {
			viewSearchWidget.setEnabled(false);
		}
		// A new download clears any no-results state left from the previous one.
		viewSearchNoResultsBar.setVisibility(View.GONE);
		viewListView.setVisibility(View.VISIBLE);
	}

	

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Gaining window focus rechecks whether more rows should be loaded.
		if (hasFocus) {
			_checkMore();
		}
	}
	
	@Override
	protected void retryDownloading() {
		// A retry repeats the running search with the widget's current query; otherwise it
		// downloads the full content.
		if (_isSearching()) {
			mSpotlightManager.search(viewSearchWidget.getQuery(), this, true);
		} else {
			mSpotlightManager.downloadContent(this);
		}
	}

	/**
	 * Update search UI based on search state;
	 * <p>
	 * Use 
	 * {@link com.norvatix.ui.SearchWidget#isActive()}
	 * and
	 * {@link com.norvatix.ui.SearchWidget#activate(boolean)}
	 * @see 		com.norvatix.ui.SearchWidget
	 * @param isActive
	 */
	public void updateSearchControls(boolean isActive) {
		Util.debug(TAG, "updateSearchControls(" + isActive + ")");
		// Activation is delegated to the widget; deactivating also restores the main cursor,
		// refreshes the compass, hides the no-results bar and shows the list.
		viewSearchWidget.activate(isActive);
		
		if (!isActive) {
			mAdapter.changeCursor(mSpotlightManager.getMainCursor());
			viewCompass.dataChanged();
			viewSearchNoResultsBar.setVisibility(View.GONE);
			viewListView.setVisibility(View.VISIBLE);
		}
	}

	

	/**
	 * Runnable task for highlighting spotlights
	 */
	class Highlighter implements Runnable {
		/**
		 * Uid to highlight; null clears the highlight in both the compass and the adapter.
		 */
		private final String mUid;
		public Highlighter(final String uid) {
			mUid = uid;
		}
		@Override
		public void run() {
			viewCompass.hightlight(mUid);
			mAdapter.highlight(mUid);
		}
	}
}
