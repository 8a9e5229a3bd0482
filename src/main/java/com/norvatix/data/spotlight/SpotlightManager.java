/*
 * Singleton that keeps the spotlight table in the content provider in step with a remote source.
 * GetContentTask fetches nearby or search items through SpotlightCommunicator in the background
 * and writes them into the provider, while the query methods return cursors filtered by
 * SpotlightFilterManager's selection builder. A placeholder row with uid "-1" signals that more
 * items can be loaded: it is inserted before each download and kept or removed afterwards
 * depending on whether the communicator reports more pages. mSearching, set by getMainCursor and
 * getSearchCursor, decides whether loadMore and refreshAll page search results or nearby results.
 * initialize must run before getInstance.
 */
package com.norvatix.data.spotlight;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;

import com.norvatix.data.channel.LoadNewChannelTask;
import com.norvatix.data.event.Event;
import com.norvatix.data.event.EventsCodes;
import com.norvatix.data.event.EventsManager;
import com.norvatix.provider.ResolverHelper;
import com.norvatix.provider.NorvatixProvider;
import com.norvatix.provider.SpotlightAlias;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

import java.util.ArrayList;

public class SpotlightManager implements SpotlightFilterManager.SpotlightFilterChangeListener {

    /** TAG ****************************************************************/
    private static final String TAG = Util.generateTAG(SpotlightManager.class);
    
    /**
     * Created lazily by initialize; the check-and-create there takes no lock.
     */
    private static SpotlightManager sInstance = null;

    private final Context mContext;
    private final SensorHelper mSensorHelper;
    private final SpotlightCommunicator mSpotlightCommunicator;
    private SpotlightFilterManager mFilterManager;
    /**
     * Provider values for the placeholder row, built once and reinserted by _updateLoadingStatus.
     */
    private final ContentValues mTapLoadingValues;
    
    /**
     * Lock around mDownloadTask, so downloadContent, search, cancel and onPostExecute agree on
     * whether a task is still running.
     */
    private final Object mDownloadTaskSync = new Object();
    private GetContentTask mDownloadTask;
    /**
     * Query of the last search task that actually started; loadMore reuses it to fetch the next
     * page of the same search.
     */
    private String mSearchQuery = null;
    
    /**
     * True after getSearchCursor, false after getMainCursor; it picks the task mode in loadMore
     * and whether search rows are included by the filtered cursors.
     */
    private boolean mSearching = false;
    
    /** CONTRUCTOR *********************************************************/
    private SpotlightManager(Context context) {
        mContext = context;
        mSensorHelper = SensorHelper.getInstance(mContext);
        mSpotlightCommunicator = new SpotlightCommunicator();
        
        mFilterManager = SpotlightFilterManager.initialize(context);
        // Registering as listener makes every filter change reset the communicator's paging
        // through onSpotlightFilterUpdated.
        mFilterManager.setListener(this);
        
        // creates special item tapLoading.
        SpotlightPOI tapLoading = new SpotlightPOI();
        tapLoading.title = new String("");
        tapLoading.channelName = "";
        // uid "-1" is the key _updateLoadingStatus deletes by, which is how the placeholder is
        // found again.
        tapLoading.uid = "-1";
        mTapLoadingValues = SpotlightAlias.generateValues(tapLoading);
        // The placeholder is inserted as soon as the manager exists, before any download has been
        // started.
        _updateLoadingStatus(true);
    }

    /** PRIVATE METHODS ****************************************************/
    
    private Cursor _getCursor(String [] projection, String selection) {
        ContentResolver cr = mContext.getContentResolver();
        return cr.query( 
        		NorvatixProvider.SPOTLIGHTS_CONTENT_URI, projection, selection, null, null);
    }

    private void _removeAll() {
        ContentResolver cr = mContext.getContentResolver();
        Util.debug(TAG, "_removeAll()");
        // Every non-favorite row is deleted, while favorites stay but get their INIT column reset
        // to 0.
        cr.delete(
        		NorvatixProvider.SPOTLIGHTS_CONTENT_URI,
        		SpotlightAlias.FAVORITE.column + "=0",
        		null);
        ContentValues cv = new ContentValues();
        cv.put(SpotlightAlias.INIT.column, 0);
        cr.update(
        		NorvatixProvider.SPOTLIGHTS_CONTENT_URI,
        		cv,
        		SpotlightAlias.FAVORITE.column + "=1",
        		null);
    }
    
