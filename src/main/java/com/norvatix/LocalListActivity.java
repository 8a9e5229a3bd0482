/*
 * A channel list of the "local" type that reloads as the device moves or time passes. Location
 * updates arrive through the SensorHelper listener, which is registered and the sensor started in
 * onResume, then removed and stopped in onPause. A reload happens when the device is more than 500
 * m from the last fetch location or more than five minutes have passed. Without a known location,
 * reloadData shows a waiting message and retries every three seconds through the handler. The
 * handler is created in onStart, so reloadData relies on onStart having run first.
 */
package com.norvatix;

import android.location.Location;
import android.os.Handler;
import android.text.format.DateUtils;

import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.SensorHelper;

public class LocalListActivity extends ChannelListActivity implements
		SensorHelper.SensorHelperListener {
	/**
	 * Metres, compared directly with Location.distanceTo, which returns metres.
	 */
	private static final long LOCAL_CHANNEL_REFRESH_DISTANCE = 500;
	private static final long LOCAL_CHANNEL_REFRESH_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 5;
	private static final long LOCATION_WAIT_INTERVAL = DateUtils.SECOND_IN_MILLIS * 3;

	private Handler handler;

	private Location lastFetchLocation = null;

	private boolean running = false;

	/**
	 * Runs from the handler's delayed posts; the running check makes a post that fires after
	 * onPause do nothing.
	 */
	private Runnable loadData = new Runnable() {

		public void run() {
			if (running) {
				if (mChannelManager.mSensorHelper.getCurrentLocation() == null) {
					loadingMessage = getText(R.string.gallery_waiting_location);
					handler.postDelayed(this, LOCATION_WAIT_INTERVAL);
				} else {
					reloadData();
				}
			}
		}

	};

	@Override
	protected String getListType() {
		return "norvatix.channel.type.local";
	}

	@Override
	public void locationChanged(Location location) {
		if (location != null) {
			long now = System.currentTimeMillis();
			long timeSinceLastFetch = now - lastFetchTime;

			// Check if location has moved enough, reload if it has not been set
			// yet
			boolean hasMoved;
			if (lastFetchLocation == null) {
				hasMoved = true;
			} else {
				// E.g. 600 m from the last fetch reloads at once; 300 m reloads only if more than
				// five minutes have passed since lastFetchTime.
				hasMoved = location.distanceTo(lastFetchLocation) > LOCAL_CHANNEL_REFRESH_DISTANCE;
			}

			if ((hasMoved) || (timeSinceLastFetch > LOCAL_CHANNEL_REFRESH_INTERVAL)) {
				// runOnUiThread runs reloadData at once when already on the UI thread and posts it
				// otherwise.
				runOnUiThread(new Runnable() {
					public void run() {
						reloadData();
					}
				});
			}
		}
	}

	@Override
	protected void onPause() {
		// Clearing running here makes any still-queued loadData post a no-op while paused.
		mChannelManager.mSensorHelper.unRegisterLocationListener(this);
		mChannelManager.mSensorHelper.stopSensor();
		running = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		mChannelManager.mSensorHelper.registerLocationListener(this);
		mChannelManager.mSensorHelper
				.startSensor(ChannelManager.ChannelView.LIST);
		running = true;
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		handler = new Handler();
	}

	@Override
	public void reloadData() {
		// Removing pending posts first keeps at most one scheduled loadData, instead of a new
		// timer chain on every reload.
		handler.removeCallbacks(loadData);

		if (mChannelManager.mSensorHelper.getCurrentLocation() == null) {
			loadingMessage = getText(R.string.gallery_waiting_location);
			handler.postDelayed(loadData, LOCATION_WAIT_INTERVAL);
		} else {
			loadingMessage = getText(R.string.gallery_loading);
			super.reloadData();
			// Records the location and time that locationChanged measures distance and interval
			// against.
			lastFetchLocation = mChannelManager.mSensorHelper
					.getCurrentLocation();
			lastFetchTime = System.currentTimeMillis();
			// Schedules the next periodic reload five minutes out, even if the device never moves.
			handler.postDelayed(loadData, LOCAL_CHANNEL_REFRESH_INTERVAL);
		}
	}
}
