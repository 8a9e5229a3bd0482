/*
 * Gives the app access to the WebView cookie jar. initialize must run before any read: it creates
 * the sync manager and drops expired cookies, and getCookie then returns a URL's cookies.
 */
package com.norvatix.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

public class CookieStore {
	
	private static final String LOG_TAG = "CookieStore";
	
	private static final CookieStore sCookieStore = new CookieStore();
	
	public static CookieStore get() {
		return sCookieStore;
	}
	
	public static void initialize(Context context) { 
		CookieSyncManager.createInstance(context);
		CookieManager.getInstance().removeExpiredCookie();
	}
	
	public String getCookie(String url) {
		return CookieManager.getInstance().getCookie(url);
	}
	
}
