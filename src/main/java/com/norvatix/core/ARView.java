/*
 * Sets up a GLSurfaceView for the AR scene: a translucent RGBA surface with depth, a wrapper that
 * hands the renderer a MatrixTrackingGL, and the ARRenderer that draws each frame.
 */
package com.norvatix.core;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.opengles.GL;

/**
 * Translucent GL view of the AR scene, laid over or under the camera Preview. Every GL the
 * renderer receives is a MatrixTrackingGL, which ARRenderer casts to read its matrices back.
 */
public class ARView extends GLSurfaceView {

	public ARView(Context context, ARRenderer renderer) {
		super(context);
		// RGBA with alpha and a 16-bit depth buffer on a translucent surface, so the camera shows
		// wherever the renderer clears to alpha 0.
		setEGLConfigChooser(8, 8, 8, 8, 16, 0);
		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setGLWrapper(new GLSurfaceView.GLWrapper() {
			public GL wrap(GL gl) {
				return new MatrixTrackingGL(gl);
			}
		});
		// Comes last: GLSurfaceView rejects setEGLConfigChooser once a renderer is set, and
		// setRenderer starts the render thread.
		setRenderer(renderer);
	}
}
