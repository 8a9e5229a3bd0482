/*
 * Parses a POI list reply. Response.parse reads the common code and message, and the copy
 * constructor carries them into a SpotlightPOIsResponse. Paging, radius, count and the pois array
 * are read only when the response is successful. Each array element becomes a SpotlightPOI through
 * parseItem.
 */
package com.norvatix.data.spotlight;

import com.norvatix.data.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spotlight response for a GET_POIS query
 */
public class SpotlightPOIsResponse extends Response {

	public boolean morePages = false;
	public String nextPageKey;
	
	public int radius;
	public int numFound;
	
	public ArrayList<SpotlightItem> items;
	
	/**
	 * Returns the same object as parseResponse, typed as the base Response.
	 */
	public static Response parse(JSONObject object) throws JSONException {
		return parseResponse(object);
	}
	
	public SpotlightPOIsResponse(int responseCode) {
		super(responseCode);
	}
	
	public SpotlightPOIsResponse(Response response) {
		super(response.getResponseCode());
		setResponseMessage(response.getResponseMessage());
	}
	
	public static SpotlightPOIsResponse parseResponse(JSONObject object) throws JSONException {
		Response response = Response.parse(object);
		SpotlightPOIsResponse poisResponse = new SpotlightPOIsResponse(response);
		// On failure items stays null, morePages stays false, and radius and numFound stay 0.
		if (poisResponse.isSuccessful()) {
			if (object.has("morePages")){
				poisResponse.morePages = object.getBoolean("morePages");
				// nextPageKey is required whenever "morePages" is present, even when its value is
				// false.
				poisResponse.nextPageKey = object.getString("nextPageKey");
			}
			
			// -1 marks a missing key, which sets it apart from the 0 left by a failed response.
			poisResponse.radius = object.optInt("radius", -1);
			poisResponse.numFound = object.optInt("numFound", -1);
			
			JSONArray poisArray =  object.getJSONArray("pois");
			poisResponse.items = parseItems(poisArray);
		}
		return poisResponse;
	}
	
	private static SpotlightItem parseItem(JSONObject object) throws JSONException {
		return SpotlightPOI.parse(object);
	}
	
	public static ArrayList<SpotlightItem> parseItems(JSONArray array) throws JSONException {
		ArrayList<SpotlightItem> items = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			// Each element is cast to JSONObject, so a non-object entry throws ClassCastException
			// and not JSONException.
			items.add(parseItem((JSONObject) array.get(i)));
		}
		return items;
	}
	
}
