/*
 * Builds a channel-count request, fetches it over HTTP and turns the JSON reply into a
 * GetChannelCountResponse. getChannelCount assembles the URI from the count path, the basic
 * params, the category and, when known, the location, then hands it to _getChannelCount. That
 * method sends a GET to API_HOST on port 80 and passes the body to _parseGetChannelCount. A reply
 * that cannot be parsed, or an I/O failure, yields responseCode -3 with count 0. Only the parse
 * failure shows a no-connection toast, through mToastHandler.
 */
package com.norvatix.data.channel;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.norvatix.R;
import com.norvatix.ResponseCode;
import com.norvatix.ui.SmartToast;
import com.norvatix.util.HttpManager;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelCommunicator {
	private static final String API_PATTERN_COUNTRY = "<country>";

	private static final String API_HOST = "api.example";
	private static final String API_REST_COUNT_URL = "/channel/api/count/<country>/category/all/";

	private final UriHelper mUriBuider;
	private final SensorHelper mSensorHelper;
	private final Context mContext;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the object must
	 * be built on a thread that has one; toasts then appear on that thread.
	 */
	private final Handler mToastHandler = new Handler();

	public static final String TAG = Util.generateTAG(ChannelCommunicator.class);

	public class GetChannelCountResponse {
		public int responseCode, count;

		public GetChannelCountResponse(int responseCode, int count) {
			this.responseCode = responseCode;
			this.count = count;
		}
	}

	public ChannelCommunicator(Context context) {
		this.mContext = context;
		this.mSensorHelper = SensorHelper.getInstance(context);
		this.mUriBuider = UriHelper.getInstance();
	}

	/**
	 * optInt yields 0 when "responseCode" is absent, so such a reply counts as success and needs
	 * "count". A missing "count" makes getInt throw, which gives -3. Any nonzero code forces count
	 * to 0.
	 */
	private GetChannelCountResponse _parseGetChannelCount(String input) {
		GetChannelCountResponse result = null;
		try {
			JSONObject jsonObject = new JSONObject(input);
			int responseCode = jsonObject.optInt("responseCode");
			if (responseCode == ResponseCode.USER_LOGGED_IN_OTHER_PHONE) {
				result = new GetChannelCountResponse(responseCode, 0);
			}
			if (responseCode != 0) {
				result = new GetChannelCountResponse(responseCode, 0);
			} else {
				result = new GetChannelCountResponse(responseCode, jsonObject.getInt("count"));
			}
		} catch (JSONException e) {
			Util.error(TAG, "Failed to parse input string: " + input, e);
			result = new GetChannelCountResponse(-3, 0);
		}
		return result;
	}

	private GetChannelCountResponse _getChannelCount(Uri uri) {
		HttpGet method = new HttpGet(uri.toString());
		String path = uri.toString();
		Util.debug(TAG, "GetChannelCount request : " + path);

		GetChannelCountResponse result;
		try {
			String response = HttpManager.responseAsString(HttpManager.execute(
					new HttpHost(API_HOST, 80), method));
			result = _parseGetChannelCount(response);
			// -3 marks a client-side failure
			if (result.responseCode == -3) {
				_showToast(R.string.error_no_connection);
			}
		} catch (IOException e) {
			Util.error(TAG, "Could not perform query: " + path, e);
			result = new GetChannelCountResponse(-3, 0);
		}
		return result;
	}

	/**
	 * Posting lets a worker thread running the request raise a toast on the handler's thread.
	 */
	private void _showToast(final int textId) {
		mToastHandler.post(new Runnable() {
			@Override
			public void run() {
				SmartToast.makeText(mContext, textId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public GetChannelCountResponse getChannelCount(int categoryId) {
		Uri.Builder builder = new Uri.Builder();
		String url = mUriBuider.fixCountry(API_REST_COUNT_URL);
		builder.path(url);
		mUriBuider.appendBasicParams(builder);
		String categoryIdString = Integer.toString(categoryId);
		// For example, categoryId 7 adds categoryId=7 to the query.
		builder.appendQueryParameter("categoryId", categoryIdString);
		Location curLoc = mSensorHelper.getCurrentLocation();
		// Location params are added only when SensorHelper has a fix; otherwise the request goes
		// without them.
		if (curLoc != null) {
			double latitude = curLoc.getLatitude();
			double longitude = curLoc.getLongitude();
			mUriBuider.appendLocationParams(builder, latitude, longitude);
		}
		Uri uri = builder.build();
		return _getChannelCount(uri);
	}
}
