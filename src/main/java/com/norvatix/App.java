/*
 * Application object that the rest of the app reaches through the static getInstance, set in the
 * constructor before onCreate runs. onCreate prepares shared helpers in a fixed order: cookie
 * store, URI helper, cancelling pending downloads, spotlight, then turning events on. Managers are
 * handed out through accessors: the category manager is created lazily and kept here, while image
 * cache, channel manager and sensor helper come from their own static factories. A language change
 * saves the preference and refreshes categories, and initPreferences can turn events off before it
 * reloads channel preferences.
 */
package com.norvatix;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.norvatix.data.DownloadManager;
import com.norvatix.data.ImageCache;
import com.norvatix.data.category.CategoryManager;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.event.EventsManager;
import com.norvatix.data.spotlight.SpotlightManager;
import com.norvatix.data.user.UserManager;
import com.norvatix.util.CookieStore;
import com.norvatix.util.SensorHelper;
import com.norvatix.util.UriHelper;
import com.norvatix.util.Util;

public class App extends Application {

	private static final String TAG = Util.generateTAG(App.class);
	/**
	 * Set in the constructor, so code without a Context, such as
	 * CategoriesListActivity.RefreshTask, can reach the Application through getInstance.
	 */
	private static App instance;
	
	private CategoryManager mCategoryManager;

	private boolean mIsInitialized = false;
	
	public App() {
		
		instance = this;
	
	}
	
	public static App getInstance() {
		
		return instance;
	
	}
	
	public CategoryManager getCategoryManager() {
		
		// Created on first request and then reused, so every later caller, including
		// onLanguageChanged, works with the same CategoryManager.
		if ( mCategoryManager == null )
			mCategoryManager = new CategoryManager( this );
		
		return mCategoryManager;
	
	}	
	
	public ImageCache getImageCache() {
		return ImageCache.getImageCache( this );
	}

	public ChannelManager getChannelManager() {
		return ChannelManager.getChannelManager( this );
	}

	public SensorHelper getSensorHelper() {
		return SensorHelper.getInstance( this );
	}

	/**
	 * Reloads the channel preferences. Only a developer with a fixed location set turns
	 * events off.
	 */
	public void initPreferences() {
		UserManager userManager = new UserManager( this );
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		boolean isDeveloper = userManager.isDeveloper();

        // Non-developers skip the fixed-location check, so their events keep whatever active state
        // they already had.
        if (isDeveloper) {
            boolean locationFixed = preferences.getBoolean("prefs.location.fixed", false);

            EventsManager eventsManager = EventsManager.getInstance();

            if (locationFixed) {
                eventsManager.setActive(false);
            }
        }

        // Channel preferences are reloaded in every case, after any change to events.
        getChannelManager().loadPreferences();
    }

	@Override
	public void onCreate() {
		super.onCreate();
				
		Util.debug( TAG, "<<<<<<<<<<<<<<<<<<<<<<<<< NorvaTix Appication Started >>>>>>>>>>>>>>>>>>>>>>>>>" );
		
		// Initialize Cookie Store
		CookieStore.initialize( this );
		
		// Initialize UriHelper
		UriHelper.initialize( this );
		
		// Downloads left in the shared DownloadManager are cancelled before the remaining startup
		// steps.
		DownloadManager.getInstance().cancelAll();
		
		// Initialize Spotlight
		SpotlightManager.initialize( this );

		// Usage events are reported by default; made here so its handler runs on the main thread
		EventsManager.getInstance().setActive( true );

		Util.debug( TAG, "<<<<<<<<<<<<<<<<<<<<<<<<< NorvaTix Appication Initialized >>>>>>>>>>>>>>>>>>>>>>>>>" );
		
		// Set only after every step above has returned; if one throws, it stays false.
		mIsInitialized = true;
		
	}
	
	public void onLanguageChanged( String language ) {
		
		Util.debug( TAG, "========================= App.onLanguageChanged(" + language + ") =========================" );
		
		// A null language is ignored.
		if ( language == null )
			return;

		//
		// Save preference
		//

		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences( this ).edit();

		preferencesEditor.putString( "prefs.location.language", language );

		// commit writes synchronously and returns before the category refresh below starts.
		preferencesEditor.commit();

		//
		// Re-load data
		//
		
		getCategoryManager().refresh();

	}
	
	@Override
	public void onTerminate() {

		Util.debug( TAG, "<<<<<<<<<<<<<<<<<<<<<<<<< NorvaTix Appication Closed >>>>>>>>>>>>>>>>>>>>>>>>>" );

		super.onTerminate();
	
	}
	
}
