/*
 * Gives the verify-account handler a typed result. The code and message are copied from the
 * generic Response parse, and code -1 is built directly for local failures.
 */
package com.norvatix.data.user;

import com.norvatix.data.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyAccountResponse extends Response {

    public VerifyAccountResponse(int responseCode) {
        super(responseCode);
    }

    /**
     * Copies the code and the message, so the new object matches the generic response it came
     * from.
     */
    public VerifyAccountResponse(Response response) {
        this(response.getResponseCode());
        setResponseMessage(response.getResponseMessage());
    }

    public static VerifyAccountResponse parseResponse(JSONObject object) throws JSONException {
        Response response = Response.parse(object);
        return new VerifyAccountResponse(response);
    }

    /**
     * Hides the static Response.parse, so calling parse through this class returns a
     * VerifyAccountResponse typed as Response.
     */
    public static Response parse(JSONObject object) throws JSONException {
        return parseResponse(object);
    }
}
