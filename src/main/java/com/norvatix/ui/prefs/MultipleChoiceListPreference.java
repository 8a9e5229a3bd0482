/*
 * A dialog preference that lets the user tick any number of rows and stores the ticked values as
 * one comma-joined string. The setters put a select-all row at index 0 (value "0", no icon) in
 * front of the entries, values and icons, so these arrays and mChecked share one indexing. mValue
 * is the stored form and mChecked the working form: _refreshChecks parses the string into flags,
 * clicks in the dialog change only the flags, and updateValue joins them back when the dialog is
 * confirmed. Each setValue call persists the string and rebuilds the summary from templates read
 * in the constructor.
 */
package com.norvatix.ui.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.data.ImageCache;
import com.norvatix.util.Util;

public class MultipleChoiceListPreference extends DialogPreference
{
	private static final String TAG = Util.generateTAG(MultipleChoiceListPreference.class);

	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;
	private CharSequence[] mEntryIconUrls;

	/**
	 * One flag per row of mEntryValues, row 0 included; allocated by setEntryValues, so it stays
	 * null until that runs.
	 */
	private boolean mChecked[];
	
	private String mValue;
	/**
	 * Summary templates: %0% and %1% are replaced by the first two selected entry names and %n% by
	 * the number of further selections.
	 */
	private String mSummaryEmpty;
	private String mSummaryOne;
	private String mSummaryTwo;
	private String mSummaryMore;
	private String mSummaryAll;

	
	public MultipleChoiceListPreference(Context context) 
	{
		this(context, null);
	}

	public MultipleChoiceListPreference(Context context, AttributeSet attrs) 
	{
		this(context, attrs, R.attr.multiplyChoiseListPreference);
	}

	public MultipleChoiceListPreference(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		// Reads the five summary templates from the styled attributes; the TypedArray must be
		// recycled once they are copied out.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiplyChoiseListPreference, defStyle, 0);

		mSummaryEmpty = a.getString(R.styleable.MultiplyChoiseListPreference_summaryEmpty);
		mSummaryOne = a.getString(R.styleable.MultiplyChoiseListPreference_summaryOne);
		mSummaryTwo = a.getString(R.styleable.MultiplyChoiseListPreference_summaryTwo);
		mSummaryMore = a.getString(R.styleable.MultiplyChoiseListPreference_summaryMore);
		mSummaryAll = a.getString(R.styleable.MultiplyChoiseListPreference_summaryAll);
		
		a.recycle();
	}

    private String _generateSummary()
    {
		String result;

		// An empty value or missing arrays yield the empty-summary text, which also covers a
		// preference that has no entry values yet.
		if (TextUtils.isEmpty(mValue) || mChecked==null || mEntryValues == null || mEntries == null)
		{
			result = mSummaryEmpty;
		}
		else if (mSummaryOne==null)
		{
			result = null;
		}
		else
		{
			// The count includes row 0. Example: value "3,7" with values ["0","3","5","7"] checks
			// rows 1 and 3, so the count is 2 and mSummaryTwo gets entries[1] and entries[3].
			final int count = _getCount();
			// A checked select-all row takes precedence over any count.
			if (mChecked[0] && mSummaryAll!=null)
			{
				result = mSummaryAll;
			}
			else if (count>2 && mSummaryMore!=null)
			{
				result = mSummaryMore;
				
				final String[] names = _getSelectedList();
				result = result.replace("%0%",names[0]);
				result = result.replace("%1%",names[1]);
				// With four rows checked, the first two are named and %n% becomes 2.
				result = result.replaceAll("%n%", Integer.toString(count-2));
			}
			else if (count==2 && mSummaryTwo!=null)
			{
				result = mSummaryTwo;

				final String[] names = _getSelectedList();
				result = result.replace("%0%",names[0]);
				result = result.replace("%1%",names[1]);
			}
			else if (count==1 && mSummaryOne!=null)
			{
				result = mSummaryOne;

				final String[] names = _getSelectedList();
				result = result.replace("%0%",names[0]);
			}
			else
			{
				// Reached when the count has no matching template, or when the value is non-empty
				// but no row matched; the template is then returned without substitution.
				result = mSummaryMore;
			}
		}
			
		return result;
    }
    
