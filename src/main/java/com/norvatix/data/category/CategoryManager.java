/*
 * Keeps the local category table in step with the server. downloadCategories fetches and parses
 * the JSON list, and downloadAndSaveCategories replaces every row through the content provider. It
 * also records the update time and the icon base URL in the default shared preferences. The query
 * methods read the rows back sorted by name. needUpdate compares the stored time with the start of
 * today, and refresh runs the download-and-save on an AsyncTask, at most one at a time, guarded by
 * mRefreshTaskSync.
 */
package com.norvatix.data.category;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norvatix.data.Response;
import com.norvatix.provider.CategoriesAlias;
import com.norvatix.provider.NorvatixProvider;
import com.norvatix.util.HttpManager;
import com.norvatix.util.IOUtilities;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryManager {

    public static final String TAG = Util.generateTAG(CategoryManager.class);

    public static final String CATEGORIES_URL = "/category/api/all/<lang>";

    public static final String DEFAULT_ICONS_BASE_URL = "http://m.service.example:80/category_icons/icons/";

    /**
     * Lock for mRefreshTask; both refresh and the task's onPostExecute take it before reading or
     * clearing the field.
     */
    private final Object mRefreshTaskSync = new Object();
    private RefreshTask mRefreshTask;

    private Context mContext;

    private SharedPreferences mPreferences;

    public CategoryManager(Context context) {
        mContext = context;
    }

    /**
     * Loads the default shared preferences lazily. downloadAndSaveCategories and needUpdate fetch
     * the same default preferences directly, so all keys live in one store.
     */
    private SharedPreferences getPreferences() {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        }
        return mPreferences;
    }

    /**
     * Counts rows by running the full sorted query and closing the cursor at once.
     */
    public int categoryCount() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = NorvatixProvider.CATEGORIES_CONTENT_URI;
        String[] projection = CategoriesAlias.projection();
        String sortOrder = CategoriesAlias.NAME.fullColumn + " ASC";
        String where = null;
        String whereArgs[] = null;
        Cursor cursor = contentResolver.query(uri, projection, where, whereArgs, sortOrder);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor categoryCursor() {
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = NorvatixProvider.CATEGORIES_CONTENT_URI;
        String[] projection = CategoriesAlias.projection();
        String sortOrder = CategoriesAlias.NAME.fullColumn + " ASC";
        String where = null;
        String whereArgs[] = null;
        Cursor cursor = contentResolver.query(uri, projection, where, whereArgs, sortOrder);
        //closed later
        return cursor;
    }

    /**
     * Maps every row, in name order, through CategoriesAlias.createObject; an empty table gives an
     * empty list.
     */
    public ArrayList<Category> categoryList() {

        ArrayList<Category> categories = new ArrayList<Category>();
        ContentResolver contentResolver = mContext.getContentResolver();
        Uri uri = NorvatixProvider.CATEGORIES_CONTENT_URI;
        String[] projection = CategoriesAlias.projection();
        String sortOrder = CategoriesAlias.NAME.fullColumn + " ASC";
        String where = null;
        String whereArgs[] = null;
        Cursor cursor = contentResolver.query(uri, projection, where, whereArgs, sortOrder);
        Category category;

        while (cursor.moveToNext()) {
            category = CategoriesAlias.createObject(cursor);
            categories.add(category);
        }
        cursor.close();

        return categories;

    }

    /**
     * Table rows are deleted only after a successful download, so a failed request leaves the old
     * categories in place. The timestamp written at the end is what needUpdate reads. On failure,
     * the returned Response carries the download's error code, such as -2 for an I/O error.
     */
    public Response downloadAndSaveCategories() {
        CategoriesResponse categoriesResponse = downloadCategories();
        if (categoriesResponse.isSuccessful()) {
            setCategoryBaseURL(categoriesResponse.baseURL);
            ContentResolver contentResolver = mContext.getContentResolver();
            Uri uri = NorvatixProvider.CATEGORIES_CONTENT_URI;

            Util.debug(TAG, "emptying categories table");
            contentResolver.delete(uri, null, null);

            Util.debug(TAG, "populating categories table");

            ContentValues contentValues;

            for (Category category : categoriesResponse.categories) {
                contentValues = CategoriesAlias.generateValues(category);
                contentResolver.insert(uri, contentValues);
            }

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putLong(
                    "prefs.last.categories.update", new Date().getTime());
            editor.commit();
            return Response.success();

        }
        return new Response(categoriesResponse.getResponseCode());
    }

    /**
     * Never returns null. A non-200 status gives code -1, an IOException gives -2 and a
     * JSONException gives -3. A 200 reply is parsed by CategoriesResponse, whose own code tells
     * whether it succeeded.
     */
    public CategoriesResponse downloadCategories() {

        CategoriesResponse categoriesResponse = null;

        try {

            UriHelper helper = UriHelper.getInstance();

            Uri.Builder builder = new Uri.Builder();
            // The path template holds a <lang> placeholder, which is passed through fixLanguage
            // before the basic query parameters are appended.
            builder.path(helper.fixLanguage(CATEGORIES_URL));

            helper.appendBasicParams(builder);

            Util.debug(TAG, "Categories request: " + builder.build().toString());

            HttpGet method = new HttpGet(builder.build().toString());

            HttpResponse response = HttpManager.execute(new HttpHost("m.service.example", 80), method);

            int status = response.getStatusLine().getStatusCode();

            if (status != HttpStatus.SC_OK) {
                Util.error(TAG, "There was a problem when getting categories, http status is " + status);
                categoriesResponse = new CategoriesResponse(-1);
            } else {
                String responseStr = IOUtilities.readString(response.getEntity().getContent());
                Util.debug(TAG, "Categories response: " + responseStr);
                JSONObject jsonRoot = new JSONObject(responseStr);
                categoriesResponse = CategoriesResponse.parseResponse(jsonRoot);

            }

        } catch (JSONException e) {
            Util.error(TAG, "this shouldn't be happening", e);
            categoriesResponse = new CategoriesResponse(-3);
        } catch (IOException e) {
            Log.e(TAG, "Error in communication with server when getting Spotlight POIs", e);
            categoriesResponse = new CategoriesResponse(-2);
        }

        return categoriesResponse;

    }

    /**
     * Falls back to DEFAULT_ICONS_BASE_URL until a successful download has stored the server's
     * base URL.
     */
    public String getCategoryBaseURL() {
        return getPreferences().getString("categories.base.url", DEFAULT_ICONS_BASE_URL);
    }

    public String getCategoryName(int id) {
        ContentResolver cr = mContext.getContentResolver();
        String[] projection = {CategoriesAlias.NAME.name()};
        String where = CategoriesAlias.ID.fullColumn + "==" + id;
        Cursor cursor = cr.query(NorvatixProvider.CATEGORIES_CONTENT_URI, projection, where, null, null);
        // An id with no matching row yields an empty string.
        if (!cursor.moveToNext()) {
            return "";
        }
        return cursor.getString(1);

    }

    /**
     * Joins the base URL with the ids; for example, categoryId 12 and poi_type 3 give the base URL
     * followed by "icon_12_3.png".
     */
    public String iconURLFor(int categoryId, int poi_type) {
        return getCategoryBaseURL() +
                "icon_" +
                categoryId + "_" +
                poi_type +
                ".png";
    }

    /**
     * True when the last update is older than roughly the start of today, since hours, minutes and
     * seconds are zeroed. An update at 23:00 yesterday gives true after midnight, and one at 08:00
     * today gives false. The never-set value 0 always gives true.
     */
    public boolean needUpdate() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        Date last = new Date(preferences.getLong("prefs.last.categories.update", 0));
        Date now = new Date();
        now.setHours(0);
        now.setMinutes(0);
        now.setSeconds(0);
        return now.after(last);
    }

    public void refresh() {
        synchronized (mRefreshTaskSync) {
            // A new task starts only when none exists or the previous one has FINISHED, so
            // repeated calls while a download runs are ignored.
            if (mRefreshTask == null || mRefreshTask.getStatus() == AsyncTask.Status.FINISHED) {
                mRefreshTask = new RefreshTask();
                mRefreshTask.execute();
            }
        }
    }

    public void setCategoryBaseURL(String url) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("categories.base.url", url);
        editor.commit();
    }

    /**
     * Runs downloadAndSaveCategories off the main thread. onPostExecute clears mRefreshTask under
     * the lock so that the next refresh may start.
     */
    public class RefreshTask extends AsyncTask<Void, Void, Response> {

        @Override
        protected Response doInBackground(Void... params) {
            return downloadAndSaveCategories();
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            synchronized (mRefreshTaskSync) {
                mRefreshTask = null;
            }
        }
    }

}
