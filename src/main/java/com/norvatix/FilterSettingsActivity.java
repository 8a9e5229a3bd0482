/*
 * Shows an editing screen for the current channel's filters, builds one input control per
 * non-standard filter from that filter's JSON info, and writes the entered values back into the
 * same JSON on apply. The filterControls array runs parallel to channel.filters: the same index
 * links a filter to its control, and it is null where no control was built. onCreate only fetches
 * the channel manager and handler, onStart reads the intent extras and the channel and builds the
 * UI, and the restore callback may rebuild it from saved per-filter JSON. On apply, the change
 * flags gathered from each control choose between a full POI update, a range-only update or none,
 * and decide whether the bookmark is refreshed.
 */
package com.norvatix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norvatix.data.ImageCache;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.channel.Filter;
import com.norvatix.ui.FilterScrollView;
import com.norvatix.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ScrollListener so that FilterScrollView can report whether there is more content to
 * scroll, which toggles the scroll arrow.
 */
public class FilterSettingsActivity extends Activity implements FilterScrollView.ScrollListener {

	/**
	 * Bundle key for a String array indexed like channel.filters; each entry is a filter's JSON
	 * with the unsaved UI values, or null for skipped filters.
	 */
	private static final String KEY_BUNDLE_FILTERS = "KEY_BUNDLE_FILTERS";
	/**
	 * Bundle key for the channel name, so saved filter values are only applied back to the same
	 * channel.
	 */
	private static final String KEY_BUNDLE_CHANNELNAME = "KEY_BUNDLE_CHANNELNAME";

	private static final String TAG = Util.generateTAG(FilterSettingsActivity.class);
	/**
	 * Current channel instance
	 */
	public Channel channel = null;

	/**
	 * Channel Manager
	 */
	public ChannelManager mChannelManager;

	/**
	 * Channel Handler
	 */
	public ChannelHandler mChannelHandler;

	private ViewGroup filterRoot;

	/**
	 * Set to a new array in each initWithJson call and cleared by hideAll; an entry stays null for
	 * GEO, RADIUS and KEYWORD filters, unknown types, and filters whose JSON failed to parse.
	 */
	private FilterUIControl[] filterControls;
	private FilterScrollView scrollView;
	private ImageView scrollArrow;
	private ImageView channelLogo;
	/**
	 * Builds up over one apply pass; reset to false in onStart so a previous visit's result does
	 * not carry over.
	 */
	private boolean filterChanged;
	private boolean rangeChanged;
	/**
	 * Both flags come from intent extras and are read again on every onStart.
	 */
	private boolean restartARView;
	private boolean shownOnStartup;

