/*
 * Shows a horizontally scrolling compass strip. prerender starts an AsyncTask that paints, off the
 * UI thread, a bitmap twice the view's width holding two copies of the ruler and the POI markers;
 * onPostExecute swaps it into prerendered. dispatchDraw then only blits that bitmap at an offset
 * taken from azimuth, so setAzimuth needs no repaint of markers. mPrerenderTaskSync guards the
 * current-task reference shared by prerender and onPostExecute.
 */
package com.norvatix.ui.compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;

import com.norvatix.R;
import com.norvatix.util.Util;

public class SpotlightCompassHolder extends View {

    private static final String TAG = Util.generateTAG(SpotlightCompassHolder.class);

    float azimuth = 0;
    Bitmap prerendered;

    private final Paint paint;
    private PrerenderTask mPrerenderTask;
    private Object mPrerenderTaskSync = new Object();

    public SpotlightCompassHolder(Context context) {
        super(context);

        paint = new Paint();
    }

    /**
     * Marker data for one POI; bearing in degrees sets the horizontal position, while inviewport
     * and highlighted choose how it is drawn.
     */
    class CompassPOI implements Comparable<CompassPOI> {
        Bitmap icon;
        int category;
        float bearing, distance, latitude, longitude;
        boolean inviewport, highlighted;
        String uid;

        /**
         * Orders farther POIs first; the int cast truncates, so distances less than 1 apart
         * compare equal.
         */
        public int compareTo(CompassPOI another) {
            if (another == null)
                return (int) (distance);
            return (int) (another.distance - distance);
        }

        @Override
        public String toString() {
            return new StringBuilder(String.valueOf(uid)).append(" (").append(latitude)
                    .append(", ").append(longitude).append(") ")
                    .append(category).toString();
        }

