/*
 * Parses a login reply. Response.parse reads the common code and message, and LoginResponse copies
 * them. Only on success are the required token and nested user object read, so both stay null for
 * a failed login.
 */
package com.norvatix.data.user;

import com.norvatix.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
* Response to a login call
*/
public class LoginResponse extends Response {

	private String token;
	private User user;
	
	public static Response parse(JSONObject object) throws JSONException {
		return parseResponse(object);
	}
	
	public LoginResponse(int responseCode) {
		super(responseCode);
	}
	
	/**
	 * Copies only the response code and message. The token and user are set by parseResponse.
	 */
	public LoginResponse(Response response) {
		super(response.getResponseCode());
		setResponseMessage(response.getResponseMessage());
	}
	
	public static LoginResponse parseResponse(JSONObject object) throws JSONException {
		Response response = Response.parse(object);
		LoginResponse loginResponse = new LoginResponse(response);
		if (loginResponse.isSuccessful()){
			loginResponse.setToken(object.getString("token"));
			// User.parse throws JSONException when the user object lacks a required key, which
			// makes the whole login parse fail.
			loginResponse.setUser(User.parse(object.getJSONObject("user")));
		}
		return loginResponse;
	}

	public String getToken() {
		return token;
	}

	public User getUser() {
		return user;
	}

	public void setToken(String value) {
		this.token = value;
	}

	public void setUser(User value) {
		this.user = value;
	}
	
}
