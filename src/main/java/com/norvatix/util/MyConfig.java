/*
 * Holds app-wide settings: fixed flags, server hosts, ports and paths, plus device-dependent flags
 * computed from Build values when the class loads. The computed flags are static finals, so their
 * checks run once, in the order written, and the results hold for the life of the process. The
 * check methods stay public and return a fresh answer when called again.
 */
package com.norvatix.util;

import android.os.Build;

public class MyConfig {
	
	public static final boolean DEBUG = false;
	
	
	public static final boolean OPENGL_MEASURE = false;
	public static final boolean OPENGL_NOBLEND = true;
	
	public static final boolean USE_FIXED_COUNTRY = false;
	public static final boolean USE_FIXED_LOCATION = false;
	public static final boolean USE_FIXED_PHONEID = false;
	public static final boolean USE_OAUTH = false;
	
	public static final String INDEX_HOST = "mobile.example";
	public static final int INDEX_PORT = 5984;
	
	public static final String CHANNEL_HOST = "channels.example";
	public static final int CHANNEL_PORT = 80;
	
	public static final String RESOURCES_HOST = "mobile.example";
	public static final int RESOURCES_PORT = 5984;
	
	public static final String UPDATE_HOST = "mobile.example";
	public static final String UPDATE_URL = "/update/android/";
	
	public static final String OAUTH_KEY = "YOUR_OAUTH_KEY";
	public static final String OAUTH_SECRET = "YOUR_OAUTH_SECRET";
	
	public static final String POIS_URL = "/PhoneGetIndex";
	
	public static final String SPOTLIGHT_DEFAULT_IMAGE_URL = "http://www.bus.qut.edu.au/lists/userfiles/image/spotlight(1).jpg";
	
	public static final String VERSION = "0.9";
	public static final String VERSION_STRING = VERSION;
	public static final boolean SKIP_UPDATE = false;
	
	public static final long LIST_REFRESH_INTERVAL = 3600000;
	
	public static final int SPOTLIGHT_ITEMS_CLEAN_UP_LIMIT = 30;
	
	// NORVATIX
	public static final String SEN_BACKAPP = "http://mobile.example/media/getbacktoapp.html";
	public static final String SEN_SCHEMA_URL = "http://mobile.example/open/";
	
	public static final int SSL_PORT = 443;

	// Decide whether we have Android SDK 5 available (2.0+)
	public static final boolean SDK5Plus = getSdkVersion() >= 5;
	
	/**
	 * Lighting is turned off for the models listed in checkForGalaxy and on for every other
	 * device.
	 */
	public static final boolean OPENGL_LIGHTING = !checkForGalaxy();
	
	public static final boolean FORCE_LANDSCAPE = checkForLg();
	
	public static final boolean OPENGL_SCREENSHOT_SWAPCOLORS = checkForDroid();
	
	/**
	 * True whenever the SDK level is 5 or higher, the same test as SDK5Plus.
	 */
	public static final boolean FIX_ZORDER = checkForBrokenZOrder();
	
	public static final boolean checkForBrokenZOrder(){
		return getSdkVersion() >= 5;
	}
	
	public static final boolean checkForDroid(){
		return "Milestone".equals(Build.MODEL) || "Droid".equals(Build.MODEL);
	}
	
	/**
	 * The model is lower-cased first, so the match ignores case but must equal a whole listed
	 * name.
	 */
	public static final boolean checkForGalaxy(){
		String lowerCaseModel = Build.MODEL.toLowerCase();
		return "galaxy".equals(lowerCaseModel) ||
			"gt-i7500".equals(lowerCaseModel) ||
			"gt-i5700".equals(lowerCaseModel) ||
			    "gt-i9008".equals(lowerCaseModel) ||
			"spica".equals(lowerCaseModel);
	}
	
	public static final boolean checkForOphone(){
		String lowerCaseModel = Build.MODEL.toLowerCase();
		return "omap_ss".equals(lowerCaseModel);
	}
	
	public static final boolean checkForLg(){
		String model = Build.MODEL;
		if ( model == null) return false;
		
		// Matches by prefix, so any model name beginning with either string counts, and a null
		// model gives false.
		return model.startsWith("LG GW620") || model.startsWith("LG KH5200"); 
	}
	
	public static final int getSdkVersion() {
		
		try {
			// Build.VERSION.SDK is a string. If it does not parse as an integer, the level is
			// taken as 1, which makes every check for 5 or higher false.
			return Integer.parseInt(Build.VERSION.SDK);
		}
		catch (NumberFormatException e) {
			return 1;
		}
	}
	
}
