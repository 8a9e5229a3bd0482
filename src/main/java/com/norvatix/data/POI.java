/*
 * POI holds one point's data, read from JSON by parsePOIData into a new or given instance.
 * calcutePosition then derives distance, bearing and planar x/y from a device location, and
 * getDisplayPart buckets that distance into radar rings using the OUTER_SCOPE and MIDDLE_SCOPE
 * percentages. POIObject and Transform group two optional JSON subobjects.
 */
package com.norvatix.data;

import android.location.Location;
import android.util.Log;

import com.norvatix.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container for POI data.
 */
public class POI {

    /**
     * POI Object.
     */
    public static class POIObject {
        public float size;
        public String icon;
        public String full;
        public String reduced;
        public String baseURL;
    }

    /**
     * POI Transform.
     */
    public static class Transform {
        public boolean rel;
        public float scale;
        public float angle;
    }

    private static final String TAG = Util.generateTAG(POI.class);

    /**
     * Percentages of the radar range: with radar 1000 the ring boundaries fall at 400 and 700, in
     * the same units as geodistance.
     */
    public static final int OUTER_SCOPE = 70;
    public static final int MIDDLE_SCOPE = 40;

    /**
     * Used internaly.
     */
    public float altitude;

    /**
     * Used internaly.
     */
    public float bearing;

    /**
     * Used internaly.
     */
    public int category;

    /**
     * Used internaly.
     */
    public int dimension;
    public String channelName;

    /**
     * POI identifier.
     */
    public String id;

    /**
     * Latitude of this POI represents the location.
     */
    public double latitude;

    /**
     * Longitude of this POI represents the location.
     */
    public double longitude;

    /**
     * Used internaly.
     */
    public POIObject object;

    /**
     * Used internaly.
     */
    public float relativeAlt;

    /**
     * Used internaly.
     */
    public String title;

    /**
     * Used internaly.
     */
    public Transform transform;

    /**
     * POI type.
     */
    public int type;

    /**
     * Stays null when the JSON has no "actions" key.
     */
    public Action[] actions;

    /**
     * Whole metres, truncated from Location.distanceBetween by calcutePosition; x and y are the
     * east and north offsets in metres.
     */
    public int geodistance;
    public float x;
    public float y;
    
    public String line2;
    public String line3;
    public String line4;
    
    public String attribution;
    
    public boolean hasAltitude;
    
    public boolean hasRelativeAlt;
    
    public String imageURL;
    
    public boolean inFocus;

    /**
     * Parse from a JSON representation of POI to an object form.
     *
     * @param object a JSON representation of a POI object
     * @return POI object representation of given JSON object
     */
    public static POI parsePOIData(JSONObject object) {
        // Parses into a fresh POI, so the result is null whenever a required field is missing.
        return parsePOIData(object, new POI());
    }

