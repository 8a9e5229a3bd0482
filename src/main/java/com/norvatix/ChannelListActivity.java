/*
 * Shows a paged list of channels for one list type chosen by a subclass through getListType,
 * loading pages in a background GetChannelTask and their icons in throttled GetIconTask instances.
 * ChannelResultsAdapter reports one extra pending row while pagination.hasMorePages is set, and
 * drawing that row starts the next page fetch. That fetch reports each channel through
 * onChannelFound, so rows are added on the UI thread as they arrive, and pagination is updated
 * when the task ends. Icons are framed by prepareIcon against mask and overlay bitmaps, kept in
 * soft references, and fetched at most two at a time with a stack of waiting requests. The search
 * list type adds a query box with history; onPause cancels page loading and clears the icon queue,
 * while onResume reloads once a subsection has been chosen.
 */
package com.norvatix;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.norvatix.adapters.SearchHistoryAdapter;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.channel.ChannelManager.ChannelFoundListener;
import com.norvatix.data.channel.LoadNewChannelTask;
import com.norvatix.data.user.LoginResponse;
import com.norvatix.data.user.UserManager;
import com.norvatix.util.CurrencyUtil;
import com.norvatix.util.FastBitmapDrawable;
import com.norvatix.util.MyConfig;
import com.norvatix.util.Util;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Stack;
import java.util.concurrent.RejectedExecutionException;

/**
 * Base activity: subclasses supply getListType and may override getLayout and executeDataLoading.
 * The activity is itself the click and long-click listener, so taps on rows come back to onClick
 * and onLongClick.
 */
public abstract class ChannelListActivity extends ListActivity implements OnClickListener, OnLongClickListener {
    public static final String TAG = ChannelListActivity.class.getSimpleName();

    /**
     * Bundle key for the search query; onSaveInstanceState writes it and onCreate reads it back.
     */
    private static final String CURRENT_SEARCH_QUERY = "currentSearchQuery";

    /**
     * Item ids of the favorites context menu, matched in onContextItemSelected.
     */
    private static final int CTXMENU_ADD_TO_FAV = 10;
    private static final int CTXMENU_REMOVE_FROM_FAV = 11;
    private static final int CTXMENU_REPORT_PROBLEM = 13;

    /**
     * Most icon downloads counted as running at once; further requests wait in iconTaskStack.
     */
    private static final int MAX_ICON_TASKS = 2;

    protected ChannelResultsAdapter mChannelsAdapter;
    protected ChannelManager mChannelManager;

    private String currentSearchQuery = null;
    /**
     * Latest page-loading task; getView starts no new page while it is unfinished, and new
     * searches, reloads and onPause cancel it.
     */
    private GetChannelTask mGetChannelTask;
    /**
     * Number of GetIconTask instances counted as running; getIcon raises it, and onPostExecute and
     * onCancelled of GetIconTask lower it.
     */
    private int iconTaskCount = 0;
    /**
     * Set to the current time when a load ends with response code 0.
     */
    protected long lastFetchTime = 0;
    /**
     * True between onPreExecute and onPostExecute of a page load; while set, getView inflates new
     * rows instead of reusing recycled ones.
     */
    protected boolean updateRunning = false;
    /**
     * Icon requests waiting for a free slot; they are popped last-in first-out, so the most
     * recently requested icon starts first.
     */
    private Stack<ResultChannel> iconTaskStack = new Stack<ResultChannel>();
    /**
     * Channel names with an icon download running or queued, so getIcon ignores repeat requests
     * for the same channel.
     */
    private HashSet<String> iconsFetching = new HashSet<String>();
    /**
     * Mask and overlay are decoded in onCreate and used by prepareIcon and getEmptyIcon; emptyIcon
     * is built on first use.
     */
    private Bitmap overlayBitmap, maskBitmap, emptyIcon;

    private SearchHistoryAdapter mSearchHistory;
    private View mSearchButton;
    private View mSearchPanel;
    private AutoCompleteTextView mSearchQuery;
    /**
     * Channel whose row was long-pressed; the context menu and its handlers act on it.
     */
    private Channel selectedChannel;
    /**
     * Subsection passed to ChannelManager; while it is null, GetChannelTask loads nothing and
     * onResume does not reload.
     */
    protected String selectedSubSection = null;
    protected CharSequence loadingMessage;
    /**
     * Paging state shared by the adapter and GetChannelTask: the adapter reads hasMorePages to add
     * the pending row, and each finished task copies its tempParams here.
     */
    protected PaginationParams pagination;

    /**
     * pageKey is sent as the first task parameter to ask for the next page, hasMorePages controls
     * the pending row, and a non-null query is sent as the second parameter.
     */
    public static class PaginationParams {
        public String pageKey;
        public boolean hasMorePages;
        public String query = null;
    }

