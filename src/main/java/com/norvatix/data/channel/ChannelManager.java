/*
 * Fetches channel lists, single channel details and POIs over HTTP, keeps featured and bookmarked
 * channels in a local ChannelDB, and stores refresh times and user settings in the default
 * SharedPreferences. One instance, created by getChannelManager, owns these helpers and the shared
 * state. Every list request follows the same steps: take a path template, fill in the country
 * through fixCountry and the subsection with String.replace, add the basic params, an optional
 * location and a pageKey, then pass it to getChannels and parseChannels. Featured and favorite
 * lists are refetched only when their stored update time is older than
 * MyConfig.LIST_REFRESH_INTERVAL. Views register and unregister so that sensors and the channel
 * handler start and stop together.
 */
package com.norvatix.data.channel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.norvatix.ChannelListActivity;
import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.data.POI;
import com.norvatix.data.user.User;
import com.norvatix.data.user.UserManager;
import com.norvatix.ui.SmartToast;
import com.norvatix.util.CookieStore;
import com.norvatix.util.HttpManager;
import com.norvatix.util.IOUtilities;
import com.norvatix.util.MyConfig;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UnknownFormatConversionException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Central access point for channel lists, channel details, bookmarks and POIs.
 */
public class ChannelManager {

	/**
	 * Log tag derived from this class and used by every log call here.
	 */
	private static final String			TAG					   = Util.generateTAG(ChannelManager.class);

	/**
	 * Sent as the accuracy query parameter of a POI request when the sensor helper reports no
	 * accuracy of its own.
	 */
	private static final int DEFAULT_ACCURACY = 1000;

	/*********************************************************
	 * Channel sections (mapped from strings.xml ids)
	 ********************************************************/
	// FAVORITES CHANNELS
	public static final String		   SECTION_FAVORITES   = "favorites";
	// ALL CHANNELS
	public static final String		   SECTION_ALL		   = "all";
	// PAID CHANNELS
	public static final String		   SECTION_PAID		   = "paid";
	// FREE CHANNELS
	public static final String		   SECTION_FREE		   = "free";
	// DEV CHANNELS
	public static final String		   SECTION_DEV		   = "dev";
	// PURCHASED CHANNELS
	public static final String		   SECTION_PURCHASED   = "purchased";

	/**
	 * Image file names that can be passed as the file argument of channelImageUrl.
	 */
	public static final String		   CHANNEL_IMAGE_ICON  = "icon.png";
	public static final String		   CHANNEL_IMAGE_BIWBG = "biw_bg.png";
	public static final String		   CHANNEL_IMAGE_BANNERICON = "banner_icon.png";

	/**
	 * Set once by the first getChannelManager call and never reset by the code here, so later
	 * callers share the same state.
	 */
	private static ChannelManager 		sInstance = null;

	/**
	 * Used only by getChannelCount in this class.
	 */
	private ChannelCommunicator 		mCommunicator;

	/**
	 * Shared UriHelper that fills the country into path templates and appends the basic and
	 * location query parameters to every request.
	 */
	private UriHelper 					mUriBuider;

	/**
	 * Context from the first getChannelManager call, used for toasts, string lookups and UriHelper
	 * initialization.
	 */
	private Context 					mContext;

	/* For storing our Application preferences */
	private final SharedPreferences 	mSharedPref;

	/**
	 * Checked by loadPreferences for developer mode and by getYoursChannels for the login state.
	 */
	private UserManager 				userManager;
	public ImageCache 					mImageCache;
	/**
	 * Local store for channel details, the featured buckets, favorites and purchased channels.
	 */
	private final ChannelDB 			channelDb;

	/**
	 * Receives location updates while at least one view is registered, and supplies the current
	 * POI and focus used by POI requests.
	 */
	public ChannelHandler 				channelHandler;

	/**
	 * Source of the current location and accuracy for list and POI requests, and started or
	 * stopped per registered view.
	 */
	public SensorHelper 				mSensorHelper;

	/******************************************************
	 * Synchronization
	 ******************************************************/
	private Object 						featuredDbLock  = new Object();

	/**
	 * Held while favorites are read and while refreshed bookmark channels are written back, so a
	 * reader never sees a half-applied refresh. featuredDbLock plays the same role for the
	 * featured buckets.
	 */
	private Object 						favoriteDbLock  = new Object();

	/******************************************************
	 * Local state
	 ******************************************************/
	private Handler 					handler;

	public ChannelView 					defaultView;

	/**
	 * Registered views; the set also serves as the lock in registerView and unregisterView, and
	 * sensors stop only when it becomes empty.
	 */
	Set<ChannelView> 					activeViews;

	/**
	 * Loaded in loadPreferences. It can be true only for a developer user whose stored latitude
	 * and longitude both parse as floats.
	 */
	public boolean 						useFixedLocation;
	public Location 					fixedLocation;

	public String 						devlId;
	public String 						devlKey;

	// date fields for cached featured and favourites
	public long 						featuredLastUpdateTime  = 0;

	/**
	 * Time in milliseconds since the epoch of the last successful favorites refresh, or 0 when
	 * none has happened or a refresh was forced. It is mirrored to PREFS_UPDATE_TIME_FAVORITES.
	 */
	public long 						favoriteLastUpdateTime  = 0;

	/**
	 * Read from PREFS_BOOKMARKS_INITIALIZED in loadPreferences.
	 */
	public boolean 						bookmarksInitialized;

	/**
	 * Kinds of view that can register. Each one is handed to startSensor when it registers.
	 */
	public enum ChannelView {
		AR, MAP, LIST, SPOTLIGHT, FAVORITES;
	}

	/******************************************************
	 * API URI Pattern definitions
	 ******************************************************/
	private static final String 		API_PATTERN_COUNTRY 	= "<country>";
	/**
	 * Placeholder that each list method swaps for the section key with String.replace after
	 * fixCountry has processed the path.
	 */
	private static final String 		API_PATTERN_CHANNELNAME = "<channelname>";
	private static final String 		API_PATTERN_SUBSECTION  = "<subsection>";

	/******************************************************
	 * API REST call paths
	 ******************************************************/
	// Concatenated with the channel name and the image file
	private static final String 		API_REST_CHANNELIMAGE_URL = "/uploadfiles/channelimages/";

	private static final String 		API_REST_CHANNELDETAIL_URL  		  = "/channels/_design/mydesign/_view/norvatix";

	private static final String 		API_REST_GETPOI  					  = "/" + API_PATTERN_CHANNELNAME + "/_design/mydesign/_list/mylist/myview";

	private static final String 		API_REST_ALLCHANNEL_URL    = "/channel/api/list/" + API_PATTERN_COUNTRY + "/search/" + API_PATTERN_SUBSECTION;

	private static final String 		API_REST_CATEGORYCHANNEL_URL   = "/channel/api/list/"     + API_PATTERN_COUNTRY + "/category/" + API_PATTERN_SUBSECTION;

	private static final String 		API_REST_FEATUREDCHANNEL_URL   = "/channel/api/list/"     + API_PATTERN_COUNTRY + "/featured/" + API_PATTERN_SUBSECTION;

	private static final String 		API_REST_POPULARCHANNEL_URL	   = "/channel/api/list/"     + API_PATTERN_COUNTRY + "/popular/" + API_PATTERN_SUBSECTION;

	private static final String 		API_REST_YOURSCHANNEL_URL	   = "/channel/api/list/all/my/" + API_PATTERN_SUBSECTION;

	private static final String 		API_REST_BOOKMARKCHANNEL_URL  	= "/bookmark/_design/mydesign/_view/bookmark";