    /**
     * Required fields (id or poiId, title, lat, lon, type, and each action's label and uri) are
     * read inside the try; any JSONException returns null and leaves the passed poi partly filled.
     * Optional fields are read afterwards with defaults.
     */
    public static POI parsePOIData(JSONObject poiObj, POI poi) {
        try {
            // "id" wins when both "id" and "poiId" are present.
            if (poiObj.has("id")) {
            	poi.id = poiObj.getString("id");
            } else {
            	poi.id = poiObj.getString("poiId");
            }
            poi.title = poiObj.getString("title");
            poi.latitude = poiObj.getDouble("lat");
            poi.longitude = poiObj.getDouble("lon");
            poi.type = poiObj.getInt("type");

            if (poiObj.has("actions")) {
                JSONArray actionsArray = poiObj.getJSONArray("actions");

                poi.actions = new Action[actionsArray.length()];

                for (int i = 0; i < actionsArray.length(); i++) {
                    JSONObject actionObj = actionsArray.getJSONObject(i);

                    Action action = new Action();
                    action.actionLabel = actionObj.getString("label");
                    action.actionUri = actionObj.getString("uri");
                    // An action auto-triggers when autoTriggerRange is present and not JSON null;
                    // then autoTriggerOnly is also required, and its absence makes the whole parse
                    // return null.
                    action.autoTrigger = !actionObj.isNull("autoTriggerRange");
                    if (action.autoTrigger) {
                        action.autoTriggerOnly = actionObj.getBoolean("autoTriggerOnly");
                        action.autoTriggerRange = actionObj.getInt("autoTriggerRange");
                    }
                    poi.actions[i] = action;
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "JSONEception:", e);
            return null;
        }
        
        // The null fallback leaves missing lines null rather than empty.
        poi.line2 = poiObj.optString("line2", null);
        poi.line3 = poiObj.optString("line3", null);
        poi.line4 = poiObj.optString("line4", null);

        poi.attribution = poiObj.optString("attribution", null);

        poi.dimension = poiObj.optInt("dimension", 1);

        JSONObject object = poiObj.optJSONObject("object");
        if (object != null) {
            poi.object = new POIObject();
            poi.object.baseURL = object.optString("baseURL", null);
            poi.object.full = object.optString("full", null);
            poi.object.reduced = object.optString("reduced", null);
            poi.object.icon = object.optString("icon", null);
            poi.object.size = (float) object.optDouble("size", 1);
        }

        JSONObject transform = poiObj.optJSONObject("transform");
        if (transform != null) {
            poi.transform = new Transform();
            poi.transform.angle = (float) transform.optDouble("angle", 0);
            poi.transform.rel = transform.optBoolean("rel", false);
            poi.transform.scale = (float) transform.optDouble("scale", 1);
        }

        // The has-flags tell a real 0 from a missing or null value, since optDouble falls back to
        // 0 in both cases.
        poi.hasAltitude = !poiObj.isNull("alt");
        poi.altitude = (float) poiObj.optDouble("alt", 0);
        poi.hasRelativeAlt = !poiObj.isNull("relativeAlt");
        poi.relativeAlt = (float) poiObj.optDouble("relativeAlt", 0);
        poi.imageURL = poiObj.optString("imageURL", null);
        if (poi.imageURL != null) {
        	poi.imageURL = poi.imageURL.trim();
        }
        // After trimming, the literal text "null" is treated as no image.
        if ("null".equals(poi.imageURL)) {
        	poi.imageURL = null;
        }
        poi.inFocus = poiObj.optBoolean("inFocus", false);

        return poi;
    }

    public void calcutePosition(Location location) {
        // With a null location, the earlier distance, bearing, x and y are kept.
        if (location != null) {
            float[] distance = new float[2];

            Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude,
                    longitude, distance);

            geodistance = (int) distance[0];
            bearing = distance[1];

            // Degrees to radians; e.g. bearing 90 and distance 100 give x = 100 and y ≈ 0.
            double theta = bearing / 180.0 * Math.PI;

            y = (float)(distance[0] * Math.cos(theta)) ;
            x = (float)(distance[0] * Math.sin(theta)) ;

        }
    }
    
    /**
     * Integer arithmetic with radar 1000: geodistance 300 → 0, 500 → 1, 800 → 2, 1000 → 2, 1001 →
     * -1; with radar 15 the outer bound is 1050/100 = 10.
     */
    public int getDisplayPart(int radar) {
    	if (geodistance>radar) {
    		return -1;
    	}
    	if (geodistance < radar*OUTER_SCOPE/100) {
    		if (geodistance < radar*MIDDLE_SCOPE/100) {
    			return 0;
    		} 
    		return 1;
    	}
    	return 2;
    }

    /**
     * Only the id, title and coordinates, for log output.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("POI id=");
        builder.append(id);
        builder.append(",title=");
        builder.append(title);
        builder.append(",loc=");
        builder.append(latitude);
        builder.append(",");
        builder.append(longitude);

        return builder.toString();
    }

}
