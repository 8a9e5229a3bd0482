/*
 * Base list screen for spotlight points of interest. Subclasses supply the layout, the cursor and
 * the retry logic, and this class binds a SpotlightPOICursorAdapter to the ListView with id
 * android.R.id.list. A tap opens a details screen. A long press stores the row in mSelectedPoi and
 * opens a context menu whose actions read that stored row. onResume registers the channel view and
 * location listener and installs a fresh cursor, and onPause undoes both and closes the cursor. As
 * a SpotlightListener it requeries the list on download start and end, and on errors it routes to
 * login, token renewal, a location wait or a toast.
 */
package com.norvatix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.norvatix.adapters.SpotlightPOICursorAdapter;
import com.norvatix.adapters.SpotlightPOICursorAdapter.ItemHolder;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.channel.ChannelManager.ChannelView;
import com.norvatix.data.event.Event;
import com.norvatix.data.event.EventsCodes;
import com.norvatix.data.event.EventsManager;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.data.spotlight.SpotlightManager.SpotlightListener;
import com.norvatix.data.user.LoginResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.data.user.UserManager.LoginHandler;
import com.norvatix.provider.SpotlightAlias;
import com.norvatix.ui.SmartToast;
import com.norvatix.util.MyConfig;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.SensorHelper.SensorHelperListener;
import com.norvatix.util.Util;

/**
 * onCreate calls getContentView() before any lookup, so each subclass layout must contain a
 * ListView with id android.R.id.list.
 */
public abstract class SpotlightListActivity extends Activity implements SpotlightListener, SensorHelperListener {

    private static final String TAG = Util.generateTAG(SpotlightListActivity.class);

    /**
     * Each id is also passed as the menu order value, so the entries sort as favorite or
     * unfavorite, then map, then open channel.
     */
    private static final int CONTEXT_MENU_FAVORITE = 10;
    private static final int CONTEXT_MENU_UNFAVORITE = 15;
    private static final int CONTEXT_MENU_VIEW_ON_MAP = 20;
    private static final int CONTEXT_MENU_SHOUT = 30;
    private static final int CONTEXT_MENU_OPEN_CHANNEL = 40;

    protected ListView viewListView;

    protected ChannelManager channelManager;

    protected SpotlightManager mSpotlightManager;
    protected boolean mConnectionError = false;
    protected SpotlightPOICursorAdapter mAdapter;

    /**
     * Set by a long press or a tap and read by both context menu methods; it stays null until the
     * first real row is touched.
     */
    protected ItemHolder mSelectedPoi = null;

    /**
     * True after a download failed with error code -4 and before a non-null location arrives;
     * locationChanged clears it and retries the download.
     */
    protected boolean mWaitingLocation = false;