	/**
	 * Same template as the all-channels path; getLocalChannels differs only in refusing to send a
	 * request without a current location.
	 */
	private static final String 		API_REST_LOCALCHANNEL_URL	   = "/channel/api/list/" + API_PATTERN_COUNTRY + "/search/" + API_PATTERN_SUBSECTION;

	/**
	 * Holds no subsection placeholder, so the section that getSearchChannels passes to replace
	 * leaves the path unchanged.
	 */
	private static final String 		API_REST_SEARCHCHANNEL_URL 	= "/channel/api/list/" + API_PATTERN_COUNTRY + "/search/all";

	// List of channels based on channel IDs and last modified dates
	private static final String 		API_REST_MODIFIEDCHANNEL_URL  = "/channel/api/list/" + API_PATTERN_COUNTRY + "/search/all/";

	/**
	 * Mirrors PREFS_TERMS_31_ACCEPTED. It is loaded in loadPreferences and written through
	 * setTermsAccepted.
	 */
	public boolean termsAccepted;

	/*********************************************************
	 * Channel Subsection Mapping
	 *********************************************************/
	/**
	 * Maps a channel section string id to the value that is sent as a GET parameter in API calls.
	 * 
	 * @param xmlVal
	 * @return the API key of the section
	 */
	public static String mapSusectionIdToApiKey(final int xmlVal) {

		// Only the six gallery string ids map to a key. Any other id throws
		// UnknownFormatConversionException with the id in hex, so an id of 2131099648 is reported
		// as 7f060000.
		switch (xmlVal) {
			// FAVORITES CHANNELS
			case R.string.gallery_favorites:
				return SECTION_FAVORITES;
			// ALL CHANNELS
			case R.string.gallery_all:
				return SECTION_ALL;
			// PAID CHANNELS
			case R.string.gallery_paid:
				return SECTION_PAID;
			// FREE CHANNELS
			case R.string.gallery_free:
				return SECTION_FREE;
			// DEV CHANNELS
			case R.string.gallery_dev:
				return SECTION_DEV;
			// PURCHASED CHANNELS
			case R.string.gallery_purchased:
				return SECTION_PURCHASED;
			default:
				throw new UnknownFormatConversionException("Can't find correct value for string id [" + Integer.toHexString(xmlVal)
						+ "]");
		}
	}

	/******************************************************
	 * Static Methods
	 ******************************************************/
	public static String channelImageUrl(final String channelName, final String file) {
		// Joins the base, the image folder, the channel name and the file, so channel "foo" with
		// CHANNEL_IMAGE_ICON ends in /uploadfiles/channelimages/foo/icon.png.
		return "http://m.server.example:80" + API_REST_CHANNELIMAGE_URL + channelName + "/" + file;
	}

