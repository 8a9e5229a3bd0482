/*
 * Preference screen for editing spotlight filters, loaded from filter_preferences. onCreate fills
 * the categories multiple-choice preference with names, ids and icon URLs built in the same order
 * from the category manager's list, so entry i of each array describes the same category. It then
 * looks up the hidden-channels, range and paid preferences by key. The Reset menu item restores
 * defaults. Back finishes the screen and, when the screen was launched with restartARView, brings
 * the AR screen to the front first.
 */
package com.norvatix;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.norvatix.data.category.Category;
import com.norvatix.data.category.CategoryManager;
import com.norvatix.data.spotlight.SpotlightFilters;
import com.norvatix.ui.prefs.HiddenChannelsPreference;
import com.norvatix.ui.prefs.MultipleChoiceListPreference;
import com.norvatix.ui.prefs.SeekBarPreference;
import com.norvatix.util.Util;

import java.util.ArrayList;

/**
 * Menu activity for controlling spotlight filters.
 */
public class SpotlightFiltersActivity extends PreferenceActivity {
	
	private static final String TAG = Util.generateTAG(SpotlightFiltersActivity.class);

	private static final int MENU_RESET = 10;
	
	private MultipleChoiceListPreference mPrefCategories;
	private MultipleChoiceListPreference mPrefTags;
	private SeekBarPreference mPrefRange;
	private CheckBoxPreference mPrefPaid;
	private HiddenChannelsPreference mPrefHiddenChannels;
	private boolean mRestartARView;

	/**
	 * Icons are 72 px on high-density screens and 48 px otherwise; String.valueOf turns a null URL
	 * into "null", so the array always has one entry per category.
	 */
	private String[] icons(final ArrayList<Category> categories) {

		final boolean hd = Util.isHighDensity(this);
		
		final int size = hd ? 72 : 48;
		
		final CategoryManager cm = App.getInstance().getCategoryManager();
		
		final ArrayList<String> out = new ArrayList();
		for (Category category : categories) {
			final String icon = cm.iconURLFor(category.id, size);
			out.add(String.valueOf(icon));
		}
		return out.toArray(new String[0]);
	}
	
	/**
	 * Category ids as strings become the entry values, index-aligned with names and icons.
	 */
	private String[] ids(final ArrayList<Category> categories) {
		final ArrayList<String> out = new ArrayList();
		for (Category item : categories) {
			out.add(String.valueOf(item.id));
		}
		return out.toArray(new String[0]);
	}
	
	private String[] names(final ArrayList<Category> categories) {
		// Coerce category list into ListPreference expected args (titles)
		final ArrayList<String> out = new ArrayList();
		for (Category category : categories) {
			out.add(category.name);
		}
		return out.toArray(new String[0]);
	}
	
	/**
	 * Defaults are: no categories, default tags, no hidden channels, range 0 and paid items shown;
	 * tags are guarded because mPrefTags may be null.
	 */
	private void resetValues() {
		
		// Reset all categories
		mPrefCategories.setValue("");
		// Set 'show all' for tags, when the screen holds a tags preference
		if (mPrefTags != null) {
			mPrefTags.setValue(SpotlightFilters.PREF_DEFAULT_TAGS);
		}
		// Clear all hidden channels
		mPrefHiddenChannels.setValue("");
		// Reset range
		mPrefRange.setValue(0);
		// Show paid items
		mPrefPaid.setChecked(true);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences must be inflated before findPreference; each cast assumes the XML declares
		// that preference type under that key.
		addPreferencesFromResource(R.xml.filter_preferences);

		// Handle categories

		final ArrayList<Category> categories = App.getInstance().getCategoryManager().categoryList();

		mPrefCategories = 
				(MultipleChoiceListPreference) getPreferenceScreen()
				.findPreference("spotlight.filters.categories");
		mPrefCategories.setEntries(names(categories));
		mPrefCategories.setEntryValues(ids(categories));		
		mPrefCategories.setEntriesIcons(icons(categories));			

		// Hide channel screen
		mPrefHiddenChannels = 
				(HiddenChannelsPreference) getPreferenceScreen()
				.findPreference("spotlight.filters.excludechannels");
		
		// Handle range category
		mPrefRange = 
				(SeekBarPreference) getPreferenceScreen()
				.findPreference("spotlight.filters.range");
		
		mPrefPaid = 
				(CheckBoxPreference) getPreferenceScreen()
				.findPreference("spotlight.filters.paid");
		
		// Handle tags
		new FillTagsPref().execute();

		// Was invoked outside the ARView?
		mRestartARView = getIntent().getBooleanExtra("restartARView", false);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	menu.add(0, MENU_RESET, 0, R.string.menu_reset).setIcon(android.R.drawable.ic_menu_revert);
    	return super.onCreateOptionsMenu(menu);
    }

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: the screen finishes and true is returned so default back
		// handling does not run; in landscape the AR intent also carries "fixzorder".
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mRestartARView) {
				final Intent h = new Intent(this, Spotlight3DActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					// Pass this info to the Z-order renderer
					h.putExtra("fixzorder", true);
				}
				startActivity(h);
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	if (MENU_RESET == item.getItemId()) {
    		resetValues();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
	
	class FillTagsPref extends AsyncTask<Void, Void, Void> {

		private FillTagsPref() {
		}

		@Override
		protected Void doInBackground(Void... params) {

			
			return null;
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after doInBackground and leaves the tags preference disabled
			// when it exists and has entries.
			if (mPrefTags != null && mPrefTags.getEntries() != null) {
				mPrefTags.setEnabled(false);
			}
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() {
			if (mPrefTags != null) {
				mPrefTags.setEnabled(false);
			}
			super.onPreExecute();
		}
	}
}
