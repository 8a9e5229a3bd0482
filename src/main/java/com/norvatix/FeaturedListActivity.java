/*
 * Featured channel list whose adapter fills as channels arrive. ShowFeaturedTask queries
 * ChannelManager in the background and publishes each found channel, which is added on the UI
 * thread. The result code at the end decides between a finished list, the login screen or a fresh
 * login. reloadData cancels a running task, resets paging and clears the adapter before starting a
 * new task. updateRunning is true from task start until onPostExecute.
 */
package com.norvatix;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelManager;
import com.norvatix.data.user.UserManager;
import com.norvatix.util.Util;

import java.util.ArrayList;

public class FeaturedListActivity extends ChannelListActivity {
	
	public final static String TAG = FeaturedListActivity.class.getSimpleName();
	private ShowFeaturedTask showTask = null;
	
	public FeaturedListActivity() { 
		super();
		selectedSubSection = "all";
	}
	
	@Override
	protected String getListType() {
		return "norvatix.channel.type.featured";
	};
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling without interruption lets a running fetch finish, but its progress updates
		// are skipped and onPostExecute is not called.
		if(showTask != null && showTask.getStatus() != AsyncTask.Status.FINISHED) {
			showTask.cancel(false);
		}
	}
	
	public void reloadData() {
		Util.debug(TAG, "reloadData");
		if(showTask != null && showTask.getStatus() != AsyncTask.Status.FINISHED){ 
			Util.debug(TAG, "reloadData -- status=" + showTask.getStatus());
			showTask.cancel(true);
		}
		
		// Paging is reset before the new task starts; a successful onPostExecute then closes it.
		pagination.hasMorePages = true;
		pagination.pageKey = null;
		mChannelsAdapter.clear();
		showTask = new ShowFeaturedTask();
		showTask.execute();
	};

	class ShowFeaturedTask extends
			android.os.AsyncTask<Void, ChannelListActivity.ResultChannel, ChannelManager.ChannelsResponse>
			implements ChannelManager.ChannelFoundListener {

		@Override
		protected ChannelManager.ChannelsResponse doInBackground(Void... params) {
			Util.debug(TAG, "ShowFeaturedTask.doInBackground,last=" + mChannelManager.featuredLastUpdateTime); 
			ChannelManager.ChannelsResponse cr;
			// if the whole featured list expired
			if (mChannelManager.featuredNeedUpdate()) {
				int responseCode = mChannelManager
						.initializeFeaturedChannels(this, selectedSubSection);
				cr = new ChannelManager.ChannelsResponse(responseCode, null);
			} else {
				ArrayList<Channel> channels = mChannelManager.getFeaturedChannels(selectedSubSection, null, this);
				
				cr = new ChannelManager.ChannelsResponse(0, channels);
			}
			return cr;
		}
		
		@Override
		protected void onCancelled() {
			Util.debug("ChannelGallery", "ShowFeaturedTask.onCancelled");
			super.onCancelled();
		}

		@Override
		public void onChannelFound(Channel channel, ArrayList<Channel> channels) {
			// Null channels, and any found after cancellation, are dropped.
			if(channel != null && !isCancelled()) {
				Util.debug(TAG, "ShowFeaturedTask.onChannelFound - " + channel.name);
				publishProgress(new ResultChannel(channel));
			}
		}

		@Override
		protected void onPostExecute(ChannelManager.ChannelsResponse cr) {
			Util.debug(TAG, "ShowFeaturedTask.onPostExecute");
			switch(cr.responseCode){
			// Code 0 closes paging, refreshes the adapter and shows a toast if no channel was
			// added.
			case 0:
				pagination.hasMorePages = false;
				pagination.pageKey = null;
				mChannelsAdapter.notifyDataSetChanged();
		
				if(mChannelsAdapter.getChannelCount() == 0){
					Toast.makeText(getApplicationContext(), R.string.gallery_no_results, Toast.LENGTH_SHORT).show();
				}
			break;
			// Code 42 opens the login screen. Code 45 clears the stored token and logs in again
			// with the inherited handler. Any other code does nothing more.
			case 42:
				Intent i = new Intent(FeaturedListActivity.this, UserLoginActivity.class);
				startActivity(i);
				break;	
			case 45:
				UserManager m = new UserManager(FeaturedListActivity.this);
				m.setToken(null);
				m.login(loginHandler()); 
				break;
			default:
				break;
			}
			updateRunning = false;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateRunning = true;
		}

		@Override
		public void onProgressUpdate(ChannelListActivity.ResultChannel... values) {
			Util.debug(TAG, "ShowFeaturedTask.onProgressUpdate");
			if(!isCancelled()) {
				for(int i = 0 ; i < values.length ; i++) {
					ResultChannel channelResult = values[0];
					String premiumTag = null;
					// The tag only feeds the log line: PURCHASED or PREMIUM for premium channels,
					// FREE when premium is null.
					if(channelResult.channel.premium != null){
						if(channelResult.channel.premium.purchased == true) {
							premiumTag = "PURCHASED";
						} else {
							premiumTag = "PREMIUM";
						}
					} else {
						premiumTag = "FREE";
					}
					
					Util.debug(TAG, "ShowFeaturedTask.onProgressUpdate - adding channel - " + channelResult.channel.name + " [" + premiumTag + "]");
					mChannelsAdapter.add(channelResult);
				}
			}
		}
	}
}