    private int _getCount()
    {
    	int result = 0;
		for (int i=0; i<mChecked.length; i++)
		{
			if (mChecked[i]) 
			{
				result++;
			}
		}
		return result;
    }

    /**
     * Returns the display names of the checked rows in row order, or null when nothing is checked.
     */
    private String[] _getSelectedList()
    {
		final String[] result;

		final int count = _getCount();
		if (count!=0)
		{
			int position = 0;
			result = new String[count];
			for (int i=0; i<mEntryValues.length; i++)
			{
				if (mChecked[i]) 
				{
					result[position] = mEntries[i].toString();
					// Stops scanning once every checked row has been copied.
					if (++position==count)
					{
						break;
					}
				}
			}
		}
		else
		{
			result = null;
		}

		return result;
    }

	/**
	 * Parses the comma-joined mValue into mChecked. An entry is checked if it is the whole value,
	 * or the first, a middle or the last item of the list; every other row is unchecked. A null
	 * value unchecks every row.
	 */
	private void _refreshChecks()
	{
		boolean none;

		if (mValue == null)
		{
			none = true;
		}
		else
		{
			none = false;
		}

		final int count = mEntryValues.length;
		for (int i=0; i<count; i++)
		{
			if (!none)
			{
				// An exact match means the value holds a single item, so setting none leaves every
				// later row unchecked.
				if (mValue.equals(mEntryValues[i]))
				{
					mChecked[i] = true;
					none = true;
				}
				else if (mValue.contains(","+mEntryValues[i]+","))
				{
					mChecked[i] = true;
				}
				else if (mValue.startsWith(mEntryValues[i]+","))
				{
					mChecked[i] = true;
				}
				else if (mValue.endsWith(","+mEntryValues[i]))
				{
					mChecked[i] = true;
				}
				else
				{
					mChecked[i] = false;
				}
			}
			else
			{
				mChecked[i] = false;
			}
		}
	}
	
	/**
	 * Builds the dialog's list. Each row reads its check state from mChecked, and both click paths
	 * below write back to mChecked and mirror the change into the ListView's own checked state.
	 */
	private View createListView()
	{
		final Context context = getContext();
		final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ImageCache imageCache = ImageCache.getImageCache(context.getApplicationContext());
		final int iconSize;
		{
			// Dense screens ask the image cache for 72-pixel icons, others for 48.
			if (Util.isHighDensity(context))
			{
				iconSize = 72;
			}
			else
			{
				iconSize = 48;
			}
		}

		final ListView listView = new ListView(context);

		listView.setBackgroundResource(android.R.color.white);
	    // A zero cache color hint makes the list draw its white background while scrolling.
	    listView.setCacheColorHint(0);
	    
	    //setup adapter
		final ListAdapter adapter = new ArrayAdapter<CharSequence>(context, R.layout.dialog_multichoice_icon_item, R.id.text, mEntries) 
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				final ViewHolder holder;
				if (convertView != null)
				{
					// Recycled rows carry their ViewHolder in the tag, so findViewById only runs
					// when a row is first inflated.
					holder = (ViewHolder) convertView.getTag();
				}
				else
				{
					convertView = layoutInflater.inflate(R.layout.dialog_multichoice_icon_item, null);

					holder = new ViewHolder();
					holder.imageBox = convertView.findViewById(R.id.imageBox);
					holder.image = (ImageView) convertView.findViewById(R.id.image);
					holder.throbber = (ProgressBar) convertView.findViewById(R.id.throbber);
					holder.title = (TextView) convertView.findViewById(R.id.text);
					holder.check = (CheckBox) convertView.findViewById(R.id.check);

					convertView.setTag(holder);
				}

				// A new listener is attached on every bind because a recycled view may now show a
				// different position.
				holder.check.setOnClickListener(new CheckWrapper(position,listView));
				
				holder.title.setText(mEntries[position]);
				
				// getView indexes mEntryIconUrls, so setEntriesIcons must have been called before
				// the dialog opens.
				if (!TextUtils.isEmpty(mEntryIconUrls[position]))
				{
					// The entry value is passed to the image cache as an int, so any row with an
					// icon URL needs a value that Integer.parseInt accepts, or a
					// NumberFormatException is thrown.
					imageCache.setCategoryImageBitmap(mEntryIconUrls[position].toString(),Integer.parseInt(mEntryValues[position].toString()),iconSize,holder.image,holder.throbber);
					holder.imageBox.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.imageBox.setVisibility(View.GONE);
				}

				holder.check.setChecked(mChecked[position]);
			
				return convertView;
			}

