package com.norvatix.data;

/**
 * Fluent builder: each with* method sets one field and returns this so calls chain. Fields that
 * are never set stay null.
 */
public class EnrichedPOI {
	
	public String channelCategory;
	public String channelName;
	public POI poi;
	public String price;
	
	/**
	 * @param channelCategory the channelCategory to set
	 */
	public EnrichedPOI withChannelCategory(String channelCategory) {
		this.channelCategory = channelCategory;
		return this;
	}
	
	/**
	 * @param channelName the channelName to set
	 */
	public EnrichedPOI withChannelName(String channelName) {
		this.channelName = channelName;
		return this;
	}
	
	/**
	 * @param poi the poi to set
	 */
	public EnrichedPOI withPOI(POI poi) {
		this.poi = poi;
		return this;
	}

	/**
	 * @param price the price to set
	 */
	public EnrichedPOI withPrice(String price) {
		this.price = price;
		return this;
	}
}