    private void _removeSearchResults() {
        ContentResolver cr = mContext.getContentResolver();
        Util.debug(TAG, "_removeAll()");
        // Only rows flagged as search results that are not favorites are deleted, so nearby rows
        // and favorites survive.
        cr.delete(
        		NorvatixProvider.SPOTLIGHTS_CONTENT_URI,
        		SpotlightAlias.SEARCH.column + "<>0 AND " + SpotlightAlias.FAVORITE.column
        		+ "=0", null);
    }
    
    private void _updateLoadingStatus(boolean isMore) {
    	ContentResolver cr = mContext.getContentResolver();
    	Util.debug(TAG, "_updateLoadingStatus()");
    	// Any existing placeholder is deleted first, so repeated calls with true replace it rather
    	// than adding another.
    	cr.delete(NorvatixProvider.SPOTLIGHTS_CONTENT_URI, SpotlightAlias.selection(), new String [] {"-1"});
    	if(isMore)
    	{
    		cr.insert(NorvatixProvider.SPOTLIGHTS_CONTENT_URI, mTapLoadingValues);
    	}
    }


    
    /** PUBLIC METHODS *****************************************************/
    
    /**
     * Returns instance of SpotlightManager, should be called after SpotlightManager.initialize
     * @throws IllegalStateException
     */
    public static SpotlightManager getInstance() throws IllegalStateException {
    	if(sInstance == null) {
    		throw new IllegalStateException("Please call "+ String.valueOf(SpotlightManager.class) + ".init(context) before using getInstance()");
    	}
    	return sInstance;
    }
    
    public static SpotlightManager initialize(Context context) {
    	// Later calls ignore their context and return the existing instance.
    	if(sInstance == null) {
    		sInstance = new SpotlightManager(context);
    	}

    	return sInstance;
    }
    
    /**
     * Runs the query and walks the rows until the UID matches, returning the open cursor
     * positioned on that row so the caller can read it and move around it; the caller must close
     * it. If no row matches, the cursor is closed and null is returned. If the UID column is
     * missing, it throws.
     */
    public Cursor _getCursorWithPosition(String uid, String selection) throws IllegalArgumentException {
        ContentResolver cr = mContext.getContentResolver();
        Cursor result = cr.query( 
                NorvatixProvider.SPOTLIGHTS_CONTENT_URI, SpotlightAlias.projection(), selection, null, null);
        
        int index = result.getColumnIndex(SpotlightAlias.UID.column);
        if(index == -1) {
        	result.close();
        	throw new IllegalArgumentException("There is no UID field in DB");
        }
        if(result.moveToFirst() == true) {
	        do {
	        	String uidItem = result.getString(index);
	        	if(uidItem.equals(uid)) {
	        		return result;
	        	}
	        }
	        while(result.moveToNext() == true);
        }
        
        result.close();
        result = null;
        
        return result;
    }

    public void cancel() {
        synchronized(mDownloadTaskSync) {
        	// Search results are removed even when no task is running.
        	_removeSearchResults();
            // Only a task that is neither cancelled nor finished is cancelled; others are left
            // alone.
            if (mDownloadTask != null && !mDownloadTask.isCancelled() && mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            	mDownloadTask.cancel(true);
            	// Dropping the reference lets downloadContent or search start a new task at once,
            	// even though the cancelled task still gets its onCancelled callback later.
            	mDownloadTask = null;
            }
        }
    }

