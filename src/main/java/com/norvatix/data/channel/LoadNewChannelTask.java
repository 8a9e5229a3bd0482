/*
 * Loads one channel by name on a background thread behind a cancelable progress dialog. Then, on
 * the UI thread, it either opens the map, list or 3D activity chosen by the channel manager's
 * default view, or shows an error toast. The caller passes the channel name, and for
 * ACTION_LAUNCH_POI a POI id, to execute(). The action given to the constructor decides what
 * happens after loading.
 */
package com.norvatix.data.channel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.norvatix.OneChannel3DActivity;
import com.norvatix.OneChannelMapActivity;
import com.norvatix.R;
import com.norvatix.ResponseCode;
import com.norvatix.NorvatixListActivity;
import com.norvatix.util.Util;

/**
 * Background task to load a new channel and launch appropriate view for it.<br/>
 * This task must not be instantiated with an application context.
 */
public class LoadNewChannelTask extends AsyncTask<String, Void, ChannelManager.ChannelResponse> implements DialogInterface.OnCancelListener {
	private static final String TAG = Util.generateTAG(LoadNewChannelTask.class);
	
	/**
	 * Only ACTION_LAUNCH and ACTION_LAUNCH_POI lead to an activity start in onPostExecute;
	 * ACTION_DETAILS reaches the default branch and does nothing beyond dismissing the dialog.
	 */
	public static final int ACTION_LAUNCH = 1;				// launch map/AR/List by channel name
	public static final int ACTION_LAUNCH_POI = 2;			// launch map/AR/List by channel name & POI id
	public static final int ACTION_DETAILS = 3;				// launch details by channel name & POI id
	
	final Context mContext;
	final int mAction;
	final ChannelManager mChannelManager;
	final ProgressDialog mDialog;
	final Bundle mExtras;
	
	/**
	 * Written in doInBackground and read in onPostExecute; stays null unless the action is
	 * ACTION_LAUNCH_POI and a second parameter was passed.
	 */
	String mPoiId;
	
	public LoadNewChannelTask(Context context, int action) {
		this(context, action, null);
	}
	
	public LoadNewChannelTask(Context context, int action, Bundle extras) {
		// An application context returns itself from getApplicationContext, so this identity check
		// rejects it; the given context is used both for the ProgressDialog and for startActivity.
		if (context.getApplicationContext() == context) {
			throw new IllegalArgumentException("Don't use application context for "+LoadNewChannelTask.class.getSimpleName()+"!");
		}
		
		mContext = context;
		mExtras = extras;
		mAction = action;
		mChannelManager = ChannelManager.getChannelManager(context.getApplicationContext());
		
		mDialog = new ProgressDialog(context);
		mDialog.setMessage(context.getResources().getText(R.string.details_loading));
		mDialog.setIndeterminate(true);
		// Cancelling the dialog, for example with the back key, calls onCancel below, which
		// cancels the task.
		mDialog.setOnCancelListener(this);
	}

	@Override
	protected ChannelManager.ChannelResponse doInBackground(String... params) {
		// params[0] is always the channel name; params[1] is taken as the POI id only for
		// ACTION_LAUNCH_POI, as in execute(name, poiId).
		if (ACTION_LAUNCH_POI == mAction) {
			if (params.length > 1) {
				mPoiId = params[1];
			}
		}
		// Callers must pass at least the channel name, since params[0] is read for every action.
		return mChannelManager.getChannel(params[0]);
	}

	@Override
	protected void onPostExecute(ChannelManager.ChannelResponse response) {
		// Dismissed first so the dialog goes away whether the load succeeded or failed.
		mDialog.dismiss();
		if (response.isSuccessful()) {
			Channel channel = response.channel;
			switch (mAction) {
				case ACTION_LAUNCH:
				case ACTION_LAUNCH_POI:
					// checkStatus shows its own toast and returns true for deleted channels
					// (status 2 or 3); those, and unpurchased premium channels, end without
					// starting anything.
					if (!ChannelHelper.checkStatus(mContext, channel)) {
						if (ChannelHelper.isFree(channel)) {
							// display next view
							if (ACTION_LAUNCH_POI != mAction) {
								Util.debug(TAG, "-- opening channel: "+channel.name);
								mChannelManager.channelHandler.setCurrentChannel(channel);
							} else {
								Util.debug(TAG, "-- opening channel: "+channel.name+" poi: "+mPoiId);
								mChannelManager.channelHandler.setCurrentChannel(channel, mPoiId);
							}
							
							// The intent carries an action string; the default branch below gives
							// it no explicit class, so it then resolves by that action alone.
							Intent mapIntent = new Intent("com.norvatix.OPEN_MAP");
							switch (mChannelManager.defaultView) {
								case MAP:
									mapIntent.setClass(mContext, OneChannelMapActivity.class);
									break;
								case LIST:
									mapIntent.setClass(mContext, NorvatixListActivity.class);
									break;
								case AR:
									mapIntent.setClass(mContext, OneChannel3DActivity.class);
									break;
								default:
									break;
							}
							// Extras given to the constructor are copied onto the launched
							// activity's intent.
							if (mExtras!=null) {
								mapIntent.putExtras(mExtras);
							}
							mContext.startActivity(mapIntent);
						} else {
							Util.debug(TAG, "-- channel is premium and not purchased: "+channel.name);
						}
					}
					break;
				default:
					break;
			}
		} else {
			Util.warn(TAG, "WARNING! Channel loading failed");
			// response code 10: channel was deleted
			if (response.responseCode == ResponseCode.CHANNEL_MISSING) {
				// A CHANNEL_MISSING code shows the same deleted-channel text as checkStatus but as
				// a long toast; any other failure shows the generic no-access message.
				Toast.makeText(mContext, R.string.error_channel_deleted, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(mContext, R.string.error_cant_access_channel, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the dialog is visible for the whole
		// load.
		mDialog.show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so no activity is
		// started; true allows the worker thread to be interrupted.
		cancel(true);
	}
}
