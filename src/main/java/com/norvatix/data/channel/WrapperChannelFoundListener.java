package com.norvatix.data.channel;

import java.util.ArrayList;

/**
 * simple wrapper class implementing channel found listeners chain
 * <p/>
 * extend method doBefore() to implement actions before
 * calling wrapped listener.
 * extend method doAfter() to implement actions after
 * calling wrapped listener.   
 */
public abstract class WrapperChannelFoundListener implements ChannelManager.ChannelFoundListener {
	/**
	 * This listener can be replaced later through setListener, so chains can be rewired after
	 * construction.
	 */
	private ChannelManager.ChannelFoundListener listener;
	
	public WrapperChannelFoundListener(ChannelManager.ChannelFoundListener listener) {
		setListener(listener);
	}
	
	protected void doBefore(Channel channel, ArrayList pois) {}
	
	protected void doAfter(Channel channel, ArrayList pois) {}

	public ChannelManager.ChannelFoundListener getListener() {
		return this.listener;
	}

	@Override
	public void onChannelFound(Channel channel, ArrayList pois) {
		// The order is fixed: doBefore, then the wrapped listener, then doAfter. A null wrapped
		// listener is skipped, but both hooks still run.
		this.doBefore(channel, pois);
		if (listener != null) {
			listener.onChannelFound(channel, pois);
		}
		this.doAfter(channel, pois);
	}

	public void setListener(ChannelManager.ChannelFoundListener listener) {
		this.listener = listener;
	}

}