    public void cleanUp() {
    	ContentResolver cr = mContext.getContentResolver();

    	//keep the first 30 rows ordered by INIT, delete other non-favorites
    	final String selectNewest = 
    		"( SELECT " + SpotlightAlias._ID.fullColumn + " FROM spotlight_poi ORDER BY " + SpotlightAlias.INIT.fullColumn + " LIMIT 30 )";


    	cr.delete(NorvatixProvider.SPOTLIGHTS_CONTENT_URI,
    			SpotlightAlias._ID.fullColumn + " NOT IN " + selectNewest +
    			" AND " + SpotlightAlias.FAVORITE.fullColumn + "=0", null);

    }
    
    
    /**
     * Function should be called in user interface thread, will inform by listener when data is downloaded
     * 
     * @param listener - anonymous instance of SpotlightListener
     */
    public void downloadContent(SpotlightListener listener) {
        synchronized(mDownloadTaskSync) {
            // While a download is in flight the request is only logged, and this listener receives
            // no callbacks.
            if (mDownloadTask != null && !mDownloadTask.isCancelled() && mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            	Util.debug(TAG, "WARNING! Previous download was not finished!");
            }else {
            	mDownloadTask = new GetContentTask(GetContentTask.MODE_BACKGROUND, listener);
            	// Background mode never reads params, so no query is passed.
            	mDownloadTask.execute();
            }
        }
    }
    
    public int getDistance(double latitude, double longitude) {
    	SensorHelper sensorHelper = SensorHelper.getInstance(mContext);
    	return sensorHelper.getDistance(latitude, longitude);
    }
    
    public int getDistance(SpotlightItem item) {
    	SensorHelper sensorHelper = SensorHelper.getInstance(mContext);
    	return sensorHelper.getDistance(item.latitude, item.longitude);
    }

	public Cursor getFavoriteCursorWithPosition(String uid) {
		// The favorites selection comes from an empty builder, so the current filters do not
		// narrow it.
		return _getCursorWithPosition(uid, mFilterManager.getEmptyBuilder().buildFavorite());
	}
	
    public Cursor getFilteredCursor() {
        return _getCursor(
        		SpotlightAlias.projection(),
                mFilterManager.getBuilder()
                	.search(mSearching)
                	.build());
    }

	public Cursor getFilteredCursorWithPosition(String uid) {
		return _getCursorWithPosition(uid, mFilterManager.getBuilder()
        	.search(mSearching)
        	.build());
	}

    public Cursor getFilteredMinimalCursor() {
        return _getCursor(
        		SpotlightAlias.projectionMinimal(),
                mFilterManager.getBuilder()
                	.search(mSearching)
                	.build());
    }
    
    public int getItemsNearAround(String uid, String channelName) {
        ContentResolver cr = mContext.getContentResolver();
        // Counts the other items of the same channel, excluding uid itself, whose distance from
        // the current position is at most the filter range limit.
        Cursor cursor = cr.query(NorvatixProvider.SPOTLIGHTS_CONTENT_URI,
        		new String[] {
                    SpotlightAlias.LATITUDE.name(),
                    SpotlightAlias.LONGITUDE.name() },
                SpotlightAlias.CHANNEL_NAME.column + "=? AND " + SpotlightAlias.UID.column + "<>?",
                new String[] { String.valueOf(channelName), String.valueOf(uid) }, null);
    	int countNearAround = 0;
        int limit = mFilterManager.getRangeLimit();
        while(cursor.moveToNext()) {
            double latitude = ResolverHelper.getColumnDouble(cursor, SpotlightAlias.LATITUDE.column);
            double longitude = ResolverHelper.getColumnDouble(cursor, SpotlightAlias.LONGITUDE.column);
            int range = getDistance(latitude, longitude);
            Util.debug(TAG, "range: "+ range + " limit:" + limit);
            if(range <= limit) {
            	countNearAround++;
            }
        }
		cursor.close();
		return countNearAround;
	}
    
    public Cursor getMainCursor() {
        // Side effect: leaves search mode, which changes later loadMore, refreshAll and
        // filtered-cursor behaviour; this and getSearchCursor use buildWithFake, whereas the
        // filtered getters use build.
        mSearching = false;
        return _getCursor(
        		SpotlightAlias.projection(),
                mFilterManager.getBuilder()
                	.search(mSearching)
                	.buildWithFake());
    }

    public Cursor getSearchCursor() {
        // Side effect: enters search mode, so loadMore pages the stored query instead of nearby
        // items.
        mSearching = true;
        return _getCursor(
        		SpotlightAlias.projection(),
                mFilterManager.getBuilder()
                	.search(mSearching)
                	.buildWithFake());
    }

    public Cursor getSpotlightFavorites() {
        return _getCursor(
        		SpotlightAlias.projection(),
                mFilterManager.getEmptyBuilder()
                	.buildFavorite());
    }

