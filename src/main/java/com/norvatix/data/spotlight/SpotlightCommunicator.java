/*
 * Builds and sends GET requests for Spotlight points of interest in two modes, nearby and search,
 * each keeping its own paging state in arrays indexed by mode. getNearbyItems and getSearchItems
 * build a URI with location, basic params and any stored page key, and pass it to _getItems.
 * _getItems adds filter parameters from the SpotlightFilterManager singleton, so
 * SpotlightFilterManager.initialize must have been called first. When the response arrives, it
 * records paging for that mode, may update the manager's serverRange, and hands the parsed
 * response or an error-code response to the caller's handler.
 */
package com.norvatix.data.spotlight;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.norvatix.util.HttpManager;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotlightCommunicator {

    public interface SpotlightPOIsResponseHandler {
        void handleResponse(SpotlightPOIsResponse response);
    }

    private static final String SPOTLIGHT_HOST = "mirror-host.example";
    private static final String SPOTLIGHT_POIS_URL = "PhoneGetIndex";
    /**
     * Sets the size of both per-mode arrays, so MODE_NEARBY and MODE_SEARCH must stay below it.
     */
    private static final int MODES_COUNT = 2;

    public static final int MODE_NEARBY = 0;
    public static final int MODE_SEARCH = 1;

    public static final String TAG = Util.generateTAG(SpotlightCommunicator.class);

    /**
     * A null page key means the first page is requested. hasMore starts true through reset().
     */
    private boolean[] mItemsHasMore = new boolean[MODES_COUNT];
    private String[] mItemsPageKey = new String[MODES_COUNT];
    private String mLastQuery = null;

    public SpotlightCommunicator() {
        reset();
    }

    /**
     * Query parameters are added only when a filter differs from its default. For example, range 0
     * adds no radius, categories that are empty or start with "0" add no categories, and paid
     * false adds showPriced=0.
     */
    private void _getItems(final int mode, Uri uri, final SpotlightPOIsResponseHandler handler) {
        try {
            SpotlightFilterManager filterManger = SpotlightFilterManager.getInstance();

            Uri.Builder builder = uri.buildUpon();

            if (!filterManger.isRangeLimitDefault()) {
                builder.appendQueryParameter("radius", Integer.toString(filterManger.range));
            }

            if (!filterManger.isAllCategories()) {
                String categories = filterManger.categories;

                builder.appendQueryParameter("categories", categories);
            }

            String tags = filterManger.tags;

            if (!TextUtils.isEmpty(tags)) {
                builder.appendQueryParameter("tag", tags);
            }


            String exclude = filterManger.getExcludedChannelsAsList();
            if (!TextUtils.isEmpty(exclude)) {
                builder.appendQueryParameter("excludeChannels", exclude);
            }

            if (!filterManger.paid) {
                builder.appendQueryParameter("showPriced", "0");
            }

            String getUri = builder.build().toString();

            Util.debug(TAG, "Spotlight get POIs request: " + getUri);

            HttpGet get = new HttpGet(getUri);
            HttpManager.executeRequest(new HttpHost("poi-server.example", 80), get, new HttpManager.ResponseHandler() {
               
				@Override
                public void handleResponse(String responseString) throws IOException {
                    try {
                        Util.debug(TAG, "Spotlight get POIs response: " + responseString);
                        JSONObject jsonResponse = new JSONObject(responseString);
                        SpotlightPOIsResponse response = SpotlightPOIsResponse.parseResponse(jsonResponse);
                        // Only the slots for this request's mode change. When morePages is false,
                        // the old page key stays stored but hasMore reports false.
                        mItemsHasMore[mode] = response.morePages;
                        if (response.morePages) {
                            mItemsPageKey[mode] = response.nextPageKey;
                        }
                        // A radius of -1 leaves serverRange unchanged. The manager returns
                        // serverRange from getRangeLimit when the preferred range is 0.
                        if (response.radius != -1) {
                            SpotlightFilterManager.getInstance().serverRange = response.radius;
                        }
                        handler.handleResponse(response);
                    } catch (JSONException e) {
                        Util.error(TAG, "this shouldn't be happening", e);
                        // The handler gets a distinct code for each failure path: -3 when the JSON
                        // can't be parsed, -1 when HttpManager reports an exception, and -2 when
                        // executeRequest itself throws IOException.
                        handler.handleResponse(new SpotlightPOIsResponse(-3));
                    }
                }

                @Override
                public void handleException(Exception e) {
                    Util.error(TAG, "There was a problem when getting Spotlight POIs", e);
                    handler.handleResponse(new SpotlightPOIsResponse(-1));
                }

            });

        } catch (IOException e) {
            handler.handleResponse(new SpotlightPOIsResponse(-2));
            Log.e(TAG, "Error in communication with server when getting Spotlight POIs", e);
        }
    }

    /**
     * Clears search paging and the last query, so the next search starts again from page one. The
     * nearby page key is kept, so repeated calls step through the pages until reset() is called.
     */
    public void getNearbyItems(double lat, double lng, final SpotlightPOIsResponseHandler handler) {
        mItemsPageKey[MODE_SEARCH] = null;
        mItemsHasMore[MODE_SEARCH] = true;
        mLastQuery = null;

        // generate uri
        Uri.Builder builder = new Uri.Builder();

        builder.path("/" + SPOTLIGHT_POIS_URL);
        builder.appendQueryParameter("channel", "indexs");

        UriHelper.getInstance().appendBasicParams(builder);
        builder.appendQueryParameter("lat", String.valueOf(lat));
        builder.appendQueryParameter("lon", String.valueOf(lng));


        if (mItemsPageKey[MODE_NEARBY] != null) {
            builder.appendQueryParameter("pageKey", mItemsPageKey[MODE_NEARBY]);
        }

        _getItems(MODE_NEARBY, builder.build(), handler);
    }

    /**
     * A null or empty query returns without calling the handler. Repeating the last query
     * continues from the stored page key.
     */
    public void getSearchItems(String query, double lat, double lng, final SpotlightPOIsResponseHandler handler) {
        if (TextUtils.isEmpty(query)) {
            return;
        }

        // a new query restarts paging
        if (!query.equals(mLastQuery)) {
            mLastQuery = query;

            mItemsHasMore[MODE_SEARCH] = true;
            mItemsPageKey[MODE_SEARCH] = null;
        }
        
        Uri.Builder builder = new Uri.Builder();
        
        builder.path("/" + SPOTLIGHT_POIS_URL);
        builder.appendQueryParameter("channel", "indexs");

        UriHelper.getInstance().appendBasicParams(builder);
        builder.appendQueryParameter("lat", String.valueOf(lat));
        builder.appendQueryParameter("lon", String.valueOf(lng));

        if (mItemsPageKey[MODE_SEARCH] != null) {
            builder.appendQueryParameter("pageKey", mItemsPageKey[MODE_SEARCH]);
        }

        // apply query
        builder.appendQueryParameter("q", query);

        _getItems(MODE_SEARCH, builder.build(), handler);
    }

    public boolean hasMore(int mode) {
        return mItemsHasMore[mode];
    }

    /**
     * Resets every mode to its first page with hasMore true, but leaves mLastQuery as it is.
     */
    public void reset() {
        for (int i = 0, length = mItemsPageKey.length; i < length; i++) {
            mItemsPageKey[i] = null;
            mItemsHasMore[i] = true;
        }
    }

}
