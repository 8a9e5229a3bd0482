package com.norvatix.data.channel;

import org.json.JSONObject;

/**
 * Channel content filter data model
 */
public class Filter {
	/**
	 * These are shared constants. getReservedFilter returns these same instances, so they can be
	 * compared by reference.
	 */
	public static final Filter GEO_FILTER = new Filter("geo");
	public static final Filter RADIUS_FILTER = new Filter("radius");
	public static final Filter KEYWORD_FILTER = new Filter("keyword");
	
	public String name;
	public JSONObject info;
	
	public Filter(String name) {
	    this.name = name;
	}
	
	/**
	 * Returns a constant filter by name
	 * @param filterName Filter name to lookup
	 * @return Filter's constant instance ({@code null} if not found)
	 */
	public static Filter getReservedFilter(String filterName) {
		if ("geo".equals(filterName)) {
			return GEO_FILTER;
		}
		if ("radius".equals(filterName)) {
			return RADIUS_FILTER;
		}
		if ("keyword".equals(filterName)) {
			return KEYWORD_FILTER;
		}
		// Unknown names and null yield null, not a new Filter.
		return null;
	}
}
