/*
 * Draws one bitmap as it is at the top left of the bounds, with no scaling or paint. It reports
 * the bitmap's pixel size as its intrinsic size, so views size themselves to the bitmap.
 */
package com.norvatix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Drawable that draws a bitmap unscaled and unfiltered at the top left corner of its bounds. One
 * instance can be shared by many views.
 */
public class FastBitmapDrawable extends Drawable {
	private final Bitmap	mBitmap;


	/**
	 * Creates the drawable
	 * 
	 * @param bitmap Bitmap to draw
	 */
	public FastBitmapDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
	}


	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// A null paint means no filtering or scaling; a bitmap larger than the bounds is drawn
		// past them.
		canvas.drawBitmap(mBitmap, bounds.left, bounds.top, null);
	}


	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}


	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}


	@Override
	public int getOpacity() {
		// Always translucent, since the bitmap's own alpha is not checked.
		return PixelFormat.TRANSLUCENT;
	}


	/** Ignored: the bitmap is always drawn as it is. */
	@Override
	public void setAlpha(int alpha) {
	}


	/** Ignored: the bitmap is always drawn as it is. */
	@Override
	public void setColorFilter(ColorFilter cf) {
	}
}
