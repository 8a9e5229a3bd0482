package com.norvatix.data.channel;

import com.norvatix.data.ImageCache;

import java.util.ArrayList;

/**
 * Wrapper listener for channel data listener,
 * that updates the channel modification time in the image cache
 * after the wrapped listener has been called.
 */
public class ResetChannelCacheListener extends WrapperChannelFoundListener {
	private ImageCache imageCache;
	
	public ResetChannelCacheListener(ChannelManager.ChannelFoundListener listener, ImageCache imageCache) {
		super(listener);
		this.imageCache = imageCache;
	}
	
	@Override
	protected void doAfter(Channel channel, ArrayList channels) {
		// Runs after the wrapped listener has returned. The cache's modification time for this
		// channel name is updated only then.
		imageCache.setChannelModified(channel.name, channel.modified);
	}
}
