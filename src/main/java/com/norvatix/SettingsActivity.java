/*
 * Shows the app's preference screen and keeps each preference's summary in step with the stored
 * value. onCreate loads the user preference XML, plus the developer XML when UserManager reports a
 * developer, then caches the preferences it summarises and calls updateValues once. While the
 * activity is resumed it listens for preference changes, reloads the App-wide cached preferences
 * and refreshes the summaries. onStart reads the "restartARView" extra, and the Back key uses it
 * to reopen the matching AR activity before this screen closes.
 */
package com.norvatix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.norvatix.data.user.UserManager;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Any of these can stay null when its key is not in the loaded XML, so updateValues checks
	 * each one before use.
	 */
	private ListPreference mPrefUnit;
	private ListPreference mPrefViewDefault;
	private ListPreference mPrefCountry;
	private Preference mPrefLat;
	private Preference mPrefLon;

	private SharedPreferences mPreferences;
	/**
	 * Zero means no AR view is reopened on Back; other values are matched against the
	 * Norvatix3DActivity restart constants.
	 */
	private int restartARView;

	/**
	 * Maps a stored value to the display text at the same index of the entries array, e.g. a match
	 * at entry value 1 returns entry 1. Returns null when nothing matches, which leaves the
	 * summary empty.
	 */
	private CharSequence getValueString(ListPreference pref, String val)
	{
		CharSequence[] values = pref.getEntryValues();
		for (int idx = 0; idx < values.length; idx++)
		{
			if (values[idx].toString().equals(val))
				return pref.getEntries()[idx];
		}
		return null;
	}

	private void updateValues()
	{
		if (mPrefUnit != null)
			mPrefUnit.setSummary(getValueString(mPrefUnit, mPreferences.getString("prefs.distance.units", "METRIC")));
		if (mPrefViewDefault != null)
			mPrefViewDefault.setSummary(getValueString(mPrefViewDefault, mPreferences.getString("prefs.view.default", "AR")));
		if (mPrefLat != null)
			mPrefLat.setSummary(mPreferences.getString("prefs.location.lat", ""));
		if (mPrefLon != null)
			mPrefLon.setSummary(mPreferences.getString("prefs.location.lon", ""));
		if (mPrefCountry != null)
			mPrefCountry.setSummary(getValueString(mPrefCountry, mPreferences.getString("prefs.location.countrycode", "AUTO")));
		
		// Each of these suffixes forms a "prefs.autotriggers." key that must exist in the loaded
		// XML, since the cast result below is used without a null check.
		String autostarts[] = {
				"tel",
				"sms",
				"mailto",
				"http",
				"audio",
				"video"
		};
		
		for (String autostart : autostarts) {
			String prefKey = "prefs.autotriggers."+autostart;
			ListPreference pref = (ListPreference)getPreferenceScreen().findPreference(prefKey);
			// The default is set here as well as passed to getString, so an unset key shows
			// "ALWAYS ASK" in both the summary and the list.
			pref.setDefaultValue("ALWAYS ASK");
			String prefValue = mPreferences.getString(prefKey, "ALWAYS ASK");
			pref.setSummary(getValueString(pref, prefValue));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		addPreferencesFromResource(R.xml.user_preferences);
    	
		// developer-only preferences
		UserManager usr = new UserManager(this);
		// Developer-only preferences are appended to the same screen, so findPreference below also
		// sees their keys.
		if (usr.isDeveloper()) {
			addPreferencesFromResource(R.xml.developer_preferences);
		}
		
		
		mPrefUnit = (ListPreference) this.getPreferenceScreen().findPreference("prefs.distance.units");		
		mPrefViewDefault = (ListPreference) this.getPreferenceScreen().findPreference("prefs.view.default");			
		mPrefLat = this.getPreferenceScreen().findPreference("prefs.location.lat");			
		mPrefLon = this.getPreferenceScreen().findPreference("prefs.location.lon");			
		mPrefCountry = (ListPreference) this.getPreferenceScreen().findPreference("prefs.location.countrycode");		

		updateValues();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{

		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Back always closes this screen; an AR activity is started first only when an AR
				// restart code was passed in.
				if (restartARView != 0)
				{
					Intent i = new Intent("com.norvatix.OPEN_MAP");
					switch (restartARView)
					{
						case Norvatix3DActivity.RESTART_ONE_CHANNEL_AR_VIEW:
							i.setClass(this, OneChannel3DActivity.class);
							break;
						case Norvatix3DActivity.RESTART_SPOTLIGHT_AR_VIEW:
							i.setClass(this, Spotlight3DActivity.class);							
							break;
						// An unknown code leaves the intent without a class, so it is resolved
						// from its action alone.
						default:
							break;
					}

					Configuration conf = getResources().getConfiguration();
					if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE)
						i.putExtra("fixzorder", true);

					startActivity(i);
				}
				finish();
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Paired with the registration in onResume, so changes are only handled while the screen
		// is in the foreground.
		mPreferences.unregisterOnSharedPreferenceChangeListener(this);
		
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Set up a listener whenever a key changes
		mPreferences.registerOnSharedPreferenceChangeListener(this);
	
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		Intent intent = getIntent();
		restartARView = intent.getIntExtra("restartARView", 0);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// Reload the cached application preferences
		App.getInstance().initPreferences();		
		updateValues();
	}
}
