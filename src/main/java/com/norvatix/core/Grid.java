/*
 * Builds, once, a fixed-point vertex buffer of 450 line segments: 225 vertical and 225 horizontal
 * chords of a circle of radius 8000. draw then renders them as translucent gray lines, scaled by
 * eye height, without writing depth.
 */
package com.norvatix.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Grid {
	private static final int AXIS_LINE_COUNT = 225;
	private static final int GRID_RADIUS = 8000;

	// helpers
	private static final int ONE = 0x10000;
	private final IntBuffer lineBuffer;

	/**
	 * Constructor for a grid of lines inside a circle of GRID_RADIUS
	 */
	public Grid() {
		// region: init line
		final int[] lines = new int[(AXIS_LINE_COUNT * 2) * 6];
		int currentLine = 0;
		int count = 0;
		for (; count < AXIS_LINE_COUNT; count++) {
			float posx = getPosForLineId(currentLine);
			float px = GRID_RADIUS - posx;
			if (currentLine < 112) {
				px *= -1;
			}
			if (Math.abs(px) < 1) {
				px = 0;
			}
			float correspondingY = (float) Math.sqrt((GRID_RADIUS * GRID_RADIUS) - (px * px));
			// Values are 16.16 fixed point; 8000 times 0x10000 is 524288000, which still fits in
			// an int. Each segment takes six ints, the x, y and z of both ends.
			lines[(count * 6) + 0] = (int) (ONE * px);
			lines[(count * 6) + 1] = (int) (ONE * -correspondingY);
			lines[(count * 6) + 2] = 0;
			lines[(count * 6) + 3] = (int) (ONE * px);
			lines[(count * 6) + 4] = (int) (ONE * correspondingY);
			lines[(count * 6) + 5] = 0;

			currentLine++;
		}
		currentLine = 0;
		for (; count < (AXIS_LINE_COUNT * 2); count++) {
			float posy = getPosForLineId(currentLine);
			float py = GRID_RADIUS - posy;
			if (currentLine < 112) {
				py *= -1;
			}
			if (Math.abs(py) < 1) {
				py = 0;
			}
			float correspondingX = (float) Math.sqrt((GRID_RADIUS * GRID_RADIUS) - (py * py));
			lines[(count * 6) + 0] = (int) (ONE * -correspondingX);
			lines[(count * 6) + 1] = (int) (ONE * py);
			lines[(count * 6) + 2] = 0;
			lines[(count * 6) + 3] = (int) (ONE * correspondingX);
			lines[(count * 6) + 4] = (int) (ONE * py);
			lines[(count * 6) + 5] = 0;

			currentLine++;
		}
		lineBuffer = makeIntBuffer(lines);
		// endregion
	}

	/**
	 * Maps a line index to a position along the axis, denser near the edges
	 */
	private float getPosForLineId(final float lineid) {
		return (float) (Math.sin(lineid / (AXIS_LINE_COUNT - 1) * Math.PI) * GRID_RADIUS);
	}

	public static IntBuffer makeIntBuffer(final int[] arr) {
		ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
		bb.order(ByteOrder.nativeOrder());
		IntBuffer ib = bb.asIntBuffer();
		ib.put(arr);
		// Rewinds to 0 so GL reads from the first vertex.
		ib.position(0);
		return ib;
	}

	/**
	 * Render the grid
	 */
	public void draw(GL10 gl, float eyeHeight) {
		gl.glPushMatrix();

		// An eye height of 1.75 gives scale 1, and 7.75 gives 2.
		float gridScale = (eyeHeight - 1.75f) / 6 + 1;

		gl.glScalef(gridScale, gridScale, 1);

		// Texturing and the texture coordinate array are left disabled after return.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDepthMask(false);

		gl.glLineWidthx(ONE);
		// The alpha of 13107 is about 0.2 in fixed point.
		gl.glColor4x((int) (0.5f * ONE), (int) (0.5f * ONE), (int) (0.5f * ONE), 13107);
		drawLines(gl);

		gl.glDepthMask(true);
		gl.glPopMatrix();
	}

	public void drawLines(GL10 gl) {
		gl.glVertexPointer(3, GL10.GL_FIXED, 0, lineBuffer);
		// 450 segments with two vertices each make 900 vertices, which equals AXIS_LINE_COUNT
		// times 4.
		gl.glDrawArrays(GL10.GL_LINES, 0, AXIS_LINE_COUNT * 4);
	}
}