    public SpotlightItem getSpotlightItem(String uid) {
        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(NorvatixProvider.SPOTLIGHTS_CONTENT_URI,
                SpotlightAlias.projection(), SpotlightAlias.selection(),
                new String[] { uid }, null);

        SpotlightItem item = null;

        // If no row has this uid, null is returned.
        if (cursor.moveToFirst()) {
            item = SpotlightAlias.createObject(cursor);
        }

        cursor.close();
        return item;
    }
    
    public SpotlightItem getSpotlightItemByPosition(int pos) {
    	// A fresh filtered cursor is opened per call, so pos refers to the current filter and
    	// search mode; out of range gives null.
    	Cursor cursor = this.getFilteredCursor();
    	
        SpotlightItem result = null;

        if (cursor.moveToPosition(pos)) {
        	result = SpotlightAlias.createObject(cursor);        	
        }

        cursor.close();
    	
        return result;
    }


    /**
     * Returns cursor with one item (with uid)
     * @param uid - uid of spotlight item
     * @return cursor with one (or none) item
     */
    public Cursor getSpotlightItemCursor(String uid)
    {
        ContentResolver cr = mContext.getContentResolver();
        return cr.query(NorvatixProvider.SPOTLIGHTS_CONTENT_URI,
                SpotlightAlias.projection(), SpotlightAlias.selection(),
                new String[] { uid }, null);
    }

    public boolean isSpotlightFavorite(String uid) {
        boolean favorite = false;

        ContentResolver cr = mContext.getContentResolver();
        Cursor cursor = cr.query(NorvatixProvider.SPOTLIGHTS_CONTENT_URI,
                new String[] { SpotlightAlias.FAVORITE.name() },
                SpotlightAlias.selection(), new String[] { uid },
                null);

        // false is returned both for a non-favorite and for an unknown uid.
        if (cursor.moveToFirst()) {
        	favorite = ResolverHelper.getColumnBoolean(
        			cursor, SpotlightAlias.FAVORITE.column);
        }
        else {
        	Util.debug(TAG, "WARNING! Spotlight POI " + uid + " was not found! ");
        }
        
        cursor.close();
        return favorite;
    }

    public void loadMore(SpotlightListener listener) {
    	// Search mode pages with MODE_USER, nearby loading with MODE_BACKGROUND.
    	int type = mSearching ? GetContentTask.MODE_USER : GetContentTask.MODE_BACKGROUND;
		if(mSpotlightCommunicator.hasMore( type ))
		{
			if(mSearching)
			{
				// canRemove is false so earlier pages of the same search stay in the table.
				search(mSearchQuery, listener, false);
			}else{
				downloadContent(listener);
			}
		}else{
			// With no more pages, no task is started and the placeholder row is removed instead.
			_updateLoadingStatus(false);
		}
    }
    
	public boolean newDataExist() {
		// Read-and-clear: a second call returns false until the filter manager flags a reload
		// again.
		boolean result = mFilterManager.isReloadNeeded();
		mFilterManager.resetReloadNeeded();
		return result;
	}
	
	@Override
	public void onSpotlightFilterUpdated() {
		// A filter change restarts paging, so the next loadMore asks for the first page again.
		mSpotlightCommunicator.reset();
	}

    public void openChannel(Context context, String channelName, String uid, double lat, double lng) {
        // The open event carries the distance from the current position to lat/lng before the
        // channel is launched.
        Event event = new Event(EventsCodes.SPOTLIGHT_POI_OPEN, 
                channelName, uid, getDistance(lat, lng));
        EventsManager em = EventsManager.getInstance();
        em.add(event);
        
        
        Bundle extras = new Bundle();
        extras.putString("poiId", uid);
        extras.putBoolean("dontOpenFilters", true);
        // The extras name the POI to show and set dontOpenFilters; channelName and uid go in as
        // task parameters.
        new LoadNewChannelTask(context, LoadNewChannelTask.ACTION_LAUNCH_POI, extras).execute(channelName, uid);
    }

