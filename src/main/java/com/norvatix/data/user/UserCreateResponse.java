package com.norvatix.data.user;

import com.norvatix.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response from Spotlight after a user creation
 */
public class UserCreateResponse extends Response {

	/**
	 * Returns the same object as parseResponse, typed as the base Response.
	 */
	public static Response parse(JSONObject object) throws JSONException {
		return parseResponse(object);
	}

	public UserCreateResponse(int responseCode) {
		super(responseCode);
	}
	
	public UserCreateResponse(Response response) {
		super(response.getResponseCode());
		setResponseMessage(response.getResponseMessage());
	}
	
	/**
	 * Only the code and message are read, and no user data is taken from the reply.
	 */
	public static UserCreateResponse parseResponse(JSONObject object) throws JSONException {
		Response response = Response.parse(object);
		return new UserCreateResponse(response);
	}
}
