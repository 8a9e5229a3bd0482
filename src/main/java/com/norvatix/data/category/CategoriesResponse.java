/*
 * Turns a JSON reply into a category list. The base Response parser reads the status, and only
 * when it reports success are the language, icon base URL and category array read into the public
 * fields.
 */
package com.norvatix.data.category;

import com.norvatix.data.Response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesResponse extends Response {

    public static Response parse(JSONObject root) throws JSONException {
        return parseResponse(root);
    }

    public CategoriesResponse(int code) {
        super(code);

    }

    /**
     * Copies the code and message from an already parsed Response, so that the subclass can carry
     * the extra fields.
     */
    public CategoriesResponse(Response response) {
        super(response.getResponseCode());
        setResponseMessage(response.getResponseMessage());
    }

    public ArrayList<Category> categories;

    public String baseURL;

    public String language;

    public static CategoriesResponse parseResponse(JSONObject root) throws JSONException {
        CategoriesResponse catRes = new CategoriesResponse(Response.parse(root));
        // On failure, categories stays null, so callers must check isSuccessful first. On success,
        // lang, baseUrl and categories are required, and a missing key throws JSONException.
        if (catRes.isSuccessful()) {
            catRes.language = root.getString("lang");
            catRes.baseURL = root.getString("baseUrl");
            catRes.categories = parseItems(root.getJSONArray("categories"));
        }
        return catRes;
    }

    public static ArrayList<Category> parseItems(JSONArray array) throws JSONException {
        ArrayList<Category> categories = new ArrayList<Category>();
        int len = array.length();
        for (int i = 0; i < len; i++) {
            JSONObject categoryObject = (JSONObject) array.get(i);
            Category category = Category.parse(categoryObject);
            categories.add(category);
        }
        return categories;
    }

}
