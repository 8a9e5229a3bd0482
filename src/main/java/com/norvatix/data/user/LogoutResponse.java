package com.norvatix.data.user;

import com.norvatix.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Empty Spotlight Response to a log-out api call
 */
public class LogoutResponse extends Response {

    /**
     * Returns the same object as parseResponse, typed as the base Response.
     */
    public static Response parse(JSONObject object) throws JSONException {
        return parseResponse(object);
    }

    public LogoutResponse(int responseCode) {
        super(responseCode);
    }

    public LogoutResponse(Response response) {
        super(response.getResponseCode());
        setResponseMessage(response.getResponseMessage());
    }

    /**
     * The response carries no body fields, only the code and message from Response.parse.
     */
    public static LogoutResponse parseResponse(JSONObject object) throws JSONException {
        Response response = Response.parse(object);
        return new LogoutResponse(response);
    }
}
