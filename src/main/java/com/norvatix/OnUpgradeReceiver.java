/*
 * Receives a broadcast and, after a debug log, flags the channel manager's cached channels as
 * needing an update; nothing else is read from the context or intent.
 */
package com.norvatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norvatix.data.channel.ChannelManager;
import com.norvatix.util.Util;

public class OnUpgradeReceiver extends BroadcastReceiver {
	private static final String TAG = Util
			.generateTAG(OnUpgradeReceiver.class);

	@Override
	public void onReceive(Context ctx, Intent intent) {
		Util.debug(TAG, "upgrading NorvaTix");
		ChannelManager.getChannelManager(ctx).setCachedChannelsNeedUpdate(true);
	}
}
