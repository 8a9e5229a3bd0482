/*
 * Shows categories from a cursor adapter; tapping a row opens CategoryChannelsListActivity with
 * that row's id and name. The cursor is deactivated on pause and closed on stop, and the adapter
 * is refreshed on resume. The first visible list position is written into the activity's own
 * intent on pause and read back on resume. refresh downloads categories on a worker thread with at
 * most one task at a time, then refreshes the adapter.
 */
package com.norvatix;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.norvatix.adapters.CategoriesCursorAdapter;
import com.norvatix.provider.CategoriesAlias;
import com.norvatix.provider.ResolverHelper;
import com.norvatix.util.Util;

public class CategoriesListActivity extends ListActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = Util.generateTAG( CategoriesListActivity.class );

	/**
	 * list position key for save and restore instance state methods
	 */
	private static final String STATE_LIST_POSITION = "listPosition";

	/**
	 * List adapter for categories cursor
	 */
	private CategoriesCursorAdapter mCategoriesAdapter;

	private RefreshTask mRefreshTask;
	/**
	 * Lock for mRefreshTask. refresh checks and sets the task, and the task clears it when done,
	 * so refresh calls made while a task is pending are dropped.
	 */
	private Object mRefreshTaskSync = new Object();

	// -------------------------------------------------------
	// ACTIONS
	// -------------------------------------------------------
	private void _startCategoryListActivity( int categoryId, String categoryName ) {
		
		Util.debug( TAG, "_startCategoryListActivity(" + categoryId + ", " + categoryName + ")" );

		Intent intent = new Intent( this, CategoryChannelsListActivity.class );
				
		intent.putExtra(CategoryChannelsListActivity.EXTRAS_CATEGORY_ID, categoryId);
		intent.putExtra(CategoryChannelsListActivity.EXTRAS_CATEGORY_NAME, categoryName);
		
		startActivity( intent );
	
	}	
	
	// -------------------------------------------------------
	// ACTIVITY LIFE CYCLE
	// -------------------------------------------------------
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView(R.layout.channel_list);

		// hide search bar
		findViewById( R.id.search_bar ).setVisibility( View.GONE );

		// init cursor adapter
		mCategoriesAdapter = new CategoriesCursorAdapter( this, true );
		
		// set cursor adapter
		setListAdapter( mCategoriesAdapter );
		
		// set list item click listener
		getListView().setOnItemClickListener( this );
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		Util.debug( TAG, "onItemClick(" + id + ")" );

		// The adapter's item is its cursor at the clicked row, from which the id and name columns
		// are read.
		Cursor cursor = (Cursor)mCategoriesAdapter.getItem( position );
		int categoryId = ResolverHelper.getColumnInteger( cursor, CategoriesAlias.ID.column );
		String categoryName = ResolverHelper.getColumnString( cursor, CategoriesAlias.NAME.column );
		_startCategoryListActivity( categoryId, categoryName );

	}

	@Override
	protected void onPause() {
		
		Util.debug( TAG, "onPause()" );
		
		//
		// Deactivate cursor
		//
		
		mCategoriesAdapter.getCursor().deactivate();

		onSaveState();
		
		super.onPause();
		
	}

	protected void onRestoreState() {
		
		Bundle ex = getIntent().getExtras();
		
		// Nothing happens when no position was saved, such as on first launch.
		if(ex != null && ex.containsKey(STATE_LIST_POSITION)) {
			
			int listPosition = ex.getInt(STATE_LIST_POSITION);
			
			Util.debug( TAG, "position: " + listPosition );
			
			// A stored -1 is skipped, so no selection is made for it.
			if(listPosition != -1) {
				
				getListView().setSelection( listPosition );
			
			}
			
			ex.remove( STATE_LIST_POSITION );
        	
		}
	
	}
	
	@Override
	protected void onResume() {
		
		Util.debug( TAG, "onResume()" );

		super.onResume();
		
		// refresh adapter
		mCategoriesAdapter.refresh();
		
		onRestoreState();

	}

	protected void onSaveState() {

		Intent i = getIntent();

		// Kept in the launching intent's extras rather than a saved-instance bundle, which is why
		// onRestoreState reads it through getIntent.
		i.putExtra( STATE_LIST_POSITION, getListView().getFirstVisiblePosition() );
		
	}

	@Override
	protected void onStop() {
		
		Util.debug( TAG, "onStop()" );
		
		//
		// Close cursor
		//
		
		mCategoriesAdapter.getCursor().close();
		
		super.onStop();
		
	}

	public void refresh() {

		synchronized ( mRefreshTaskSync ) {

			if ( mRefreshTask == null ) {

				mRefreshTask = new RefreshTask();
				mRefreshTask.execute();

			}

		}

	}

	class RefreshTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			// Load categories from server
			App.getInstance().getCategoryManager().downloadAndSaveCategories();

			return null;
		
		}

		@Override
		protected void onPostExecute(Void result) {
			
			super.onPostExecute(result);
			
			//
			// Refresh category adapter
			//
			
			mCategoriesAdapter.refresh();

			synchronized ( mRefreshTaskSync ) {

				// Cleared after the adapter refresh, so the next refresh call can start a new
				// task.
				mRefreshTask = null;

			}

		}

	}
}
