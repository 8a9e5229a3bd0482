/*
 * Holds one channel's settings as parsed from the server's JSON. parseChannel fills the public
 * fields, turning colours into opaque ARGB, building the filters and custom CIW flags, and
 * deriving the search scope from a RANGE_SLIDER filter. The getXxxJsonText methods and
 * toJsonString write the filter, CIW and premium parts back to JSON in the shapes the parsers
 * read. GetCustomCIWsTask, started from initCustomCiws, loads the custom CIW images into
 * ciwBitmaps, and clearCustomCiws releases them. onLowMemory drops other cached UI state.
 */
package com.norvatix.data.channel;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.util.Log;

import com.norvatix.data.ImageCache;
import com.norvatix.util.Util;

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Channel {


    private static final String TAG = Util.generateTAG(Channel.class);

    private static final int IMAGE_CACHE_COUNT = 5;

    /**
     * Purchase data for a paid channel. parsePremium and toJsonString convert it to and from a
     * JSON object with price, currency and purchased.
     */
    public static class Premium {
        public String price;
        public String currency;
        public boolean purchased;
    }

    public String countryCode;
    public String title;
    public String name;
    public String publisher;
    public String shortDescription;
    public String detailDescription;
    public String description;
    public int bannerBgColor;
    public int bannerTxtColor;
    public int channelType;
    public boolean hasBannerIcon;
    public int innerColor;
    public int middleColor;
    public int outerColor;
    public int spotColor;
    public int titleColor;
    public int textColor;
    public int biwBgColor;
    public boolean hasBiwBg;
    public int status;
    public long modified;
    public boolean authRequired;
    public String authLabel = null;
    public String authURL = null;
    public String poiDomainURL = null;
    public String screenshotURL = null;

    /**
     * Each Filter keeps its raw JSON in info, which getFiltersJsonText writes back unchanged.
     */
    public Filter[] filters;
    /**
     * One row per POI type, where the row index is poiType minus one, with four flags indexed by
     * the CIW_ constants.
     */
    public boolean[][] custom_ciws;
    public Premium premium;

    // UI state
    public boolean triedAuthOnce = false;
    public boolean showFilterOnLaunch;

    public static final String ICON = "icon";
    public static final String BANNER_ICON = "banner_icon";
    public static final String BIW_BG = "biw_bg";

    private Drawable icon = null;
    private Drawable banner_icon = null;
    private Drawable biw_bg = null;

    //POI Scope
    public int scope = 1000;
    /**
     * The default scope of 1000 stays when no RANGE_SLIDER filter is present. parseChannel sets
     * both radius flags to true when the slider has no value or when there is no slider at all.
     */
    public boolean supportsFlexibleRadius = false;
    public boolean flexibleRadius = false;

    public String keyword = null;

    public boolean poiUpdatesEnabled = false;

    private StateListDrawable imageBanner = null;

    private static final Drawable NULL_DRAWABLE = new ColorDrawable();
    /**
     * Image cache arrays and tail index. In the shown code they are only reset, by onLowMemory,
     * where -1 marks an empty cache.
     */
    private volatile String[] mImageCacheEntrys;
    private volatile Drawable[] mImageCaches;
    private volatile int mCacheTail = -1;


    /**
     * Column indexes into each custom_ciws and ciwBitmaps row.
     */
    public static final int CIW_INNER = 0;
    public static final int CIW_MIDDLE = 1;
    public static final int CIW_OUTER = 2;
    public static final int CIW_FOCUS = 3;

    /**
     * Filled by GetCustomCIWsTask on a background thread, with the same shape as custom_ciws.
     */
    private Bitmap[][] ciwBitmaps;

    /**
     * The result has one row per entry, so poiType must lie in 1..length. Three entries with
     * poiType 1, 2 and 3 fill rows 0 to 2, while a poiType of 4 among three entries is logged and
     * skipped, leaving its row all false. A repeated poiType overwrites the earlier row, and a
     * null array gives a zero-length result.
     */
    public static boolean[][] parseCustomCIWs(JSONArray ary) throws JSONException {
        int len = ary == null ? 0 : ary.length();
        boolean[][] filters = new boolean[len][4];
        for (int i = 0; i < len; i++) {
            JSONObject item = ary.getJSONObject(i);
            int ti = item.getInt("poiType");
            if (ti >= 1 && ti <= len) {
                filters[ti - 1][CIW_INNER] = item.getBoolean("inner");
                filters[ti - 1][CIW_MIDDLE] = item.getBoolean("middle");
                filters[ti - 1][CIW_OUTER] = item.getBoolean("outer");
                filters[ti - 1][CIW_FOCUS] = item.getBoolean("focus");
            } else {
                Util.error(TAG, "Received a POI type out of range");
            }
        }
        return filters;
    }

    /**
     * A null array gives an empty Filter array. Each entry must have a type string, or a
     * JSONException is thrown.
     */
    public static Filter[] parseFilters(JSONArray ary) throws JSONException {
        int len = ary == null ? 0 : ary.length();
        Filter[] filters = new Filter[len];
        for (int i = 0; i < len; i++) {
            JSONObject item = ary.getJSONObject(i);
            String typeString = item.getString("type");
            Filter filter = new Filter(typeString);
            filter.info = item;
            filters[i] = filter;
        }
        return filters;
    }

    /**
     * Returns null when any required key (name, type, title, publisher, shortDescription, status,
     * modified) is missing or malformed. Optional keys fall back to the org.json defaults, so a
     * missing colour becomes 0 and then opaque black after translateColor.
     */
    public static Channel parseChannel(JSONObject jsonChannel) {
        Channel channel = new Channel();
        try {
            channel.name = jsonChannel.getString("name");
            channel.channelType = jsonChannel.getInt("type");
            channel.title = jsonChannel.getString("title");
            channel.publisher = jsonChannel.getString("publisher");
            channel.shortDescription = jsonChannel.getString("shortDescription");
            channel.detailDescription = jsonChannel.optString("detailDescription");
            channel.description = jsonChannel.optString("description");
            channel.bannerBgColor = translateColor(jsonChannel.optInt("bannerBgColor"));
            channel.bannerTxtColor = translateColor(jsonChannel.optInt("bannerTxtColor"));
            channel.hasBannerIcon = jsonChannel.optBoolean("hasBannerIcon");
            channel.innerColor = translateColor(jsonChannel.optInt("innerColor"));
            channel.middleColor = translateColor(jsonChannel.optInt("middleColor"));
            channel.outerColor = translateColor(jsonChannel.optInt("outerColor"));
            channel.spotColor = translateColor(jsonChannel.optInt("spotColor"));
            channel.titleColor = translateColor(jsonChannel.optInt("titleColor"));
            channel.textColor = translateColor(jsonChannel.optInt("textColor"));
            channel.biwBgColor = translateColor(jsonChannel.optInt("biwBgColor"));
            channel.hasBiwBg = jsonChannel.optBoolean("hasBiwBg");
            channel.status = jsonChannel.getInt("status");
            channel.modified = jsonChannel.getLong("modified");
            channel.showFilterOnLaunch = jsonChannel.optBoolean("showFilterOnLaunch");
            channel.countryCode = jsonChannel.optString("countryCode");
            channel.custom_ciws = parseCustomCIWs(jsonChannel.optJSONArray("customCiws"));
            channel.premium = Channel.parsePremium(jsonChannel.optJSONObject("premium"));

            JSONArray filters = jsonChannel.optJSONArray("filters");
            channel.filters = parseFilters(filters);

            // Only the first screenshot URL is kept.
            JSONArray screenshots = jsonChannel.optJSONArray("screenshots");
            if (screenshots != null && screenshots.length() > 0) {
                channel.screenshotURL = screenshots.getString(0);
            }

            boolean hasRangeSlider = false;

            for (Filter filter : channel.filters) {
                JSONObject filterInfo = filter.info;
                if (filterInfo == null) {
                    continue;
                }
                // A slider with no value, or an empty one, makes the radius flexible and starts it
                // at minvalue. Otherwise the fixed value becomes the scope; for example, value 500
                // gives scope 500 with the flexible flags left false. With several sliders, the
                // last one sets the scope.
                if (filterInfo.getString("type").equals("RANGE_SLIDER")) {
                    hasRangeSlider = true;
                    if (filterInfo.isNull("value") || "".equals(filterInfo.getString("value")) ) {
                        channel.supportsFlexibleRadius = true;
                        channel.flexibleRadius = true;
                        channel.scope = filterInfo.getInt("minvalue");
                    } else {
                        channel.scope = filterInfo.getInt("value");
                    }
                }
            }

            if (!hasRangeSlider) {
                channel.supportsFlexibleRadius = true;
                channel.flexibleRadius = true;
            }

            // The auth fields are set only when authURL is present; the label is always "Login",
            // and authRequired defaults to false.
            boolean mustAuth = jsonChannel.has("authURL");
            if (mustAuth) {
                channel.authRequired = jsonChannel.optBoolean("authRequired");
                channel.authLabel = "Login";
                channel.poiDomainURL = jsonChannel.optString("poiDomainURL");
                channel.authURL = jsonChannel.optString("authURL");
            }
        } catch (JSONException e) {
            Util.error(TAG, "JSONException in channel " + channel.name + ":", e);
            channel = null;
        }
        return channel;
    }

    /**
     * Null text gives null. Otherwise the text must be a JSON object with price, currency and
     * purchased.
     */
    public static Premium parsePremium(String json) throws JSONException {
        return json == null ? null : parsePremium(new JSONObject(json));
    }

    public static Premium parsePremium(JSONObject jsonObject) throws JSONException {
        Premium premium = null;
        if(jsonObject != null){
            premium = new Premium();
            premium.price = jsonObject.getString("price");
            premium.currency = jsonObject.getString("currency");
            premium.purchased = jsonObject.getBoolean("purchased");
        }
        return premium;
    }

    /**
     * The inverse of parsePremium; a null premium gives null rather than JSON text.
     */
    public static String toJsonString(Premium premium) throws JSONException {
        String json = null;
        if (premium != null) {
            JSONObject premiumJSON = new JSONObject();
            premiumJSON.put("price", premium.price);
            premiumJSON.put("currency", premium.currency);
            premiumJSON.put("purchased", premium.purchased);
            json = premiumJSON.toString();
        }
        return json;
    }

    /**
     * Adds full alpha when the top byte is zero, so 0x00FF00 becomes 0xFF00FF00 and 0 becomes
     * opaque black. A value that already has any alpha bits, including negative ints, is returned
     * unchanged.
     */
    private static int translateColor(int colorValue) {
        int alphaMask = 0xFF000000;
        int rgbMask = 0x00FFFFFF;
        if((colorValue & rgbMask) == colorValue){
            colorValue |= alphaMask;
        }
        return colorValue;
    }

    /**
     * The field is nulled first. Then each non-null bitmap of the old array is recycled and its
     * slot cleared, with every row assumed to hold four slots.
     */
    public void clearCustomCiws() {
        Bitmap[][] tempBitmaps = ciwBitmaps;
        ciwBitmaps = null;
        if(tempBitmaps != null) {
            for (int t = 0; t < tempBitmaps.length; t++) {
                for (int i = 0; i < 4; i++) {
                    if (tempBitmaps[t][i] != null) {
                        tempBitmaps[t][i].recycle();
                        tempBitmaps[t][i] = null;
                    }
                }
            }
        }
    }

    /**
     * Writes rows in the shape that parseCustomCIWs reads, numbering poiType from 1; a null
     * custom_ciws gives "[]".
     */
    public String getCustomCIWsJsonText() throws JSONException {
        JSONArray ary = new JSONArray();
        if (custom_ciws != null) {
            for (int i = 0; i < custom_ciws.length; i++) {
                JSONObject ciw = new JSONObject();
                ciw.put("poiType", i + 1);
                ciw.put("inner", custom_ciws[i][CIW_INNER]);
                ciw.put("middle", custom_ciws[i][CIW_MIDDLE]);
                ciw.put("outer", custom_ciws[i][CIW_OUTER]);
                ciw.put("focus", custom_ciws[i][CIW_FOCUS]);
                ary.put(ciw);
            }
        }
        return ary.toString();
    }

    /**
     * Is null before GetCustomCIWsTask has run or after clearCustomCiws. Slots for disabled or
     * failed images stay null.
     */
    public Bitmap[][] getCustomCiws () {
        return ciwBitmaps;
    }

    /**
     * Writes each filter's raw info object; a null filters array gives "[]".
     */
    public String getFiltersJsonText() throws JSONException {
        JSONArray ary = new JSONArray();
        if (filters != null) {
            for (Filter filter : filters) {
                ary.put(filter.info);
            }
        }
        return ary.toString();
    }

    public class GetCustomCIWsTask extends AsyncTask<ImageCache, Void, Void>{

        @Override
        protected Void doInBackground(ImageCache... params) {

            // A null cache skips loading. Otherwise custom_ciws must already be set, since its
            // length sizes ciwBitmaps.
            ImageCache imageCache = params[0];

            if (imageCache != null) {

                if (ciwBitmaps == null) {
                    ciwBitmaps = new Bitmap[custom_ciws.length][4];
                }

                String name;
                Bitmap bitmap;
                // Any exception stops the remaining images but keeps those already stored in
                // ciwBitmaps.
                try {
                    for (int t = 0; t < custom_ciws.length; t++) {
                        for (int i = 0; i < 4; i++) {
                            // Each enabled flag maps to a file such as ciw/2/outer.png for row 1,
                            // column CIW_OUTER. The local image cache is read first, and a
                            // download is made only when that read returns null.
                            if (custom_ciws[t][i]) {
                                switch (i) {
                                    case CIW_INNER:
                                        name = "inner";
                                        break;
                                    case CIW_MIDDLE:
                                        name = "middle";
                                        break;
                                    case CIW_OUTER:
                                        name = "outer";
                                        break;
                                    case CIW_FOCUS:
                                        name = "focus";
                                        break;
                                    default:
                                        continue;
                                }
                                ciwBitmaps[t][i] = imageCache.readChannelImage(Channel.this.name, String.format("ciw/%d/%s.png", t + 1, name));
                                if (ciwBitmaps[t][i] == null) {
                                    bitmap = imageCache.downloadChannelImage(Channel.this.name, String.format("ciw/%d/%s.png", t + 1, name));
                                    ciwBitmaps[t][i] = bitmap;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Util.error(TAG, "Exception caught during loading of custom CIWs", e);
                }
            }
            return null;
        }

    }

    /**
     * Starts the loader asynchronously. If the executor rejects the task, the failure is logged
     * and ciwBitmaps is left as it was.
     */
    public void initCustomCiws(ImageCache imageCache){

        try {
            new GetCustomCIWsTask().execute(imageCache);
        } catch (RejectedExecutionException e) {
            Log.e(TAG, "Could not load custom CIWs");
        }
    }

    /**
     * Drops the cached keyword, banner and image cache state. ciwBitmaps is not touched here;
     * clearCustomCiws releases it.
     */
    public void onLowMemory() {
        keyword = null;
        imageBanner = null;
        mImageCacheEntrys = null;
        mImageCaches = null;
        mCacheTail = -1;
    }
 }
