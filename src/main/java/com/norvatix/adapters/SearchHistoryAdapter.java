package com.norvatix.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.norvatix.util.Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that displays on a popup the different queries made by user.
 * 
 */
public class SearchHistoryAdapter extends BaseAdapter implements Filterable {
    /**
     * Lives in the app's private file storage, one query per line, most recent first.
     */
    private static final String SEARCH_HISTORY_FILE = "searchhistory.txt";

    /**
     * addQuery keeps at most 25 entries and drops the oldest ones from the tail.
     */
    private static final int SEARCH_HISTORY_SIZE = 25;

    private Context mContext;

    private static final String TAG = Util.generateTAG(SearchHistoryAdapter.class);

    /**
     * Contains the list of objects that represent the data of this ArrayAdapter. The content of this
     * list is referred to as "the array" in the documentation.
     */
    private List<String> mHistory;

    /**
     * Lock used to modify the content of {@link #mHistory}. Any write operation performed on the
     * array should be synchronized on this lock. This lock is also used by the filter (see
     * {@link #getFilter()} to make a synchronized copy of the original array of data.
     */
    private final Object mLock = new Object();

    /**
     * The resource indicating what views to inflate to display the content of this array adapter.
     */
    private int mResource;

    /**
     * The resource indicating what views to inflate to display the content of this array adapter in
     * a drop down widget.
     */
    private int mDropDownResource;

    /**
     * If the inflated resource is not a TextView, {@link #mFieldId} is used to find a TextView
     * inside the inflated views hierarchy. This field must contain the identifier that matches the
     * one defined in the resource file.
     */
    private int mFieldId = 0;

    /**
     * Indicates whether or not {@link #notifyDataSetChanged()} must be called whenever
     * {@link #mHistory} is modified. This property can be turned on and off by
     * {@link #setNotifyOnChange(boolean)}, and its default value is true.
     */
    private boolean mNotifyOnChange = true;

    private LayoutInflater mInflater;

    /**
     * The original array of data for a given searchHistoryAdapter. In particular, in the case of the
     * ArrayFilter, this is because the original array will be the same as {@link #mHistory} on creation
     * and will be updated when an add occurs. It must be protected with a lock while it is being
     * created.
     */
    private ArrayList<String> mOriginalValues;

    /**
     * Constructor
     * 
     * @param context
     *            The current context. This value cannot be null.
     */
    public SearchHistoryAdapter(Context context) {
        // Field id 0 means the whole inflated layout is used as the TextView. List and drop-down
        // rows share this layout until setDropDownViewResource is called.
        init(context, android.R.layout.simple_dropdown_item_1line, 0, new ArrayList<String>());
        // Must run after init, because it needs mContext and mHistory.
        loadFromFile();
    }

    /**
     * Adds the specified object at the end of the searchHistoryAdapter.
     * 
     * @param object
     *            The object to add at the end of the searchHistoryAdapter.
     */
    private void add(String object) {
        // Once the filter has run, mOriginalValues is the master list and mHistory holds only the
        // last filtered result. Writes go to the master and show up only after the next filtering
        // pass.
        if (mOriginalValues != null) {
            synchronized (mLock) {
                mOriginalValues.add(object);
            }
        } else {
            mHistory.add(object);
        }
        if (mNotifyOnChange)
            notifyDataSetChanged();
    }

    /**
     * Remove all elements from the searchHistoryAdapter.
     */
    private void clear() {

        if (mOriginalValues != null) {
            synchronized (mLock) {
                mOriginalValues.clear();
            }
        } else {
            mHistory.clear();
        }
        if (mNotifyOnChange)
            notifyDataSetChanged();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.BaseAdapter#notifyDataSetChanged()
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Any notify sets the flag back to true, so setNotifyOnChange(false) lasts only until the
        // next notification.
        mNotifyOnChange = true;
    }

