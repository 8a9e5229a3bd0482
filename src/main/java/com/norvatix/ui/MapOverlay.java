/*
 * Draws the user's position and a set of points of interest on a map, and turns a tap near a point
 * into that point's focus. init must supply the POI container and sensor helper before draw runs.
 * On each frame, draw reads the sensor's location and heading and asks the container for the
 * points and the focused one. Icons come from per-point images fetched by DownloadIconsTask on
 * dataChanged, from category images in the image cache after initCategoryIcons, and from default
 * markers tinted with the container's color in channelChanged. The focused point is drawn last and
 * larger.
 */
package com.norvatix.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;

import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapView;
import com.autonavi.mapapi.Overlay;
import com.autonavi.mapapi.Projection;
import com.norvatix.App;
import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.data.POI;
import com.norvatix.data.POIsContainerHelper;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MapOverlay extends Overlay implements ChannelHandler.ChannelHandlerListener {
    
    /**
     * The tinted fallback marker built by channelChanged, used when no other icon is found.
     */
    private Bitmap defaultIcon;
    
    /**
     * The running per-point icon download, which dataChanged cancels and replaces.
     */
    private DownloadIconsTask downloadTask;

    private Bitmap defaultFocus;

    /**
     * Marker side in pixels: 28 scaled by density and rounded, so 42 at density 1.5.
     */
    private int iconSize;

    /**
     * Side of the focused marker: 32 scaled and rounded, so 48 at density 1.5.
     */
    private int focusSize;

    /**
     * Set by initCategoryIcons and passed unchanged, along with catIconSize, to every cache read
     * and download of category icons.
     */
    private boolean catIconResize;

    private int catIconSize;
    
    /**
     * Per-point icons set by the finished download task, indexed like the POI array that task was
     * given. The array may be shorter than the current points or hold nulls.
     */
    private Bitmap[] objectIcons;
    
    /**
     * Stays null until initCategoryIcons runs. Once it is set, draw uses category icons and the
     * highlight instead of per-point icons. It is indexed by category number.
     */
    private Bitmap[] categoryIcons = null;
    
    private Bitmap categotyHighlight;

    private DownloadCategoryTask downloadCategoryTask;

    
    
    
    Drawable mManIcon;

    /**
     * Shared paint for drawBitmap; no filter or flag is set on it.
     */
    private final Paint mPaintBMP;

    private POIsContainerHelper poiContainer;
    
    private SensorHelper mSensor;
    
    /**
     * setfil turns on bitmap filtering for smooth scaling around the POI drawing, and remfil
     * removes it so the canvas is left without it.
     */
    PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    PaintFlagsDrawFilter remfil = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
    
    /**
     * This rect and the coordinate points below are reused by drawBitmap, draw and onTap rather
     * than allocated on each frame.
     */
    private final Rect mRect = new Rect();
    
    Point myScreenCoords = new Point();
    Point myScreenCoords2 = new Point();
    
    /**
     * Fallback position in microdegrees, the same units draw builds from the sensor. It is kept
     * until the sensor reports a location and whenever it reports none.
     */
    GeoPoint mLocation = new GeoPoint(40036681, 116310984);

    Drawable mBiwShadow;

    private Context mContext;
    private ImageCache mImageCache;    
    
    public MapOverlay(Context context, float density) {
        mContext = context;                  
        this.mImageCache = ImageCache.getImageCache(context); 
        
        mPaintBMP = new Paint();
    
        mManIcon = mContext.getResources().getDrawable( R.drawable.man_arrow );
        
        mBiwShadow = mContext.getResources().getDrawable(R.drawable.biw_shadow);
        
        iconSize = (int) (28 * density + 0.5);
        focusSize = (int) (32 * density +0.5);
    }
    
    private void drawBitmap(Canvas canvas, Bitmap bitmap, float x, float y, int size) {        
        // Centers a size-by-size square on (x, y), shifted one pixel right and down. For example,
        // x 100, y 50 and size 28 give the rect 87,37 to 115,65. An odd size loses a pixel to
        // integer halving.
        mRect.left = (int)(x-size/2) + 1;
        mRect.top = (int)(y-size/2) + 1;
        mRect.right = (int)(x+size/2) + 1;
        mRect.bottom = (int)(y+size/2) + 1;
        canvas.drawBitmap(bitmap, null, mRect, mPaintBMP);
    }
    
    private Bitmap getCategoryIcon(int category){
        // Fills the slot lazily from the cache, so an icon that DownloadCategoryTask fetched after
        // initCategoryIcons is picked up here. A slot that is still empty falls back to
        // defaultIcon and tries the cache again on the next call. categoryIcons must be set and
        // the category must be within its length.
        if (categoryIcons[category]==null){
            categoryIcons[category] = App.getInstance().getImageCache().readCategoryIcon(category, catIconSize, catIconResize);
        }            
        return categoryIcons[category] != null ? categoryIcons[category] : defaultIcon;
    }
    
    @Override public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);
        
        // mSensor must be set by init before the first frame. A location is converted to
        // microdegrees, so a latitude of 12.5 becomes 12500000; without a location the previous
        // position is kept.
        Location loc = mSensor.getCurrentLocation();
        if (loc != null) {
            mLocation = new GeoPoint((int)(loc.getLatitude() * 1E6), (int)(loc.getLongitude() * 1E6));
        }
        
        if (mLocation != null) {
            Projection pr = mapView.getProjection();
            pr.toPixels(mLocation, myScreenCoords);
            
            // draw user
            Drawable markerDrawable = mManIcon;
            if (markerDrawable != null) {
                // Centers the marker on the user. A drawable with no intrinsic size gets 25 on
                // each side, which halves to 12 and gives a 24 by 24 box.
                int w = markerDrawable.getIntrinsicWidth();
                if (w <= 0)
                    w = 25;
                int h = markerDrawable.getIntrinsicHeight();
                if (h <= 0)
                    h = 25;
                w /= 2;
                h /= 2;

                markerDrawable.setBounds(myScreenCoords.x - w, myScreenCoords.y - h, myScreenCoords.x + w, myScreenCoords.y + h);
                markerDrawable.draw(canvas);
            }
            
            if (poiContainer != null) {
                POI[] Pois = poiContainer.getPOIs();
                // The focus depends on the current heading, so it can change from frame to frame.
                POI focus = poiContainer.getFocus(mSensor.getCurrentDirection());                
                
                if (Pois != null) {
                    int focusIndex = 0;
                    canvas.setDrawFilter(setfil);
                    // Walking from the end paints earlier entries over later ones.
                    for (int i = Pois.length - 1; i >= 0; i--) {
                        POI poi = Pois[i];                        
                        Bitmap[][] customCiws = poiContainer.getCustomCiws();                        
                        
                        // The focused point is skipped here, and its index is kept for the
                        // per-point icon lookup below.
                        if (poi == focus) {
                            focusIndex = i;
                        } else {
                        
                            GeoPoint loc2 = new GeoPoint((int)(poi.latitude * 1E6), (int)(poi.longitude * 1E6) );
                            pr.toPixels(loc2, myScreenCoords2);
                            
                            Bitmap icon = null;                                               

                            // Icon choice: the category icon in category mode, else the per-point
                            // icon at the same index, else column 2 of the custom row for the
                            // 1-based type, and finally defaultIcon.
                            if (categoryIcons != null){                                
                                icon = getCategoryIcon(poi.category);
                            }
                            if (icon == null) {
                                // objectIcons may be shorter than the POI array, or still belong
                                // to an earlier run while a download is in progress, hence the
                                // length check.
                                if (objectIcons!=null && (objectIcons.length > i) && objectIcons[i] != null) {                                    
                                    icon = objectIcons[i];
                                } else if (poi.type != 0 && customCiws != null && customCiws.length >= poi.type && customCiws[0].length > 2 && customCiws[poi.type - 1][2] != null) {                                
                                    icon = customCiws[poi.type - 1][2];
                                }
                            }
                            
                            if (icon == null){
                                icon = defaultIcon;
                            }
                            
                            // defaultIcon is null until channelChanged has run, hence this check.
                            if (icon != null) {
                                drawBitmap(canvas, icon, myScreenCoords2.x, myScreenCoords2.y, iconSize);
                            }
                           
                        }
                    }
                    
                    // the focused POI is drawn last so it stays on top
                    if (focus != null) {
                        GeoPoint loc2 = new GeoPoint((int)(focus.latitude * 1E6), (int)(focus.longitude * 1E6) );
                        pr.toPixels(loc2, myScreenCoords2);                        
                        
                        // In category mode the focus gets the highlight under its category icon,
                        // both at focusSize. Otherwise it uses defaultFocus unless there is a
                        // per-point icon at its index or column 3 of its custom row.
                        if (categoryIcons != null){
                            //Draw Highlight
                            drawBitmap(canvas, categotyHighlight, myScreenCoords2.x, myScreenCoords2.y, focusSize);
                            //Draw category
                            drawBitmap(canvas, getCategoryIcon(focus.category), myScreenCoords2.x, myScreenCoords2.y, focusSize);
                        } else {                            
                            Bitmap[][] customCiws = poiContainer.getCustomCiws();                        
                            
                            Bitmap icon = null;        
                            icon = defaultFocus;
                            
                            if (objectIcons!=null && (objectIcons.length > focusIndex) && objectIcons[focusIndex] != null) {
                                icon = objectIcons[focusIndex];
                            } else if (focus.type != 0 && customCiws != null && customCiws.length >= focus.type && customCiws[0].length > 3 && customCiws[focus.type - 1][3] != null)
                                icon = customCiws[focus.type - 1][3];
                            
                            if (icon != null) {
                                drawBitmap(canvas, icon, myScreenCoords2.x, myScreenCoords2.y, focusSize);
                            }
                            
                        }
                    }
                    canvas.setDrawFilter(remfil);
                }
                
            }
        }
    }

    public void init(POIsContainerHelper poiContainer, SensorHelper sensor) {
        // Both references are stored before channelChanged runs, because that method reads the
        // container's color.
        this.poiContainer = poiContainer;
        this.mSensor = sensor;
        
        channelChanged();
    }
    
    public void initCategoryIcons(){
        Set<Integer> iconsToDownload = new HashSet<Integer>();                
        
        // High-density screens use 36-pixel icons read without resizing; other screens use 24
        // pixels with resizing.
        boolean highDensity = Util.isHighDensity(mContext);
        catIconSize = highDensity ? 36 : 24;
        catIconResize = !highDensity;
        
        // The array has one slot more than the category count, so indices 0 through the count are
        // valid.
        categoryIcons = new Bitmap[App.getInstance().getCategoryManager().categoryCount()+1];        
        for (int i = 0; i < categoryIcons.length; i++){
            ImageCache cache = App.getInstance().getImageCache();
            categoryIcons[i] = cache.readCategoryIcon(i, catIconSize, catIconResize);            
            // Categories missing from the cache are collected for one background download.
            if(categoryIcons[i] == null) {            
                iconsToDownload.add(i);
            }
        }
        
        // Only one category download runs at a time. While one is pending, missing icons are not
        // requested again, though getCategoryIcon still retries the cache.
        if (iconsToDownload.size() > 0 && downloadCategoryTask==null){
            downloadCategoryTask = new DownloadCategoryTask();
            downloadCategoryTask.execute(iconsToDownload.toArray(new Integer[iconsToDownload.size()]));
        }
        
        categotyHighlight = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.compass_highlight);
    }

    @Override
    public void channelChanged() {
        
        // Tints the fill with the container's background color; SRC_ATOP keeps the fill's alpha
        // and replaces its color. The outline is then drawn over it through a DST filter, which
        // leaves the outline's own colors. Each decoded source is recycled once it has been drawn
        // into the result.
        Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.spot_d3_fill);        
        Bitmap bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        
        Canvas canvas = new Canvas(bmResult);
        Paint paint = new Paint();
        ColorFilter filter = new PorterDuffColorFilter(poiContainer.getBIWBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bm, 0, 0, paint);
        bm.recycle();
        bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.spot_d3_outline);
        paint.setColorFilter(new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.DST));
        canvas.drawBitmap(bm, 0, 0, paint);
        bm.recycle();
        
        defaultIcon = bmResult;
        
        // defaultFocus is built by the same steps.
        bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.spot_d3_fill);        
        bmResult = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
        
        canvas = new Canvas(bmResult);
        paint = new Paint();
        filter = new PorterDuffColorFilter(poiContainer.getBIWBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
        paint.setColorFilter(filter);
        canvas.drawBitmap(bm, 0, 0, paint);        
        bm.recycle();
        bm = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.spot_d3_outline);
        paint.setColorFilter(new PorterDuffColorFilter(Color.TRANSPARENT, PorterDuff.Mode.DST));
        canvas.drawBitmap(bm, 0, 0, paint);
        bm.recycle();
        
        defaultFocus = bmResult;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        POI focus = null;
        // minDelta starts at the map width, so any hit closer than that is accepted.
        float delta, minDelta = mapView.getWidth();
        
        Projection pr = mapView.getProjection();
        pr.toPixels(p, myScreenCoords);
        int tx = myScreenCoords.x;
        int ty = myScreenCoords.y;
        
        // Half-size of the hit box, in screen pixels, on each axis.
        int hitSize = 14;
        
        if (poiContainer != null && poiContainer.getPOIs() != null) {
            for (POI poi : poiContainer.getPOIs()) {
                GeoPoint loc2 = new GeoPoint((int)(poi.latitude * 1E6), (int)(poi.longitude * 1E6) );
                pr.toPixels(loc2, myScreenCoords2);                
                
                // Within the box, the point nearest by summed axis distance wins. A tap at 100,100
                // picks a point at 108,95 (delta 13) over one at 90,112 (delta 22).
                if (Math.abs(myScreenCoords2.x - tx) <= hitSize && Math.abs(myScreenCoords2.y - ty) <= hitSize) {
                    delta = Math.abs(myScreenCoords2.x - tx) + Math.abs(myScreenCoords2.y - ty);
                    if (delta < minDelta) {
                        minDelta = delta;
                        focus = poi;
                    }
                }
            }
            
            // A hit sets the focus and consumes the tap. A miss clears the focus lock and lets the
            // base overlay handle the tap. With no container or no points, neither happens.
            if (focus != null) {
                poiContainer.setFocus(focus);
                return true;
            } else 
                poiContainer.clearFocusLock();
            
        }
        
        return super.onTap(p, mapView);
    }
    
    @Override
    public void dataChanged(){
        // The previous run is cancelled before a new one starts for the current points.
        // objectIcons keeps its old contents until the new run finishes.
        if (downloadTask!=null){
            downloadTask.cancel(true);
        }
        
        if(poiContainer != null && poiContainer.getPOIs()!=null){
            downloadTask = new DownloadIconsTask();
            downloadTask.execute(new POI[][]{poiContainer.getPOIs()});
        }
    }    
    
    class DownloadIconsTask extends AsyncTask<POI[], Void, Bitmap[]> {
        /**
         * A per-run cache keyed by the full icon path, so points that share an icon fetch it only
         * once. A failed fetch is stored as null and is not retried in this run.
         */
        Map<String, Bitmap> iconMap = new HashMap<String, Bitmap>();
        
        private DownloadIconsTask() {}
        
        @Override
        protected Bitmap[] doInBackground(POI[]... data) {
            final POI[] dataList = data[0];
            // Slots stay null for points that have no object or no icon.
            Bitmap[] icons = new Bitmap[dataList.length];
            
            for(int i = 0; i<dataList.length; i++){
                POI item = dataList[i];
                
                if (item.object != null && item.object.icon != null){
                    String icon = item.object.icon;
                    // When a base URL is present, it is prefixed to form both the map key and the
                    // path passed to the image cache.
                    if (item.object.baseURL != null){
                        icon = item.object.baseURL+item.object.icon;
                    }
                    
                    if (iconMap.containsKey(icon)){
                        
                        icons[i] = iconMap.get(icon);
                        
                    } else {
                    
                        // The local image cache is tried before downloading.
                        Bitmap bmpIcon = mImageCache.readPoiImage(icon);
                        if(bmpIcon==null){
                            bmpIcon = mImageCache.downloadPoiImage(icon);
                        } 
                        iconMap.put(icon, bmpIcon);
                        icons[i] = bmpIcon;
                    }
                }            
            }
            return icons;
        }
        
        @Override
        protected void onPostExecute(Bitmap[] icons) {
            // Replaces the whole array. Its indices match the POI array given to this run. A
            // cancelled run, whose POI list was replaced, never gets here.
            objectIcons = icons;
        }
        
    }
    
    class DownloadCategoryTask extends AsyncTask<Integer, Void, Bitmap> {
        
        private int category;

        private DownloadCategoryTask() {}

        @Override
        protected Bitmap doInBackground(Integer... data) {           
            ImageCache cache = App.getInstance().getImageCache();
            String baseURL = App.getInstance().getCategoryManager().getCategoryBaseURL();
            
            // icons are only fetched into the cache here; they are read back later
            for (Integer category: data){
                Bitmap bitmap = cache.downloadCategoryIcon(baseURL, category, catIconSize, catIconResize);                
                // The returned bitmap is recycled, since only the cached copy is used, through
                // getCategoryIcon.
                if (bitmap != null) bitmap.recycle();                
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                categoryIcons[category] = result;
            }
            // Clearing the field lets a later initCategoryIcons start a new download.
            downloadCategoryTask = null;
        }        
    }
    
}