    /**
     * Cancels a running download, resets paging, clears loaded content
     * (when not searching) and starts loading again.
     * 
     * @param listener - listener informed about the download, may be null
     */
	public synchronized void refreshAll(SpotlightListener listener) {
		//if already doing download task, cancel it
		cancel();
		// cancel has already removed search rows; the reset makes loadMore consult the
		// communicator from its first page.
		mSpotlightCommunicator.reset();
		
		if(!mSearching)
		{
			// Outside search mode the loaded nearby content is cleared, keeping only favorites.
			_removeAll();
		}

		loadMore(listener);
	}
	

    public void resetLoading() {
    	_updateLoadingStatus(true);
    }
    
    public void search(String query, SpotlightListener listener, boolean canRemove) {
        synchronized(mDownloadTaskSync) {
        	if(canRemove)
        	{
        		// A new query passes true to drop old results; loadMore passes false to append the
        		// next page.
        		_removeSearchResults();
        	}
            if (mDownloadTask != null && !mDownloadTask.isCancelled() && mDownloadTask.getStatus() != AsyncTask.Status.FINISHED) {
            	Util.debug(TAG, "WARNING! Previous download was not finished!");
            }else {
            	mDownloadTask = new GetContentTask(GetContentTask.MODE_USER, listener);            	
            	mDownloadTask.execute(query);
            	// The query is remembered only when a task actually starts, so an ignored request
            	// does not change what loadMore pages.
            	mSearchQuery = query;
            }
        }
    }
    
    public void setSpotlightFavorite(String uid, boolean favorite) {
    	Util.debug(TAG, "UID: " + uid + " Favorite: " + favorite);
    	if(uid == null) {
    		// A null uid is only logged; nothing is updated and no event is sent.
    		Util.debug(TAG, "WARNING! UID must not be NULL!");
    	}else {
            ContentResolver cr = mContext.getContentResolver();
            
            ContentValues values = new ContentValues();
            values.put(SpotlightAlias.FAVORITE.column, favorite ? 1 : 0);
            cr.update(NorvatixProvider.SPOTLIGHTS_CONTENT_URI, values,
                    SpotlightAlias.selection(), new String[] { uid });
            
            //
            // Create an event with data saved in DB.
            //
            Cursor cursor = cr.query(
                    NorvatixProvider.SPOTLIGHTS_CONTENT_URI,
                    new String[] { SpotlightAlias.CHANNEL_NAME.name(),
                            SpotlightAlias.POI_ID.name(),
                            SpotlightAlias.LATITUDE.name(),
                            SpotlightAlias.LONGITUDE.name()
                    }, SpotlightAlias.selection(),
                    new String[] { uid }, null);

            if (cursor.moveToFirst()) {
                double lat = ResolverHelper.getColumnDouble(cursor, SpotlightAlias.LATITUDE.column);
                double lng = ResolverHelper.getColumnDouble(cursor, SpotlightAlias.LONGITUDE.column);
                Event event = new Event(
                        favorite ? EventsCodes.SPOTLIGHT_POI_FAVORITE : EventsCodes.SPOTLIGHT_POI_UNFAVORITE,
                        ResolverHelper.getColumnString(cursor, SpotlightAlias.CHANNEL_NAME.column),
                        ResolverHelper.getColumnString(cursor, SpotlightAlias.POI_ID.column),
                        getDistance(lat, lng));
                EventsManager em = EventsManager.getInstance();
                em.add(event);
            }
            
            cursor.close();
    	}
    }

    public void shoutSpotlight(String channelName, String uid, double lat, double lng) {
        Event event = new Event(EventsCodes.SPOTLIGHT_POI_SHOUT, 
                channelName, uid, getDistance(lat, lng));
        EventsManager em = EventsManager.getInstance();
        em.add(event);
    }