    // Search field change listener. If search terms empty, disable go button
    class SearchFieldWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if ( s.length() > 0 ) {
                mSearchButton.setEnabled(true);
            } else {
                mSearchButton.setEnabled(false);
            }
        }
    };

    public ChannelListActivity() {
    }

    // Returns the type of list shown by this Activity.
    abstract protected String getListType();

    // Returning the layout used for this Activity. Each subclass can override it.
    protected int getLayout() {
        return R.layout.channel_list;
    }

    /**
     * Loading hook for the categories list type, run on the background thread by GetChannelTask
     * with that task as listener and its tempParams. It returns null here, so that list loads
     * nothing unless a subclass overrides it.
     */
    protected ChannelManager.ChannelsResponse executeDataLoading( String pageKey, ChannelFoundListener listener, PaginationParams tempParams ) {
        return null;
    }

    // click handler for list items
    public void onClick(View v) {
        Channel channel = null;
        switch (v.getId()) {
        case R.id.channel_list_item:
            ResultChannel resultChannel = (ResultChannel) getListView().getSelectedItem();
            if (resultChannel != null)
                channel = resultChannel.channel;
            else
                return;
        case R.id.launch_area:
            if (channel == null)
                channel = (Channel) v.getTag();
            // Status 2 or 3 shows the deleted-channel toast instead of launching.
            if (channel.status != 2 && channel.status != 3) {
                // Free channels (premium null) and purchased premium ones are launched by name
                // through LoadNewChannelTask; unpurchased premium channels are only logged.
                if (channel.premium == null || channel.premium.purchased) {
                    Util.debug(TAG, "-- opening channel: " + channel.name);
                    LoadNewChannelTask loadNewChannelTask = new LoadNewChannelTask(this, LoadNewChannelTask.ACTION_LAUNCH);
                    loadNewChannelTask.execute(channel.name);
                } else {
                    Util.debug(TAG, "-- channel is premium and not purchased: " + channel.name);
                }
            } else
                Toast.makeText(this, R.string.error_channel_deleted, Toast.LENGTH_SHORT).show();
            break;
        case R.id.info_area:
            channel = (Channel) v.getTag();
            Util.debug(TAG, "-- get channel info for: " + channel.name);
            Intent i = new Intent(this, ChannelInfoActivity.class);
            i.putExtra("channelname", channel.name);
            startActivity(i);
            break;
        case R.id.button_go:
            onSearch();
            break;
        }
    }

    // triggered when a channel row is held long
    public boolean onLongClick(View v) {
        // Remembers the channel from the pressed view's tag and opens the list's context menu,
        // which onCreateContextMenu builds for that channel; returning true consumes the press.
        selectedChannel = (Channel) v.getTag();
        openContextMenu(getListView());
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.debug(TAG, "onCreate(), savedInstanceState != null ?" + (savedInstanceState != null));
        
        /* check whether we are coming form a previous state */
        if( savedInstanceState != null && savedInstanceState.containsKey(CURRENT_SEARCH_QUERY)) {
            currentSearchQuery = savedInstanceState.getString(CURRENT_SEARCH_QUERY);
        }
        
        setContentView(getLayout());

        // Starting with hasMorePages true makes the adapter show the pending row, and getView for
        // that row starts the first page load.
        pagination = new PaginationParams();
        pagination.hasMorePages = true;
        pagination.pageKey = null;

        loadingMessage = getText(R.string.gallery_loading);

        mChannelManager = ChannelManager.getChannelManager(this);

        FastBitmapDrawable actionIcon = new FastBitmapDrawable(BitmapFactory.decodeResource(getResources(),
                R.drawable.action_launch));

        // Mask and overlay must be decoded before any row is bound, since prepareIcon and
        // getEmptyIcon size their output from maskBitmap.
        maskBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_overlay_alpha);
        overlayBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_overlay);

        // The activity is passed as both click and long-click listener, so row events reach
        // onClick and onLongClick.
        mChannelsAdapter = new ChannelResultsAdapter(this, actionIcon, this, this);

        mSearchButton = findViewById(R.id.button_go);
        mSearchButton.setOnClickListener(this);
        // Disabled until the field has text; for the search list type SearchFieldWatcher toggles
        // it afterwards.
        mSearchButton.setEnabled(false);

        // Inflating the stub here sets mSearchPanel, which onResume and GetChannelTask.onCancelled
        // hide.
        mSearchPanel = ((ViewStub) findViewById(R.id.stub_search)).inflate();
        mSearchQuery = (AutoCompleteTextView) findViewById(R.id.input_search_query);
        // Any editor action, such as the keyboard's search or enter key, runs onSearch and is
        // consumed.
        mSearchQuery.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                onSearch();
                return true;
            }
        });

        // Only the search list type gets history suggestions and the watcher that enables the go
        // button.
        if (getListType() == "norvatix.channel.type.search") {
            mSearchHistory = new SearchHistoryAdapter(getApplicationContext());
            mSearchQuery.addTextChangedListener(new SearchFieldWatcher());
            mSearchQuery.setAdapter(mSearchHistory);
            mSearchQuery.setThreshold(0);
            // MATCH_PARENT makes the drop-down as wide as its anchor's parent.
            mSearchQuery.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        }

        ListView list = getListView();
        list.setFocusable(true);
        list.setAdapter(mChannelsAdapter);

        // Registering the list lets onLongClick open a context menu for it.
        registerForContextMenu(list);
    }

    // show a context menu when a channel is held long
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // The menu is built only after onLongClick has set selectedChannel. A bookmarked channel
        // gets remove and report entries; any other channel gets only the add entry.
        if (selectedChannel != null) {
            super.onCreateContextMenu(menu, v, menuInfo);

            menu.setHeaderTitle(R.string.favorites_title);

            if (!mChannelManager.isBookmarked(selectedChannel))
                menu.add(0, CTXMENU_ADD_TO_FAV, 0, R.string.favorites_add);
            else {
                menu.add(0, CTXMENU_REMOVE_FROM_FAV, 0, R.string.favorites_remove);
                menu.add(0, CTXMENU_REPORT_PROBLEM, 0, R.string.channel_report_problem);
            }
        }

    }

    // Context menu handler
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Util.debug(TAG, "onContextItemSelected, case:" + item.getItemId());
        // Adding a bookmark also opens FavoriteActivity; removing one also drops the row when this
        // is the yours list. Reporting passes the channel title to ChannelManager and then defers
        // to the superclass, as unknown ids do.
        switch (item.getItemId()) {
        case CTXMENU_ADD_TO_FAV:
            mChannelManager.addBookmark(selectedChannel);
            Intent intent = new Intent(this, FavoriteActivity.class);
            startActivity(intent);
            return true;

        case CTXMENU_REMOVE_FROM_FAV:
            mChannelManager.removeBookmark(selectedChannel);
            if (getListType() == "norvatix.channel.type.yours")
                mChannelsAdapter.remove(selectedChannel);
            return true;

        case CTXMENU_REPORT_PROBLEM:
            ChannelManager.reportChannelProblem(this, selectedChannel.title);
            return super.onContextItemSelected(item);
            
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Blocks new searches while a page loads; onPreExecute calls this, and onPostExecute or
     * onCancelled re-enable the panel.
     */
    private void disableSearchPanel() {
        mSearchButton.setEnabled(false);
        mSearchQuery.setEnabled(false);
        mSearchQuery.dismissDropDown();
    }

    /**
     * Enables the go button even when the query field is empty.
     */
    private void enableSearchPanel() {
        mSearchButton.setEnabled(true);
        mSearchQuery.setEnabled(true);
    }

    // Launch a new search request
    protected void onSearch() {
        Util.debug(TAG, "onSearch()");
        if (getListType().equals("norvatix.channel.type.search")) {
            String query = mSearchQuery.getText().toString();
            if (!TextUtils.isEmpty(query)) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);

                if (mGetChannelTask != null && mGetChannelTask.getStatus() != Status.FINISHED) {
                    Util.debug(TAG, "onSearch() - previous task not finished");
                    mGetChannelTask.cancel(true);
                    mGetChannelTask = null;
                }

                pagination.pageKey = null;
                pagination.hasMorePages = true;

                mChannelsAdapter.clear();

                // Forgetting queued icon requests lets the icons of the new rows be requested
                // again from scratch.
                iconTaskCount = 0;
                iconTaskStack.clear();
                iconsFetching.clear();

                currentSearchQuery = query;

                GetChannelTask getChannelTask = new GetChannelTask();
                String[] queryParams = { pagination.pageKey, query };
                mGetChannelTask = (GetChannelTask) getChannelTask.execute(queryParams);
                mSearchHistory.addQuery(query);
            }
        }
    }

    /**
     * Called when a search needs to be cancelled.
     */
    private void onCancelSearch() {
        // Cancels only a running task, interrupting its thread; the task's onCancelled then drops
        // the pending row and restores the search panel.
        if( this.mGetChannelTask != null && this.mGetChannelTask.getStatus() == AsyncTask.Status.RUNNING) {
            this.mGetChannelTask.cancel(true);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        
        // We need to dismiss any connection in progress before the back button kills the activity.
        if (!MyConfig.SDK5Plus && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only a running search is cancelled through onBackPressed here, and the key is then
            // consumed; other back presses take the normal path.
            if( getListType().equals("norvatix.channel.type.search") && 
                    this.mGetChannelTask != null && this.mGetChannelTask.getStatus() == AsyncTask.Status.RUNNING ) {
                // cancel and consume.
                onBackPressed();
                result = true;
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Cancels a running search task that is not already cancelled, then always finishes the
     * activity.
     */
    public void onBackPressed() {
        // cancel any running task.
        if( this.mGetChannelTask != null && !this.mGetChannelTask.isCancelled() && getListType().equals("norvatix.channel.type.search") &&
                this.mGetChannelTask.getStatus() == AsyncTask.Status.RUNNING ) {
            onCancelSearch();
        }
        finish();
    };

    /**
     * Child views of one channel row, stored as the row's tag so recycled rows skip the lookups.
     */
    static class ViewHolder {
        ImageView icon;
        ImageView typeIcon;
        TextView publisher;
        TextView title;
        TextView shortDesc;
        ProgressBar progress;
        ImageView actionIcon;
        TextView premium;
        View infoArea;
        View actionArea;
    }

    /**
     * Adapter of ResultChannel rows plus one trailing pending row while pagination.hasMorePages is
     * set. getView starts the next page load from that row, binds channel rows, and queues icon
     * downloads for rows without a bitmap.
     */
    public class ChannelResultsAdapter extends ArrayAdapter<ResultChannel> {
        /**
         * Position and view of the last pending row handed out, kept for rebindPendingView.
         */
        private int pendingPosition = -1;
        private View pendingView = null;
        private final LayoutInflater mLayoutInflater;
        private final FastBitmapDrawable mActionIcon;
        private final OnClickListener mListener;
        private final OnLongClickListener mLongListener;

        ChannelResultsAdapter(ChannelListActivity activity, FastBitmapDrawable actionIcon, OnClickListener listener, OnLongClickListener longlistener) {
            super(activity, 0);
            Util.debug(TAG,"creating ChannelResultsAdapter");
            mLayoutInflater = LayoutInflater.from(activity);
            mActionIcon = actionIcon;
            mListener = listener;
            mLongListener = longlistener;
        }

        private View getPendingView(ViewGroup parent) {
            return mLayoutInflater.inflate(R.layout.hiddenchannel_list_item, parent, false);
        }

        @Override
        public int getCount() {
            // For example, 10 channels with more pages gives 11, the last being the pending row.
            return (pagination.hasMorePages) ? super.getCount() + 1 : super.getCount();
        }

        /**
         * Number of real channel rows, leaving out the pending row.
         */
        public int getChannelCount() {
            int count = getCount();
            count = (pagination.hasMorePages) ? count - 1 : count;
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The pending row: with 10 channels and more pages, position 10 lands here.
            if (position == getChannelCount() && pagination.hasMorePages) {
                pendingView = getPendingView(parent);
                pendingPosition = position;

                if( mGetChannelTask != null && mGetChannelTask.getStatus() != Status.FINISHED ) {
                    // one request is currently running. Do nothing
                } else {
                    // no request running. need to start one.
                    if( !getListType().equals("norvatix.channel.type.featured") ) {
                        // never paginate featured list
                        if( pagination.query != null ){
                            // With a stored query the next page is requested as {pageKey, query};
                            // the branch below sends just {pageKey}, which doInBackground treats
                            // as a non-search load.
                            GetChannelTask getChannelTask = new GetChannelTask();
                            String[] queryParams = { pagination.pageKey, pagination.query };
                            mGetChannelTask = (GetChannelTask) getChannelTask.execute(queryParams);
                        }
                        if( pagination.query == null ) {
                            GetChannelTask getChannelTask = new GetChannelTask();
                            String[] queryParams = { pagination.pageKey };
                            mGetChannelTask = (GetChannelTask) getChannelTask.execute(queryParams);
                        }
                    }
                }
                
                return pendingView;
            } else {
                // Retrieve the channel, or recycle the view if it's been cached
                ViewHolder holder = null;
                if (convertView != null) {
                    // The pending view is never reused, and rows are not reused while a page load
                    // is running; a new row is inflated instead.
                    if (convertView != pendingView && !updateRunning) {
                        holder = (ViewHolder) convertView.getTag();
                    }
                }
                if (holder == null) {
                    // Inflate the layout for the item view, because none of the existing views can be recycled.
                    convertView = mLayoutInflater.inflate(R.layout.channel_list_item, parent, false);

                    holder = new ViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.channel_list_icon);
                    holder.typeIcon = (ImageView) convertView.findViewById(R.id.channel_type_icon);
                    holder.actionIcon = (ImageView) convertView.findViewById(R.id.channel_list_action);
                    holder.publisher = (TextView) convertView.findViewById(R.id.channel_list_publisher);
                    holder.title = (TextView) convertView.findViewById(R.id.channel_list_title);
                    holder.shortDesc = (TextView) convertView.findViewById(R.id.channel_list_desc);
                    holder.progress = (ProgressBar) convertView.findViewById(android.R.id.progress);
                    holder.premium = (TextView) convertView.findViewById(R.id.channel_list_price);
                    holder.infoArea = convertView.findViewById(R.id.info_area);
                    holder.actionArea = convertView.findViewById(R.id.launch_area);

                    holder.actionIcon.setImageDrawable(mActionIcon);

                    // The info area gets both listeners and the launch area only the click one, so
                    // a long press on the info area opens the context menu.
                    holder.infoArea.setOnClickListener(mListener);
                    holder.infoArea.setOnLongClickListener(mLongListener);
                    holder.actionArea.setOnClickListener(mListener);

                    holder.actionArea.setFocusable(false);
                    holder.infoArea.setFocusable(false);

                    holder.actionArea.setClickable(false);
                    holder.infoArea.setClickable(false);

                    convertView.setClickable(false);
                    // The row itself also routes taps to onClick, where the channel_list_item case
                    // uses the list's selected item.
                    convertView.setOnClickListener(mListener);

                    convertView.setTag(holder);
                }

                // Visibility is reset on every bind so a reused row always shows.
                convertView.setVisibility(View.VISIBLE);
                ResultChannel rchannel = getItem(position);

                if (rchannel != null && rchannel.channel != null) {
                    holder.publisher.setText(rchannel.channel.publisher);
                    holder.title.setText(rchannel.channel.title);
                    holder.shortDesc.setText(rchannel.channel.shortDescription);

                    holder.actionIcon.setVisibility(View.VISIBLE);
                    holder.premium.setVisibility(View.VISIBLE);

                    // Premium icon
                    if (rchannel.channel.premium != null) {
                        // Purchased premium rows show the yours label with the launch icon;
                        // unpurchased ones show the price and an action icon chosen by currency.
                        if (rchannel.channel.premium.purchased) {
                            holder.premium.setText(R.string.gallery_yours);
                            holder.actionIcon.setImageResource(R.drawable.action_launch);
                        } else {
                            holder.premium.setText(CurrencyUtil.getCurrencyString(rchannel.channel.premium));
                            holder.actionIcon.setImageResource(CurrencyUtil.getCurrencyActionResource(rchannel.channel.premium.currency));
                        }
                        Util.debug("ChannelGallery", "ChannelResultsAdapter.getView - " + rchannel.channel.title);

                        // Premier icon
                        if (rchannel.channel.channelType == 2) {
                            holder.typeIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.typeIcon.setVisibility(View.GONE);
                        }
                    } else {
                        // Free channels always show the free label and launch icon and hide the
                        // type icon.
                        holder.premium.setText(R.string.gallery_free);
                        holder.actionIcon.setImageResource(R.drawable.action_launch);
                        holder.typeIcon.setVisibility(View.GONE);
                    }

                    // These tags let GetIconTask find this row's icon and progress views by
                    // channel name when a download completes; a reused row gets the new channel's
                    // tags, so a late download for the old channel finds no view.
                    holder.icon.setTag(rchannel.channel.name + "-icon");
                    holder.progress.setTag(rchannel.channel.name + "-progress");

                    // Click and long-click handlers read the channel back from these tags.
                    holder.infoArea.setTag(rchannel.channel);
                    holder.actionArea.setTag(rchannel.channel);

                    // Icon lookup order: the soft reference, then the image cache through
                    // readChannelImage, then a download. A cache hit is framed by prepareIcon and
                    // stored back in the soft reference.
                    Bitmap bitmap = rchannel.icon.get();
                    if (bitmap == null) {
                        bitmap = mChannelManager.mImageCache.readChannelImage(rchannel.channel.name, "icon.png");
                        bitmap = prepareIcon(bitmap);
                        if (bitmap != null) {
                            rchannel.icon = new SoftReference<Bitmap>(bitmap);
                        }
                    }

                    // No icon yet: the row shows the empty frame with a spinner and requests a
                    // download, which getIcon throttles and de-duplicates.
                    if (bitmap == null) {
                        rchannel.initialized = false;
                        try {
                            getIcon(rchannel);
                        } catch (RejectedExecutionException e) {
                            // shouldn't happen since we've protected against it
                            Util.debug(TAG, "RejectedExecutionException: too many async tasks");
                        }
                        holder.icon.setImageBitmap(getEmptyIcon());
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.progress.setVisibility(View.VISIBLE);
                    } else {
                        holder.progress.setVisibility(View.GONE);
                        holder.icon.setImageBitmap(bitmap);
                        holder.icon.setVisibility(View.VISIBLE);
                    }
                }
                return convertView;
            }
        }

        /**
         * Reuses the pending row after more channels arrive. If its position is now past the
         * channel rows it is hidden; otherwise it is bound to the channel now at that position,
         * with the same icon lookup as getView, and its loading label is hidden. The ViewHolder is
         * read from the pending view's tag.
         */
        void rebindPendingView() {
            if (pendingView != null) {
                ViewHolder holder = (ViewHolder) pendingView.getTag();
                if (pendingPosition >= getChannelCount()) {
                    pendingView.setVisibility(View.GONE);
                } else {
                    ResultChannel rchannel = getItem(pendingPosition);

                    holder.publisher.setText(rchannel.channel.publisher);
                    holder.title.setText(rchannel.channel.title);
                    holder.shortDesc.setText(rchannel.channel.shortDescription);

                    holder.actionIcon.setVisibility(View.VISIBLE);

                    Util.debug(TAG, "ChannelResultsAdapter.getView - " + rchannel.channel.title);

                    holder.icon.setTag(rchannel.channel.name + "-icon");
                    holder.progress.setTag(rchannel.channel.name + "-progress");

                    holder.actionIcon.setTag(rchannel.channel);

                    Bitmap bitmap = rchannel.icon.get();

                    if (bitmap == null) {
                        bitmap = mChannelManager.mImageCache.readChannelImage(rchannel.channel.name, "icon.png");
                        bitmap = prepareIcon(bitmap);
                        if (bitmap != null) {
                            rchannel.icon = new SoftReference<Bitmap>(bitmap);
                        }
                    }

                    if (bitmap == null) {
                        rchannel.initialized = false;
                        try {
                            getIcon(rchannel);
                        } catch (RejectedExecutionException e) {
                            // shouldn't happen since we've protected against it
                            Util.debug(TAG, "RejectedExecutionException: too many async tasks");
                        }
                        // Unlike getView, the icon view is hidden rather than given the empty
                        // frame while the download runs.
                        holder.icon.setVisibility(View.INVISIBLE);
                        holder.progress.setVisibility(View.VISIBLE);
                    } else {
                        holder.progress.setVisibility(View.GONE);
                        holder.icon.setImageBitmap(bitmap);
                        holder.icon.setVisibility(View.VISIBLE);
                    }

                    TextView loadingMessage = (TextView) pendingView.findViewById(R.id.channel_list_loading);
                    loadingMessage.setVisibility(View.GONE);
                }
            }
        }

        // Removes the row showing the given channel.
        public void remove(Channel channel) {
            // Matches by reference, not equality, over the channel rows only, and removes the
            // first match; with no match the list is unchanged.
            int count = getChannelCount();

            for (int i = 0; i < count; i++) {
                ResultChannel resChannel = getItem(i);
                if (channel == resChannel.channel) {
                    if (resChannel != null) {
                        remove(resChannel);
                    }
                    return;
                }
            }
        }
        
        /**
         * After a cancelled load, turns off hasMorePages so getCount drops the pending row and the
         * list redraws without it; a load that was not cancelled leaves it in place.
         */
        public void removePendingRow() {
            if( mGetChannelTask != null && mGetChannelTask.isCancelled() ) {
                pagination.hasMorePages = false;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Loads one page of channels for the current list type. doInBackground calls ChannelManager
     * with this task as listener, and each onChannelFound publishes a ResultChannel that
     * onProgressUpdate appends on the UI thread. tempParams is handed to the loading call and
     * copied to the shared pagination only in onPostExecute, so a cancelled task does not update
     * paging.
     */
    class GetChannelTask extends AsyncTask<String, ResultChannel, ChannelManager.ChannelsResponse> implements ChannelFoundListener {
        private PaginationParams tempParams = new PaginationParams();

        private GetChannelTask() {
        }

        public void onPostExecute(ChannelManager.ChannelsResponse result) {
            Util.debug(TAG, "GetChannelTask.onPostExecute");
            // Clearing updateRunning lets getView reuse rows again.
            updateRunning = false;

            enableSearchPanel();
            
            // This copy decides whether the pending row stays and which page key and query the
            // next getView fetch sends.
            pagination.hasMorePages = tempParams.hasMorePages;
            pagination.pageKey = tempParams.pageKey;
            pagination.query = tempParams.query;
            
            // Notify the end of the pagination
            mChannelsAdapter.notifyDataSetChanged();

            // Handle the response code
            if (result != null) {
                // Code 0 stamps lastFetchTime and, when no channel rows arrived, shows the empty
                // message for the search, local or any other list. Code 45 clears the stored token
                // and logs in again, and loginHandler reloads on success. Other codes are ignored.
                switch (result.responseCode) {
                case 0:
                    lastFetchTime = System.currentTimeMillis();
                    if( mChannelsAdapter.getChannelCount() == 0 ) {
                        // If no result and we are into search page, say no results.
                        if (ChannelListActivity.this.getListType() == "norvatix.channel.type.search") {
                            Toast.makeText(getApplicationContext(), R.string.search_no_results, Toast.LENGTH_SHORT).show();
                        } else {
                            if (ChannelListActivity.this.getListType() == "norvatix.channel.type.local") {
                                Toast.makeText(getApplicationContext(), R.string.local_no_results, Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.gallery_no_results, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                    break;
                case 45:
                    UserManager um = new UserManager(ChannelListActivity.this);
                    um.setToken(null);
                    um.login(ChannelListActivity.this.loginHandler());
                    break;
                }
            }
        }

        public void onPreExecute() {
            Util.debug(TAG, "GetChannelTask.onPreExecute");
            disableSearchPanel();
            if (mSearchPanel == null) {
                mSearchPanel = ((ViewStub) findViewById(R.id.stub_search)).inflate();
                ((ProgressBar) mSearchPanel.findViewById(R.id.progress)).setIndeterminate(true);
                ((TextView) findViewById(R.id.label_import)).setText(R.string.gallery_searching);
                View cancel = mSearchPanel.findViewById(R.id.button_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onCancelSearch();
                    }
                });
            }
            // From here until onPostExecute, getView inflates fresh rows instead of recycling
            // them.
            updateRunning = true;
        }
        
        public void onProgressUpdate(ResultChannel... values) {
            Util.debug(TAG, "GetChannelTask.onProgressUpdate");
            // Channels published before cancellation but delivered after it are dropped.
            if (!isCancelled()) {
                for (int i = 0; i < values.length; i++) {
                    ResultChannel rchannel = values[i];
                    StringBuilder logString = new StringBuilder("GetChannelTask.onProgressUpdate - adding channel - " + rchannel.channel.name + " [");
                    if( rchannel.channel.premium != null ) {
                        if( rchannel.channel.premium.purchased ) {
                            logString.append("PURCHASED]");
                        } else {
                            logString.append("PREMIUM]");
                        }
                    } else {
                        logString.append("FREE]");
                    }
                    Util.debug(TAG, logString.toString());
                    mChannelsAdapter.add(rchannel);
                }
            }
        }

        /**
         * Runs off the UI thread and picks the ChannelManager call by list type; params[0] is the
         * page key and an optional params[1] is the search query. While selectedSubSection is null
         * nothing is loaded and null is returned. For the search type, {key, query} searches the
         * subsection and a lone {key} lists all its channels; the purchased and developed lists
         * pass fixed sections instead of the subsection, and categories uses executeDataLoading.
         */
        public ChannelManager.ChannelsResponse doInBackground(String... params) {
            Util.debug(TAG, "GetChannelTask.doInBackground");

            ChannelManager.ChannelsResponse response = null;
            String pageKey = params[0];
            
            Util.debug(TAG, "pageKey=" + pageKey);

            if (selectedSubSection != null) {
                if (getListType().equals("norvatix.channel.type.search")) {
                    if( params.length > 1 ) {
                        String query = params[1];
                        response = mChannelManager.getSearchChannels(selectedSubSection, query, pageKey, this, tempParams);
                    } else {
                        response = mChannelManager.getAllChannels(selectedSubSection, pageKey, this, tempParams);
                    }
                }
                if (getListType().equals("norvatix.channel.type.popular")) {
                    response = mChannelManager.getPopularChannels(selectedSubSection, pageKey, this, tempParams);
                }
                if (getListType().equals("norvatix.channel.type.local")) {
                    response = mChannelManager.getLocalChannels(selectedSubSection, pageKey, this, tempParams);
                }
                if (getListType().equals("norvatix.channel.type.yours")) {
                    response = mChannelManager.getYoursChannels(selectedSubSection, pageKey,  this, tempParams );
                }
                if (getListType().equals("norvatix.channel.type.purchased")) {
                    response = mChannelManager.getYoursChannels("purchased", pageKey,  this, tempParams);
                }
                if (getListType().equals("norvatix.channel.type.developed")) {
                    response = mChannelManager.getYoursChannels("dev", pageKey, this, tempParams);
                }
                if (getListType().equals("norvatix.channel.type.categories")) {
                    response = executeDataLoading( pageKey, this, tempParams );
                }
            }

            return response;
        }

        /**
         * Called when the search task is cancelled.
         */
        @Override
        public void onCancelled() {
            Util.debug(TAG, "GetChannelTask.onCancelled");
            mChannelsAdapter.removePendingRow();
            enableSearchPanel();
            hidePanel(mSearchPanel,true);
        }

        // Called for every channel found while loading.
        @Override
        public void onChannelFound( Channel channel, ArrayList<Channel> featuredChannels ) {
            // Called by ChannelManager on the loading thread; publishProgress hands each channel
            // to onProgressUpdate on the UI thread. Building the ResultChannel here also reads its
            // cached icon off the UI thread.
            if(( channel == null ) && isCancelled() ) {
                // do nothing if we have some asked to cancel the current operation
                return;
            }
            Util.debug(TAG, "GetChannelTask.onChannelFound - " + channel.name );
            // publish result to UI Thread.
            publishProgress(new ResultChannel(channel));
        }
    };

    /**
     * Downloads a channel icon and shows it in the list.
     */
    class GetIconTask extends AsyncTask<ResultChannel, Bitmap, Void> {
        /**
         * Downloads one channel's icon in the background and shows it on the UI thread, then
         * starts the next queued request. Views are found by tag, so the icon appears only if a
         * row for that channel is still on screen; otherwise it stays in the ResultChannel's soft
         * reference.
         */
        ResultChannel channel;

        private GetIconTask() {
        }

        protected Void doInBackground(ResultChannel... params) {
            channel = params[0];

            // The download result goes through publishProgress so framing and view updates happen
            // on the UI thread.
            publishProgress(mChannelManager.mImageCache.downloadChannelImage(channel.channel.name, "icon.png"));
            return null;
        }

        protected void onPostExecute(Void result) {
            // Frees this slot and hands it to the newest queued request: with A and B running and
            // C queued, A finishing leaves the count at 2 with C started.
            iconTaskCount--;
            if (!iconTaskStack.isEmpty()) {
                iconTaskCount++;
                GetIconTask task = new GetIconTask();
                task.execute(iconTaskStack.pop());
            }
            Util.debug(TAG, "iconTaskCount=" + iconTaskCount);
        }

        protected void onCancelled() {
            // A cancelled download frees its slot and its name but does not start a queued
            // request.
            iconsFetching.remove(channel.channel.name);
            iconTaskCount--;
        }

        protected void onProgressUpdate(Bitmap... args) {
            ImageView iv = (ImageView) getListView().findViewWithTag(channel.channel.name + "-icon");
            ProgressBar pb = (ProgressBar) getListView().findViewWithTag(channel.channel.name + "-progress");

            Bitmap imageBitmap = args[0];

            // prepareIcon returns null for a null download, leaving the reference empty; because
            // the name is removed from iconsFetching below, a later bind can request the icon
            // again.
            imageBitmap = prepareIcon(imageBitmap);

            channel.icon = new SoftReference<Bitmap>(imageBitmap);
            channel.initialized = true;

            if (pb != null) {
                pb.setVisibility(View.GONE);
            }
            if (iv != null && imageBitmap != null) {
                iv.setImageBitmap(imageBitmap);
                iv.setVisibility(View.VISIBLE);
            }

            iconsFetching.remove(channel.channel.name);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys are ignored while finishing. When the list has focus, directional, center and enter
        // keys go straight to the list so it moves and activates its selection; other keys take
        // the normal path.
        if( isFinishing() ) {
            return false;
        }

        // Forward key events
        if (getListView().hasFocus()) {
            int keyCode = event.getKeyCode();
            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                return getListView().dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    protected UserManager.LoginHandler loginHandler() {
        // Callback for the re-login started on response 45: success reloads the list, a login on
        // another phone opens UserLoginActivity, and a finishing activity ignores the result.
        return new UserManager.LoginHandler() {
            public void handleResponse(LoginResponse result) {
                if( isFinishing() ) {
                    return;
                }
                switch (result.getResponseCode()) {
                case ResponseCode.OK:
                    reloadData();
                    break;
                case ResponseCode.USER_LOGGED_IN_OTHER_PHONE:
                    startActivity(new Intent(ChannelListActivity.this, UserLoginActivity.class));
                    break;
                }
            }
        };
    }

    public void reloadData() {
        // Restarts the current list from its first page: an unfinished load is cancelled, the rows
        // are cleared, and a task is started with only a null page key, so for the search type it
        // lists all channels of the subsection rather than repeating a query. Unlike onSearch, it
        // leaves the icon queue untouched.
        Util.debug(TAG, "reloadData()");
        if (mGetChannelTask != null && mGetChannelTask.getStatus() != Status.FINISHED) {
            Util.debug("ChannelGallery", "previous task not finished");
            mGetChannelTask.cancel(true);
        }
        pagination.hasMorePages = true;
        pagination.pageKey = null;
        mChannelsAdapter.clear();

        GetChannelTask getChannelTask = new GetChannelTask();
        String[] queryParams = { pagination.pageKey};
        mGetChannelTask = (GetChannelTask) getChannelTask.execute(queryParams);
    }

    public void setSelectedSubSection(String section) {
        Util.debug(TAG, "setSelectedSubSection(" + section + ") OLD: " + selectedSubSection);
        // Switching to a different subsection resets paging and reloads; choosing the current one
        // again does nothing. section must not be null, since equals is called on it.
        if (!section.equals(selectedSubSection)) {
            selectedSubSection = section;
            // Fresh params also drop any stored query, so later pages of the new subsection are
            // fetched without one.
            pagination = new PaginationParams();
            if (mGetChannelTask != null && mGetChannelTask.getStatus() != Status.FINISHED) {
                mGetChannelTask.cancel(true);
            }
            Util.debug(TAG, "setSelectedSubSection.reloadData()");
            reloadData();
        }
    }

    protected void onPause() {
        // Stops page loading, saves search history for the search type, forgets the task and
        // queued icons, and hides the keyboard. Icon downloads already running are not cancelled
        // here.
        super.onPause();

        Util.debug(TAG, "onPause()");

        if (mGetChannelTask != null && mGetChannelTask.getStatus() != Status.FINISHED) {
            mGetChannelTask.cancel(true);
        }

        if (getListType().equals("norvatix.channel.type.search")) {
            mSearchHistory.saveToFile();
        }

        mGetChannelTask = null;
        iconTaskCount = 0;
        iconTaskStack.clear();
        iconsFetching.clear();

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);

    }

    protected void onResume() {
        super.onResume();

        Util.debug(TAG, "onResume()");

        // Hides the search panel. For the search list, paging is cleared so no pending row appears
        // and nothing loads until a search; other list types hide the search bar instead.
        hidePanel(mSearchPanel, true);

        if (getListType().equals("norvatix.channel.type.search")) {
            pagination.hasMorePages = false;
            pagination.pageKey = null;
            pagination.query = null;
            mChannelsAdapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.search_bar).setVisibility(View.GONE);
        }

        // Without a search or a restored query, currentSearchQuery is set to a non-null constant
        // here, so the reload below depends only on selectedSubSection.
        if (currentSearchQuery == null) {
            currentSearchQuery = CURRENT_SEARCH_QUERY;
        }
        if( currentSearchQuery != null && this.selectedSubSection != null ) {
                Util.debug(TAG, "onResume().reloadData()");
                reloadData();
        }
    }

    private void getIcon(ResultChannel rchannel) {
        // Starts a download for a channel not already fetching, or queues it when MAX_ICON_TASKS
        // downloads are counted as running. The name goes into iconsFetching either way, so a row
        // bound again before its icon arrives does not request it twice.
        if (!iconsFetching.contains(rchannel.channel.name)) {
            if (iconTaskCount >= MAX_ICON_TASKS) {
                iconTaskStack.push(rchannel);
                iconsFetching.add(rchannel.channel.name);
            } else {
                GetIconTask task = new GetIconTask();
                task.execute(rchannel);
                iconTaskCount++;
                iconsFetching.add(rchannel.channel.name);
            }
        }
    }

    // Shows or hides the soft keyboard depending on the list type.
    public void updateSearchControl() {
        Util.debug(TAG, "initSearchControl()");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getListType() == "norvatix.channel.type.search") {
            imm.showSoftInput(mSearchQuery, InputMethodManager.SHOW_FORCED);
        } else {
            imm.hideSoftInputFromWindow(mSearchQuery.getWindowToken(), 0);
        }
    }

    /**
     * Data of one list row: the channel and its framed icon. The icon sits in a SoftReference, so
     * the garbage collector may reclaim it under memory pressure, and the next bind then reloads
     * it from the cache or by download. initialized is set false when a download is needed and
     * true once one has arrived.
     */
    public class ResultChannel {
        SoftReference<Bitmap> icon = new SoftReference<Bitmap>(null);
        boolean initialized;
        final Channel channel;

        ResultChannel(Channel channel) {
            Util.debug(TAG, "creating result channel - " + channel.name );
            this.channel = channel;
            try {
                // Reads any cached icon at creation; prepareIcon returns null when none is cached,
                // which leaves the reference empty.
                Bitmap icon = mChannelManager.mImageCache.readChannelImage(channel.name, "icon.png");
                this.icon = new SoftReference<Bitmap>(prepareIcon(icon));
            } catch (RejectedExecutionException e) {
                Util.debug(TAG, "RejectedExecutionException: too many async tasks");
            }
        }

        public String toString() {
            return channel.name;
        }
    }

    /**
     * Frames an icon: the mask is drawn first, the source is drawn with SRC_ATOP so it shows only
     * where the mask has pixels, then the overlay goes on top. The output has the mask's size, a
     * null input gives null, and the source bitmap is recycled, so callers must not use it
     * afterwards.
     */
    private Bitmap prepareIcon(Bitmap source) {
        Bitmap destination = null;
        int size = 64;
        int pad = 1;

        if (source != null) {
            float density = this.getResources().getDisplayMetrics().density;
            destination = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(destination);

            Paint p = new Paint();
            Rect srcRect;
            RectF dstRect;

            canvas.drawBitmap(maskBitmap, 0, 0, p);

            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            p.setFilterBitmap(true);

            // A recycled source is skipped, leaving just the mask and overlay.
            if (!source.isRecycled()) {
                int w = source.getWidth(), h = source.getHeight();
                srcRect = new Rect(0, 0, w, h);
                // The target is a 64 by 64 density-independent square offset by 1; at density 2 it
                // spans 2 to 130 pixels on each axis.
                dstRect = new RectF(pad * density, pad * density, (size + pad) * density, (size + pad) * density);

                // Keep the aspect ratio by centering the icon inside the frame
                if (w < h) {
                    // size * w / h is integer arithmetic before it becomes float: a 32 by 64 icon
                    // gives 64*32/64 = 32 and diff 32, so at density 2 left moves to 34 and right
                    // to 98, a 64 pixel wide column centred in the frame.
                    float diff = (size - size * w / h);
                    dstRect.left += (diff / 2) * density;
                    dstRect.right -= (diff / 2) * density;
                } else {
                    float diff = (size - size * h / w);
                    dstRect.top += (diff / 2) * density;
                    dstRect.bottom -= (diff / 2) * density;
                }

                canvas.drawBitmap(source, srcRect, dstRect, p);

                source.recycle();
            }

            canvas.drawBitmap(overlayBitmap, 0, 0, new Paint());
        }
        return destination;
    }

    private Bitmap getEmptyIcon() {
        // Placeholder shown while an icon downloads: the mask with the overlay drawn over it,
        // built once at the mask's size and then reused for every row.
        if (emptyIcon == null) {
            emptyIcon = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(emptyIcon);
            Paint p = new Paint();
            canvas.drawBitmap(maskBitmap, 0, 0, p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            p.setFilterBitmap(true);
            canvas.drawBitmap(overlayBitmap, 0, 0, new Paint());
        }
        return emptyIcon;
    }

    private void hidePanel(View local, boolean immediate) {
        // Hides the view at once, whatever immediate says.
        local.setVisibility(View.GONE);
    }
    
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Only the search list type stores its query; onCreate restores it from the same key.
    	if( this.getListType().equals("norvatix.channel.type.search") ) {
    	    outState.putString(CURRENT_SEARCH_QUERY, this.currentSearchQuery);
    	}
    };
}
