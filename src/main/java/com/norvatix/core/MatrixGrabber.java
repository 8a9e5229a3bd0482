/*
 * Copies the current projection or modelview matrix into the public arrays by switching the
 * wrapped GL's matrix mode, reading the tracked top of that stack and switching back to MODELVIEW.
 */
package com.norvatix.core;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the current projection and modelview matrices back from a MatrixTrackingGL, for
 * GLU.gluProject. GL is left in MODELVIEW mode.
 */
public class MatrixGrabber {
	public float[] mModelView = new float[16];
	public float[] mProjection = new float[16];

	public void getCurrentModelView(GL10 gl) {
		getMatrix(gl, GL10.GL_MODELVIEW, mModelView);
	}

	public void getCurrentProjection(GL10 gl) {
		getMatrix(gl, GL10.GL_PROJECTION, mProjection);
	}

	private void getMatrix(GL10 gl, int mode, float[] matrix) {
		// Throws ClassCastException unless gl is the wrapper ARView installs, and the copy only
		// matches GL while tracking has been on.
		MatrixTrackingGL trackingGL = (MatrixTrackingGL) gl;
		trackingGL.glMatrixMode(mode);
		trackingGL.getMatrix(matrix, 0);
		trackingGL.glMatrixMode(GL10.GL_MODELVIEW);
	}
}
