package com.norvatix.data.channel;

import android.content.Context;
import android.widget.Toast;

import com.norvatix.R;
import com.norvatix.util.Util;

/**
 * Utility class for channels.<br/>
 * Move static channel related methods here
 * (except business related, which must reside in {@link Channel} class)
 */
public class ChannelHelper {
	private static final String TAG = Util.generateTAG(ChannelHelper.class);

	/**
	 * Checks channel status for the "deleted" constraint
	 * and brings up an appropriate notification.
	 * @param context Context
	 * @param channel Channel to be checked
	 * @return {@code true} if access to channel must be denied
	 */
	public static boolean checkStatus(Context context, Channel channel) {
		boolean result = false;
		
		/*
		 * DELETED (status 2 or 3)
		 */
		if (channel.status == 2 || channel.status == 3) {
			Util.debug(TAG, "-- channel was deleted: "+channel.name);
			// The toast uses the application context, so it does not depend on the caller's
			// window.
			Toast.makeText(context.getApplicationContext(), R.string.error_channel_deleted, Toast.LENGTH_SHORT).show();
			result = true;
		}

		return result;
	}

	/**
	 * Checks channel for premium conditions.
	 * @param channel Channel
	 * @return {@code false} if the channel is not free and must be purchased for access
	 */
	public static boolean isFree(Channel channel) {
		// A channel with no premium info is free. A premium channel counts as free only once
		// purchased.
		return channel.premium == null || channel.premium.purchased;
	}
}
