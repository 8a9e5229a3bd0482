/*
 * Holds one category's id, name and POI count as public fields, filled from a JSON object by the
 * static parse method.
 */
package com.norvatix.data.category;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POI category, one row of the categories table
 */
public class Category {
	/** Category id */
	public int		id;
	/** Name */
	public String	name;
	/** POI's count */
	public int		count;


	/**
	 * Parses one entry of the categories reply, e.g. {"id":1,"name":"Food","count":3}. All three
	 * keys are required, and a missing one throws JSONException.
	 * 
	 * @param object Category JSON object
	 * @return Category
	 * @throws JSONException If a key is missing or has the wrong type
	 */
	public static Category parse(JSONObject object) throws JSONException {
		Category category = new Category();
		// Keys are read in order id, name, count; the first one that is missing throws, and the
		// partly filled object is dropped.
		category.id = object.getInt("id");
		category.name = object.getString("name");
		category.count = object.getInt("count");
		return category;
	}
}
