/*
 * Draws spotlight POIs through ARRenderer, with only the four default spot textures of type 0
 * built up front. Each frame first checks whether the container's POI array reference has changed;
 * if it has, the array is wrapped into new POIRenderers before the base class draws. mWrappedPOIs
 * and poiRenderers are always replaced together, so the renderers match the array they were built
 * from.
 */
package com.norvatix.core;

import android.content.Context;
import android.graphics.Bitmap;

import com.norvatix.data.POI;
import com.norvatix.data.spotlight.SpotlightItems;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of the spotlight AR view, the counterpart of ChannelRenderer. Spotlights have no custom
 * icons, so only the default spot textures of type 0 exist. SpotlightItems replaces its POI array
 * without telling anyone, so the renderers are rebuilt whenever the array is another one.
 */
public class SpotlightRenderer extends ARRenderer {
	/** The array poiRenderers was built from. */
	private POI[] mWrappedPOIs;

	public SpotlightRenderer(Context context, SpotlightItems items) {
		super(context);
		setPoisContainer(items);
		// One texture type row with four parts; icons, textureReady and textureIds must keep this
		// same [1][4] shape.
		icons = new Bitmap[1][4];
		textureReady = new boolean[1][4];
		textureIds = new int[1][4];
		// Inner, middle and outer parts share the inner colour; part 3 is the focus.
		createSpotBitmap(0, items.getInnerColor());
		createSpotBitmap(1, items.getInnerColor());
		createSpotBitmap(2, items.getInnerColor());
		createSpotBitmap(3, items.getBIWBackgroundColor());
		// Empty until the first frame sees a non-null POI array, so a frame drawn earlier has
		// nothing to draw.
		poiRenderers = new POIRenderer[0];
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Runs before the base draw so this frame already uses renderers for the current array.
		preparePOIs();
		super.onDrawFrame(gl);
	}

	@Override
	public void preparePOIs() {
		POI[] pois = poisContainer.getPOIs();
		// The array is compared by reference, so changed contents inside the same array are not
		// rewrapped; a null array keeps the old renderers.
		if (pois == null || pois == mWrappedPOIs) {
			return;
		}
		// Filled completely before it replaces poiRenderers, as in ChannelRenderer.
		final POIRenderer[] newRenderers = new POIRenderer[pois.length];
		for (int i = 0; i < newRenderers.length; i++) {
			newRenderers[i] = POIRenderer.wrapPoi(mContext, pois[i]);
		}
		// Set together with poiRenderers, so the next frame returns early until the container
		// hands out a different array.
		mWrappedPOIs = pois;
		poiRenderers = newRenderers;
	}
}
