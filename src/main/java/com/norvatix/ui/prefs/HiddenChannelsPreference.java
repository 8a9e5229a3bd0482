/*
 * Preference whose persisted string lists hidden channels and whose dialog lets the user unhide
 * them one by one. Each summary refresh calls updateList, which parses the stored string through
 * SpotlightFilterManager and refills the adapter. The dialog shows that adapter in a ListView, and
 * a click removes an item. The remaining items are then joined back into a string and passed to
 * setValue, which persists it and regenerates the summary, rebuilding the list again.
 */
package com.norvatix.ui.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norvatix.App;
import com.norvatix.R;
import com.norvatix.data.category.CategoryManager;
import com.norvatix.data.spotlight.SpotlightFilterManager;
import com.norvatix.data.spotlight.SpotlightFilterManager.ExcludedChannel;

import java.util.ArrayList;

public class HiddenChannelsPreference extends DialogPreference implements OnItemClickListener  {
	private final Context mContext;
	private final String mSummaryEmpty;
	private final String mSummaryOne,mSummaryTwo,mSummaryMore;
	
	private HiddenChannelsAdapter hiddenChannels;

	
	private String mValue;
	
	public HiddenChannelsPreference(Context context) {
		this(context, null);
	}

	public HiddenChannelsPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.multiplyChoiseListPreference);
	}

	public HiddenChannelsPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		hiddenChannels = new HiddenChannelsAdapter(context);
		mSummaryEmpty = context.getResources().getString(R.string.filter_item_hidden_channel_empty);
		mSummaryOne = context.getResources().getString(R.string.filter_item_categories_one);
		mSummaryTwo = context.getResources().getString(R.string.filter_item_categories_two);
		mSummaryMore =  context.getResources().getString(R.string.filter_item_hidden_channel_more);
		
		// The preference is disabled while nothing is stored, so the dialog cannot be opened with
		// an empty list.
		mValue = getPersistedString("");
		setEnabled(!TextUtils.isEmpty(mValue));
		setSummary(_generateSummary());

		
	}
	/**
	 * Fills the %0%, %1% and %n% placeholders from the first adapter items; for example, four
	 * channels give the "more" template with the first two titles and %n% replaced by "2". When
	 * the count is zero or the matching template is null, mSummaryMore is returned with its
	 * placeholders unfilled.
	 */
	private String _generateSummary() {
		String summary;
		
		if(TextUtils.isEmpty(mValue)){
			summary = mSummaryEmpty;
		}else{
			// Repopulates the adapter as a side effect, so items 0 and 1 below reflect the current
			// mValue.
			updateList();
			int length = hiddenChannels.getCount();
			if(length>2 && mSummaryMore!= null){
				
				summary = mSummaryMore;
				
				summary=summary.replace("%0%", hiddenChannels.getItem(0).title);
				
				summary=summary.replace("%1%", hiddenChannels.getItem(1).title);
				
				summary=summary.replaceAll("%n%", Integer.toString(length-2));
			}else if(length==2 && mSummaryTwo!=null){
				summary = mSummaryTwo;
				
				summary=summary.replace("%0%", hiddenChannels.getItem(0).title);
				summary=summary.replace("%1%", hiddenChannels.getItem(1).title);
				
			}
			else if(length==1 && mSummaryOne!=null){
				
				summary = mSummaryOne;
				summary=summary.replace("%0%", hiddenChannels.getItem(0).title);
			}else{
				summary=mSummaryMore;
			}
			
		}
		return summary;
	}
	/**
	 * Clears the adapter first, then adds each parsed channel in the order the filter manager
	 * returns it.
	 */
	private void updateList(){
		SpotlightFilterManager filter = SpotlightFilterManager.getInstance();
		ArrayList<ExcludedChannel> info = filter.getExcludedChannelsInfo(mValue);
		hiddenChannels.clear();
		for(int i=0;i<info.size();i++){
			hiddenChannels.add(info.get(i));
		}
	}
	/**
	 * Serializes each remaining channel to JSON and joins them with commas, e.g. two channels give
	 * "{...},{...}". An empty list stores "".
	 */
	private void updatePreference(){
		if(hiddenChannels.getCount()==0){
			setValue("");
		}else{
			String value = hiddenChannels.getItem(0).toJSON().toString();
			for(int i=1; i<hiddenChannels.getCount();i++)
				value+=","+hiddenChannels.getItem(i).toJSON().toString();
			setValue(value);
		}
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Re-reads the stored string on each bind so that the enabled state and summary follow
		// what is persisted.
		mValue = getPersistedString("");
		setEnabled(!TextUtils.isEmpty(mValue));
		setSummary(_generateSummary());
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	/**
	 * Here which is the clicked row position. Removing the last row closes the dialog, and the
	 * shortened list is persisted in either case.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
		
		hiddenChannels.remove(hiddenChannels.getItem(which));
		if(hiddenChannels.getCount() == 0){
			getDialog().dismiss();
		}
		updatePreference();

		
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		builder.setMessage(R.string.filter_item_hidden_channel_unhide);
		// The list shares the hiddenChannels adapter, so removals made in onItemClick show up
		// immediately in the open dialog.
		ListView list = new ListView(mContext);
		list.setAdapter(hiddenChannels);
		list.setBackgroundColor(Color.WHITE);
		list.setCacheColorHint(Color.WHITE);
		list.setOnItemClickListener(this);
		builder.setView(list).setInverseBackgroundForced(true);

	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		String val;
		// When restoring, the persisted string is used, falling back to the current mValue.
		// Otherwise the XML default is used. Both paths persist through setValue.
		if (restore)
			val = getPersistedString(mValue);
		else
			val = (String) defaultValue;
		setValue(val);
	}

	public void setValue(String value) {
		mValue = value;
		persistString(mValue);
		setSummary(_generateSummary());
	}
	

	
	class HiddenChannelsAdapter extends ArrayAdapter<ExcludedChannel>{
		private LayoutInflater inflater;
		private CategoryManager categories;
		
		public HiddenChannelsAdapter(Context context) {
			// Resource id 0 is passed because getView inflates its own row layout.
			super(context, 0);
			inflater = LayoutInflater.from(context);
			categories = App.getInstance().getCategoryManager();
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			//new view need to be created
			if(convertView == null){
				convertView = inflater.inflate(R.layout.hiddenchannel_list_item, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.channelTitle);
				holder.category = (TextView) convertView.findViewById(R.id.channelCategory);
				convertView.setTag(holder);
				
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();

			holder.title.setText(getItem(position).title);
			// Maps the channel's categoryId to a display name through the app-wide
			// CategoryManager.
			holder.category.setText(categories.getCategoryName(getItem(position).categoryId));
			TextView text = new TextView(getContext());
			text.setText(getItem(position).title);
			
			
			return convertView;
		}

		
	}
	
	class ViewHolder {
		TextView title;
		TextView category; 
	}
}
