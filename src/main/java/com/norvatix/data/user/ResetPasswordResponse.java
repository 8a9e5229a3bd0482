package com.norvatix.data.user;

import com.norvatix.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response to a password reset, with the given error code
 */
public class ResetPasswordResponse extends Response {

	/**
	 * Returns the same object as parseResponse, typed as the base Response.
	 */
	public static Response parse(JSONObject object) throws JSONException {
		return parseResponse(object);
	}

	public ResetPasswordResponse(int responseCode) {
		super(responseCode);
	}
	
	public ResetPasswordResponse(Response response) {
		super(response.getResponseCode());
		setResponseMessage(response.getResponseMessage());
	}
	
	/**
	 * Only the code and message are read, and no other fields of the object are used.
	 */
	public static ResetPasswordResponse parseResponse(JSONObject object) throws JSONException {
		Response response = Response.parse(object);
		return new ResetPasswordResponse(response);
	}
}
