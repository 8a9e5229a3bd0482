/*
 * Loads spotlight POIs from a cursor into an array, computing each one's position against the
 * current location, and serves that array through the POIsContainerHelper contract. A
 * ContentObserver registered in onResume requeries the cursor and rebuilds the array whenever the
 * spotlight content URI changes. onPause unregisters that observer and the location listener, so
 * onResume and onPause are meant to be called as a pair. Location updates only refresh the range
 * and accuracy held by statusHelper; they do not recompute POI positions.
 */
package com.norvatix.data.spotlight;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;

import com.norvatix.R;
import com.norvatix.data.POI;
import com.norvatix.data.POIsContainerHelper;
import com.norvatix.provider.NorvatixProvider;
import com.norvatix.provider.SpotlightAlias;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.StatusHelper;

public class SpotlightItems extends POIsContainerHelper implements SensorHelper.SensorHelperListener{
	
	
	
	private final Context mContext;
	private final Cursor mCursor;
	private POI[] mPOIs;
	
	private final SensorHelper mSensorHelper;
	
	private SpotlightPOIsObserver mContentObserver;
	private final Handler mContentHandler = new Handler();
	private long mLastFetchTime;
	public final StatusHelper statusHelper;

	public SpotlightItems(Context ctx,Cursor c) {
		mContext = ctx;
		mCursor = c;
		mLastFetchTime = System.currentTimeMillis();
		mSensorHelper = SensorHelper.getInstance(mContext);
		statusHelper = new StatusHelper();
		createPOIsList();
	}
	
	private void createPOIsList() {
		Location curLoc = mSensorHelper.getCurrentLocation();
		mPOIs = poisFromDatabase(curLoc);
		// The localized status text has its %num% token replaced by the array length, so 12 loaded
		// POIs turn "%num%" into "12".
		statusHelper.setStatus(mContext.getText(R.string.status_results_found).toString().replaceAll("%num%", Integer.toString(mPOIs.length)));
	}

	private POI[] poisFromDatabase(Location curLoc) {
		// The array is sized from getCount, but the loop reads onward from wherever the cursor
		// currently sits.
		POI[] points = new POI[mCursor.getCount()];
		int i= 0;
		POI newPOI;
		while(mCursor.moveToNext()) {
			newPOI = new POI();
			// fillObject copies the row into newPOI, and calcutePosition then places it relative
			// to curLoc before it is stored.
			SpotlightAlias.fillObject(newPOI, mCursor).calcutePosition(curLoc);
			points[i] = newPOI;
			i++;
    	}     
    	return points;
	}

	@Override
	public POI[] getPOIs() {		
		return mPOIs;
	}
	
	@Override
	public void forcePOIUpdate(boolean clearCurrentData) {
		// clearCurrentData is not used; the manager refetches into the provider, and the observer
		// below then rebuilds this list.
		SpotlightManager.getInstance().refreshAll(null);
	}
	
	@Override
	public boolean hasContent() {
		return getPOIs() != null && getPOIs().length > 0;
	}
	
	
    public void onPause() {
    	if (mContentObserver!=null){
    		mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    	}
    	mSensorHelper.unRegisterLocationListener(this);
    }
    
    public void onResume() {
		// The observer is created once and reused on every resume.
		if(mContentObserver==null){
			mContentObserver = new SpotlightPOIsObserver(mContentHandler);
		}
		
		mContext.getContentResolver().registerContentObserver(NorvatixProvider.SPOTLIGHTS_CONTENT_URI, true, mContentObserver);
		mSensorHelper.registerLocationListener(this);
    }
	
	class SpotlightPOIsObserver extends ContentObserver {

		public SpotlightPOIsObserver(Handler handler) {
			super(handler);			
		}
		
		@Override
        public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Requerying first makes createPOIsList read the rows that triggered the change
			// instead of the stale result set.
			mCursor.requery();
			createPOIsList();
			
        }
	}

	@Override
	public void locationChanged(Location location) {
		updateStatus();
	}
	
	public void updateStatus()
	{
		statusHelper.setRange(getScope());
		if(mSensorHelper.hasAccuracy())
		{
			int acc = (int)mSensorHelper.getCurrentAccuracy();
			statusHelper.setAccuracy(acc);
		}else{
			// -1 is passed when the sensor has no accuracy value.
			statusHelper.setAccuracy(-1);
		}
	}

	@Override
	public Bitmap[][] getCustomCiws() {
		//No custom Ciws in spotlights 
		return null;
	}
	@Override
	protected long getLastFetchTime() {
		return mLastFetchTime ;
	}
	@Override
	public int getInnerColor() {
		return mContext.getResources().getColor(R.color.spotlight_ar_text_color);
	}
	@Override
	public int getBIWBackgroundColor() {
		return mContext.getResources().getColor(R.color.spotlight_ar_dialogs_background);
	}
	@Override
	public int getScope() {
		return SpotlightFilterManager.getInstance().getRangeLimit();
	}

}