        CompassPOI(String uid, int category, float latitude, float longitude) {
            this.uid = uid;
            this.category = category;
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (prerendered != null) {
            int width = getWidth();
            // The offset is brought into (-width, 0] so the doubled bitmap covers the view. Width
            // 360, azimuth 90: offset 90 becomes -270; a POI at bearing 90 sits at 450 in the
            // bitmap and lands at 180, the centre.
            float offset = width * (180 - azimuth) / 360;

            while (offset > 0) {
                offset -= width;
            }

            canvas.drawBitmap(prerendered, offset, 0f, paint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Passing no POIs renders just the ruler.
        prerender(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // A later attach prerenders again, with no POIs, so only the ruler reappears. The field
        // is cleared so no draw before that uses the recycled bitmap.
        if (prerendered != null)
            prerendered.recycle();
        prerendered = null;

    }

    boolean prerender(CompassPOI[] data) {
        
        Util.debug(TAG, "prerender");

        try {
            synchronized (mPrerenderTaskSync) {
                // Only the newest task should publish; a cancelled AsyncTask skips onPostExecute,
                // so a superseded result is dropped.
                if (mPrerenderTask != null) {
                    mPrerenderTask.cancel(false);
                }
                mPrerenderTask = new PrerenderTask();
                mPrerenderTask.execute(data);
                return true;
            }
        } catch (Exception e) {}
        // A failure to start the task is reported only through this false return.
        return false;
    }

    class PrerenderTask extends AsyncTask<CompassPOI, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(CompassPOI... points) {
            float width = getWidth(), height = getHeight();

            // A view not yet laid out yields null, which onPostExecute ignores, keeping the
            // previous bitmap.
            if (width <= 0 || height <= 0)
                return null;

            Paint lpaint = new Paint();
            Bitmap pre = Bitmap.createBitmap((int) (width) * 2, (int) (height),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(pre);

            float margin = 0;
            Bitmap bar = BitmapFactory.decodeResource(
                    SpotlightCompassHolder.this.getResources(),
                    R.drawable.compass_ruler);

            // The ruler is bottom-aligned and drawn at x=0 and x=width to fill both halves.
            c.drawBitmap(bar, margin, height - bar.getHeight(), lpaint);
            c.drawBitmap(bar, margin + width, height - bar.getHeight(), lpaint);

            float iconSize = 0;

            if (points != null) {
                Bitmap spot = BitmapFactory.decodeResource(
                        SpotlightCompassHolder.this.getResources(),
                        R.drawable.compass_spot);

                float spotwidth = spot.getWidth();

                CompassPOI highlight = null;

                int i;
                // The last highlighted point in the array wins.
                for (i = 0; i < points.length; i++) {
                    if (points[i].highlighted)
                        highlight = points[i];
                }

                if (highlight != null) {
                    // With a highlight present, the other spots are dimmed to alpha 64 of 255.
                    lpaint.setAlpha(64);
                }

                for (i = 0; i < points.length; i++) {
                    // Spots stand in for points that are off the viewport or have no icon;
                    // highlighted points are drawn later.
                    if (!points[i].highlighted
                            && (!points[i].inviewport || points[i].icon == null)) {
                        // Maps bearing to x in [0, width): width 320 and bearing -30 give -26.7,
                        // then 293.3 after the wrap.
                        float x = ((points[i].bearing * width / 360) % width);

                        if (x < 0)
                            x += width;

                        c.drawBitmap(spot, x - spotwidth / 2,
                                (height - spotwidth) / 2, lpaint);
                        // Each marker is drawn twice, a width apart, so it shows in whichever half
                        // dispatchDraw exposes.
                        c.drawBitmap(spot, x + width - spotwidth / 2,
                                (height - spotwidth) / 2, lpaint);
                    }
                }

                for (i = 0; i < points.length; i++) {
                    if (points[i].inviewport) {
                        if (points[i].highlighted)
                            highlight = points[i];
                        else {
                            float x = ((points[i].bearing * width / 360) % width);

                            if (x < 0)
                                x += width;

                            if (points[i].icon != null
                                    && !points[i].icon.isRecycled()) {
                                // Vertical placement centres by the icon's width, not its height.
                                c.drawBitmap(points[i].icon, x
                                        - points[i].icon.getWidth() / 2,
                                        (height - points[i].icon.getWidth())
                                                / 2, lpaint);
                                c.drawBitmap(points[i].icon, x + width
                                        - points[i].icon.getWidth() / 2,
                                        (height - points[i].icon.getWidth())
                                                / 2, lpaint);
                            }
                        }
                    }
                }

                // Restores full opacity so the highlight is drawn undimmed on top of everything
                // else.
                lpaint.reset();

                if (highlight != null) {
                    float x = ((highlight.bearing * width / 360) % width);

                    if (x < 0)
                        x += width;

                    Bitmap hilit = BitmapFactory.decodeResource(
                            SpotlightCompassHolder.this.getResources(),
                            R.drawable.compass_highlight);

                    float highlightwidth = hilit.getWidth();

                    c.drawBitmap(hilit, x - highlightwidth / 2,
                            (height - highlightwidth) / 2, lpaint);
                    c.drawBitmap(hilit, x + width - highlightwidth / 2,
                            (height - highlightwidth) / 2, lpaint);
                    
                    hilit.recycle();

                    if (highlight.icon != null
                            && !highlight.icon.isRecycled()) {
                        iconSize = highlight.icon.getHeight();
                        c.drawBitmap(
                            highlight.icon,
                            x - highlight.icon.getWidth() / 2,
                            (height - iconSize) / 2, lpaint);
                        c.drawBitmap(
                            highlight.icon,
                            x + width
                                    - highlight.icon.getWidth()
                                    / 2,
                            (height - iconSize) / 2, lpaint);
                    }
                }

                spot.recycle();
            }

            return pre;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            synchronized (mPrerenderTaskSync) {
                // Clearing the reference lets the next prerender skip cancelling a finished task.
                mPrerenderTask = null;

                if (result != null) {

                    // The old bitmap is recycled only after the field points at the new one, so
                    // dispatchDraw never reaches a recycled bitmap through prerendered.
                    Bitmap recycle = prerendered;

                    prerendered = result;

                    if (recycle != null) {
                        recycle.recycle();
                    }

                    invalidate();
                }
            }
        }

    }

    public void setAzimuth(float azimuth) {
        this.azimuth = azimuth;

        // Only the draw offset changes; the prerendered bitmap is reused.
        invalidate();
    }
}
