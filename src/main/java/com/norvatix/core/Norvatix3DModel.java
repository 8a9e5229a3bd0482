/*
 * Holds a model as flat triangle buffers ready for GL's vertex and normal arrays, and draws it
 * with a single glDrawArrays call. Lighting is turned on only for its own draw and off again
 * afterwards, so the state does not carry into later drawing.
 */
package com.norvatix.core;

import com.norvatix.util.MyConfig;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * A 3D model of a POI, as Norvatix3DModelLoader reads it: a list of triangles, three corners
 * each, in the model file's own coordinates.
 */
public class Norvatix3DModel {
	/** Corner positions, x, y and z per corner, three corners per triangle. */
	public final FloatBuffer mVertices;
	/** One normal per corner, or null when the file does not give every corner a normal. */
	public final FloatBuffer mNormals;
	/**
	 * Vertices drawn = mTriangleCount × 3: a model of 4 triangles draws 12 vertices, and the
	 * buffers must hold 3 floats for each.
	 */
	public final int mTriangleCount;

	public Norvatix3DModel(FloatBuffer vertices, FloatBuffer normals, int triangleCount) {
		mVertices = vertices;
		mNormals = normals;
		mTriangleCount = triangleCount;
	}

	/**
	 * Draws the triangles with the current matrix and colour, lit by ARRenderer's light when the
	 * model has normals. The vertex array must be enabled.
	 */
	void draw(GL10 gl) {
		// Lighting needs both the config switch and normals; a model without normals is drawn flat
		// in the current colour.
		boolean lit = MyConfig.OPENGL_LIGHTING && mNormals != null;
		if (lit) {
			// The colour drives the material; normals are renormalized after the POI's scale.
			gl.glEnable(GL10.GL_LIGHTING);
			gl.glEnable(GL10.GL_COLOR_MATERIAL);
			gl.glEnable(GL10.GL_NORMALIZE);
			gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL10.GL_FLOAT, 0, mNormals);
		}
		// Three floats per vertex, tightly packed (stride 0), read from the buffer's position,
		// which the loader rewinds to 0.
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
		gl.glDrawArrays(GL10.GL_TRIANGLES, 0, mTriangleCount * 3);
		if (lit) {
			// Undone in reverse order, leaving GL unlit with the normal array off for the next
			// draw.
			gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
			gl.glDisable(GL10.GL_NORMALIZE);
			gl.glDisable(GL10.GL_COLOR_MATERIAL);
			gl.glDisable(GL10.GL_LIGHTING);
		}
	}
}
