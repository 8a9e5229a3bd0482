/*
 * String constants used as names for stored settings, plus three fixed phrases for the
 * auto-trigger choice. The interface declares nothing but constants, so code refers to them by
 * name.
 */
package com.norvatix.data;

/**
 * Norvatix User Preferences
 */
public interface NorvatixPreferences {
	
	// Main shortcut identifier
	public static final String SHORTCUT_BASE = "shortcut.0";
	// Version checking
	public static final String PREFS_LAST_VERSION_CHECKED_KEY = "version.last.checked";
	// Terms and conditions
	public static final String PREFS_TERMS_ACCEPTED  = "PREFS_TERMS_ACCEPTED";
	public static final String PREFS_TERMS_31_ACCEPTED = "PREFS_TERMS_31_ACCEPTED";
	public static final String PREFS_BOOKMARKS_INITIALIZED = "PREFS_BOOKMARKS_INITIALIZED";
	/**
	 * The constant names and the strings differ in word order: PREFS_FAVORITES_UPDATE_TIME is
	 * "PREFS_UPDATE_TIME_FAVORITES", so search by the string when tracing stored data.
	 */
	public static final String PREFS_FAVORITES_UPDATE_TIME = "PREFS_UPDATE_TIME_FAVORITES";
	public static final String PREFS_FEATURED_UPDATE_TIME = "PREFS_UPDATE_TIME_FEATURED";

	// Distance units
	public static final String PREFS_DISTANCE_UNIT_KEY = "prefs.distance.units"; 
		
	/**
	 * The trailing dot marks a prefix: a full key is made by appending text to it, so one entry
	 * can exist per appended suffix.
	 */
	public static final String PREFS_AUTO_TRIGGER_KEY_PREFIX = "prefs.autotriggers.";

	// AUTO TRIGGER
	public static final String AUTO_TRIGGER_ALWAYS_LAUNCH = "LAUNCH WITHOUT ASKING";
	/**
	 * Unlike the dotted keys around them, these three are spaced phrases, and each one differs
	 * from the other two.
	 */
	public static final String AUTO_TRIGGER_ALWAYS_ASK    = "ALWAYS ASK";
	public static final String AUTO_TRIGGER_NEVER_LAUNCH  = "NEVER LAUNCH";
	
	public static final String PREFS_VIEW_DEFAULT					= "prefs.view.default";
	
	// Cache size
    public static final String PREFS_CACHE_SIZE = "prefs.cache.size";
    
    // Hide grid lines
    public static final String PREFS_HIDE_GRID = "prefs.grid.hide";

	// USER
	public static final String PREFS_USER_PASSWORD    = "settings.user.password";
	/**
	 * The user entries here and the payment provider share the "settings." namespace, while the
	 * other entries use "prefs."; the two namespaces keep separate keys.
	 */
	public static final String PREFS_USER_EMAIL       = "settings.user.email";
	public static final String PREFS_USER_OTHERPHONE  = "settings.user.otherphone";
	public static final String PREFS_USER_USERNAME    = "settings.user.username";
	public static final String PREFS_USER_LOGINTOKEN  = "settings.user.logintoken";
	public static final String PREFS_USER_REMINDTOLOGIN   = "settings.user.remindtologin";
	public static final String PREFS_USE_FIXED_LOCATION_KEY   = "prefs.location.fixed";
	/**
	 * The language, country, latitude and longitude entries all sit under "prefs.location.", but
	 * the test server entry uses "prefs.developer.".
	 */
	public static final String PREFS_LANGUAGE_KEY             = "prefs.location.language";
	public static final String PREFS_DEVL_COUNTRY_KEY             = "prefs.location.countrycode";
	public static final String PREFS_DEVL_TESTSERVER_KEY             = "prefs.developer.testserver";
	public static final String PREFS_DEVL_LATITUDE_KEY             = "prefs.location.lat";
	public static final String PREFS_DEVL_LONGITUDE_KEY             = "prefs.location.lon";
	public static final String PREFS_LAST_CATEGORIES_UPDATE_KEY 	= "prefs.last.categories.update";
	public static final String PREFS_SCREENSHOT_NOCAMERA_KEY              = "prefs.screenshot.nocamera";
	public static final String PREFS_PAYMENT_PROVIDER						= "settings.payments.provider";
	
	/**
	 * These last two strings carry neither the "prefs." nor the "settings." namespace.
	 */
	public static final String CATEGORIES_BASE_URL                        = "categories.base.url";
	

	public static final String RESTORE_POINT_CHANNEL_NAME = "restorepoint.channelname";

}