	/**
	 * Writes each control's value into the channel's own filter JSON in place, so the changes
	 * persist in the Channel object even before any update runs.
	 */
	public View.OnClickListener saveButtonListener = new View.OnClickListener() {
		public void onClick(View v) {
			Filter[] filters = channel.filters;
			final int len = filters.length;
			for (int f = 0; f < len; f++) {
				// Skip any standard filters, and those whose control could not be built
				if (filters[f] == Filter.GEO_FILTER || filters[f] == Filter.RADIUS_FILTER
						|| filters[f] == Filter.KEYWORD_FILTER || filterControls[f] == null) {
					continue;
				}
				try {
					JSONObject filter = filters[f].info;
					String filterType = filter.getString("type");
					if (filterType.startsWith("SEARCHBOX")) {
						// saveValue is placed before the OR so that it always runs; with the
						// operands reversed, a true filterChanged would skip saving the remaining
						// filters.
						filterChanged = filterControls[f].saveValue(filter) || filterChanged;
					} else if (filterType.startsWith("RADIOLIST")) {
						filterChanged = filterControls[f].saveValue(filter) || filterChanged;
					} else if (filterType.startsWith("CUSTOM_SLIDER")) {
						filterChanged = filterControls[f].saveValue(filter) || filterChanged;
					} else if (filterType.startsWith("CHECKBOXLIST")) {
						filterChanged = filterControls[f].saveValue(filter) || filterChanged;
					} else if (filterType.equals("RANGE_SLIDER")) {
						// Plain assignment rather than OR: rangeChanged reflects only the latest
						// RANGE_SLIDER processed.
						rangeChanged = filterControls[f].saveValue(filter);
						// A checked disable box means automatic range; a change is reported only
						// when flexibleRadius was false before, e.g. false becomes true and
						// reports a change, while true stays true and reports none.
						if (((SliderControl) filterControls[f]).sliderDisabled()) {
							// Only report a range change if the range was
							// previously set
							rangeChanged = !channel.flexibleRadius;
							channel.flexibleRadius = true;
						} else {
							channel.flexibleRadius = false;
							// The slider's value becomes the channel scope, which initWithJson
							// copies back into the filter the next time the screen opens fresh.
							channel.scope = filter.getInt("value");
						}
					} else {
						Util.error(TAG, "Filter type unknown - " + filterType);
					}
				} catch (JSONException jsone) {
					Util.error(TAG, "Exception parsing filters", jsone);
				}
			}
			// Always force an update initially
			if (shownOnStartup) {
				// On startup the update is forced and POI updates are enabled whether or not
				// anything changed; otherwise filter edits force forcePOIUpdate(true) and a
				// range-only edit uses false.
				channel.poiUpdatesEnabled = true;
				mChannelHandler.forcePOIUpdate(true);
			} else if (filterChanged) {
				mChannelHandler.forcePOIUpdate(true);
			} else if (rangeChanged) {
				mChannelHandler.forcePOIUpdate(false);
			}
			// The bookmark is rewritten only when something changed and the channel is bookmarked.
			if ((filterChanged || rangeChanged) && mChannelManager.isBookmarked(channel)) {
				mChannelManager.updateBookmark(channel);
			}
			if (restartARView) {
				// Start up AR Activity again
				Intent i = new Intent(FilterSettingsActivity.this, OneChannel3DActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// In landscape the relaunched 3D activity gets the extra "fixzorder";
				// REORDER_TO_FRONT brings an existing instance forward rather than stacking a new
				// one.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					i.putExtra("fixzorder", true);
				}
				startActivity(i);
			}

			// Hide the soft keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Uses the filter container's window token, since the keyboard may still be open from
			// a search box.
			imm.hideSoftInputFromWindow(filterRoot.getWindowToken(), 0);

			finish();
		}
	};

