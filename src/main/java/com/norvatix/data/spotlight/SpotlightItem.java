/*
 * Base type for map items parsed from JSON. The static parse fills the shared fields, and
 * subclasses such as SpotlightCluster call it before reading their own keys. poiId, title, lat and
 * lon are required and throw JSONException when missing; imageURL is read only when present.
 */
package com.norvatix.data.spotlight;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SpotlightItem {

    public static String TYPE_CLUSTER = "cluster";

    public static String TYPE_POI = "poi";

    public boolean favorite;

    public String imageURL;

    public double latitude;

    public double longitude;

    public boolean search;

    public String title;
    public String uid;

    public abstract String getType();

    public static void parse(JSONObject object, SpotlightItem item) throws JSONException {
        item.uid = object.getString("poiId");
        item.title = object.getString("title");
        item.latitude = object.getDouble("lat");
        item.longitude = object.getDouble("lon");

        String key = "imageURL";
        if (object.has(key)) {
            item.imageURL = object.getString(key);
        }
    }
}
