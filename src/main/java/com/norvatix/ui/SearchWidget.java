/*
 * A search bar that switches between two states: a query bar holding an auto-complete input, which
 * suggests from a search history adapter, and a results bar showing the last query. Child views
 * are looked up by id each time the widget is attached, and their listeners are wired then, so
 * methods that touch those views only work after attachment. A non-empty search records the query
 * in the history, switches to the results state and informs the listener. Cancel informs the
 * listener and returns to the query state. On detach, the history is saved to file and the widget
 * is hidden.
 */
package com.norvatix.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvatix.R;
import com.norvatix.adapters.SearchHistoryAdapter;

public class SearchWidget extends RelativeLayout
{
	/**
	 * Background of the whole widget, chosen by _setState for the query state or the results
	 * state.
	 */
	private static final int
			QUERY_BACKGROUND_ID 	= R.drawable.list_cell_background_x,
			RESULT_BACKGROUND_ID 	= R.color.search_results_backcolor;
	
	/**
	 * onSearch fires only for a non-empty query; onCancel fires from the cancel button.
	 */
	public interface SearchListener {
		public void onSearch(View view, String query);
		public void onCancel(View view);
	}
	
	private View viewSearchQueryBar,
					viewSearchResultsBar,
					viewSearchButton,
					viewCancelButton;
	
	private AutoCompleteTextView viewSearchQuery;
	private TextView viewSearchQueryResult;
	
	private String mResultsQueryTemplate;
	private SearchHistoryAdapter mSearchHistory;
	private SearchListener mListener;
	/**
	 * Holds 0 when no hint was requested, a positive id while a hint waits for attachment, and -1
	 * once it has been applied.
	 */
	private int mHintResId;
	
	public SearchWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHintResId = 0;
		mResultsQueryTemplate = context.getString(R.string.search_results);
	}
	
	/**
	 * The listener is called before the state resets, so isSearchingActive still returns true
	 * inside onCancel.
	 */
	private void _cancel() {
		if (mListener != null) {
			mListener.onCancel(SearchWidget.this);
		}
		_setState(false);
	}
	
	/**
	 * An empty query does nothing. String.replace swaps every "%query%" in the template, so
	 * "Results: %query%" with "cats" gives "Results: cats".
	 */
	private void _search() {
		String query = getQuery();
		if (!TextUtils.isEmpty(query)) {
			mSearchHistory.addQuery(query);
			viewSearchQueryResult.setText(mResultsQueryTemplate.replace("%query%", query));
			_setState(true);
			
			if (mListener != null) {
				mListener.onSearch(SearchWidget.this, query);
			}
		}
	}
	
	/**
	 * Exactly one of the two bars is visible after each call.
	 */
	private void _setState(boolean searchResult) {
		setBackgroundResource((searchResult) ? RESULT_BACKGROUND_ID : QUERY_BACKGROUND_ID);
		viewSearchResultsBar.setVisibility((searchResult) ? View.VISIBLE : View.GONE);
		viewSearchQueryBar.setVisibility((searchResult) ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Runs on every attach, so each attach builds a new history adapter and rewires all listeners.
	 */
	private void _initViews() {
		Context context = getContext();
		mSearchHistory = new SearchHistoryAdapter(context);
		viewSearchQueryBar = findViewById(R.id.searchQuaryBar);
		viewSearchResultsBar = findViewById(R.id.searchResultsBar);
		viewSearchQueryResult = (TextView)findViewById(R.id.searchResultQuery);
		viewCancelButton = findViewById(R.id.searchCancelButton);
		viewCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) { _cancel(); }
		});
		
		viewSearchButton = findViewById(R.id.searchGo);
		if (viewSearchButton == null) throw new RuntimeException("Your SearchWidget must have a Button whose id attribute is 'R.id.searchGo'");
		viewSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { _search(); }
		});
		
		viewSearchQuery = (AutoCompleteTextView)findViewById(R.id.searchInputQuery);
		
		// -1 marks the pending hint as used, so a later attach does not overwrite a hint set
		// since. 0 means setHint was never called, and the layout's hint stays.
		if (mHintResId > 0) {
			viewSearchQuery.setHint(mHintResId);
			mHintResId = -1;
		}
		
		viewSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				_search();
				return true;
			}
		});
		viewSearchQuery.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { viewSearchButton.setEnabled((s.length() > 0) ? true : false); }
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		
		viewSearchQuery.setAdapter(mSearchHistory);
		viewSearchQuery.setThreshold(0);
		viewSearchQuery.setDropDownWidth(LayoutParams.FILL_PARENT);
	
		_setState(false);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Children are looked up here rather than in the constructor, after the superclass attach.
		_initViews();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// The null check covers a detach that runs before _initViews has created the adapter.
		if (mSearchHistory != null) {
			mSearchHistory.saveToFile();
		}
		
		activate(false);
		super.onDetachedFromWindow();
	}
	
	public boolean quaryRequestFocus() {
		return (viewSearchQuery != null) ? viewSearchQuery.requestFocus() : false;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if (viewSearchButton != null) viewSearchButton.setEnabled(enabled);
		if (viewSearchQuery != null) viewSearchQuery.setEnabled(enabled);
	}
	
	/**
	 * Both branches first reset to the query state; activating also focuses the input and forces
	 * the soft keyboard open.
	 */
	public void activate(boolean isActive) {
		InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		_setState(false);
		if (isActive) {
			setVisibility(View.VISIBLE);
			quaryRequestFocus();
			imm.showSoftInput(viewSearchQuery, InputMethodManager.SHOW_FORCED);
		} else {
			setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(viewSearchQuery.getWindowToken(), 0);
		}
	}
	
	public void setSearchListener(SearchListener listener) {
		mListener = listener;
	}
	
	/**
	 * Before attachment the id is kept in mHintResId and applied by _initViews.
	 */
	public void setHint(int resId) {
		if (viewSearchQuery != null)
			viewSearchQuery.setHint(resId);
		else
			mHintResId = resId;
	}
	
	public String getQuery() {
		return viewSearchQuery.getText().toString();
	}
	
	public boolean isActive() {
		return (getVisibility() == View.VISIBLE);
	}
	
	/**
	 * True from a successful search until cancel or activate resets the state.
	 */
	public boolean isSearchingActive() {
        return (viewSearchResultsBar.getVisibility() == View.VISIBLE);
}
}