    /**
     * Control whether methods that change the list ({@link #add}, {@link #addQuery},
     * {@link #clear}) automatically call {@link #notifyDataSetChanged}. If set to false, caller
     * must manually call notifyDataSetChanged() to have the changes reflected in the attached
     * view. The default is true, and calling notifyDataSetChanged() resets the flag to true.
     * 
     * @param notifyOnChange
     *            if true, modifications to the list will automatically call
     *            {@link #notifyDataSetChanged}
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    private void init(Context context, int resource, int textViewResourceId, List<String> objects) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both resources start out equal.
        mDropDownResource = mResource = resource;
        mHistory = objects;
        mFieldId = textViewResourceId;
    }

    /**
     * Creates or updates TextView with data
     * @param position               Queries
     * @param convertView            TextView, from a free slot, that will be used for the next 
     *                               entry which is needed
     * @param parent                 View group the convertView belongs to
     * @param resource               Layout or Id
     * @return                       View
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int
            resource) {
        final View view;
        final TextView text;

        // Inflates without attaching, so the parent's layout params apply while the parent still
        // adds the row itself.
        if (convertView == null) {
            view = mInflater.inflate(resource, parent, false);
        } else {
            view = convertView;
        }

        // A ClassCastException here means either the layout root or the view with mFieldId is not
        // a TextView.
        try {
            if (mFieldId == 0) {
                // If no custom field is assigned, assume the whole resource is a TextView
                text = (TextView) view;
            } else {
                // Otherwise, find the TextView field within the layout
                text = (TextView) view.findViewById(mFieldId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException("ArrayAdapter requires the resource ID to be a" +
                    " TextView", e);
        }

        final String item = getItem(position);
        if (item instanceof CharSequence) {
            text.setText((CharSequence) item);
        } else {
            text.setText(item.toString());
        }

        return view;
    }
    
    /**
     * Stores the queries in our list of search history queries if they don't appear and sorts them
     * according most recent.
     * 
     * @param query
     *            Query performed by user
     */
    public void addQuery(String query) {
        // The query is moved to the front, never duplicated. contains uses equals, so "Pizza" and
        // "pizza" are separate entries. With 25 entries, a new query makes 26 and the last one is
        // removed. A repeated query keeps the size unchanged.
        if (mOriginalValues != null) {
            // Locked because the filter copies mOriginalValues on its worker thread.
            synchronized (mLock) {
                if (mOriginalValues.contains(query)) {
                    mOriginalValues.remove(query);
                }
                mOriginalValues.add(0, query);
                while (mOriginalValues.size() > SEARCH_HISTORY_SIZE) {
                    mOriginalValues.remove(mOriginalValues.size() - 1);
                }
                if (mNotifyOnChange)
                    notifyDataSetChanged();
                   
            }
        } else {
            if (mHistory.contains(query)) {
                mHistory.remove(query);
            }
            mHistory.add(0, query);
            while (mHistory.size() > SEARCH_HISTORY_SIZE) {
                mHistory.remove(mHistory.size() - 1);
            }
            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

    }
    
    public Context getContext() {
        return mContext;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        // After filtering, this counts only the filtered entries.
        return mHistory.size();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return this.createViewFromResource(position, convertView, parent, mDropDownResource);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Filterable#getFilter()
     */
    @Override
    public Filter getFilter() {
        // A single filter instance is created lazily and shared by all callers.
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public String getItem(int position) {
        return mHistory.get(position);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is reordered or filtered.
        return position;
    }

    public int getPosition(String item) {      
        return mHistory.indexOf(item);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.createViewFromResource(position, convertView, parent, mResource);
    }

    /**
     * Reads the stored queries from disk
     */
    private void loadFromFile() {
        // FileNotFoundException is a subclass of IOException, so the inner catch must come first.
        // A missing file, as on first run, silently leaves the history empty. Other I/O errors are
        // logged.
        try {
            try {
                this.clear();
                final FileInputStream fin = getContext().openFileInput(SEARCH_HISTORY_FILE);
                InputStreamReader isr = new InputStreamReader(fin);
                BufferedReader input = new BufferedReader(isr);
                // Lines are appended in file order with no trimming or de-duplication, so the
                // loaded list is exactly what saveToFile wrote.
                String line = input.readLine();
                while (line != null) {
                    Log.d(TAG, "Adding: " + line);
                    this.add(line);
                    line = input.readLine();
                }
                input.close();
                fin.close();
            } catch (FileNotFoundException e) {
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException during search history loading", e);
        }
    }

    /**
     * Saves to disk for later reading
     */
    public void saveToFile() {
        // openFileOutput with MODE_PRIVATE replaces the previous file. A missing file is ignored,
        // and other I/O errors are logged.
        try {
            try {
                final FileOutputStream fos = getContext().openFileOutput(SEARCH_HISTORY_FILE,
                        Context.MODE_PRIVATE);
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fos));

                StringBuilder string_to_write = null;
                // Saves the master list when the filter has run, so filtered-out queries are not
                // lost.
                if (mOriginalValues != null) {
                    synchronized (mLock) {
                        for (int i = 0; i < mOriginalValues.size(); i++) {
                            string_to_write = new StringBuilder(mOriginalValues.get(i)).append(
                                    "\n");
                            out.append(mOriginalValues.get(i)).append("\n");
                        }
                    }
                } else {
                    for (int i = 0; i < mHistory.size(); i++) {
                        string_to_write = new StringBuilder(mHistory.get(i)).append("\n");
                        out.append(mHistory.get(i)).append("\n");
                    }
                }
                out.close();
                fos.close();
            } catch (FileNotFoundException e) {
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException during search history writing", e);
        }
    }

    /**
     * Sets the layout resource to create the drop down views.
     * 
     * @param resource
     *            the layout resource defining the drop down views
     * @see #getDropDownView(int, android.view.View, android.view.ViewGroup)
     */
    public void setDropDownViewResource(int resource) {
        mDropDownResource = resource;
    }

    private ArrayFilter mFilter;


    /**
     * <p>
     * An array filter constrains the content of the array adapter with a prefix. Each item that
     * does not start with the supplied prefix is removed from the list.
     * </p>
     */
    class ArrayFilter extends Filter {
        /**
         * Results are only seen by publishResults, which replaces mHistory with them.
         */
        private ArrayFilter() {
        }

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // On the first filtering pass, mHistory is snapshotted as the master list. From then
            // on mHistory is only ever a filtered view of it.
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<String>(mHistory);
                }
            }

            // A null or empty prefix returns a copy of the whole master list, never the master
            // itself.
            if (prefix == null || prefix.length() == 0) {
                synchronized (mLock) {
                    ArrayList<String> list = new ArrayList<String>(mOriginalValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Both sides are lower-cased with the default locale, so matching ignores case.
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<String> values = mOriginalValues;
                int count = values.size();

                ArrayList<String> newValues = new ArrayList<String>(count);

                for (int i = 0; i < count; i++) {
                    final String value = values.get(i);
                    final String valueText = value.toLowerCase();

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        // Splits only on single spaces. Repeated spaces give empty words, which
                        // cannot match the non-empty prefix.
                        final String[] words = valueText.split(" ");
                        final int wordCount = words.length;

                        // Start at index 0, in case valueText starts with space(s). The first
                        // matching word adds the entry once.
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        /*
         * (non-Javadoc)
         * @see android.widget.Filter#publishResults(java.lang.CharSequence,
         * android.widget.Filter.FilterResults)
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The filtered list becomes the displayed data. With no matches the set is invalidated
            // instead of changed, so the drop-down is dismissed.
            mHistory = (List<String>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
