/*
 * Search variant of ChannelListActivity: it reports the search list type, shows a "searching"
 * message while loading, and on reload reruns the search only once more than LIST_REFRESH_INTERVAL
 * has passed since lastFetchTime.
 */
package com.norvatix;

import android.os.Bundle;
import android.util.Log;

import com.norvatix.util.MyConfig;

public class SearchListActivity extends ChannelListActivity {

	@Override
	protected String getListType() {
		return "norvatix.channel.type.search";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadingMessage = getText(R.string.gallery_searching);
	}
	
	@Override
	public void reloadData() {
		Log.d("SearchList", "reloadData");
		if (System.currentTimeMillis() - lastFetchTime > MyConfig.LIST_REFRESH_INTERVAL) {
			super.onSearch();
		}
	}

}
