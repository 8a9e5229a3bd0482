/*
 * Shows a compass: a holder view that rotates with the device azimuth, drawn between a background
 * and a frame image, and fed an array of CompassPOI built from the spotlight cursor with each
 * entry's distance and bearing from the current location. Call setSpotlight before
 * startCompassView. startCompassView registers for location updates, loads the data and starts a
 * redraw loop that pushes the azimuth every REDRAW_INTERVAL. stopCompassView ends that loop and
 * recycles the icons. viewportChanged marks which entries are in view and loads their category
 * icons, downloading missing ones in one background task at a time. Entries are prerendered only
 * while running.
 */
package com.norvatix.ui.compass;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvatix.App;
import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.provider.SpotlightAlias;
import com.norvatix.ui.compass.SpotlightCompassHolder.CompassPOI;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SpotlightCompassWidget extends FrameLayout implements SensorHelper.SensorHelperListener {

    private static final String TAG = Util.generateTAG(SpotlightCompassWidget.class);

    /**
     * Delay in milliseconds between two azimuth updates posted by invalidator.
     */
    private static final long REDRAW_INTERVAL = 200;
    
    // compass rotation
    private SensorHelper mSensor;

    // the background towards North
    private SpotlightCompassHolder mHolder;
    
    // poi data
    private SpotlightManager mSpotlight;
    /**
     * Sorted entries, replaced as a whole by each dataChanged call; null until the first call.
     */
    private CompassPOI[] poiData;
    /**
     * Non-null while a download is in progress, so at most one task runs; onPostExecute clears it.
     */
    private DownloadIconsTask iconTask;
    /**
     * Last uid list given to viewportChanged, reapplied after a data reload or a finished
     * download.
     */
    private List<String> inViewport;
    /**
     * Categories whose download returned null; they are never queued for download again.
     */
    private Set<Integer> noIcon = new HashSet<Integer>();
    /**
     * Kept so that entries rebuilt by dataChanged keep the highlight.
     */
    private String highlightUid;
    
    private int iconSize;
    private boolean iconResize;
    
    public SpotlightCompassWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.mSensor = App.getInstance().getSensorHelper();

        // High-density screens get 36 without resizing, others get 24 with resizing; both values
        // go to the image cache for reads and downloads.
        boolean isHighDpi = Util.isHighDensity(context);
        if(isHighDpi) {
            iconSize  = 36;
            iconResize = false;
        } else {
            iconSize = 24;
            iconResize = true;
        }
        
        
        this.setBackgroundResource(R.drawable.compass_background);
        
        mHolder = new SpotlightCompassHolder(context);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.setMargins(0, 4, 0, 4);
        mHolder.setLayoutParams(params);
        
        // Clears the holder's own background so the widget's compass background stays visible
        // behind it.
        mHolder.setBackgroundDrawable(null);
        addView(mHolder);
        
        // Added last so FrameLayout draws the frame above the holder.
        ImageView frameimg = new ImageView(context);
        frameimg.setImageResource(R.drawable.compass_frame);
        addView(frameimg);

    }

    public void dataChanged() {
        Cursor cursor = mSpotlight.getFilteredMinimalCursor();
        Location currentLocation = mSensor.getCurrentLocation();
        
        // Reused for every row; distanceBetween writes the distance in meters to index 0 and the
        // initial bearing in degrees to index 1.
        float[] results = new float[2];
        
        int n = cursor.getCount();
        CompassPOI[] poiData = new CompassPOI[n];
        
        Util.debug(TAG, "Found "+poiData.length+" POI items");
        int i=0;
        while(cursor.moveToNext()) {
            String uid = cursor.getString(cursor.getColumnIndex(SpotlightAlias.UID.column));
            int cat = cursor.getInt(cursor.getColumnIndex(SpotlightAlias.CATEGORY_ID.column));
            float lat = cursor.getFloat(cursor.getColumnIndex(SpotlightAlias.LATITUDE.column));
            float lon = cursor.getFloat(cursor.getColumnIndex(SpotlightAlias.LONGITUDE.column)); 
            poiData[i] = mHolder.new CompassPOI(uid, cat, lat, lon);
            poiData[i].highlighted = poiData[i].uid.equals(highlightUid);
            
            // Reset for each row so that with no known location every entry gets distance 0 and
            // bearing 0 rather than the previous row's values.
            results[0] = 0f;
            results[1] = 0f;
            if(currentLocation != null)
                Location.distanceBetween(currentLocation.getLatitude(),
                        currentLocation.getLongitude(),
                        poiData[i].latitude, poiData[i].longitude, results);
            
            poiData[i].distance = results[0];
            poiData[i].bearing = results[1];
            i++;
        }
        cursor.close();
        // Ordered by whatever natural ordering CompassPOI defines.
        if(poiData.length > 1)
            Arrays.sort(poiData);
        this.poiData = poiData;
        // Reapplies the last viewport so the new entries get their inviewport flags and icons;
        // this call also prerenders when running.
        viewportChanged(inViewport);
    }
   
    
    /**
     * Sets the flag on each entry whose uid matches and clears it on the rest; redraws only while
     * running.
     */
    public void hightlight(String uid) {
        highlightUid = uid;
        for (CompassPOI p : poiData) {
            if(p.uid.equals(uid)) {
                p.highlighted = true;
            } else {
                p.highlighted = false;
            }
        }
        
        if(running) {
            mHolder.prerender(poiData);
        }
    }
    
        
    /**
     * Updates distance and bearing in place; updates that arrive before the first data load are
     * ignored.
     */
    @Override
    public void locationChanged(Location location) {
        if(poiData != null) {
            float[] results = new float[2];
            for (CompassPOI p : poiData) {
                Location.distanceBetween(
                        location.getLatitude(),
                        location.getLongitude(),
                        p.latitude, p.longitude, results);
                p.distance = results[0];
                p.bearing = results[1];
            }
            if(running) {
                mHolder.prerender(poiData);
            }
        }
    }
    
    public void setSpotlight(SpotlightManager spotlight) {
        mSpotlight = spotlight;
    }
    
    private boolean running = false;
    
    public void startCompassView() {
        if(mSpotlight == null || mSensor == null)
            throw new IllegalStateException("startCompassView should only be called after registering a Spotlight object");
        // Registers before loading data; the invalidator is then posted to start the redraw loop.
        mSensor.registerLocationListener(this);
        
        running = true;
        dataChanged();
        post(invalidator);
        
    }
    
    public void stopCompassView() {
        // Once running is false, the invalidator stops rescheduling itself after its next run.
        running = false;
        mSensor.unRegisterLocationListener(this);
        
        // Nulling the icons lets viewportChanged read them again after a restart.
        for (CompassPOI p : poiData) {
            if(p.icon != null) {
                p.icon.recycle();
                p.icon = null;
            }
        }
    }
    
    
    /**
     * Only stores the list when it or the data is null. Example: uid A with category 5 enters the
     * view without an icon. Its icon is read from the cache, and category 5 is queued unless it is
     * in noIcon. After the download, onPostExecute reruns this method. If the download failed,
     * category 5 is in noIcon and is not queued again.
     */
    public void viewportChanged(List<String> newpoi) {
        this.inViewport = newpoi;
        
        App app = App.getInstance();
        Set<Integer> iconsToLoad = new HashSet<Integer>();
        int n = 0;
        boolean valid = newpoi != null & poiData != null;
        if(valid) {
            for (CompassPOI p : poiData) {
                n++;
                if(newpoi.contains(p.uid)) {
                    p.inviewport = true;
                    if(p.icon == null) {
                        p.icon = app.getImageCache().readCategoryIcon(p.category, iconSize, iconResize);
                        if(!noIcon.contains(p.category)) {
                            iconsToLoad.add(p.category);
                        }
                    }
                } else {
                    p.inviewport = false;
                }
            }
            
            if(iconsToLoad.size() > 0) {
                // While a task is running the request is dropped; that task's onPostExecute reruns
                // this method, which queues whatever is still missing.
                if(iconTask == null) {
                    iconTask = new DownloadIconsTask();
                    iconTask.execute(iconsToLoad.toArray(new Integer[iconsToLoad.size()]));
                }
            }
            
            Util.debug(TAG, "viewportChanged: "+n+" / "+newpoi.size());
            if(running) {
                mHolder.prerender(poiData);
            }
        }
        
        
    }
    
    
    /**
     * Each bitmap is used only to detect success and is then recycled; the icon is read again
     * through readCategoryIcon when onPostExecute reruns viewportChanged.
     */
    class DownloadIconsTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            ImageCache cache = App.getInstance().getImageCache();
            String baseurl = App.getInstance().getCategoryManager().getCategoryBaseURL();
            for(int cat : params) {
                Bitmap bitmap = cache.downloadCategoryIcon(baseurl, cat, iconSize, iconResize);
                if(bitmap == null) { 
                    noIcon.add(cat);
                } else {
                    bitmap.recycle();
                }
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            iconTask = null;
            viewportChanged(inViewport);
        }
    }
    
    
    /**
     * Runs on the UI thread through post and reschedules itself only while running.
     */
    private Runnable invalidator = new Runnable() {

        @Override
        public void run() {
            mHolder.setAzimuth(mSensor.azimuth);
            if(running)
                SpotlightCompassWidget.this.postDelayed(this, REDRAW_INTERVAL);
        }
    };

 
    
    
}