    /** INNER CLASS ********************************************************/
    class GetContentTask extends AsyncTask <String, Void, Void>
        implements SpotlightCommunicator.SpotlightPOIsResponseHandler {

    	private final int mMode;
    	/**
    	 * MODE_USER runs a search using params[0] as the query; MODE_BACKGROUND fetches nearby
    	 * items.
    	 */
    	static private final int MODE_USER = 1;
    	static private final int MODE_BACKGROUND = 0;

        /**
         * Starts at -4 and changes only when handleResponse receives a response; any non-zero
         * value makes onPostExecute report an error.
         */
        private int mResponseCode = -4;
        private final SpotlightListener mListener;
        
        public GetContentTask(int mode, SpotlightListener listener) {
        	mMode = mode;
            mListener = listener;
        }
        
        @Override
		protected Void doInBackground(String... params) {
            Location location = mSensorHelper.getCurrentLocation();
            // Without a current location no request is made, so mResponseCode stays -4 and
            // onPostExecute reports error -4.
            if(location!=null)
            {
                double lat = location.getLatitude();
                double lng = location.getLongitude();
                
                if(mMode == MODE_BACKGROUND)
                {
                	mSpotlightCommunicator.getNearbyItems(lat, lng, this);
                }else{
                	String query = params[0];
                	mSpotlightCommunicator.getSearchItems(query, lat, lng, this);                	
                }
            }
			return null;
		}
        
        @Override
        public void handleResponse(SpotlightPOIsResponse response) {
        	ArrayList<SpotlightItem> items = null;
            // With a null response, items stays null and nothing is written or reported as
            // downloaded.
            if(response!=null) {
            	items = response.items;
            	mResponseCode = response.getResponseCode();
            } else {
            	Util.debug(TAG, "WARNING! SpotlightPOIsResponse is NULL!");
            }
            
            if(items != null) {
                ContentResolver cr = mContext.getContentResolver();
                String selection = SpotlightAlias.selection(); 
                
                for (SpotlightItem item : items) {
                	if(mMode==MODE_USER)
                	{
                		// Search items are flagged so _removeSearchResults can find and delete
                		// them later.
                		item.search = true;
                	}
                	String type = item.getType();
                	
                	// Only items of TYPE_POI are stored; other types are skipped.
                	if(SpotlightItem.TYPE_POI.equals(type)) {
                		ContentValues values = SpotlightAlias.generateValues(item);
                		String[] args = SpotlightAlias.selectionArgs(item);
                		// Search rows are always inserted as new rows, whereas nearby rows go
                		// through insertOrUpdate matched on the item's selection arguments.
                		if(item.search){
                			cr.insert(
                					NorvatixProvider.SPOTLIGHTS_CONTENT_URI, values);
                		}else{
                			ResolverHelper.insertOrUpdate(
                					cr, NorvatixProvider.SPOTLIGHTS_CONTENT_URI, values, selection, args);
                		}
                	}
                }

                if(mListener != null && mResponseCode == 0) {
                    // The count covers every item in the response, including non-POI items skipped
                    // above.
                    mListener.onSpotlightsDownloaded(items.size());
                }
            }
		}
        
        @Override
        protected void onCancelled() {
        	// A cancelled task still settles the placeholder from the communicator's paging state
        	// and reports the end to its listener.
        	_updateLoadingStatus(mSpotlightCommunicator.hasMore(mMode));
        	if(mListener != null) {
        		mListener.onSpotlightsDownloadingEnded();
        	}
        	super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            synchronized(mDownloadTaskSync) {
            	// The reference is cleared under the lock so the next downloadContent or search
            	// can start a task.
            	mDownloadTask = null;
            	// Any non-zero code reports an error and removes the placeholder; code 0 keeps it
            	// only while the communicator has more pages.
            	if(mResponseCode != 0) {
            		if(mListener != null) {
            			mListener.onSpotlightsDownloadingError(mResponseCode);
            		}
        			_updateLoadingStatus(false);
            	}else{
                	_updateLoadingStatus(mSpotlightCommunicator.hasMore(mMode));
            	}
            	if(mListener != null) {
            		mListener.onSpotlightsDownloadingEnded();
            	}
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The placeholder is inserted before the request starts.
            _updateLoadingStatus(true);
            if(mListener != null) {
                mListener.onSpotlightsDownloadingStarted();
            }
        }
    }


    /**
     * GetContentTask calls Started from onPreExecute, Downloaded from handleResponse when the code
     * is 0, Error and Ended from onPostExecute, and Ended again from onCancelled.
     */
    public interface SpotlightListener {
        public void onSpotlightsDownloaded(int count);
        public void onSpotlightsDownloadingCanceled();
        public void onSpotlightsDownloadingEnded();
        public void onSpotlightsDownloadingError(int resultCode);
        public void onSpotlightsDownloadingStarted();
    }
}
