/*
 * Turns an ActivityGroup into the owner of a SmartTabHost: every time the content view changes,
 * the host is found and given this group's LocalActivityManager, which then runs the tabs'
 * activities. The current activity is read from that same manager.
 */
package com.norvatix.ui.smartTab;

import android.app.Activity;
import android.app.ActivityGroup;

/**
 * Activity group holding a SmartTabHost, like TabActivity holds a TabHost. The layout set by the
 * subclass must contain the host with the id android:id/tabhost.
 */
public class SmartTabActivity extends ActivityGroup {
	
	private SmartTabHost mTabHost;
	
	/**
	 * Finds the host in the new content and sets it up with the group's activity manager, so the
	 * tabs' activities run inside this group.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		
		// Throws if the layout has no view with this id, or if that view is not a SmartTabHost.
		mTabHost = (SmartTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(getLocalActivityManager());
	}
	
	/**
	 * The activity of the current tab. Same as ActivityGroup's, read straight from the manager
	 * (Robolectric's ActivityGroup shadow answers this from a field of its own).
	 */
	@Override
	public Activity getCurrentActivity() {
		return getLocalActivityManager().getCurrentActivity();
	}
	
	/**
	 * Null until content has been set.
	 */
	public SmartTabHost getTabHost() {
		return mTabHost;
	}
}
