package com.norvatix.data.spotlight;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotlightCluster extends SpotlightItem {

    private int range;
    private List<SpotlightItem> items;

    @Override
    public String getType() {
        return TYPE_CLUSTER;
    }

    /**
     * Creates a SpotlightCluster object based on the json representation of it.
     *
     * @param object the json object representing a Spotlight cluster item
     * @return a SpotlightCluster representing the json object
     * @throws JSONException in case there was a problem parsing the json object
     */
    public static SpotlightCluster parse(JSONObject object) throws JSONException {
        SpotlightCluster cluster = new SpotlightCluster();

        // The shared fields are read first, so a cluster lacking poiId, title, lat or lon fails
        // before its range is read.
        parse(object, cluster);

        // "range" is required and getInt throws JSONException when it is missing; "items" is
        // optional, and without it items stays null.
        cluster.range = object.getInt("range");
        if (object.has("items")) {
            cluster.items = SpotlightPOIsResponse.parseItems(object.getJSONArray("items"));
        }

        return cluster;
    }

    /**
     * Returns the items for this cluster which will be null if the json object
     * it was parsed from had no items.
     *
     * @return list of {@link SpotlightItem SpotlightItems}.
     */
    public List<SpotlightItem> getItems() {
        return items;
    }

    public int getRange() {
        return range;
    }
}
