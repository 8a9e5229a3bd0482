/*
 * Builds a point-of-interest record from one JSON object. parse lets SpotlightItem.parse fill the
 * shared base fields first, then reads the POI keys: layerName, layerTitle, poiId and type are
 * required, and the rest are optional. The tags and features arrays are flattened into
 * comma-separated strings. hasDetails combines hasImage and hasTextDetails to report whether there
 * is an image or any non-empty extra text line.
 */
package com.norvatix.data.spotlight;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POI object returned from spotlight
 */
public class SpotlightPOI extends SpotlightItem{
	
	public static final String TAG_IMAGE = "image";
	public static final String TAG_VIDEO = "video";
	public static final String TAG_3D = "3d";
	public static final String TAG_AUDIO = "audio";
	
	public String tags;
	/**
	 * features starts as "" while tags starts as null, so a POI with no "features" key reads as
	 * empty but one with no "tags" key reads as null.
	 */
	public String features = "";
	public String channelName;
	public String channelTitle;
	public int relativeAlt;
	public int alt;
	public int categoryId;
	public String attribution;
	public boolean priced = false;
	
	public String poiId;
	
	/**
	 * Stays true unless the JSON carries an explicit "displayFull" value.
	 */
	public boolean displayFull = true;
	public String line2;
	public String line3;
	public String line4;
	
	@Override
	public String getType() {
		return SpotlightItem.TYPE_POI;
	}

	public static SpotlightPOI parse(JSONObject object) throws JSONException{
		SpotlightPOI poi = new SpotlightPOI();
		// Base fields are filled before any POI key is read, so a JSONException from the base
		// parse stops everything.
		SpotlightItem.parse(object, poi);
		// getString throws JSONException on a missing key, so layerName, layerTitle, poiId and
		// type must all be present.
		poi.channelName = object.getString("layerName");
		poi.channelTitle = object.getString("layerTitle");
		if (object.has("priced")) {
			poi.priced = object.getBoolean("priced");
		}
		if (object.has("attribution")){
			poi.attribution = object.getString("attribution");
		}
		poi.poiId = object.getString("poiId");
		if (object.has("line2")){
			poi.line2 = object.getString("line2");
		}

		if (object.has("line3")){
			poi.line3 = object.getString("line3");
		}
		if (object.has("line4")){
			poi.line4 = object.getString("line4");
		}
		
		if (object.has("displayFull")){
			poi.displayFull = object.getBoolean("displayFull");		
		}
		if (object.has("alt")){
			poi.alt = object.getInt("alt");
		}
		
		if (object.has("relative_alt")){
			poi.relativeAlt = object.getInt("relative_alt");
		}
		
		// Tags and features are joined into comma separated strings
		JSONArray tags = null;
		int numOfTags = 0;
		if (object.has("tags")) {
			// Reset to "" so that a present but empty array yields "" and not null.
			poi.tags = "";
			tags = object.getJSONArray("tags");
			numOfTags = tags.length();
			for (int i = 0; i < numOfTags; i++) {
			    poi.tags += tags.getString(i);
			    // The comma goes after every element but the last, so ["image","video"] becomes
			    // "image,video".
			    if (i != numOfTags - 1) {
			    	poi.tags += ",";
			    }
			}
		}
		
		JSONArray features = null;
		int numOfFeatures = 0;
		if (object.has("features")) {
			poi.features = "";
			features = object.getJSONArray("features");
			numOfFeatures = features.length();
			for (int i = 0; i < numOfFeatures; i++) {
				poi.features += features.getString(i);
			    if (i != numOfFeatures - 1) {
			    	poi.features += ",";
			    }
			}
		}
		poi.categoryId = object.getInt("type");
		return poi;
	}
	
	public boolean hasDetails(){
		return hasImage() || hasTextDetails();
	}
	
	public boolean hasImage(){
		// imageURL is inherited from SpotlightItem, and TextUtils.isEmpty treats both null and ""
		// as absent.
		return !TextUtils.isEmpty(imageURL);
	}
	

	public boolean hasTextDetails(){
		return !TextUtils.isEmpty(line2) || !TextUtils.isEmpty(line3) || !TextUtils.isEmpty(line4);
	}
	
	
}
