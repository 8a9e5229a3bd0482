package com.norvatix.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Icon renderer, draws a POI's icon as an upright textured quad
 * 
 */
public class IconRenderer {
	
	// region: final attributes
	private static final float SCALE_50M = 0.4f;
	private static final float SCALE_RANGE = 500.0f;
	// endregion
	
	// region: instance attributes
	private final IntBuffer mVertexBuffer;
	private final IntBuffer mTextureBuffer;
	// endregion

	// region: constructor
	public IconRenderer() {

		// Buffers to be passed to gl*Pointer() functions
		// must be direct, i.e., they must be placed on the
		// native heap where the garbage collector cannot
		// move them.
		//
		// Buffers with multi-byte datatypes (e.g., short, int, float)
		// must have their byte order set to native order
		int one = 0x10000;
		 // In fixed point the quad spans x from -20 to 20 and z from 0 to 40, upright in the x-z
		 // plane.
		 int sw = one * 10 * 2; // sidewidth
		 int sh = one * 10 * 2;
		
		int rw = one; // right side
		int rh = one;

		int[] vertices = new int[] { -sw, 0, 0, sw, 0, 0, -sw, 0, sh * 2, sw, 0, sh * 2 };

		// Bottom corners take t = 1 and top corners t = 0, matching the vertex order the strip
		// uses.
		int[] textureCoords = new int[] { 0, rh, rw, rh, 0, 0, rw, 0 };

		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asIntBuffer();
		mVertexBuffer.put(vertices);
		mVertexBuffer.position(0);

		ByteBuffer tbb = ByteBuffer.allocateDirect(textureCoords.length * 4);
		tbb.order(ByteOrder.nativeOrder());

		mTextureBuffer = tbb.asIntBuffer();
		mTextureBuffer.put(textureCoords);
		mTextureBuffer.position(0);
	}
	// endregion
	
	// region: instance methods
	public float draw(GL10 gl, POIRenderer poiRenderer, float maxColoredRange, boolean enableAltitude, float altitude, float bearingObliqueFactor) {
		float scale;

		if (poiRenderer.mPoi.geodistance <= 50f) {
			// Scale rises linearly from 0 at the POI to 0.4 at 50 m.
			scale = (poiRenderer.mPoi.geodistance / 50.0f) * SCALE_50M;
		} else {
			// Then linearly to maxColoredRange / 500 at maxColoredRange, which must not be 50:
			// with 1000, 525 m gives 1.2.
			scale = SCALE_50M + (((maxColoredRange / SCALE_RANGE) - SCALE_50M) * (poiRenderer.mPoi.geodistance - 50)) / (maxColoredRange - 50);
		}

		scale *= bearingObliqueFactor;

		poiRenderer.centerAltitude = 0;
		// Absolute altitude is used only when enabled; centerAltitude stays set after return.
		if (poiRenderer.mPoi.hasAltitude && enableAltitude) {
			poiRenderer.centerAltitude = poiRenderer.mPoi.altitude - altitude;
		} else if (poiRenderer.mPoi.hasRelativeAlt) {
			poiRenderer.centerAltitude = poiRenderer.mPoi.relativeAlt;
		}

		gl.glEnable(GL10.GL_TEXTURE_2D);

		// Point to our buffers
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, mTextureBuffer);

		gl.glPushMatrix();
		{

			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

			gl.glTranslatef(poiRenderer.mPoi.x, poiRenderer.mPoi.y, poiRenderer.centerAltitude);

			// Scale and rotation follow the translation, so both act about the POI's position.
			gl.glScalef(scale, scale, scale);
			gl.glRotatef(-poiRenderer.mPoi.bearing, 0.0f, 0.0f, 1.0f);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);

		}
		gl.glPopMatrix();

		return scale;
	}
	// endregion
}
