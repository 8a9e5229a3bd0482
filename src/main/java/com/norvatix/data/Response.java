package com.norvatix.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a server response to a given request.
 */
public class Response {

    /**
     * Code of the server response (0 for success anything else is error).
     */
    private int responseCode;

    /**
     * Mnemonic of the error received if any.
     */
    private String responseMessage;

    /**
     * Parse JSON response.
     *
     * @param object a JSONObject response.
     * @return Response object
     * @throws JSONException if neither a response code nor an error code is present
     */
    public static Response parse(JSONObject  object) throws JSONException {
        // "responseCode" takes precedence over "errorCode". If neither is present, getInt throws
        // JSONException.
        Response response = new Response(object.has("responseCode") ? object.getInt("responseCode") : object.getInt("errorCode"));
        // The message is optional and stays null when absent.
        if (object.has("responseMessage")) {
            response.setResponseMessage(object.getString("responseMessage"));
        }

        return response;
    }

    /**
     * Return a success response object.
     *
     * @return a success response object.
     */
    public static Response success() {
        // No message is set.
        return new Response(0);
    }

    /**
     * @param respCode set response code
     */
    public Response(int respCode) {
        setResponseCode(respCode);
    }

    /**
     * @return Response code
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * @return Response error message
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * @return true if the response code is 0
     */
    public boolean isSuccessful() {
        // Only 0 counts as success; every other code, negative ones included, is an error.
        return getResponseCode() == 0;
    }

    /**
     * @param responseCode set response code
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * @param responseMessage set response message
     */
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

}