	public View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View v) {

			// Nothing is saved on cancel, so the channel's filter JSON is left as it was; when
			// shown on startup the AR view is not restarted and the handler's mustShowFilters flag
			// is set instead.
			if (restartARView && !shownOnStartup) {
				Intent i = new Intent(FilterSettingsActivity.this, OneChannel3DActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					i.putExtra("fixzorder", true);
				}
				startActivity(i);
			}
			if (shownOnStartup) {
				mChannelHandler.mustShowFilters = true;
			}

			// Hide the soft keyboard
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(filterRoot.getWindowToken(), 0);

			finish();
		}
	};

	/**
	 * Radio list built from parallel "options" (labels) and "optionids" (ids); the button whose id
	 * equals "selectedvalue" starts checked, and if there is no match, none is checked.
	 */
	class RadioControl implements FilterUIControl {
		private ViewGroup container;
		private TextView radioLabel;
		private RadioGroup radioGroup;
		private String type;
		private int optionsCount;

		public RadioControl(final LayoutInflater inflater, final ViewGroup root,
				final JSONObject filter) throws JSONException {
			container = (ViewGroup) inflater.inflate(R.layout.filter_radio, root, false);
			radioLabel = (TextView) container.findViewById(R.id.filter_radio_label);
			radioGroup = (RadioGroup) container.findViewById(R.id.filter_radio_group);
			type = filter.getString("type");
			radioLabel.setText(filter.getString("label"));
			JSONArray options = filter.getJSONArray("options");
			JSONArray optionids = filter.getJSONArray("optionids");
			String selection = null;
			optionsCount = options.length();
			if (filter.has("selectedvalue")) {
				selection = filter.getString("selectedvalue");
			}
			// optionids must have at least as many entries as options; otherwise getString throws,
			// the constructor fails, and initWithJson leaves this filter without a control.
			for (int j = 0; j < optionsCount; j++) {
				RadioButton rb = new RadioButton(FilterSettingsActivity.this);
				String optionText = options.getString(j);
				String optionid = optionids.getString(j);
				rb.setText(optionText);
				radioGroup.addView(rb);
				if (optionid.equals(selection)) {
					rb.setChecked(true);
				}
			}
		}

		@Override
		public int getHeight() {
			// Height estimate of 48 per option plus 25 for the label, e.g. 3 options give 169.
			return 48 * optionsCount + 25;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public ViewGroup getUI() {
			return container;
		}

		@Override
		public boolean saveValue(JSONObject filter) throws JSONException {
			boolean filterChanged = false;
			JSONArray optionids = filter.getJSONArray("optionids");
			for (int j = 0; j < radioGroup.getChildCount(); j++) {
				View child = radioGroup.getChildAt(j);
				if (child instanceof RadioButton) {
					RadioButton rb = (RadioButton) child;
					if (rb.isChecked()) {
						if (!filter.optString("selectedvalue").equals(optionids.getString(j))) {
							filterChanged = true;
						}
						filter.put("selectedvalue", optionids.getString(j));
						return filterChanged;
					}
				}
			}
			return filterChanged;
		}

	}

	/**
	 * Checkboxes are appended to the same container that holds the label, so the container's
	 * children are not all checkboxes.
	 */
	class CheckboxControl implements FilterUIControl {
		private ViewGroup container;
		private TextView checkboxLabel;
		private String type;
		private int optionsCount;

		public CheckboxControl(final LayoutInflater inflater, final ViewGroup root,
				final JSONObject filter) throws JSONException {
			container = (ViewGroup) inflater.inflate(R.layout.filter_checkbox, root, false);
			checkboxLabel = (TextView) container.findViewById(R.id.filter_checkbox_label);
			type = filter.getString("type");
			checkboxLabel.setText(filter.getString("label"));
			JSONArray options = filter.getJSONArray("options");
			JSONArray optionids = filter.getJSONArray("optionids");
			String selections[] = null;
			optionsCount = options.length();
			if (filter.has("selectedvalues")) {
				JSONArray sel = filter.getJSONArray("selectedvalues");
				selections = new String[sel.length()];
				for (int i = 0; i < selections.length; i++) {
					selections[i] = sel.getString(i);
				}
			}
			for (int j = 0; j < optionsCount; j++) {
				CheckBox cb = new CheckBox(FilterSettingsActivity.this);
				String optionText = options.getString(j);
				String optionid = optionids.getString(j);
				cb.setText(optionText);
				container.addView(cb);
				if (selections != null) {
					// An option starts checked if its id appears anywhere in selectedvalues; ids
					// that match no option are ignored.
					for (int i = 0, len = selections.length; i < len; i++) {
						if (selections[i].equals(optionid)) {
							cb.setChecked(true);
						}
					}
				}
			}
		}

		@Override
		public int getHeight() {
			return 48 * optionsCount + 25;
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public ViewGroup getUI() {
			return container;
		}

		@Override
		public boolean saveValue(JSONObject filter) throws JSONException {
			boolean filterChanged = false;
			JSONArray optionids = filter.getJSONArray("optionids");
			String[] oldSelections = null;
			if (filter.has("selectedvalues")) {
				JSONArray oldSel = filter.getJSONArray("selectedvalues");
				oldSelections = new String[oldSel.length()];
				for (int i = 0, len = oldSelections.length; i < len; i++) {
					oldSelections[i] = oldSel.getString(i);
				}
			} else {
				// With no previous key, an empty array makes "nothing was selected, nothing is
				// checked" compare equal, so no change is reported.
				oldSelections = new String[0];
			}

			ArrayList<String> newSelectionsList = new ArrayList<String>(optionids.length());
			JSONArray newSelections = new JSONArray();
			for (int i = 0, j = 0; i < container.getChildCount(); i++) {
				View child = container.getChildAt(i);
				if (child instanceof CheckBox) {
					CheckBox cb = (CheckBox) child;
					if (cb.isChecked()) {
						newSelectionsList.add(optionids.getString(j));
						newSelections.put(optionids.getString(j));
					}
					j++;
				}
			}
			filter.put("selectedvalues", newSelections);
			// Arrays.equals compares element by element in order, so a stored order such as
			// ["b","a"] differs from the rebuilt ["a","b"].
			if (!Arrays.equals(oldSelections, newSelectionsList.toArray(new String[] {}))) {
				filterChanged = true;
			}
			return filterChanged;
		}

	}

	/**
	 * Maps an integer filter range [minvalue, maxvalue] linearly onto SeekBar progress
	 * 0..getMax(), with an optional checkbox that disables the bar.
	 */
	class SliderControl implements FilterUIControl {
		private TextView sliderLabel;
		private SeekBar sliderBar;
		private TextView sliderText;
		private CheckBox sliderDisable;
		private String type;
		private ViewGroup container;
		/**
		 * Becomes "%d " plus labelUnit when the filter provides a unit, e.g. "%d km" renders 5 as
		 * "5 km".
		 */
		private String sliderTextTemplate = "%d";

		/**
		 * Kept from construction because saveValue and the live label both need them to convert
		 * progress back to a value.
		 */
		private int slider_max;
		private int slider_min;

		public SliderControl(final LayoutInflater inflater, final ViewGroup root,
				final JSONObject filter, final boolean canDisable, final boolean disable,
				final CharSequence disableText) throws JSONException {
			container = (ViewGroup) inflater.inflate(R.layout.filter_slider, root, false);
			sliderLabel = (TextView) container.findViewById(R.id.filter_slider_label);
			sliderBar = (SeekBar) container.findViewById(R.id.filter_slider);
			sliderText = (TextView) container.findViewById(R.id.filter_slider_value);
			sliderBar.setOnSeekBarChangeListener(sliderChanged);
			sliderDisable = (CheckBox) container.findViewById(R.id.filter_slider_disable);
			sliderDisable.setText(disableText);
			// The box still receives the initial disable state when canDisable is false; it is
			// only hidden. The three-argument constructor passes false for both.
			sliderDisable.setChecked(disable);
			if (!canDisable) {
				sliderDisable.setVisibility(View.GONE);
			}
			sliderDisable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					/**
					 * If the slider is disabled, then the new value is simply ignored, so there is no need to update
					 * the UI
					 */
					sliderBar.setEnabled(!isChecked);
				}
			});
			sliderBar.setEnabled(!disable);
			type = filter.getString("type");
			int value;
			sliderLabel.setText(filter.getString("label"));
			slider_max = filter.getInt("maxvalue");
			slider_min = filter.getInt("minvalue");
			value = filter.getInt("value");
			int progress = 0;
			// When max is not above min, progress stays 0, which avoids dividing by zero.
			if (slider_max > slider_min) {
				// Example with getMax() of 100, min 0, max 5000 and value 2500: 2500*100/5000
				// gives progress 50.
				progress = (value - slider_min) * sliderBar.getMax() / (slider_max - slider_min);
			}
			sliderBar.setProgress(progress);
			if (filter.has("labelUnit")) {
				sliderTextTemplate = "%d " + filter.getString("labelUnit");
			}
			if (type.equals("RANGE_SLIDER")) {
				// Range sliders show distance text from Util.getDistanceTextLong; other sliders
				// use the number template.
				sliderText.setText(Util.getDistanceTextLong(value));
			} else {
				sliderText.setText(String.format(sliderTextTemplate, value));
			}
		}

		public SliderControl(final LayoutInflater inflater, final ViewGroup root,
				final JSONObject filter) throws JSONException {
			this(inflater, root, filter, false, false, "");
		}

		@Override
		public String getType() {
			return type;
		}

		@Override
		public int getHeight() {
			return 80;
		}

		@Override
		public View getUI() {
			return container;
		}

		@Override
		public boolean saveValue(JSONObject filter) throws JSONException {
			boolean filterChanged = false;
			// Inverse of the constructor mapping with integer division, so values can round. With
			// getMax() 100, min 0, max 5000 and stored 2537, progress is 50 and this yields 2500,
			// which is reported as a change even if the bar was not moved.
			int value = slider_min + (sliderBar.getProgress() * (slider_max - slider_min) / sliderBar.getMax());
			if (filter.getInt("value") != value) {
				filterChanged = true;
			}
			filter.put("value", value);
			return filterChanged;
		}

		/**
		 * Read by the apply handler only for RANGE_SLIDER filters to choose automatic range.
		 */
		public boolean sliderDisabled() {
			return sliderDisable.isChecked();
		}

		/**
		 * A field initializer runs before the constructor body, so this listener already exists
		 * when the constructor attaches it. It uses the same mapping as saveValue, so the shown
		 * label matches the value that would be saved.
		 */
		private SeekBar.OnSeekBarChangeListener sliderChanged = new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int val = slider_min + ((slider_max - slider_min) * progress / seekBar.getMax());
				if (type.equals("RANGE_SLIDER")) {
					sliderText.setText(Util.getDistanceTextLong(val));
				} else {
					sliderText.setText(String.format(sliderTextTemplate, val));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};

	}

	/**
	 * Single text field prefilled from "value" when present.
	 */
	class SearchBoxControl implements FilterUIControl {
		private TextView searchBoxLabel;
		private EditText searchBox;
		private String type;
		private ViewGroup container;

		public SearchBoxControl(final LayoutInflater inflater, final ViewGroup root,
				final JSONObject filter) throws JSONException {
			container = (ViewGroup) inflater.inflate(R.layout.filter_searchbox, root, false);
			searchBoxLabel = (TextView) container.findViewById(R.id.filter_search_label);
			searchBox = (EditText) container.findViewById(R.id.filter_search_box);
			type = filter.getString("type");
			searchBoxLabel.setText(filter.getString("label"));
			if (filter.has("value")) {
				searchBox.setText(filter.getString("value"));
			}
		}

		public int getHeight() {
			return 75;

		}

		public String getType() {
			return type;
		}

		public ViewGroup getUI() {
			return container;
		}

		/**
		 * isNull is true for a missing key or JSON null, so either case compares as an empty
		 * string; any text difference, including whitespace only, reports a change.
		 */
		public boolean saveValue(JSONObject filter) throws JSONException {
			String oldSearch = "";
			if (!filter.isNull("value")) {
				oldSearch = filter.getString("value");
			}
			String newSearch = searchBox.getText().toString();
			filter.put("value", newSearch);
			return !newSearch.equals(oldSearch);

		}
	}

	/**
	 * Clears the previous build so that rebuilding does not stack duplicate controls; initWithJson
	 * calls it before creating new ones.
	 */
	private void hideAll() {
		filterRoot.removeAllViews();
		filterControls = null;
	}

	/**
	 * Builds the whole screen from the current channel; with a non-null bundle, each saved
	 * per-index JSON replaces that filter's info as the source of the control's values.
	 */
	public void initWithJson(final Bundle savedInstanceState) {
		setContentView(R.layout.filter20);
		TextView filterSettingsTitle = (TextView) findViewById(R.id.filter_settings_title);
		filterSettingsTitle.setText(R.string.filter_settings_title);

		// Banner colours, title and logo all come from the current channel.
		findViewById(R.id.titlebar).setBackgroundColor(channel.bannerBgColor);

		TextView channelTitle = (TextView) findViewById(R.id.channelTitle);
		channelTitle.setTextColor(channel.bannerTxtColor);
		channelTitle.setText(channel.title);

		// Load bitmap resource from cache
		final ImageCache imageCache = ImageCache.getImageCache(this);
		channelLogo = (ImageView) findViewById(R.id.channelLogo);
		// The banner icon is loaded through the image cache by channel name into the logo view.
		imageCache.setChannelImageBitmap(channel.name, "banner_icon.png", channelLogo, null);

		filterRoot = (ViewGroup) findViewById(R.id.filter_root);
		scrollView = (FilterScrollView) findViewById(R.id.settings_scroll);
		scrollArrow = (ImageView) findViewById(R.id.scroll_arrow);

		Button saveButton = (Button) findViewById(R.id.button_save);
		saveButton.setOnClickListener(saveButtonListener);
		saveButton.setText(R.string.apply);
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(cancelButtonListener);

		final Button loginButton = (Button) findViewById(R.id.button_login);
		// The login button appears only when the channel has an auth URL and opens that URL in
		// DetailsViewActivity as a new task.
		if (channel.authURL != null) {
			loginButton.setText(channel.authLabel);
			loginButton.setVisibility(View.VISIBLE);
			loginButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Display details view
					Intent i = new Intent(FilterSettingsActivity.this, DetailsViewActivity.class);
					i.putExtra("UrlToOpen", channel.authURL);
					i.putExtra("Title", "OAuth test");
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
				}
			});
		} else {
			loginButton.setVisibility(View.GONE);
		}

		String[] selectedValueArray = null;
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_BUNDLE_FILTERS)) {
			selectedValueArray = savedInstanceState.getStringArray(KEY_BUNDLE_FILTERS);
			// A length mismatch discards the whole saved array and falls back to the channel's own
			// filter info.
			if (selectedValueArray.length != channel.filters.length) {
				// Bundle filter length doesn't match, must be outdated
				selectedValueArray = null;
			}
		}
		hideAll();
		Filter[] filters = channel.filters;
		int height = 0;
		final int len = filters.length;
		filterControls = new FilterUIControl[len];
		LayoutInflater inflater = this.getLayoutInflater();
		for (int f = 0; f < len; f++) {
			// Skip any standard filters
			if (filters[f] == Filter.GEO_FILTER || filters[f] == Filter.RADIUS_FILTER
					|| filters[f] == Filter.KEYWORD_FILTER) {
				continue;
			}
			try {
				JSONObject filter = filters[f].info;
				// Override with selected value saved in bundle
				if (selectedValueArray != null && selectedValueArray[f] != null) {
					// Entries for standard filters and for those without a control are null in the
					// bundle; those keep the channel's own filter info.
					Util.debug(TAG, "init with" + selectedValueArray[f]);
					filter = new JSONObject(selectedValueArray[f]);
				}
				String filterType = filter.getString("type");
				if (filterType.startsWith("SEARCHBOX")) {
					filterControls[f] = new SearchBoxControl(inflater, filterRoot, filter);
				} else if (filterType.startsWith("RADIOLIST")) {
					filterControls[f] = new RadioControl(inflater, filterRoot, filter);
				} else if (filterType.startsWith("CUSTOM_SLIDER")) {
					filterControls[f] = new SliderControl(inflater, filterRoot, filter);
				} else if (filterType.equals("RANGE_SLIDER")) {
					// On a fresh build the current scope is copied into the filter so the slider
					// starts at the channel's range; a restored build keeps the unsaved slider
					// position.
					if (selectedValueArray == null) {
						// Only get range if not restarting from bundles
						filter.put("value", channel.scope);
					}
					// The auto-range box is shown only when the channel supports a flexible
					// radius, and it starts checked when flexibleRadius is set.
					filterControls[f] = new SliderControl(inflater, filterRoot, filter,
							channel.supportsFlexibleRadius, channel.flexibleRadius,
							getText(R.string.filter_auto_range));
				} else if (filterType.startsWith("CHECKBOXLIST")) {
					filterControls[f] = new CheckboxControl(inflater, filterRoot, filter);
				} else {
					Util.error(TAG, "Filter type unknown - " + filterType);
					// No control is stored for an unknown type; the save loops skip it.
					continue;
				}
				// Reached only when a control was built; the unknown-type branch continues before
				// this point.
				height += filterControls[f].getHeight();
				filterRoot.addView(filterControls[f].getUI());
			} catch (JSONException jsone) {
				// A parse failure leaves this entry null, and the save and state-saving loops then
				// skip it.
				Util.error(TAG, "Exception parsing filters", jsone);
			}
		}
		scrollView.setScrollListener(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mChannelManager = ChannelManager.getChannelManager(this);
		mChannelHandler = mChannelManager.channelHandler;
	}

	/**
	 * Catches back key presses
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back acts like cancel, except that it neither sets mustShowFilters nor hides the
		// keyboard.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (restartARView && !shownOnStartup) {
				Intent i = new Intent(FilterSettingsActivity.this, OneChannel3DActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					i.putExtra("fixzorder", true);
				}
				startActivity(i);
			}
			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_BUNDLE_CHANNELNAME)
				&& savedInstanceState.getString(KEY_BUNDLE_CHANNELNAME).equals(channel.name)) {
			initWithJson(savedInstanceState);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Util.debug(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
		if (channel != null) {
			outState.putString(KEY_BUNDLE_CHANNELNAME, channel.name);
		} else {
			// Without a channel, neither the name nor the filter array is stored, so a later
			// restore finds no channel-name key and leaves the screen as built.
			return;
		}
		Filter[] filters = channel.filters;
		String[] selectedValueArray;
		final int len = filters.length;
		selectedValueArray = new String[len];
		for (int f = 0; f < len; f++) {
			// Skip any standard filters, and those whose control could not be built
			if (filters[f] == Filter.GEO_FILTER || filters[f] == Filter.RADIUS_FILTER
					|| filters[f] == Filter.KEYWORD_FILTER || filterControls[f] == null) {
				continue;
			}
			try {
				JSONObject filter = new JSONObject(filters[f].info.toString());
				String filterType = filter.getString("type");
				if (filterType.startsWith("SEARCHBOX")) {
					filterControls[f].saveValue(filter);
				} else if (filterType.startsWith("RADIOLIST")) {
					filterControls[f].saveValue(filter);
				} else if (filterType.startsWith("CUSTOM_SLIDER")) {
					filterControls[f].saveValue(filter);
				} else if (filterType.startsWith("CHECKBOXLIST")) {
					filterControls[f].saveValue(filter);
				} else if (filterType.equals("RANGE_SLIDER")) {
					filterControls[f].saveValue(filter);
				} else {
					Util.error(TAG, "Filter type unknown - " + filterType);
					continue;
				}
				selectedValueArray[f] = (filter.toString());
			} catch (JSONException jsone) {
				Util.error(TAG, "Exception parsing filters", jsone);
			}
		}
		outState.putStringArray(KEY_BUNDLE_FILTERS, selectedValueArray);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Both extras default to false when absent.
		shownOnStartup = this.getIntent().getBooleanExtra("shownOnStartup", false);
		restartARView = this.getIntent().getBooleanExtra("restartARView", false);
		channel = mChannelHandler.getCurrentChannel();
		// With no current channel there is nothing to edit, so the activity closes without
		// building the UI.
		if (channel == null) {
			finish();
		} else {
			// Draw the filters
			filterChanged = false;
			rangeChanged = false;
			initWithJson(null);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Called by FilterScrollView; shows the arrow only while more content can be scrolled.
	 */
	public void scrollAvailable(boolean scrollAvailable) {
		if (scrollAvailable) {
			scrollArrow.setVisibility(View.VISIBLE);
		} else {
			scrollArrow.setVisibility(View.GONE);
		}
	}

	/**
	 * Contract for one filter's widget. saveValue writes the widget state into the given JSON and
	 * returns true only when the stored value differed.
	 */
	public interface FilterUIControl {
		public String getType();

		public int getHeight();

		/**
		 * Declared as View; the controls return a ViewGroup, which Java accepts as a covariant
		 * return.
		 */
		public View getUI();

		public boolean saveValue(JSONObject filter) throws JSONException;
	}

	public interface OnFilterChangedListener {
		void filterChanged();
	}

}
