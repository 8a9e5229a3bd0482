/*
 * Singleton that copies the Spotlight filter preferences into public fields and derives two
 * results from them: the request parameters that SpotlightCommunicator reads, and an SQL selection
 * string, databaseFilter, that getBuilder uses to start local queries. It listens to shared
 * preference changes; when a filter key changes, it reloads the fields, rebuilds databaseFilter,
 * sets the reload flag and notifies the listener. initialize must be called with the application
 * context before getInstance works. Excluded channels are stored as comma-joined JSON objects.
 */
package com.norvatix.data.spotlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.norvatix.provider.SpotlightAlias;
import com.norvatix.util.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotlightFilterManager implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One hidden channel, stored as JSON with the keys name, title and categoryId. fromJSON
     * returns null when any of these keys is missing or has the wrong type.
     */
    public static class ExcludedChannel {
        public String name;
        public String title;
        public int categoryId;
        
        public ExcludedChannel(String name, String title, int categoryId) {
            this.name = name;
            this.title = title;
            this.categoryId = categoryId;
        }
        
        public static ExcludedChannel fromJSON(JSONObject object) {
            ExcludedChannel channel = null;
            try {
                channel = new ExcludedChannel(object.getString("name"), object.getString("title"), 
                        object.getInt("categoryId"));
            } catch (JSONException e) {
                Log.e(TAG, "json exception when parsing excluded channels", e);
            }
            return channel;
        }
        
        public JSONObject toJSON() {
            JSONObject object  = new JSONObject();
            
            try {
                object.put("name", name);
                object.put("title", title);
                object.put("categoryId", categoryId);
            } catch (JSONException e) {
                Log.e(TAG, "unexpected error constructing json object", e);
            }
            
            return object;
        }
        
    }
    
    /**
     * Composes an SQL selection by joining clauses with " AND ". The build variants add the
     * closing clauses.
     */
    public static class Builder {
        private StringBuilder mFilterBuilder;
        
        private Builder(String previous) {
            mFilterBuilder = new StringBuilder(previous);
        }
        
        public static Builder extend(String previous) {
            return new Builder(previous);
        }
        
        /**
         * The connector is added only when text already exists, so the first clause has no leading
         * " AND ". Example: an empty builder after search(true) holds the search clause, and a
         * following favorite() adds " AND " and the favorite clause.
         */
        private StringBuilder fixLinks() {
            if (mFilterBuilder.length() != 0)
                mFilterBuilder.append(" AND ");
            
            return mFilterBuilder;
        }
        
        public static Builder get() {
            return new Builder(FILTER_OLD_OFF);
        }
        
        public Builder append(String string) {
            fixLinks().append(string);
            
            return this;
        }
        
        /**
         * On a builder from get(), FILTER_OLD_OFF appears both at the start and at the end.
         */
        public String build() {
            fixLinks().append(SpotlightAlias.fakeSelection(false));
            fixLinks().append(FILTER_OLD_OFF);
            
            return mFilterBuilder.toString();
        }
        
        public String buildFavorite() {
            favorite();
            return mFilterBuilder.toString();
        }
        
        /**
         * Example: a builder holding A becomes "(A AND <init>!=0) OR <fake true selection>", so
         * rows matching the fake selection are included whatever the other clauses say.
         */
        public String buildWithFake() {
            fixLinks().append(FILTER_OLD_OFF);
            
            mFilterBuilder.insert(0, "(");
            mFilterBuilder.append(") OR ");
            mFilterBuilder.append(SpotlightAlias.fakeSelection(true));
            
            return mFilterBuilder.toString();
        }
        
        public Builder favorite() {
            fixLinks().append(FILTER_FAVORITE_ON);
            return this;
        }
        
        public Builder search(boolean enable) {
            fixLinks().append(enable ? FILTER_SEARCH_ON : FILTER_SEARCH_OFF);
            
            return this;
        }
        
    }
    
    public static interface SpotlightFilterChangeListener {
        void onSpotlightFilterUpdated();
    }

    private static SpotlightFilterManager sInstance = null;

    public static final String TAG = Util.generateTAG(SpotlightFilterManager.class);

    private SharedPreferences mPreferences;

    /**
     * SQL fragments built from alias columns, used as Builder clauses.
     */
    public static final String FILTER_OLD_OFF = SpotlightAlias.INIT.column + "!=0";
    public static final String FILTER_SEARCH_OFF = SpotlightAlias.SEARCH.column + "=0";
    public static final String FILTER_FAVORITE_ON = SpotlightAlias.FAVORITE.column + "=1";
    public static final String FILTER_SEARCH_ON = SpotlightAlias.SEARCH.column + "<>0";
    
    private SpotlightFilterChangeListener mListener;

    public String categories = SpotlightFilters.PREF_DEFAULT_CATEGORIES;
    public String excludeChannels = SpotlightFilters.PREF_DEFAULT_EXCLUDE_CHANNELS;
    public String tags = SpotlightFilters.PREF_DEFAULT_TAGS;
    public int range = SpotlightFilters.PREF_DEFAULT_RANGE;
    public boolean paid = SpotlightFilters.PREF_DEFAULT_PAID;
    public int maxResults = SpotlightFilters.PREF_DEFAULT_MAX_RESULTS;
    /**
     * Written by SpotlightCommunicator from the radius in each server response. getRangeLimit
     * returns it when range is 0.
     */
    public int serverRange = SpotlightFilters.PREF_DEFAULT_RANGE;
    /**
     * Prefix for getBuilder, rebuilt on every filter preference change.
     */
    public String databaseFilter = "";

    /**
     * Starts true so the first consumer reloads.
     */
    private Boolean mNeedReload = true;

    private SpotlightFilterManager(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mPreferences.registerOnSharedPreferenceChangeListener(this);

        // _initValues must run first, because the generator reads paid, categories, tags and
        // excludeChannels.
        _initValues();
        _generateDatabaseFilter();
    }

    private void _initValues() {
        categories = getCategories();
        tags = getTags();
        range = getPrefRangeLimit();
        paid = usePaid();
        excludeChannels = getExcludeChannels();
        maxResults = mPreferences.getInt(SpotlightFilters.PREF_FILTER_MAX_RESULTS, SpotlightFilters.PREF_DEFAULT_MAX_RESULTS);
    }

    /**
     * Example: with paid false, categories "3,5" and channel x excluded, the result is "<PRICED
     * name>=0 AND <CATEGORY_ID name> IN (3,5) AND <channel full column> NOT IN ('x')". It is empty
     * when paid is true, all categories are allowed and nothing is excluded.
     */
    private void _generateDatabaseFilter() {
        StringBuilder resultBuilder = new StringBuilder();

        if (!paid) {
            resultBuilder.append(SpotlightAlias.PRICED.name());
            resultBuilder.append("=0");
        }

        if (!isAllCategories()) {
            if (resultBuilder.length() != 0) {
                resultBuilder.append(" AND ");
            }

            resultBuilder.append(SpotlightAlias.CATEGORY_ID.name());
            resultBuilder.append(" IN (");
            resultBuilder.append(getCategories());
            resultBuilder.append(")");
        }

        if (!TextUtils.isEmpty(tags)) {
            if (resultBuilder.length() != 0) {
                resultBuilder.append(" AND ");
            }
        }

        if (!TextUtils.isEmpty(excludeChannels)) {
            if (resultBuilder.length() != 0) {
                resultBuilder.append(" AND ");
            }

            resultBuilder.append(SpotlightAlias.CHANNEL_NAME.fullColumn);
            resultBuilder.append(" NOT IN (");
            resultBuilder.append(getExcludedChannelsAsFilterList());
            resultBuilder.append(")");
        }

        databaseFilter = resultBuilder.toString();
    }

    /**
     * The tags and filters keys are not in this list, so changing only those does not refresh the
     * fields.
     */
    private boolean _isFilterKey(String key) {
        return SpotlightFilters.PREF_FILTER_CATEGORIES.equals(key)
                || SpotlightFilters.PREF_FILTER_EXCLUDE_CHANNELS.equals(key)
                || SpotlightFilters.PREF_FILTER_RANGE.equals(key)
                || SpotlightFilters.PREF_FILTER_PAID.equals(key)
                || SpotlightFilters.PREF_FILTER_MAX_RESULTS.equals(key);
    }

    /**
     * Splits with nextChannelName and quotes each piece, so "a,b" gives "'a','b'" and an empty
     * input gives "".
     */
    private String formatWithQuotes(String commaSeparated) {
        StringBuilder b = new StringBuilder();

        while (!TextUtils.isEmpty(commaSeparated)) {
            b.append("'");
            String channel = nextChannelName(commaSeparated);
            b.append(channel).append("'");
            commaSeparated = commaSeparated.substring(channel.length());

            if (!TextUtils.isEmpty(commaSeparated) && commaSeparated.charAt(0) == ',') {
                b.append(',');
                commaSeparated = commaSeparated.substring(1);
            }
        }

        return b.toString();
    }

    public static SpotlightFilterManager getInstance() throws IllegalStateException {
        if (sInstance == null) {
            throw new IllegalStateException("Please call " + SpotlightFilterManager.class
                    + ".initialize(context) before using getInstance()");
        }

        return sInstance;
    }

    /**
     * Throws unless it is given the application context. Later calls return the existing instance
     * and ignore their argument.
     */
    public static SpotlightFilterManager initialize(Context context) throws IllegalArgumentException {
        if (context != context.getApplicationContext()) {
            throw new IllegalArgumentException("Please use Application Context to initialize");
        }

        if (sInstance == null) {
            sInstance = new SpotlightFilterManager(context);
        }

        return sInstance;
    }

    /**
     * Returns the text before the first comma, or the whole string when there is none. For
     * example, "a,b" gives "a".
     */
    private String nextChannelName(String remaining) {
        int indexOfComma = remaining.indexOf(',');

        String channel;
        // no more commas in the string, return rest of it
        if (indexOfComma == -1) {
            channel = remaining.substring(0, remaining.length());
        } else {
            channel = remaining.substring(0, indexOfComma);
        }

        return channel;
    }

    /**
     * Appends the channel's JSON object to the stored value after a comma, without brackets.
     * Because this key is a filter key, the commit triggers onSharedPreferenceChanged, which
     * refreshes the filter. Excluding the same channel twice stores two entries.
     */
    public void excludeChannel(String channel, String title, int categoryId) {
        String preferenceValue = getExcludeChannels();
        if (!TextUtils.isEmpty(preferenceValue)) {
            preferenceValue += ',';
        }

        preferenceValue += new ExcludedChannel(channel, title, categoryId).toJSON();

        mPreferences.edit().putString(SpotlightFilters.PREF_FILTER_EXCLUDE_CHANNELS, preferenceValue).commit();
    }

    public Builder getBuilder() {
        return new Builder(databaseFilter);
    }

    public String getCategories() {
        return mPreferences.getString(SpotlightFilters.PREF_FILTER_CATEGORIES, SpotlightFilters.PREF_DEFAULT_CATEGORIES);
    }
    
    public Builder getEmptyBuilder() {
        return new Builder("");
    }

    public String getExcludeChannels() {
        return mPreferences.getString(SpotlightFilters.PREF_FILTER_EXCLUDE_CHANNELS,
                SpotlightFilters.PREF_DEFAULT_EXCLUDE_CHANNELS);
    }

    public String getExcludedChannelsAsFilterList() {
        StringBuilder b = new StringBuilder();

        ArrayList<ExcludedChannel> excludedChannels = getExcludedChannelsInfo();

        for (ExcludedChannel channel : excludedChannels) {
            if (b.length() > 0) {
                b.append(',');
            }

            // quotes inside the name are doubled to keep the SQL literal intact
            b.append("'").append(channel.name.replace("'", "''")).append("'");
        }

        return b.toString();
    }

    /**
     * Names joined by commas without quotes, used for the excludeChannels request parameter.
     */
    public String getExcludedChannelsAsList() {
        StringBuilder b = new StringBuilder();

        ArrayList<ExcludedChannel> excludedChannels = getExcludedChannelsInfo();

        for (ExcludedChannel channel : excludedChannels) {
            if (b.length() > 0) {
                b.append(',');
            }

            b.append(channel.name);
        }

        return b.toString();
    }

    public ArrayList<ExcludedChannel> getExcludedChannelsInfo() {
        return getExcludedChannelsInfo(getExcludeChannels());
    }

    /**
     * Wraps the stored text in brackets so it parses as an array, for example "{..},{..}" becomes
     * "[{..},{..}]". An empty value gives an empty list; malformed text gives null.
     */
    public ArrayList<ExcludedChannel> getExcludedChannelsInfo(String data) {
        ArrayList<ExcludedChannel> excludedChannels = new ArrayList<SpotlightFilterManager.ExcludedChannel>();
        try {
            JSONArray array = new JSONArray("[" + data +"]");
            for (int i = 0; i < array.length(); i++) {
                excludedChannels.add(ExcludedChannel.fromJSON((JSONObject) array.get(i)));
            }
            return excludedChannels;
        } catch (JSONException e) {
            Log.e(TAG, "unexpected error when parsing hidden channels preferences", e);
            return null;
        }
    }

    public SpotlightFilterChangeListener getListener() {
        return mListener;
    }

    public int getPrefRangeLimit() {
        return mPreferences.getInt(SpotlightFilters.PREF_FILTER_RANGE, SpotlightFilters.PREF_DEFAULT_RANGE);
    }

    /**
     * @return <code>int</code> the server range if the default is set, otherwise the preferred range.
     */
    public int getRangeLimit() {
        return isRangeLimitDefault() ? serverRange : range;
    }

    public String getTags() {
        return mPreferences.getString(SpotlightFilters.PREF_FILTER_TAGS, SpotlightFilters.PREF_DEFAULT_TAGS);
    }

    /**
     * True when categories is empty or its first token is "0". For example, "0,3" gives true and
     * "3,5" gives false.
     */
    public boolean isAllCategories() {
        boolean result = true;

        if (!TextUtils.isEmpty(categories)) {
            String[] tokens = categories.split(",");

            result = "0".equals(tokens[0]);
        }

        return result;
    }

    /**
     * A stored range of 0 means the server's radius applies, and the communicator then sends no
     * radius.
     */
    public boolean isRangeLimitDefault() {
        return range == 0;
    }

    public boolean isReloadNeeded() {
        synchronized (mNeedReload) {
            return mNeedReload;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (_isFilterKey(key)) {
            synchronized (mNeedReload) {
                mNeedReload = true;

                _initValues();
                _generateDatabaseFilter();
                if (mListener != null) {
                    mListener.onSpotlightFilterUpdated();
                }
            }
        }
    }

    /**
     * Consumers call this after reloading, which clears the flag until the next filter change.
     */
    public void resetReloadNeeded() {
        synchronized (mNeedReload) {
            mNeedReload = false;
        }
    }

    public void setListener(SpotlightFilterChangeListener listener) {
        mListener = listener;
    }

    /**
     * @return <code>boolean</code> true if priced items should be shown.
     */
    public boolean usePaid() {
        return mPreferences.getBoolean(SpotlightFilters.PREF_FILTER_PAID, SpotlightFilters.PREF_DEFAULT_PAID);
    }
}