	/**
	 * Opens a chooser for an ACTION_SEND email addressed to the configured report address, with
	 * %channelname% in the body text replaced by the channel name. The context must be able to
	 * start activities.
	 */
	public static void reportChannelProblem(final Context context, final String channelName) {
		// Report channel
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");

		final String[] toEmail = { context.getString(R.string.multiple_login_email_address) };
		intent.putExtra(Intent.EXTRA_EMAIL, toEmail);
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.channel_report_problem));

		final String body = context.getString(R.string.channel_report_problem_body).replaceAll("%channelname%", channelName);
		intent.putExtra(Intent.EXTRA_TEXT, body);

		context.startActivity(Intent.createChooser(intent, context.getString(R.string.channel_report_problem)));
	}

	/******************************************************
	 * Constructors
	 ******************************************************/
	private ChannelManager(final Context context) {
		// Every helper is built from the first caller's context. loadPreferences runs last because
		// it reads userManager and mSharedPref, which must already be set.
		this.userManager = new UserManager(context);

		this.activeViews = new HashSet<ChannelManager.ChannelView>();

		this.defaultView = ChannelView.AR;

		this.mContext = context;
		this.handler = new Handler();
		this.mImageCache = ImageCache.getImageCache(context);
		this.channelDb = ChannelDB.getInstance(context);
		this.mSensorHelper = SensorHelper.getInstance(context);
		this.mUriBuider = UriHelper.getInstance();
		this.channelHandler = new ChannelHandler(this, context);
		this.mSharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		this.mCommunicator = new ChannelCommunicator(context);

		// Initialize user preferences
		loadPreferences();
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static ChannelManager getChannelManager(final Context context) {

		if (sInstance == null) {
			sInstance = new ChannelManager(context);
		}

		return sInstance;
	}

	/**
	 * Runs the GET against the fixed host on port 80 and parses the body into a fresh list, with
	 * the listener wrapped together with the image cache. It returns the server's responseCode, or
	 * -3 when parsing fails or an IOException occurs.
	 */
	private ChannelsResponse getChannels(final Uri uri, final ChannelFoundListener listener,
			final ChannelListActivity.PaginationParams outputPaginationParams) {

		final ResetChannelCacheListener listenerWithReset = new ResetChannelCacheListener(listener, mImageCache);

		final HttpGet httpGet = new HttpGet(uri.toString());

		final ArrayList<Channel> channels = new ArrayList<Channel>(20);

		try {
			final HttpHost host = new HttpHost("m.server.example", 80);
			final HttpResponse result = HttpManager.execute(host, httpGet);

			// A nonzero code from the server passes through unchanged; only a JSON failure inside
			// parseChannels turns into -3.
			final int responseCode = parseChannels(HttpManager.responseAsString(result), channels, listenerWithReset, outputPaginationParams);

			// -3: the response could not be parsed
			if (responseCode == -3) {
				// Handler was created on the constructing thread's looper, so the no-connection
				// toast is shown there instead of on the thread doing the network call.
				handler.post(new Runnable() {

					public void run() {
						SmartToast.makeText(mContext, R.string.error_no_connection, SmartToast.LENGTH_SHORT).show();
					}
				});
			}
			return new ChannelsResponse(responseCode, channels);
		}
		catch (final IOException ioe) {
			final String errMsg = "Could not perform search with query: " + uri.toString();
			Log.e(TAG, errMsg, ioe);

			// An I/O failure also yields -3 but with a null channel list and no toast, so callers
			// must check the code before touching channels.
			return new ChannelsResponse(-3, null);
		}
	}

	/*************************************************************
	 * Full Channel Details from URL
	 *************************************************************/
	/**
	 * ChannelResponse
	 * 
	 * A class for holding the results of response data from a Channel request
	 * 
	 */
	public static class ChannelResponse {
		/**
		 * Result of getChannel; channel is set only when responseCode is 0.
		 */
		public int 		responseCode;
		public Channel 	channel;

		public ChannelResponse(final int responseCode, final Channel channel) {
			this.responseCode = responseCode;
			this.channel = channel;
		}

		/**
		 * To determine true or false of a completed request successfully or not.
		 * 
		 * @return true if the request succeeded
		 */
		public boolean isSuccessful() {
			// Only 0 counts as success; getChannel sets -1, -2 or -3 for its three failure paths.
			return responseCode == 0;
		}
	}

	/**
	 * Through a channelName, return a ChannelResponse with the parsed channel.
	 * 
	 * @param channelName
	 *            - A single string, that represents the name/key of a channel.
	 * @return ChannelResponse: 0 on success, -1 on a bad HTTP status, -2 on an I/O error, -3 on a
	 *         parse error.
	 */
	@SuppressWarnings("resource")
	public ChannelResponse getChannel(final String channelName) {

		// Builds the relative path /channeldetails?key=<name> plus the basic params, because the
		// host is supplied separately to HttpManager.execute.
		final Uri.Builder uriBuilder = new Uri.Builder();

		uriBuilder.path("/channeldetails");

		uriBuilder.appendQueryParameter("key", channelName);

		mUriBuider.appendBasicParams(uriBuilder);
		final String uri = uriBuilder.build().toString();

		final HttpGet request = new HttpGet(uri);

		Util.debug(TAG, "sending channel details request: " + uri);

		try {
			final HttpResponse response = HttpManager.execute(new HttpHost("m.server.example", 80), request);
			// Any status other than 200 yields -1 without reading the body.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				final JSONObject json = new JSONObject(IOUtilities.readString(response.getEntity().getContent()));

				Util.debug(TAG, "getChannel:" + json);

				// getJSONObject throws when the "channel" member is missing, which ends in the -3
				// branch.
				final JSONObject jsonChannel = json.getJSONObject("channel");
				final Channel channel = Channel.parseChannel(jsonChannel);

				return new ChannelResponse(0, channel);

			} else {
				return new ChannelResponse(-1, null);
			}
		}
		catch (final IOException ioe) {
			Util.error(TAG, "Could not load channel details", ioe);
			return new ChannelResponse(-2, null);
		}
		catch (final JSONException je) {
			Util.error(TAG, "Could not parse channel details", je);
			return new ChannelResponse(-3, null);
		}
	}

	/*************************************************************
	 * JSON PARSER HELPER METHODS for ToChannels (ArrayList<Channels>)
	 *************************************************************/
	private int parseChannels(final String response, final ArrayList<Channel> results, final ChannelFoundListener listener,
			final ChannelListActivity.PaginationParams outputPaginationParams) {
		// Fills results in response order and returns the server's responseCode, or -3 when the
		// body is not valid JSON.
		int responseCode;

		try {
			Util.debug(TAG, "parseChannels:" + response);

			final JSONObject responseJSON = new JSONObject(response);
			// optInt yields 0 when responseCode is absent, so a body without that field is treated
			// as a success.
			responseCode = responseJSON.optInt("responseCode");

			if (responseCode == 0) {

				responseJSON.optInt("responseCode");
				final JSONArray channelsJSON = responseJSON.optJSONArray("channels");
				final int length = channelsJSON.length();
				for (int i = 0; i < length; i++) {
					final JSONObject jsonChannel = channelsJSON.getJSONObject(i);
					final Channel channel = Channel.parseChannel(jsonChannel);

					results.add(channel);

					// The listener gets each channel together with the growing list, so on the
					// third call results already holds three entries.
					if (listener != null) {
						listener.onChannelFound(channel, results);
					}
				}

				// When more pages exist, pageKey takes nextPageKey, and optString gives an empty
				// string if that member is absent. When there are no more pages, pageKey is
				// cleared so callers stop paging.
				if (outputPaginationParams != null) {
					outputPaginationParams.hasMorePages = responseJSON.optBoolean("morePages");
					Util.debug(TAG, "channelManager parseChannels hasMorePages: " + outputPaginationParams.hasMorePages);
					if (!outputPaginationParams.hasMorePages) {
						outputPaginationParams.pageKey = null;
					} else {
						outputPaginationParams.pageKey = responseJSON.optString("nextPageKey");
					}
				}
			}
			else {
				// A nonzero server code stops any paging loop that reads hasMorePages.
				if (outputPaginationParams != null) {
					outputPaginationParams.hasMorePages = false;
				}
			}

		}
		catch (final JSONException je) {
			Log.e(TAG, "Exception:", je);
			// Channels added before the failing element stay in results even though the returned
			// code is -3.
			responseCode = -3;
		}
		return responseCode;
	}

	/******************************************************
	 * CACHE UPDATE METHODS *
	 ******************************************************/

	/*
	 * Sets the last time featured & bookmarks updated
	 */
	public void setCachedChannelsNeedUpdate(final boolean needUpdate) {

		// Passing true writes 0 to both times, which makes the next staleness checks true and
		// favoritesNeedInit true. Passing false stamps both times as fresh now.
		Util.debug(TAG, "setCachedChannelsNeedUpdate, " + needUpdate);
		long valueToSet;

		if (needUpdate) {
			valueToSet = 0;
		}
		else {
			valueToSet = System.currentTimeMillis();
		}
		Util.debug(TAG, "valueToSet=" + valueToSet);

		setFavoriteLastUpdateTime(valueToSet);
		setFeaturedLastUpdateTime(valueToSet);

	}

	/*
	 * Sets the last time featured channels updated
	 */
	public void setFeaturedLastUpdateTime(final long time) {
		// The field and the preference are updated together; commit writes synchronously, so the
		// value survives a restart read by loadPreferences.
		this.featuredLastUpdateTime = time;

		final SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putLong("PREFS_UPDATE_TIME_FEATURED", time);
		editor.commit();
	}

	/*
	 * Sets the last time favorite channels updated
	 */
	public void setFavoriteLastUpdateTime(final long time) {
		this.favoriteLastUpdateTime = time;

		final SharedPreferences.Editor editor = mSharedPref.edit();
		editor.putLong("PREFS_UPDATE_TIME_FAVORITES", time);
		editor.commit();
	}

	/**
	 * Ask if we want to preform a cache update.
	 * 
	 * @return boolean, true if we need an update.
	 */
	public boolean cachedChannelsNeedUpdate() {

		// True when either the featured list or the favorites list is stale.
		if (featuredNeedUpdate() || favoritesNeedUpdate()) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Stale when more than MyConfig.LIST_REFRESH_INTERVAL milliseconds have passed. With a stored
	 * time of 0 the interval equals the current time and is always stale, while a time in the
	 * future gives a negative interval and counts as fresh.
	 */
	public boolean favoritesNeedUpdate() {

		long lastUpdateTime = favoriteLastUpdateTime;

		long interval = System.currentTimeMillis() - lastUpdateTime;
		if (interval > MyConfig.LIST_REFRESH_INTERVAL) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * 0 means favorites were never refreshed or were forced stale through
	 * setCachedChannelsNeedUpdate(true).
	 */
	public boolean favoritesNeedInit() {
		return (favoriteLastUpdateTime == 0L);
	}

	/**
	 * Tells whether the cached featured channels are older than one hour.
	 * 
	 * @return true if the featured channels need an update.
	 */
	public boolean featuredNeedUpdate() {

		// Same rule as favoritesNeedUpdate, applied to featuredLastUpdateTime and the same
		// MyConfig interval.
		long lastUpdateTime = featuredLastUpdateTime;

		long interval = System.currentTimeMillis() - lastUpdateTime;
		if (interval > MyConfig.LIST_REFRESH_INTERVAL) {
			return true;
		}
		else {
			return false;
		}
	}

	/******************************************************
	 * End CACHE UPDATE METHODS
	 ******************************************************/

	/******************************************************
	 * Begin Bookmark Helper Methods
	 ******************************************************/
	public ArrayList<Channel> getBookmarkChannels() {

      // Read under favoriteDbLock so it cannot interleave with the bookmark write-back in
      // updateModifiedBookmarkChannels.
      synchronized (favoriteDbLock) {
        return channelDb.getFavoriteChannels();
      }

	}

	/**
	 * The pageKey argument is not used; all favorites come from the database in one call, and the
	 * listener is passed on to ChannelDB.
	 */
	public ArrayList<Channel> getBookmarkChannels(final String pageKey, final ChannelFoundListener listener) {
		synchronized(favoriteDbLock){
			return channelDb.getFavoriteChannels(listener);
		}
	}

	/**
	 * Bookmark writes go straight to ChannelDB without taking favoriteDbLock.
	 */
	public void addBookmark(final Channel channel) {

		channelDb.addFavorite(channel);
	}

	public void removeBookmark(final Channel channel) {
		channelDb.removeFavorite(channel);
	}

	public void updateBookmark(final Channel channel) {
		channelDb.updateChannel(channel);
	}

	public boolean isBookmarked(final Channel channel) {
		// Bookmarks are looked up by channel name, so two Channel objects with the same name count
		// as the same bookmark.
		return channelDb.isFavorite(channel.name);
	}

	public void clearBookmarks() {
		channelDb.clearFavorites();
	}

	/**
	 * 
	 * End Bookmark Helper Methods
	 */

	/**
	 * Begin Featured Channel Helper Methods
	 */
	public ArrayList<Channel> getFeaturedChannels(final String sectionId, final String pageKey, final ChannelFoundListener listener) {
		// "free" and "paid" select their own bucket; every other value, including null, reads the
		// ALL bucket.
		synchronized (featuredDbLock) {
			int section = ChannelDB.SubSection.ALL;

			if (SECTION_FREE.equals(sectionId)) section = ChannelDB.SubSection.FREE;
			if (SECTION_PAID.equals(sectionId)) section = ChannelDB.SubSection.PAID;

			return channelDb.getFeaturedChannels(listener, section);
		}
	}

	/**
	 * END Featured Channel Helper Methods
	 */

	public ChannelCommunicator.GetChannelCountResponse getChannelCount(final int categoryId) {
		// Delegates to the communicator and returns its response unchanged.
		return mCommunicator.getChannelCount(categoryId);
	}

	/*********************************************************
	 * Begin Your Channel Helper Methods
	 ********************************************************/
	public void initializeBookmarkChannels() {

	}

	/**
	 * Pages through the featured list for a section, stores each page in ChannelDB and its
	 * featured buckets, and returns the last responseCode. For "paid" it returns 0 at once,
	 * without fetching or stamping the update time.
	 */
	public int initializeFeaturedChannels(final ChannelFoundListener listener, final String sectionId) {

		ChannelListActivity.PaginationParams paginationParams = new ChannelListActivity.PaginationParams();

		ChannelsResponse channelsResponse;

		int responseCode = 0;

		int channelCount = 0;

		// Paid featured channels are not fetched
		if (SECTION_PAID.equals(sectionId)) {
			return 0;
		}

		do {

			final Uri.Builder uriBuilder = new Uri.Builder();

			// path is unique to featured channels
			uriBuilder.path(mUriBuider.fixCountry(API_REST_FEATUREDCHANNEL_URL).replace(API_PATTERN_SUBSECTION, sectionId));

			mUriBuider.appendBasicParams(uriBuilder);

			// The first pass has no pageKey. Later passes send the nextPageKey that parseChannels
			// wrote into paginationParams.
			if (paginationParams.pageKey != null && !paginationParams.pageKey.equals("")) uriBuilder.appendQueryParameter("pageKey", paginationParams.pageKey);

			// No location params, featured channels are not sorted by location
			final Uri uri = uriBuilder.build();

			Util.debug(TAG, "initializeFeaturedChannels: before getChannels:" + uriBuilder.toString());

			// parseChannels writes hasMorePages and pageKey into the same paginationParams object,
			// and the do-while condition reads them.
			channelsResponse = getChannels(uri, listener, paginationParams);

			responseCode = channelsResponse.responseCode;

			if (responseCode == 0) {

				// Each bucket holds its own subsection (0 all, 1 free, 2 paid): a page of all fills
				// the three, a page of free or paid its own.
				final int section = SECTION_FREE.equals(sectionId) ? ChannelDB.SubSection.FREE : SECTION_PAID.equals(sectionId) ? ChannelDB.SubSection.PAID : ChannelDB.SubSection.ALL;
				// A channel with a null premium field goes to the free list and any other channel
				// goes to the paid list.
				final ArrayList<Channel> free = new ArrayList<Channel>();
				final ArrayList<Channel> paid = new ArrayList<Channel>();
				for (Channel channel : channelsResponse.channels) {
					// Every channel's details are stored whatever bucket it ends up in.
					channelDb.addChannel(channel);
					(channel.premium == null ? free : paid).add(channel);
				}

				synchronized (featuredDbLock) {
					// channelCount is still 0 only for the first successful page, so the buckets
					// are cleared once per refresh and later pages append. For pages of 20 and 5
					// channels the buckets are cleared once and channelCount ends at 25.
					if (channelCount == 0) {
						channelDb.clearFeatured(section);
						if (section == ChannelDB.SubSection.ALL) {
							channelDb.clearFeatured(ChannelDB.SubSection.FREE);
							channelDb.clearFeatured(ChannelDB.SubSection.PAID);
						}
					}

					// For ALL a page fills all three buckets. For FREE only the free split is
					// stored, so paid channels in that page land in no bucket.
					if (section == ChannelDB.SubSection.ALL) channelDb.addFeatured(channelsResponse.channels, ChannelDB.SubSection.ALL);
					if (section != ChannelDB.SubSection.PAID) channelDb.addFeatured(free, ChannelDB.SubSection.FREE);
					if (section != ChannelDB.SubSection.FREE) channelDb.addFeatured(paid, ChannelDB.SubSection.PAID);
				}

				for (Channel channel : channelsResponse.channels) {
					// Passes each channel's modified time to the image cache, keyed by name.
					mImageCache.setChannelModified(channel.name, channel.modified);
				}

				// Pages that succeeded before a later failure stay stored, because only the first
				// page clears the buckets.
				channelCount += channelsResponse.channels.size();
			}
		} while (paginationParams.hasMorePages && responseCode == 0);

		// Only a list fetched whole counts as fresh; a failed one is fetched again next time.
		if (responseCode == 0) {
			setFeaturedLastUpdateTime(System.currentTimeMillis());
		}

		// Runs whether or not the fetch succeeded.
		channelDb.cleanDatabase();

		return responseCode;
	}

	/*************************************************************
	 * Updating Bookmarks from Server...
	 *************************************************************/

	public void updateModifiedBookmarkChannels() {

		// Sends the names and modified times of all stored favorites in one request, and writes
		// any channels the server returns back into ChannelDB.
		Util.debug(TAG, "updateModifiedBookmarkChannels()");

		final ArrayList<Channel> previousBookmarkChannels = channelDb.getFavoriteChannels(null);

		final int previousCount = previousBookmarkChannels.size();
		// With no favorites no request is sent and the update time is not stamped, so favorites
		// stay stale.
		if (previousCount != 0) {

			final StringBuilder sbChannelIDs = new StringBuilder();
			final StringBuilder sbDates = new StringBuilder();

			int channelCombinedCount = 0;
			for (Channel channel : previousBookmarkChannels) {
				final String channelID = channel.name;
				sbChannelIDs.append(channelID);

				final long modifiedDate = channel.modified;
				sbDates.append(modifiedDate);

				// Commas go between items but not after the last one, so channels a, b, c with
				// modified times 10, 20, 30 give "a,b,c" and "10,20,30".
				if (channelCombinedCount++ < previousBookmarkChannels.size() - 1) {
					sbChannelIDs.append(",");
					sbDates.append(",");
				}
			}

			final Uri.Builder uriBuilder = new Uri.Builder();

			uriBuilder.path(mUriBuider.fixCountry(API_REST_MODIFIEDCHANNEL_URL));

			mUriBuider.appendBasicParams(uriBuilder);

			// FETCH AND PARSE THE COLLECTION OF CHANNELS UNIQUE TO BOOKMARKED CHANNELS
			uriBuilder.appendQueryParameter("channelIds", sbChannelIDs.toString());
			uriBuilder.appendQueryParameter("modifiedDates", sbDates.toString());

			final Uri uri = uriBuilder.build();

			// Neither a listener nor pagination is used, so a single response carries all the
			// changes.
			final ChannelsResponse channelsResponse = getChannels(uri, null, null);

			if (channelsResponse.responseCode == 0 && channelsResponse.channels != null) {
				// Written under favoriteDbLock so a concurrent getBookmarkChannels sees the whole
				// update or none of it.
				synchronized (favoriteDbLock) {
					for (Channel channel : channelsResponse.channels) {
						channelDb.addChannel(channel);
					}
				}
			}

			// As with the featured list, a failed refresh is tried again next time.
			if (channelsResponse.responseCode == 0) {
				setFavoriteLastUpdateTime(System.currentTimeMillis());
			}
		}
	}

	/*************************************************************
	 * Yours channels
	 ************************************************************/

	public ChannelsResponse getYoursChannels(final String section, final String pageKey, final ChannelFoundListener listener,
			final ChannelListActivity.PaginationParams paginationParams) {

		// The favorites section is served from ChannelDB after an optional refresh; every other
		// section is fetched from the server. The result can be null, so callers must check it.
		Util.debug(TAG, "getYoursChannels");

		// A null section returns null without a request.
		if (section == null) return null;

		ChannelsResponse channelsResponse = null;

		// For favorite channels, refresh the local DB from the server when the cache is stale.
		if (SECTION_FAVORITES.equals(section)) {
			// While favorites are fresh this branch leaves channelsResponse null, so the method
			// returns null for the favorites section.
			if (favoritesNeedUpdate()) {
				if (favoritesNeedInit()) {
					Util.debug(TAG, "userManager exist:" + (userManager != null));
					final User loggedInUser = userManager.getLoggedInUser();
					// Runs when a stored user exists but isLoggedIn is false; otherwise the
					// purchased channels are cleared. Neither path stamps favoriteLastUpdateTime,
					// so favoritesNeedInit stays true afterwards.
					if (!userManager.isLoggedIn() && loggedInUser != null) {
						final String sectionId = section;
						Util.debug(TAG, "" + sectionId + ": " + "Update Favotites purchasing status from server...");

						// FORCE PURCHASED SECTIONS
						final String purchasedSectionId = SECTION_PURCHASED;

						// we have a user but don't think we're logged in so do
						// full refresh
						channelsResponse = getYoursChannels(purchasedSectionId, pageKey, null, paginationParams);

						// getChannels never returns null, but its channel list is null after an
						// I/O failure, which is why the code is checked first.
						if (channelsResponse.responseCode == 0) {
							if (channelsResponse.channels.size() > 0) {
								// then add them to local db
								for (Channel channel : channelsResponse.channels) {
									channelDb.addChannel(channel);
								}
							}
						}
					}
					else {
						channelDb.clearPurchased();
					}
				}
				else {
					Util.debug(TAG, "" + section + ": " + "Updating Favotites from server...");

					updateModifiedBookmarkChannels();

					// Wraps the stored favorites with code 0 even when the refresh request failed.
					channelsResponse = new ChannelsResponse(0, getBookmarkChannels(null, listener));
				}
			}
		} else {
			Util.debug(TAG, "" + section + ": " + "Starting fetch of channels from server...");

			final Uri.Builder uriBuilder = new Uri.Builder();

			// For section "purchased" the path becomes /channel/api/list/all/my/purchased.
			String path = mUriBuider.fixCountry(API_REST_YOURSCHANNEL_URL);
			path = path.replace(API_PATTERN_SUBSECTION, section);
			uriBuilder.path(path);

			// Global IDs for every call.
			mUriBuider.appendBasicParams(uriBuilder);

			// Location is optional here; without it the request is sent without location params.
			final Location currentLoc = mSensorHelper.getCurrentLocation();
			if (currentLoc != null) {
				final double lat = currentLoc.getLatitude();
				final double lon = currentLoc.getLongitude();
				mUriBuider.appendLocationParams(uriBuilder, lat, lon);
			}

			// The pageKey comes from the caller, unlike initializeFeaturedChannels, which pages by
			// itself.
			if (pageKey != null) {
				uriBuilder.appendQueryParameter("pageKey", pageKey);
			}

			final Uri uri = uriBuilder.build();

			channelsResponse = getChannels(uri, listener, paginationParams);
		}
		return channelsResponse;
	}

	/*************************************************
	 * Popular Channels
	 * 
	 * @return the response, or null for the paid section
	 *************************************************/
	public ChannelsResponse getPopularChannels(final String section, final String pageKey, final ChannelFoundListener listener,
			final ChannelListActivity.PaginationParams paginationParams) {

		final Uri.Builder uriBuilder = new Uri.Builder();

		// section must not be null, since both replace and equals are called on it.
		String path = mUriBuider.fixCountry(API_REST_POPULARCHANNEL_URL);
		path = path.replace(API_PATTERN_SUBSECTION, section);

		// Returns null before any request is sent, so callers must handle a null response for
		// "paid".
		if (section.equals("paid")) {
			// No popular channels for the paid section
			return null;
		}

		uriBuilder.path(path);

		// Global IDs for every call.
		mUriBuider.appendBasicParams(uriBuilder);

		// Paging and location params are appended the same way as in the other list methods.
		if (pageKey != null) {
			uriBuilder.appendQueryParameter("pageKey", pageKey);
		}

		// Popular channels can be location based too
		final Location currentLoc = mSensorHelper.getCurrentLocation();
		if (currentLoc != null) {
			final double lat = currentLoc.getLatitude();
			final double lon = currentLoc.getLongitude();
			mUriBuider.appendLocationParams(uriBuilder, lat, lon);
		}

		final Uri uri = uriBuilder.build();
		System.out.println("-------------------------" + uri.toString());
		return getChannels(uri, listener, paginationParams);

	}

	/**
	 * Fetches the channels of a category; returns null for a negative category id.
	 */
	public ChannelsResponse getCategoryChannels(final int categoryId, final String section,
			final String pageKey, final ChannelFoundListener listener, final ChannelListActivity.PaginationParams paginationParams) {

		// Stays null when categoryId is negative, and no request is sent in that case.
		ChannelsResponse response = null;

		if (categoryId >= 0) {

			Util.debug(TAG, "getCategoryChannels(" + categoryId + ", " + section + ")");

			Uri.Builder uriBuilder = new Uri.Builder();

			String fixedCountry = mUriBuider.fixCountry(API_REST_CATEGORYCHANNEL_URL);

			String url = fixedCountry.replace(API_PATTERN_SUBSECTION, section);

			uriBuilder.path(url);

			mUriBuider.appendBasicParams(uriBuilder);

			// The category is sent as a query parameter rather than in the path.
			uriBuilder.appendQueryParameter("categoryId", Integer.toString(categoryId));

			final Location currentLoc = mSensorHelper.getCurrentLocation();
			if (currentLoc != null) {
				final double lat = currentLoc.getLatitude();
				final double lon = currentLoc.getLongitude();
				mUriBuider.appendLocationParams(uriBuilder, lat, lon);
			}

			if (pageKey != null) {
				uriBuilder.appendQueryParameter("pageKey", pageKey);
			}

			final Uri uri = uriBuilder.build();

			response = getChannels(uri, listener, paginationParams);
		}
		return response;
	}

	/*************************************************
	 * All Channels
	 *************************************************/
	public ChannelsResponse getAllChannels(final String section, final String pageKey, final ChannelFoundListener listener,
			final ChannelListActivity.PaginationParams paginationParams) {

		final Uri.Builder uriBuilder = new Uri.Builder();

		// For section "free" the path ends in /search/free once fixCountry has processed it.
		String path = mUriBuider.fixCountry(API_REST_ALLCHANNEL_URL);
		path = path.replace(API_PATTERN_SUBSECTION, section);

		uriBuilder.path(path);

		// Global IDs for every call.
		mUriBuider.appendBasicParams(uriBuilder);

		if (pageKey != null) {
			uriBuilder.appendQueryParameter("pageKey", pageKey);
		}

		// Location params are added when a location is known
		final Location currentLoc = mSensorHelper.getCurrentLocation();
		// The location is added only when the sensor helper knows one.
		if (currentLoc != null) {
			final double lat = currentLoc.getLatitude();
			final double lon = currentLoc.getLongitude();
			mUriBuider.appendLocationParams(uriBuilder, lat, lon);
		}

		final Uri uri = uriBuilder.build();

		return getChannels(uri, listener, paginationParams);
	}

	/*************************************************
	 * Search Channels
	 *************************************************/
	public ChannelsResponse getSearchChannels(final String section, final String query,
			final String pageKey, final ChannelFoundListener listener, final ChannelListActivity.PaginationParams paginationParams) {

		final Uri.Builder uriBuilder = new Uri.Builder();

		// Section replacement has no effect on this path, so results are not narrowed by section
		// in the path.
		String path = mUriBuider.fixCountry(API_REST_SEARCHCHANNEL_URL);
		path = path.replace(API_PATTERN_SUBSECTION, section);

		uriBuilder.path(path);

		// Global IDs for every call.
		mUriBuider.appendBasicParams(uriBuilder);

		// Required search query
		uriBuilder.appendQueryParameter("searchTerms", query);
		// Stores the query in paginationParams, so that argument must not be null here, unlike the
		// other list methods.
		paginationParams.query = query;

		if (pageKey != null) {
			uriBuilder.appendQueryParameter("pageKey", pageKey);
		}

		// Location params are added when a location is known
		final Location currentLoc = mSensorHelper.getCurrentLocation();
		if (currentLoc != null) {
			final double lat = currentLoc.getLatitude();
			final double lon = currentLoc.getLongitude();
			mUriBuider.appendLocationParams(uriBuilder, lat, lon);
		}

		final Uri uri = uriBuilder.build();

		return getChannels(uri, listener, paginationParams);

	}

	/**
	 * Pulls in local channels.
	 * 
	 * @param listener
	 *            - The listener to call when an item is found (can update the UI)
	 * @param sectionId
	 *            - The channel section (Examples: SECTION_ALL, SECTION_FREE, etc.)
	 * @param pageKey
	 *            - The next page of returned items when paging
	 * @return the response, or null when no section is given or no location is known
	 */
	public ChannelsResponse getLocalChannels(final String sectionId, final String pageKey, final ChannelFoundListener listener,
			final ChannelListActivity.PaginationParams paginationParams) {

		Util.debug(TAG, "enter getLocalChannels!");

		// A null section returns null without a request.
		if (sectionId == null) {
			Util.debug(TAG, "WARNING! Subsection was not set!");
			return null;
		}

		Util.debug(TAG, "start getLocalChannels!");

		final Uri.Builder uriBuilder = new Uri.Builder();

		String path = mUriBuider.fixCountry(API_REST_LOCALCHANNEL_URL).replace(API_PATTERN_SUBSECTION, sectionId);
		uriBuilder.path(path);

		mUriBuider.appendBasicParams(uriBuilder);

		final Location currentLoc = mSensorHelper.getCurrentLocation();

		double lat;
		double lon;

		// Without a current location the method returns null and the URI built so far is
		// discarded.
		if (currentLoc == null) {
			return null;
		}
		else {
			lat = currentLoc.getLatitude();
			lon = currentLoc.getLongitude();
			mUriBuider.appendLocationParams(uriBuilder, lat, lon);
		}

		if (pageKey != null) {
			uriBuilder.appendQueryParameter("pageKey", pageKey);
		}

		final Uri uri = uriBuilder.build();
		// Location is always present here, so the server receives coordinates for every
		// local-channels request.
		return getChannels(uri, listener, paginationParams);
	}

	/*********************************************************
	 * END Your Channel Helper Methods
	 *********************************************************/

	public boolean isTermsAccepted() {
		// Value loaded by loadPreferences or last set through setTermsAccepted.
		return this.termsAccepted;
	}

	public void setTermsAccepted(final boolean isAccepted) {
		this.termsAccepted = isAccepted;
		// Updates the field and the preference together, with a synchronous commit.
		mSharedPref.edit().putBoolean("PREFS_TERMS_31_ACCEPTED", isAccepted).commit();
	}

	/**
	 * Copies the stored flags, update times and distance unit into fields. The developer-only
	 * fixed location is set up, and UriHelper is initialized with the application context.
	 */
	public void loadPreferences() {
		bookmarksInitialized = mSharedPref.getBoolean("PREFS_BOOKMARKS_INITIALIZED", false);
		termsAccepted = mSharedPref.getBoolean("PREFS_TERMS_31_ACCEPTED", false);

		favoriteLastUpdateTime = mSharedPref.getLong("PREFS_UPDATE_TIME_FAVORITES", 0);
		featuredLastUpdateTime = mSharedPref.getLong("PREFS_UPDATE_TIME_FEATURED", 0);

		// Units.valueOf throws IllegalArgumentException when the stored string is not a Units
		// constant name; METRIC is used when nothing is stored.
		Util.distanceUnit = Util.Units.valueOf(mSharedPref.getString("prefs.distance.units", "METRIC"));

		// Non-developers always get useFixedLocation false, and fixedLocation is left as it was.
		if (userManager.isDeveloper()) {
			useFixedLocation = mSharedPref.getBoolean("prefs.location.fixed", false);

			try {
				// An empty or unparsable value such as "" throws NumberFormatException. The fixed
				// location is then switched off and fixedLocation keeps its previous value.
				final float lat = Float.parseFloat(mSharedPref.getString("prefs.location.lat", ""));
				final float lon = Float.parseFloat(mSharedPref.getString("prefs.location.lon", ""));

				fixedLocation = new Location("FIXED_LOCATION");
				fixedLocation.setLatitude(lat);
				fixedLocation.setLongitude(lon);
			}
			catch (final java.lang.NumberFormatException nfe) {
				Log.w(TAG, "Lat/Lon invalid");
				useFixedLocation = false;
			}
		}
		else {
			useFixedLocation = false;
		}

		// Initialize uriHelper
		UriHelper.initialize(mContext.getApplicationContext());
	}

	public static interface AudioPlayer {
		public void playAudio(Intent intentEco);
	}

	/*********************************************************
	 * Callback methods and Class Interfaces
	 ********************************************************/

	/**
	 * Auto trigger callback interface
	 */
	public static interface AutoTriggerListener {
		public void launchAutoTrigger(final Intent intent, String tag, boolean clearView);
	}

	/**
	 * GetChannel Callback interface
	 */
	public interface ChannelFoundListener {
		/**
		 * Called once per parsed channel, with the list accumulated so far, on the thread running
		 * getChannels.
		 */
		public void onChannelFound(Channel channel, ArrayList<Channel> channels);
	}

	/**
	 * ChannelsResponse
	 * 
	 * A class for holding the results of response data from a channel list request
	 * 
	 */
	public static class ChannelsResponse {
		/**
		 * channels is null when the request failed with an I/O error, and holds the parsed list
		 * otherwise.
		 */
		public int responseCode;
		public ArrayList<Channel> channels;

		public ChannelsResponse(final int responseCode, final ArrayList<Channel> channels) {
			this.responseCode = responseCode;
			this.channels = channels;
		}
	}

	/**
	 * The key is "prefs.autotriggers." plus the type, and "ALWAYS ASK" is returned when nothing is
	 * stored.
	 */
	public String getAutoTriggerAlwaysAllow(final String type) {
		return mSharedPref.getString("prefs.autotriggers." + type, "ALWAYS ASK");
	}

	public void setAutoTriggerAlwaysAllow(final String actionType, final String launchType) {
		// The "custom" action type is never stored by this method, so reads for it keep returning
		// the default.
		if (!actionType.equals("custom")) {
			final SharedPreferences.Editor editor = mSharedPref.edit();
			editor.putString("prefs.autotriggers." + actionType, launchType).commit();
		}
	}

	/**
	 * Appends each parsed POI to results and passes the one in focus to channelHandler.setFocus.
	 * The paging fields and any error fields are written into the POIResponse supplied by the
	 * caller.
	 */
	@SuppressWarnings("unused")
	private void parsePOIs(final String response, ArrayList<POI> results, POIResponse returnPagingPoiResponse) {

		Util.debug(TAG, "ChannelManager.parsePOI started");

		Util.debug(TAG, "pois result: " + response);

		try {

			final JSONObject jsonPOIResponse = new JSONObject(response);
			
			// getJSONArray throws when "pois" is missing, which sends control to the catch block
			// with nothing added.
			final JSONArray jsonPOIDataArray = jsonPOIResponse.getJSONArray("pois");

			final int length = jsonPOIDataArray.length();

			for (int i = 0; i < length; i++) {

				final JSONObject jsonPOIData = jsonPOIDataArray.getJSONObject(i);

				POI poi = POI.parsePOIData(jsonPOIData);

				// Entries for which parsePOIData returns null are skipped.
				if (poi != null) {

					String msg = "found poi - " +  poi.toString() + " FOCUS: " + poi.inFocus;
					Util.debug(TAG, msg);

					if (poi.inFocus) {
						channelHandler.setFocus(poi);
					}
					results.add(poi);
				}
			}

			// Parsing the paging info that comes back.
			if (jsonPOIResponse.getBoolean("morePages")) {

				// radius, errorCode and errorString are read only when morePages is true;
				// otherwise only pageKey is cleared.
				returnPagingPoiResponse.pageKey = jsonPOIResponse.getString("nextPageKey");
				Util.debug(TAG, "pageKey:" + returnPagingPoiResponse.pageKey);

				if (!jsonPOIResponse.isNull("radius")) {
					returnPagingPoiResponse.radius = jsonPOIResponse.getInt("radius");
				}
				else {
					// -1 marks that the server sent no radius.
					returnPagingPoiResponse.radius = -1;
				}
				
				if (jsonPOIResponse.has("errorCode")) {
					returnPagingPoiResponse.errorCode = jsonPOIResponse.getInt("errorCode");
				}
				
				if (jsonPOIResponse.has("errorString")) {
					returnPagingPoiResponse.errorString = jsonPOIResponse.getString("errorString");
				}

			}
			else {
				returnPagingPoiResponse.pageKey = null;

			}

		}
		catch (final org.json.JSONException jsone) {
			// POIs added before the error stay in results, and the response is marked with
			// errorCode 1 and a fixed message.
			Log.e(TAG, "JSONException:", jsone);

			returnPagingPoiResponse.pageKey = null;
			returnPagingPoiResponse.errorCode = 1;
			returnPagingPoiResponse.errorString = "Bad response from server";
			returnPagingPoiResponse.radius = -1;
		}
		

	}

	/**
	 * POIResponse - holds information about the pagination sequence
	 * 
	 */
	public static class POIResponse {
    /**
     * Package-private paging and error state; it starts at 0 and null, and the code here sets
     * errorCode to 1 on every failure.
     */
    String pageKey;
    int radius;
    int errorCode;
    String errorString;

		POIResponse() {
		}
	}

	/**
	 * Builds a POI query from the channel, its filters, location, radius and accuracy, then runs
	 * it with a handler that fills pois and the returned POIResponse. It returns null for a null
	 * channel, for null filters, for a filter JSON error or for an IOException.
	 */
	POIResponse fetchPOI(final Channel channel, final ArrayList<POI> pois, final String pageKey, final double lat, final double lon) {

		if (channel == null) {
			return null;
		}

		final Uri.Builder uriBuilder = new Uri.Builder();

		uriBuilder.path("/PhoneGetPOIs");
		
		uriBuilder.appendQueryParameter("channel", channel.name);
		
		mUriBuider.appendBasicParams(uriBuilder);

		// the poi that is currently displayed in the channel
		String requestedPoiId = channelHandler.getCurrentPoi();
		
		// A null or empty current POI id is left out of the query.
		if(!TextUtils.isEmpty(requestedPoiId)){
			uriBuilder.appendQueryParameter("requestedPoiId", requestedPoiId);
		}

		if (pageKey != null) {
			uriBuilder.appendQueryParameter("pageKey", pageKey);
		}

		// Location params are added only when the channel has filters; a channel with null filters
		// returns null before any request.
		if (channel.filters != null) {

			mUriBuider.appendLocationParams(uriBuilder, lat, lon);

			int searchBoxCount = 0;
			int customSliderCount = 0;
			for (int i = 0; i < channel.filters.length; i++) {
				Filter filter = null;
				try {
					filter = channel.filters[i];

					// Label Filter
					if (filter != Filter.GEO_FILTER && filter != Filter.KEYWORD_FILTER && filter != Filter.RADIUS_FILTER) {

						// Filters other than the built-in geo, keyword and radius filters are
						// turned into query params from their JSON info.
						JSONObject jsonFilter = filter.info;

						String type = jsonFilter.getString("type");

						if (type.startsWith("SEARCHBOX")) {
							searchBoxCount++;

							if (jsonFilter.has("value")) {
								String value = jsonFilter.getString("value");
								String key = "SEARCHBOX";
								// The first search box is sent as SEARCHBOX, the second as
								// SEARCHBOX_2, the third as SEARCHBOX_3, and so on.
								if (searchBoxCount > 1) {
									key += "_" + searchBoxCount;
								}
								uriBuilder.appendQueryParameter(key, value);
							}
						}
						else if (type.startsWith("RADIOLIST")) {

							if (jsonFilter.has("selectedvalue")) {
								String value = jsonFilter.getString("selectedvalue");

								// The filter's own type string is used as the parameter key.
								uriBuilder.appendQueryParameter(type, value);
							}
						}
						else if (type.startsWith("CUSTOM_SLIDER")) {
							customSliderCount++;

							// A slider without "value" throws JSONException, which makes the whole
							// fetch return null.
							String value = jsonFilter.getString("value");
							String key = "CUSTOM_SLIDER";
							if (customSliderCount > 1) {
								key += "_" + Integer.toString(customSliderCount);
							}
							uriBuilder.appendQueryParameter(key, value);
						}
						else if (type.startsWith("CHECKBOXLIST")) {

							if (jsonFilter.has("selectedvalues")) {
								final JSONArray jsonA = jsonFilter.getJSONArray("selectedvalues");
								String csv = "";
								StringBuilder builder = new StringBuilder(csv);
								// Every value is written with a leading comma, so selected values
								// a and b are sent as ",a,b".
								for (int j = 0; j < jsonA.length(); j++) {
									builder.append("," + jsonA.getString(j));
								}
								uriBuilder.appendQueryParameter("CHECKBOXLIST", builder.toString());
							}
						}

					} // END IF

				}
				catch (JSONException e) {
					Log.e(TAG, "Exception parsing filters", e);

					System.out.println("Exception parsing filters");

					// One bad filter stops the request and returns null.
					return null;
				}
			} // END FOR
		}
		else
		{
			String msg = "filters = null for channel - " + channel.name;
			Log.e(TAG, msg);
			return null;
		}

		try {

			// Add radius if static
			if (!channel.flexibleRadius) {
				// With a fixed radius, channel.scope is sent in meters-as-int form from the
				// channel; a flexible radius is left to the server.
				uriBuilder.appendQueryParameter("radius", Integer.toString(channel.scope));
			}

			// Falls back to DEFAULT_ACCURACY when the sensor has no accuracy.
			if(!mSensorHelper.hasAccuracy())
			{
				//use the default accuracy
				uriBuilder.appendQueryParameter("accuracy", Integer.toString(DEFAULT_ACCURACY));				
			}
			else
			{
				uriBuilder.appendQueryParameter("accuracy", Float.toString(mSensorHelper.getCurrentAccuracy()));	
			}

			uriBuilder.build();

			// This GET, built from the full query, is the request that gets executed.
			final HttpGet gHr = new HttpGet(uriBuilder.build().toString());
			// The cookie for the channel's POI domain is attached only when the channel has an
			// authURL and the store holds a cookie.
			if(channel.authURL != null){
				final String cookie = CookieStore.get().getCookie(channel.poiDomainURL);
				if (cookie != null) {
					gHr.addHeader("Cookie", cookie);
				}
			}
			
			//the information for this current page - what will be returned to the caller.
			final POIResponse returnPagingPoiResponse = new POIResponse();

			final HttpPost hPt = new HttpPost(uriBuilder.build().toString());
						
			final int box_lon = (int)Math.floor(lon*100);
			final int box_lat = (int)Math.floor(lat*100);
			
			final ArrayList<Integer> list = new ArrayList<Integer>();
			
			//create the box around the coordinates
			list.add((box_lon-1)*10000+(box_lat+1));
			list.add(box_lon*10000+(box_lat+1));
			list.add((box_lon+1)*10000+(box_lat+1));

			list.add((box_lon-1)*10000+box_lat);
			list.add(box_lon*10000+box_lat);
			list.add((box_lon+1)*10000+box_lat);

			list.add((box_lon-1)*10000+(box_lat-1));
			list.add(box_lon*10000+(box_lat-1));
			list.add((box_lon+1)*10000+(box_lat-1));

			list.add(0);

			final String str = "{\"keys\":" + list.toString() + "}";
		
			final StringEntity pst = new StringEntity(str,"UTF-8");
			hPt.setEntity(pst);

			// Results and errors both arrive through the handler, which writes into
			// returnPagingPoiResponse and the caller's pois list.
			HttpManager.executeRequest(new HttpHost("m.server.example", 80,
					"http"), gHr, new HttpManager.ResponseHandler() {

				// On failure the response is marked with errorCode 1, paging ends and the
				// no-connection message is set.
				public void handleException(Exception exception) {
					String errMsg = "Could not get poi with query, ";
					Log.e(TAG, errMsg, exception);
					returnPagingPoiResponse.errorCode = 1;
					returnPagingPoiResponse.pageKey = null;
					returnPagingPoiResponse.errorString = mContext.getString(R.string.error_no_connection);
				}

				// Parsed POIs go straight into the caller's list.
				public void handleResponse(final String response) throws IOException {
					parsePOIs(response, pois, returnPagingPoiResponse);
				}
			});			
			// The caller receives the same object the handler writes into.
			return returnPagingPoiResponse;
		}
		catch (IOException ioe) {
			Log.e(TAG, "Exception setting filters", ioe);
			return null;
		}

	}

	/*********************************************************
	 * Begin Model VIEWS Registration Methods
	 ********************************************************/
	public void registerView(final ChannelView v) {

		// Each registration starts the sensor for that view and registers and starts the channel
		// handler again. Registering the same view twice still leaves one entry in the set.
		synchronized (activeViews) {
			activeViews.add(v);

			mSensorHelper.startSensor(v);
			mSensorHelper.registerLocationListener(channelHandler);
			channelHandler.start();
		}

	}

	/**
	 * Sensors and the handler stop only when the last view leaves: with AR and MAP registered,
	 * removing AR keeps them running and removing MAP stops them.
	 */
	public void unregisterView(final ChannelView v) {
		synchronized (activeViews) {
			activeViews.remove(v);

			int size = activeViews.size();

			if (size == 0) {

				channelHandler.stop();
				mSensorHelper.stopSensor();
				mSensorHelper.unRegisterLocationListener(channelHandler);
			}

		}

	}

	/**
	 * Copies filter values from the query parameters of a URI into each filter's JSON info, which
	 * is the form fetchPOI later reads. channel.filters must not be null.
	 */
	public void setFilters(final Uri data, final Channel channel) {

		int searchBoxCount = 0;
		int customSliderCount = 0;
		for (Filter filter : channel.filters) {

			// Label Filter
			if (filter != Filter.GEO_FILTER && filter != Filter.KEYWORD_FILTER && filter != Filter.RADIUS_FILTER) {
				try {

					JSONObject jsonFilter = filter.info;

					String type = jsonFilter.getString("type");

					if (type.startsWith("SEARCHBOX")) {
						searchBoxCount++;

						// Keys are numbered from 1 here, so the first search box is read from
						// SEARCHBOX_1.
						String key = "SEARCHBOX" + "_" + Integer.toString(searchBoxCount);

						String value = data.getQueryParameter(key);
						if (value != null) {
							jsonFilter.put("value", value);
						}
					}
					else if (type.startsWith("RADIOLIST")) {

						// Every radio-list filter reads the same RADIOLIST parameter.
						String value = data.getQueryParameter("RADIOLIST");
						if (value != null) {
							jsonFilter.put("selectedvalue", value);
						}

					}
					else if (type.startsWith("CUSTOM_SLIDER")) {
						customSliderCount++;

						String key = "CUSTOM_SLIDER" + "_" + Integer.toString(customSliderCount);

						String value = data.getQueryParameter(key);
						if (value != null) {
							jsonFilter.put("value", value);
						}

					}
					else if (type.startsWith("CHECKBOXLIST")) {

						String csv = data.getQueryParameter("CHECKBOXLIST");
						if (csv != null) {
							final JSONArray jsonA = new JSONArray();
							// A value such as "a,b" becomes the array ["a","b"].
							final String[] barr = csv.split(",");

							for (final String s : barr) {
								jsonA.put(s);
							}

							jsonFilter.put("selectedvalues", jsonA);
						}
					}
					else if (type.startsWith("RANGE_SLIDER")) {
						String value = null;

						// Falls back to the radius parameter. A value such as "500" sets
						// channel.scope to 500 and fixes the radius, so fetchPOI then sends it as
						// the radius param.
						value = data.getQueryParameter("RANGE_SLIDER");
						if (value == null) {
							value = data.getQueryParameter("radius");
						}
						if (value != null) {
							final int radius = Integer.parseInt(value);
							channel.scope = radius;
							channel.flexibleRadius = false;

							jsonFilter.put("value", radius);
						}
					}

				}
				catch (final JSONException je) {
					// A JSON error on one filter is logged, and the loop goes on with the next
					// filter.
					Log.e(TAG, "Exception parsing filters", je);
				}
				catch (Exception e) {
					// Other failures, such as a NumberFormatException from a non-numeric radius,
					// are logged the same way and do not stop the loop.
					Log.e(TAG, "Exception setting filters");
				}
			}
		}
	}

	/*********************************************************
	 * End Model Views Registration Methods
	 *********************************************************/

}
