/*
 * Spotlight list filled with the user's favorite POIs. Tapping one records an event with the
 * item's channel, POI id and distance, then opens POIDetailsActivity with favoriteOnly set.
 */
package com.norvatix;

import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.norvatix.adapters.SpotlightPOICursorAdapter;
import com.norvatix.data.event.Event;
import com.norvatix.data.event.EventsManager;
import com.norvatix.util.Util;

public class FavoritePOIActivity extends SpotlightListActivity {

	private final static String TAG = Util.generateTAG(FavoritePOIActivity.class);
	
	@Override
	protected Cursor getCursor() {
		return mSpotlightManager.getSpotlightFavorites();
	}

	@Override
	protected int getContentView() {
		return R.layout.favorite_poi_list;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// An empty list only shows a toast, and the screen stays open.
		if(mAdapter.getCount() == 0) {
			Toast.makeText(getApplicationContext(), R.string.status_no_results_found, Toast.LENGTH_LONG).show();			
		}			
		
	}
	
	@Override
	protected void onItemClick(int position, SpotlightPOICursorAdapter.ItemHolder item) {
		String uid = item.uid;
		Util.debug(TAG, "Trying open spotlight details : " + uid);
		EventsManager eventsManager = EventsManager.getInstance();
		// Distance comes from the item's coordinates and is stored in the event before it is
		// queued.
		int distance = mSpotlightManager.getDistance(item.latitude, item.longitude); 
		Event event = new Event((short) 46, item.channelName, item.poiId, distance);
		eventsManager.add(event);
		Intent intent = new Intent(this, POIDetailsActivity.class);
		intent.putExtra("itemId", item.uid);
		intent.putExtra("favoriteOnly", true);
		startActivity(intent);
	}
	
	@Override	
	protected void retryDownloading() {
	}
	
	@Override
	protected void unfavoriteItem(String uid) {
		// The uid is not used; requerying the cursor lets the favorites query decide which items
		// remain.
		mAdapter.getCursor().requery();
	}
	
	
}
