/*
 * Focus tracking for POI containers. setFocus locks focus on a chosen POI. Without a lock,
 * getFocus(heading) picks the displayed POI whose bearing is nearest the heading, reusing the last
 * pick for 500 ms unless POIs were refetched. Subclasses supply getPOIs, getScope and
 * getLastFetchTime.
 */
package com.norvatix.data;

import com.norvatix.core.POIsContainer;

/**
 * Helper class for POI Containers. POI Container that supports focus pass should
 * extend this class.
 */
public abstract class POIsContainerHelper implements POIsContainer {

    protected static final long AUTO_FOCUS_REFRESH_INTERVAL = 500;

    protected boolean focusLock = false;
    protected POI focusData = null;

    /**
     * Fetch time seen at the last focus pick; a newer fetch voids the cached pick.
     */
    private long lastFocusPOITime = 0;
    private long lastFocustime = 0;

    @Override
    public void clearFocusLock() {
        focusLock = false;
    }

    @Override
    public boolean isFocusLock() {
        return focusLock;
    }

    @Override
    public void setFocus(POI poi) {
        focusLock = true;
        focusData = poi;
        lastFocustime = System.currentTimeMillis();
        lastFocusPOITime = getLastFetchTime();
    }

    @Override
    public POI getFocus() {
        return focusData;
    }

    @Override
    public POI getFocus(float heading) {
        if (focusLock) {
            return focusData;
        }

        if (focusData != null) {

            if (lastFocusPOITime == getLastFetchTime()
                    && System.currentTimeMillis() - lastFocustime < AUTO_FOCUS_REFRESH_INTERVAL) {
                return focusData;
            }
        }

        POI[] pois = getPOIs();
        if (pois == null) {
            return null;
        }

        // 400 is above any possible interval (at most 180), so the first displayed POI always
        // becomes a candidate.
        float shortestInterval = 400;
        for (POI d : pois) {
            if (d.getDisplayPart(getScope()) < 0) { // no display
                continue;
            }
            float poiHeading = d.bearing;
            // Lifts the bearing above the heading: heading 350, bearing 10 → 370, interval 20.
            while (poiHeading < heading) {
                poiHeading += 360;
            }
            float interval = (poiHeading - heading) % 360;
            interval = Math.min(interval, 360 - interval);
            if (interval < shortestInterval) {
                shortestInterval = interval;
                focusData = d;
            }
        }
        // Nothing within 30 degrees clears focus, as does having no displayed POI, since the
        // interval then stays at 400.
        if (shortestInterval > 30) {
            focusData = null;
        }

        lastFocustime = System.currentTimeMillis();
        lastFocusPOITime = getLastFetchTime();

        return focusData;
    }

    /**
     * @return time of last fetch of POIs.
     */
    protected abstract long getLastFetchTime();
}