    /**
     * Rows for which SpotlightAlias.isFakeUid returns true get no menu, but the long press is
     * still reported as handled by returning true.
     */
    private OnLongClickListener _onItemLongClick() {
        return new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                ItemHolder holder = (ItemHolder) v.getTag();

                if (SpotlightAlias.isFakeUid(holder.uid) == false) {
                    mSelectedPoi = holder;
                    // The menu is opened for the whole list, so the row is known only through
                    // mSelectedPoi, which must be set on the line before.
                    openContextMenu(viewListView);
                }

                return true;
            }
        };
    }

    private OnClickListener _showPOIDetails() {
        return new OnClickListener() {

            @Override
            public void onClick(View v) {
                ItemHolder holder = (ItemHolder) v.getTag();

                if (SpotlightAlias.isFakeUid(holder.uid) == false) {
                    onItemClick(v.getId(), holder);
                }
            }
        };
    }

    /**
     * If GPS or the network provider is enabled, it shows a short waiting-for-location toast;
     * otherwise Util.showGPSDisabled is shown.
     */
    private void checkLocationAvailable() {
        LocationManager locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER) == true
                || locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true) {
            SmartToast.makeText(getApplicationContext(), R.string.gallery_waiting_location, Toast.LENGTH_SHORT).show();
        } else {
            Util.showGPSDisabled(this);
        }
    }

    /**
     * While the list has focus, D-pad, enter and center keys are sent straight to the list and
     * false is returned, so super never sees them. Other keys, and every key while the list lacks
     * focus, go through super. Once the activity is finishing, every key is dropped.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (isFinishing()) {
            return false;
        }

        if (viewListView.hasFocus() == false) {
            return super.dispatchKeyEvent(event);
        } else {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                viewListView.dispatchKeyEvent(event);
                return false;
            default:
                return super.dispatchKeyEvent(event);
            }
        }
    }

    @Override
    public void locationChanged(Location newLocation) {
        Util.debug(TAG, "locationChanged()");

        // Only the first non-null fix after a location error triggers a retry, because the flag is
        // cleared before retryDownloading runs.
        if (newLocation != null && mWaitingLocation) {
            mWaitingLocation = false;
            retryDownloading();
        }

        // Invalidating the adapter redraws every row with the new location, and restoring the
        // first visible position keeps the list from jumping to the top.
        final int position = viewListView.getFirstVisiblePosition();

        mAdapter.notifyDataSetInvalidated();

        viewListView.setSelection(position);
    }

    protected abstract Cursor getCursor();

    protected abstract int getContentView();

    protected abstract void retryDownloading();

    /**
     * A successful login retries the download, and a login on another phone opens
     * UserLoginActivity. Any other code is ignored, and nothing at all happens once the activity
     * is finishing.
     */
    protected LoginHandler loginHandler() {
        return new LoginHandler() {

            @Override
            public void handleResponse(LoginResponse response) {

                if (!isFinishing()) {
                    switch (response.getResponseCode()) {
                    case ResponseCode.OK:
                        retryDownloading();
                        break;
                    case ResponseCode.USER_LOGGED_IN_OTHER_PHONE:
                        Intent intent = new Intent(SpotlightListActivity.this, UserLoginActivity.class);
                        startActivity(intent);
                        break;
                    default:
                        break;
                    }
                }
            }
        };
    }

    @Override
    public void onBackPressed() {
        Util.debug(TAG, "onBackPressed()");
        finish();
    }

    /**
     * Favorite and unfavorite share one call whose flag is true only for the favorite id.
     * Unfavorite also calls the unfavoriteItem hook. Every branch reads mSelectedPoi, so it must
     * have been set before the menu opened.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        Util.debug(TAG, "Trying open channel :" + mSelectedPoi.channelName + "[" + mSelectedPoi.poiId + "]");

        switch (id) {
        case CONTEXT_MENU_FAVORITE:
        case CONTEXT_MENU_UNFAVORITE:

            mSpotlightManager.setSpotlightFavorite(mSelectedPoi.uid, id == CONTEXT_MENU_FAVORITE);

            if (id == CONTEXT_MENU_UNFAVORITE) {
                unfavoriteItem(mSelectedPoi.uid);
            }

            break;
        case CONTEXT_MENU_OPEN_CHANNEL:
            Util.debug(TAG, "Trying open channel :" + mSelectedPoi.channelName + "[" + mSelectedPoi.poiId + "]");

            mSpotlightManager.openChannel(this, mSelectedPoi.channelName, mSelectedPoi.poiId, mSelectedPoi.latitude,
                    mSelectedPoi.longitude);

            break;
        case CONTEXT_MENU_VIEW_ON_MAP:
            startActivity(new Intent(this, OnePoiMapActivity.class).putExtra("itemId", mSelectedPoi.uid));
            break;
        case CONTEXT_MENU_SHOUT:

            mSpotlightManager.shoutSpotlight(mSelectedPoi.channelName, mSelectedPoi.poiId, mSelectedPoi.latitude,
                    mSelectedPoi.longitude);

            break;
        default:
            break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Empty hook that onContextItemSelected calls only after a spot is unfavorited, so a subclass
     * can react to the removal.
     */
    protected void unfavoriteItem(String uid) {
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Util.debug(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        // Must run before findViewById, which searches the layout set here.
        setContentView(getContentView());

        mSpotlightManager = SpotlightManager.getInstance();

        viewListView = (ListView) findViewById(android.R.id.list);
        registerForContextMenu(viewListView);
    }

    /**
     * The menu stays empty when no row was selected. Otherwise it holds one favorite toggle that
     * matches the spot's current state, plus map and open-channel entries.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (mSelectedPoi == null) {
            return;
        }

        boolean isFavorite = mSpotlightManager.isSpotlightFavorite(mSelectedPoi.uid);

        if (isFavorite) {
            menu.add(0, CONTEXT_MENU_UNFAVORITE, CONTEXT_MENU_UNFAVORITE, R.string.unfavorite_spot).setIcon(
                    R.drawable.menu_save_spot);
        } else {
            menu.add(0, CONTEXT_MENU_FAVORITE, CONTEXT_MENU_FAVORITE, R.string.favorite_spot).setIcon(
                    R.drawable.menu_save_spot);
        }

        menu.add(0, CONTEXT_MENU_VIEW_ON_MAP, CONTEXT_MENU_VIEW_ON_MAP, R.string.view_map).setIcon(
                R.drawable.menu_view_on_map);

        menu.add(0, CONTEXT_MENU_OPEN_CHANNEL, CONTEXT_MENU_OPEN_CHANNEL, R.string.open_channel).setIcon(
                R.drawable.menu_launch);
    }

    /**
     * Relies on mAdapter having been created in onResume; a call before the first resume would
     * find it null.
     */
    protected void onDataChange() {
        Util.debug(TAG, "onDataChange(): Spotlights content was changed");

        // Requery the Cursor
        mAdapter.getCursor().requery();
    }

    /**
     * Logs a SPOTLIGHT_POI_OPEN event with the channel, the POI id and the distance from
     * SpotlightManager.getDistance. It then opens POIDetailsActivity with the row uid under
     * "itemId".
     */
    protected void onItemClick(int viewId, ItemHolder holder) {
        Util.debug(TAG, "Trying open spotlight details : " + holder.uid);

        mSelectedPoi = holder;

        EventsManager.getInstance().add(
                new Event(EventsCodes.SPOTLIGHT_POI_OPEN, holder.channelName, holder.poiId, mSpotlightManager.getDistance(
                        holder.latitude, holder.longitude)));

        Intent intent = new Intent(this, POIDetailsActivity.class);
        intent.putExtra("itemId", holder.uid);

        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Search is always consumed. Back is handled here only when MyConfig.SDK5Plus is false,
        // and a repeat count of 0 means holding the key fires onBackPressed once.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onSearchPressed();

            return true;
        } else if(!MyConfig.SDK5Plus) {
            
            if (event.getRepeatCount() == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        Util.debug(TAG, "onPause()");
        super.onPause();

        ChannelManager.getChannelManager(getApplicationContext()).unregisterView(ChannelView.SPOTLIGHT);

        SensorHelper.getInstance(getApplicationContext()).unRegisterLocationListener(this);

        // The cursor is closed here, so the next onResume must get a new one from getCursor.
        mAdapter.getCursor().close();
        
        // The onSaveState hook runs last, after the cursor is already closed.
        onSaveState();
    }

    protected void onRestoreState() {
        Util.debug(TAG, "onRestoreState()");
    }

    @Override
    protected void onResume() {
        Util.debug(TAG, "onResume()");

        super.onResume();

        ChannelManager.getChannelManager(getApplicationContext()).registerView(ChannelView.SPOTLIGHT);

        final Cursor cursor = getCursor();

        // The first resume creates the adapter with autoRequery on and attaches both listeners.
        // Later resumes only swap in the new cursor with changeCursor, which also closes the old
        // cursor held by the adapter.
        if (mAdapter == null) {
            mAdapter = new SpotlightPOICursorAdapter(this, cursor, true);
            mAdapter.setClickListener(_showPOIDetails());
            mAdapter.setLongClickListener(_onItemLongClick());
            viewListView.setAdapter(mAdapter);
        } else {
            mAdapter.changeCursor(cursor);
        }

        SensorHelper.getInstance(getApplicationContext()).registerLocationListener(this);
        
        // The hook runs after the adapter and location listener are in place, so a subclass can
        // restore state against a populated list.
        onRestoreState();
    }

    protected void onSaveState() {
        Util.debug(TAG, "onSaveState()");
    }
    
    public void onSearchPressed() {
        Util.debug(TAG, "onSearchPressed()");
    }

    /**
     * a notification Sent by the SpotlightManager when downloading of
     * spotlights was finished.
     * 
     * @param count
     *            Number of new downloaded spotlights.
     */
    @Override
    public void onSpotlightsDownloaded(int count) {
        Util.debug(TAG, "onSpotlightsDownloaded(" + count + ")");
    }

    /**
     * a notification sent by the SpotlightManager when downloading spotlights
     * from the server is canceled.
     */
    @Override
    public void onSpotlightsDownloadingCanceled() {
        Util.debug(TAG, "onSpotlightsDownloadingCanceled()");
    }

    /**
     * a notification sent by the SpotlightManager when downloading spotlights
     * has ended.
     */
    @Override
    public void onSpotlightsDownloadingEnded() {
        Util.debug(TAG, "onSpotlightsDownloadingEnded()");

        onDataChange();
    }

    /**
     * a notification sent by the SpotlightManager when downloading spotlights
     * fails.
     * 
     * @param errorCode
     *            The Failing reason.
     */
    @Override
    public void onSpotlightsDownloadingError(int errorCode) {

        // Stays true until the next onSpotlightsDownloadingStarted resets it.
        mConnectionError = true;

        Util.debug(TAG, "onSpotlightsDownloadingError(" + errorCode + ")");

        switch (errorCode) {
        case ResponseCode.USER_LOGGED_IN_OTHER_PHONE:

            startActivity(new Intent(this, UserLoginActivity.class));

            break;
        // The token is cleared before a fresh login, and loginHandler retries the download if that
        // login succeeds.
        case ResponseCode.TOKEN_EXPIRED:
            final UserManager userManager = new UserManager(getApplicationContext());
            userManager.setToken(null);

            userManager.login(loginHandler());

            break;
        case -4:
            // Repeated -4 errors while already waiting do nothing, so the check and its toast or
            // dialog appear once per wait.
            if (!mWaitingLocation) {
                checkLocationAvailable();
                mWaitingLocation = true;
            }
            break;

        // Error codes -1 and -2 show a long no-connection toast, and codes not listed are only
        // logged.
        case -1:
        case -2:
            SmartToast.makeText(getApplicationContext(), R.string.error_no_connection, Toast.LENGTH_LONG).show();
            break;
        }
    }

    /**
     * a notification sent by the SpotlightManager when downloading spotlights
     * from the server was started.
     */
    @Override
    public void onSpotlightsDownloadingStarted() {
        mConnectionError = false;

        Util.debug(TAG, "onSpotlightsDownloadingStarted()");

        // Requerying at the start lets the list reflect the download that has just begun.
        onDataChange();
    }
}
