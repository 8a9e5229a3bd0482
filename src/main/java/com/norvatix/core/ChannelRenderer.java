/*
 * Rebuilds the list of POI renderers from the POI container and resizes the per-channel icon and
 * texture tables whenever data or the channel changes. setChannelHandler must be called first: it
 * stores the handler and makes it the POI container as well. Until then, channelChanged would
 * dereference a null handler.
 */
package com.norvatix.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import com.norvatix.data.POI;
import com.norvatix.data.channel.Channel;
import com.norvatix.data.channel.ChannelHandler;
import com.norvatix.util.Util;

public class ChannelRenderer extends ARRenderer implements GLSurfaceView.Renderer,
		ChannelHandler.ChannelHandlerListener {
	// region: final attributes
	public static final String TAG = Util.generateTAG(ChannelRenderer.class);
	// endregion

	// region: private attributes
	private ChannelHandler channelHandler;
	// endregion

	public ChannelRenderer(final Context context) {
		super(context);
	}

	// region: update methods
	@Override
	public void dataChanged() {
		Util.debug(TAG, "dataChanged()");
		if (poisContainer == null) {
			return;
		}

		POI[] dataList = poisContainer.getPOIs();
		if (dataList == null) {
			return;
		}

		// A new array is filled and then assigned in one step, so the field never holds a
		// half-built list; an early return above keeps the previous renderers.
		final POIRenderer[] newRenderers = new POIRenderer[dataList.length];
		for (int i = 0; i < newRenderers.length; i++) {
			newRenderers[i] = POIRenderer.wrapPoi(mContext, dataList[i]);
		}

		this.poiRenderers = newRenderers;
	}

	@Override
	public void channelChanged() {
		Util.debug(TAG, "channelsChanged()");
		Channel channel = channelHandler.getCurrentChannel();
		if (channel != null) {
			// Tables get one row per custom_ciws entry plus one, each with four slots; two entries
			// give 3x4 tables.
			icons = new Bitmap[channel.custom_ciws.length + 1][4];
			textureReady = new boolean[channel.custom_ciws.length + 1][4];
			textureIds = new int[channel.custom_ciws.length + 1][4];

			createSpotBitmap(0, channel.innerColor);
			createSpotBitmap(1, channel.middleColor);
			createSpotBitmap(2, channel.outerColor);
			createSpotBitmap(3, channel.biwBgColor);
		} else {
			// With no current channel, all three tables are cleared to null.
			icons = null;
			textureReady = null;
			textureIds = null;
		}
	}
	
	@Override
	public void preparePOIs() {
		dataChanged();
	}
	
	public void setChannelHandler(final ChannelHandler channelHandler) {
		super.setPoisContainer(channelHandler);
		this.channelHandler = channelHandler;
		// Runs at once so the tables match the handler's current channel before anything is drawn.
		this.channelChanged();
	}
	// endregion
}
