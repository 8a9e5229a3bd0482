/*
 * Decides when a POI is wrapped whether it can be a model, keeps the resolved model URL, and fills
 * mModel from the cache then or later from a background download. draw runs on the GL thread: it
 * queues that download until it is accepted, draws the model once present, and sets drawn and
 * centerAltitude for ARRenderer. mModel is volatile because the download thread writes it while
 * the GL thread reads it.
 */
package com.norvatix.core;

import android.content.Context;

import com.norvatix.data.ImageCache;
import com.norvatix.data.POI;
import com.norvatix.util.DownloadManager;

import javax.microedition.khronos.opengles.GL10;

/**
 * Wraps one POI for the AR view. A POI of dimension 3 whose object names a model file is drawn
 * as that model once ImageCache has it. Any other POI, or one whose model is not there yet, is
 * left undrawn here, and ARRenderer draws its icon.
 */
public class POIRenderer {
	/** POI.dimension of a POI shown as a 3D model. */
	private static final int DIMENSION_3D = 3;

	public POI mPoi;
	/** Set by draw when the model was drawn, so ARRenderer skips the icon. */
	public boolean drawn;
	/** Altitude of the POI above the device, set by draw or by IconRenderer. */
	public float centerAltitude;
	/** Window x, y and depth of the POI in the last frame, for touch and the focus arrow. */
	public float[] win = new float[3];
	/** Side of the POI's touch box in pixels. */
	public float winSize;

	/** The model, null while the POI is drawn as its icon. */
	volatile Norvatix3DModel mModel;
	private final String mModelUrl;
	private final ImageCache mImageCache;
	/**
	 * Set only when the queue accepted the runnable, so a refused request is retried and an
	 * accepted one is never queued twice.
	 */
	private boolean mDownloadQueued;

	private final Runnable mDownload = new Runnable() {
		public void run() {
			// Runs on the download thread. If downloadModel gives null, the POI stays on its icon,
			// because mDownloadQueued remains set.
			mModel = mImageCache.downloadModel(mModelUrl);
		}
	};

	private POIRenderer(POI poi, String modelUrl, ImageCache imageCache) {
		mPoi = poi;
		mModelUrl = modelUrl;
		mImageCache = imageCache;
	}

	/**
	 * Never returns null. A model already in the cache is read here; one that is not is
	 * downloaded in the background once draw is called.
	 */
	public static POIRenderer wrapPoi(Context context, POI poi) {
		String url = null;
		if (poi.dimension == DIMENSION_3D && poi.object != null) {
			// The reduced model is the one meant for the phone; the full one is taken when alone.
			url = poi.object.reduced != null ? poi.object.reduced : poi.object.full;
			// The base is prefixed only to a chosen file name: baseURL "m/" and reduced "a.obj"
			// give "m/a.obj".
			if (url != null && poi.object.baseURL != null)
				url = poi.object.baseURL + url;
		}
		// Without a model URL the renderer has no cache and never downloads, so draw always
		// returns with nothing drawn.
		if (url == null)
			return new POIRenderer(poi, null, null);
		POIRenderer renderer = new POIRenderer(poi, url, ImageCache.getImageCache(context));
		// May be null, in which case draw queues the download.
		renderer.mModel = renderer.mImageCache.readModel(url);
		return renderer;
	}

	/**
	 * Draws the model at the POI, standing on centerAltitude, turned by transform.angle (degrees
	 * clockwise from north) and scaled by transform.scale. The model file's y axis points up.
	 */
	public void draw(GL10 gl, boolean enableAltitude, float altitudeNorm, boolean isFocus) {
		drawn = false;
		// Read once into a local, so a model arriving from the download thread mid-draw cannot
		// switch under this frame.
		Norvatix3DModel model = mModel;
		if (model == null) {
			// The queue refuses work until the AR view starts it, so this is asked again on later
			// frames until it is taken.
			if (mModelUrl != null && !mDownloadQueued)
				mDownloadQueued = DownloadManager.getInstance().enqueueRunnable(mDownload);
			return;
		}
		// Same rule as IconRenderer.
		centerAltitude = 0;
		// An absolute altitude wins when altitude is enabled, else a relative one is used; with
		// neither, the model stands at 0.
		if (mPoi.hasAltitude && enableAltitude) {
			centerAltitude = mPoi.altitude - altitudeNorm;
		} else if (mPoi.hasRelativeAlt) {
			centerAltitude = mPoi.relativeAlt;
		}
		// Push and pop bracket this POI's transforms, so the next POI starts from the same matrix.
		gl.glPushMatrix();
		gl.glTranslatef(mPoi.x, mPoi.y, centerAltitude);
		if (mPoi.transform != null) {
			// Negated because glRotatef turns counter-clockwise about +z, while the angle is
			// clockwise.
			gl.glRotatef(-mPoi.transform.angle, 0.0f, 0.0f, 1.0f);
			gl.glScalef(mPoi.transform.scale, mPoi.transform.scale, mPoi.transform.scale);
		}
		// GL applies the last call nearest the vertices, so this rotation acts first: it turns the
		// model's y-up axis onto +z, along which centerAltitude is measured. Scale, heading and
		// position then follow.
		gl.glRotatef(90.0f, 1.0f, 0.0f, 0.0f);
		// The focus is brighter than the other models.
		float c = isFocus ? 1.0f : 0.8f;
		gl.glColor4f(c, c, c, 1.0f);
		model.draw(gl);
		gl.glPopMatrix();
		// Set only after drawing; the early return leaves it false, so ARRenderer draws the icon.
		drawn = true;
	}

	/**
	 * @return 0: a POI has no icon texture of its own, ARRenderer uses its type's
	 */
	public int getIconTextureId() {
		return 0;
	}

	public float getIconScale() {
		return 1.0f;
	}

	/**
	 * Nothing to upload again: the model is drawn untextured.
	 */
	public void resetTextures() {
	}
}
