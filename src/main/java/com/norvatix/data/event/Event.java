/*
 * Holds one user event (code, channel, optional POI, distance and action) stamped with its
 * creation time. It writes itself as a JSON object into a JSONStringer, so several events can
 * share one array.
 */
package com.norvatix.data.event;

import com.norvatix.util.Util;

import org.json.JSONException;
import org.json.JSONStringer;

public class Event {
	private static final String TAG = Util.generateTAG(Event.class);
	
	public String action;
	public short code;
	public String channelName;
	public long timeStamp;
	public String poiId;
	public int distance;
	
	public Event(short code, String channelName) {
		// Timestamp in whole seconds since the epoch; for example, 1700000000123 ms becomes
		// 1700000000.
		this.timeStamp = System.currentTimeMillis()/1000;
		this.code = code;
		this.channelName = channelName;
	}
	
	public Event(short code, String channelName, String poiId, int distance) {
		this(code, channelName);
		this.poiId = poiId;
		this.distance = distance;
	}
	
	public Event(short code, String channelName, String poiId, int distance, String action) {
		this(code, channelName, poiId, distance);
		this.action = action;
	}
	
	/**
	 * Appends to the given builder or to a new one. poiId and distance are written only when poiId
	 * is set, and action only when poiId is also set. Returns null if the JSON writer throws.
	 */
	public JSONStringer generateJSONString(JSONStringer builder) {
		if (builder==null) {
			builder = new JSONStringer();
		}
		try {
			builder.object()
			.key("code").value(this.code)
			.key("timestamp").value(this.timeStamp)
			.key("channelName").value(this.channelName);
			if (poiId != null) {
				builder.key("poiId").value(this.poiId)
					.key("distance").value(this.distance);
				if (action != null) {
					builder.key("action").value(this.action);
				}
			}
			builder.endObject();
		} catch (JSONException e) {
			Util.error(TAG, "JSONException while creating JSON string for event", e);
			builder = null;
		}
		
		return builder;
	}
}