			class ViewHolder
			{
				View imageBox;
				ImageView image;
				ProgressBar throbber;
				TextView title;
				CheckBox check;
			}
			
			class CheckWrapper implements android.view.View.OnClickListener
			{
				private final ListView listView;
			    private int mPosition;

			    public CheckWrapper(final int position, final ListView view) 
			    { 
			    	listView = view;
			    	mPosition = position; 
			    }

				@Override
				public void onClick(View v) 
				{
					final boolean checked;
					if (mChecked[mPosition])
					{
						checked = false;
					}
					else
					{
						checked = true;
					}
					
					mChecked[mPosition] = checked;

					// the first entry toggles all others
					if (mPosition==0)
					{
						for (int i=1; i<mChecked.length; i++)
						{
							mChecked[i] = checked;
							listView.setItemChecked(i,checked);
						}
					}
					else if (!checked)
					{
						mChecked[0] = false;
						listView.setItemChecked(0,false);
					}
				}
			}
		};
		
		listView.setAdapter(adapter);
	    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    
	    // Same toggle rules as CheckWrapper, applied when the row itself rather than its checkbox
	    // is clicked.
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View v, final int position, long id) 
	    	{
				final boolean checked;
				if (mChecked[position])
				{
					checked = false;
				}
				else
				{
					checked = true;
				}
				
				mChecked[position] = checked;
				
	    		if (position==0)
	    		{
					for (int i=1; i<mChecked.length; i++)
					{
						mChecked[i] = checked;
						listView.setItemChecked(i,checked);
					}
	    		}
	    		else if (!checked)
				{
	    			mChecked[0] = false;
					listView.setItemChecked(0,false);
				}
	    	} 
	    });

	    return listView;
	}

	/**
	 * Joins the values of the checked rows with commas in row order, e.g. flags
	 * [true,true,false,true] over ["0","3","5","7"] give "0,3,7", then stores that through
	 * setValue.
	 */
	private void updateValue()
	{
      	if (mEntryValues != null && mEntries != null)
      	{
			final StringBuilder builder = new StringBuilder();

			final int count = mEntryValues.length;
			for (int i=0; i<count; i++)
			{
				if (mChecked[i])
				{
					if (builder.length()!=0)
					{
	          			builder.append(",");
					}
	          			
	          		builder.append(mEntryValues[i]);
	          	}
			}
			setValue(builder.toString());
      	}
	}
	
	/**
	 * Returns the array with the select-all row at index 0, not the array passed to setEntries.
	 */
	public CharSequence[] getEntries() 
	{
		return mEntries;
	}

	public CharSequence[] getEntryValues() 
	{
		return mEntryValues;
	}

	public String getValue() 
	{
		return mValue;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) 
	{
		// Only a confirmed dialog writes back; after a cancel mChecked still holds the edits, and
		// _refreshChecks rebuilds it from mValue before the next dialog.
		super.onDialogClosed(positiveResult);
		
		if (positiveResult)
		{
			updateValue();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) 
	{
		return a.getString(index);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
      	super.onPrepareDialogBuilder(builder);

		// Icons are not checked here; the list's getView reads them.
		if (mEntries == null || mEntryValues == null || mChecked == null) 
		{
			throw new IllegalStateException("MultiChoiseListPreference requires an entries array and an entryValues array.");
		}

		// Rebuilds the flags from the stored value so the dialog opens on the saved state, not on
		// edits from a cancelled earlier dialog.
		_refreshChecks();
					
		final View view = createListView();
		builder.setView(view).setInverseBackgroundForced(true);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) 
	{
		// Only an exact SavedState instance carries our value; anything else goes to the
		// superclass as is.
		if (state == null || !state.getClass().equals(SavedState.class)) 
		{
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
      
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// Restoring goes through setValue, which also persists the value and refreshes the checks
		// and summary.
		setValue(myState.value);
	}

	@Override
	protected Parcelable onSaveInstanceState() 
	{
		final Parcelable superState = super.onSaveInstanceState();
		// A persistent preference gets its value back from storage, so only a non-persistent one
		// stores its value in the instance state.
		if (isPersistent()) 
		{
			// No need to save instance state since it's persistent
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.value = getValue();
		
		return myState;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		// When restoring, the current mValue is the fallback if nothing was persisted.
		setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);
	}

	public void setEntries(int entriesResId) 
	{
		setEntries(getContext().getResources().getTextArray(entriesResId));
	}

	/**
	 * Sets the human-readable entries to be shown in the list. This will be
	 * shown in subsequent dialogs.
	 * 
	 * @param entries The entries.
	 */
	public void setEntries(CharSequence[] entries) 
	{
		// Every index shifts by one to make room for the select-all row.
		mEntries = new CharSequence[entries.length+1];

		mEntries[0] = "[" + getContext().getResources().getString(R.string.filter_select_all) + "]";
		for (int i=0; i<entries.length; i++)
		{
			mEntries[i+1] = entries[i];
		}
	}

	public void setEntriesIcons(CharSequence[] icons)
	{
		// Row 0 gets no icon, so the list hides its image box.
		mEntryIconUrls = new CharSequence[icons.length+1];

		mEntryIconUrls[0] = null;
		for (int i=0; i<icons.length; i++)
		{
			mEntryIconUrls[i+1] = icons[i];
		}
	}
	
	public void setEntryValues(int entryValuesResId) 
	{
		setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
	}

	/**
	 * The list of entry values to be saved.
	 * 
	 * @param entryValues The entry values.
	 */
	public void setEntryValues(CharSequence[] entryValues) 
	{
		// Row 0's value "0" is what updateValue writes for the select-all row and what
		// _refreshChecks looks for when parsing.
		mEntryValues = new CharSequence[entryValues.length+1];

		mEntryValues[0] = "0";
		for (int i=0; i<entryValues.length; i++)
		{
			mEntryValues[i+1] = entryValues[i];
		}
		// Reallocating discards earlier flags; _refreshChecks then rebuilds them from the current
		// value. If setEntries has not run yet, the summary falls back to the empty text.
		mChecked = new boolean[mEntryValues.length];
		_refreshChecks();
		
		setSummary(_generateSummary());
	}

	/**
	 * Persists the value and refreshes the checks and the summary on every call, including during
	 * restore.
	 */
	public void setValue(String value) 
	{
		mValue = value;
    
		persistString(value);

		if (mChecked != null)
		{
			_refreshChecks();
		}

		setSummary(_generateSummary());
	}

	/**
	 * SavedState, a subclass of {@link BaseSavedState}, will store the state of MultipleChoiceListPreference, a subclass of
	 * Preference.
	 * <p>
	 * It is important to always call through to super methods.
	 */
	static class SavedState extends Preference.BaseSavedState 
	{
		String value;

		/**
		 * Reads the superclass fields first and then the value, mirroring the order in
		 * writeToParcel.
		 */
		public SavedState(Parcel source) 
		{
			super(source);
			value = source.readString();
		}

		public SavedState(Parcelable superState) 
		{
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			super.writeToParcel(dest, flags);
      
			dest.writeString(value);
		}

		/**
		 * Used by the platform to rebuild SavedState from a parcel.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() 
		{
			@Override
			public SavedState createFromParcel(Parcel in) 
			{
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) 
			{
				return new SavedState[size];
			}
		};
	}
}
