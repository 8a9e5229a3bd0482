/*
 * Lists the user's bookmarked channels, using ChannelListActivity with list type
 * "norvatix.channel.type.yours" and sub-section "favorites". reloadData cancels any running
 * ShowFavoriteTask, resets pagination and the adapter, and starts a new task. The task refreshes
 * modified bookmarks when the channel manager says so, then loads bookmarks in the background.
 * Each channel found is passed through publishProgress to the UI thread and added to the adapter.
 */
package com.norvatix;

import android.os.AsyncTask;

import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.Util;

import java.util.ArrayList;

public class YoursListActivity extends ChannelListActivity {

	public YoursListActivity() {
		selectedSubSection = "favorites";
	}

	private ShowFavoriteTask showTask = null;

	@Override
	protected String getListType() {
		return "norvatix.channel.type.yours";
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(showTask != null && showTask.getStatus() != AsyncTask.Status.FINISHED) {
			// Cancel without interrupting: the background load runs on, but isCancelled() stops
			// further results reaching the adapter.
			showTask.cancel(false);
		}
	}

	public void reloadData() {
		Util.debug(TAG, "reloadData");
		if(showTask != null
		    && showTask.getStatus() != AsyncTask.Status.FINISHED) {
		  Util.debug(TAG, "reloadData -- status=" + showTask.getStatus());
			// Here the worker thread is interrupted as well, since a new task replaces this one at
			// once.
			showTask.cancel(true);
		}
		
		pagination.hasMorePages = true;
    pagination.pageKey       = null;
    mChannelsAdapter.clear();
		
		showTask = new ShowFavoriteTask();
		showTask.execute();
	} 

	class ShowFavoriteTask extends AsyncTask<Void, ResultChannel, Void> implements ChannelManager.ChannelFoundListener {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mChannelsAdapter.clear();
		}

		@Override
		protected Void doInBackground(Void... params) {
		  if (mChannelManager.favoritesNeedUpdate()) {
		    // Some of the channel bookmarks needs to be updated
		    mChannelManager.updateModifiedBookmarkChannels();
		  }
			mChannelManager.getBookmarkChannels(null, this);
			return null;		
		}
		
		@Override
		protected void onPostExecute(Void result) {
			
		}

		@Override
		public void onChannelFound(Channel channel, ArrayList channels) {
			if (channel != null) {
				// onChannelFound is called from the background thread; publishProgress hands each
				// channel to the UI thread, and null channels or a cancelled task publish nothing.
				if (!isCancelled()) {
					// It is not cancelled yet so we are ok to update the
					// UI
					publishProgress(new ResultChannel(channel));
				}
			}
		}
		
		@Override
		public void onProgressUpdate(ResultChannel... result) {
			for (ResultChannel rChannel : result) {
				mChannelsAdapter.add(rChannel);
			}
		} 
		
	}

}
