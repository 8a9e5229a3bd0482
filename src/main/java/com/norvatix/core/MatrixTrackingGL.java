/*
 * Forwards every GL10 call to the wrapped GL, and for matrix calls also replays the same operation
 * on float copies of the modelview, projection and texture stacks using android.opengl.Matrix.
 * Fixed-point variants are converted from 16.16 to float first. mCurrent follows glMatrixMode so
 * each mirrored call lands on the stack GL is using, while mTracking gates only the mirroring.
 * getMatrix returns the copy on top of the current mode's stack, so tracking must have been on for
 * every matrix call since the last load for the copy to match GL.
 */
package com.norvatix.core;

import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayDeque;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL wrapper installed by ARView. Every call goes to the real GL. While tracking is on, the
 * matrix operations are also applied to copies of the matrix stacks, so the current matrices can
 * be read back with getMatrix (GL ES 1.0 cannot return them). The matrix mode is followed even
 * while tracking is off, so the copies stay on the right stack.
 */
public class MatrixTrackingGL implements GL10 {
	/**
	 * GL ES fixed-point values are 16.16, so an int is divided by 65536: 98304 becomes 1.5.
	 */
	private static final float FIXED_TO_FLOAT = 1.0f / 65536.0f;

	/**
	 * The real GL; every method calls it before touching the copies.
	 */
	private final GL10 mGL;
	/**
	 * One copy per GL matrix mode, each starting at identity like GL's own stacks.
	 */
	private final MatrixStack mModelView = new MatrixStack();
	private final MatrixStack mProjection = new MatrixStack();
	private final MatrixStack mTexture = new MatrixStack();
	/**
	 * The copy that matrix calls act on; it starts at modelview, GL's initial mode.
	 */
	private MatrixStack mCurrent = mModelView;
	/**
	 * False at construction: until startTracking is called, matrix calls reach GL but the copies
	 * stay at identity.
	 */
	private boolean mTracking;

	public MatrixTrackingGL(GL gl) {
		// The cast throws ClassCastException if the wrapped GL is not a GL10.
		mGL = (GL10) gl;
	}

	public void startTracking() {
		// The copies only match GL when they have seen every change since the last load of the
		// matrix, so tracking has to be on from that load.
		mTracking = true;
	}

	public void stopTracking() {
		// While off, the copies freeze, and getMatrix returns the last tracked values, not GL's.
		mTracking = false;
	}

	/**
	 * Copies the tracked matrix on top of the current mode's stack into m at offset.
	 */
	public void getMatrix(float[] m, int offset) {
		// Reads mCurrent, so the caller must select the mode first, as MatrixGrabber does. m needs
		// at least offset + 16 entries or arraycopy throws.
		System.arraycopy(mCurrent.mTop, 0, m, offset, 16);
	}

	// region: mirrored matrix operations
	public void glMatrixMode(int mode) {
		mGL.glMatrixMode(mode);
		// Updated even while tracking is off, so later mirrored calls go to the right stack. Any
		// mode other than projection or texture, an invalid one included, maps to modelview.
		mCurrent = mode == GL_PROJECTION ? mProjection : mode == GL_TEXTURE ? mTexture : mModelView;
	}

	public void glLoadIdentity() {
		mGL.glLoadIdentity();
		// Resets only the top; the saved entries below it keep their values, as in GL.
		if (mTracking) Matrix.setIdentityM(mCurrent.mTop, 0);
	}

	public void glLoadMatrixf(float[] m, int offset) {
		mGL.glLoadMatrixf(m, offset);
		// 16 floats from offset, column-major in both GL and android.opengl.Matrix.
		if (mTracking) System.arraycopy(m, offset, mCurrent.mTop, 0, 16);
	}

	public void glLoadMatrixf(FloatBuffer m) {
		mGL.glLoadMatrixf(m);
		// duplicate has its own position, so reading the 16 floats does not move the caller's
		// buffer. Fewer than 16 remaining throws BufferUnderflowException.
		if (mTracking) m.duplicate().get(mCurrent.mTop);
	}

	public void glLoadMatrixx(int[] m, int offset) {
		mGL.glLoadMatrixx(m, offset);
		// Converted straight into the top, replacing it, since a load discards the old matrix.
		if (mTracking) toFloat(m, offset, mCurrent.mTop);
	}

	public void glLoadMatrixx(IntBuffer m) {
		mGL.glLoadMatrixx(m);
		if (mTracking) toFloat(m, mCurrent.mTop);
	}

	public void glMultMatrixf(float[] m, int offset) {
		mGL.glMultMatrixf(m, offset);
		// Post-multiplies like glMultMatrix: the top becomes top × m, so m acts on vertices before
		// the older transforms.
		if (mTracking) mCurrent.multiply(m, offset);
	}

	public void glMultMatrixf(FloatBuffer m) {
		mGL.glMultMatrixf(m);
		if (mTracking) {
			float[] matrix = new float[16];
			m.duplicate().get(matrix);
			mCurrent.multiply(matrix, 0);
		}
	}

	public void glMultMatrixx(int[] m, int offset) {
		mGL.glMultMatrixx(m, offset);
		// Converted into a new array, because converting into mTop would overwrite the matrix
		// being multiplied.
		if (mTracking) mCurrent.multiply(toFloat(m, offset, new float[16]), 0);
	}

	public void glMultMatrixx(IntBuffer m) {
		mGL.glMultMatrixx(m);
		// Read through a duplicate into a new array, then multiplied as in the array form.
		if (mTracking) mCurrent.multiply(toFloat(m, new float[16]), 0);
	}

	public void glPushMatrix() {
		mGL.glPushMatrix();
		// Pushes a clone, so the top keeps changing while the saved copy stays as it was.
		if (mTracking) mCurrent.push();
	}

	public void glPopMatrix() {
		mGL.glPopMatrix();
		if (mTracking) mCurrent.pop();
	}

	public void glRotatef(float angle, float x, float y, float z) {
		mGL.glRotatef(angle, x, y, z);
		// rotateM post-multiplies by a rotation of angle degrees about (x, y, z), the same order
		// glRotatef uses.
		if (mTracking) Matrix.rotateM(mCurrent.mTop, 0, angle, x, y, z);
	}

	public void glRotatex(int angle, int x, int y, int z) {
		mGL.glRotatex(angle, x, y, z);
		// Angle and axis are all 16.16 values: an angle of 5898240 is 90 degrees.
		if (mTracking) Matrix.rotateM(mCurrent.mTop, 0, angle * FIXED_TO_FLOAT, x * FIXED_TO_FLOAT, y * FIXED_TO_FLOAT, z * FIXED_TO_FLOAT);
	}

	public void glScalef(float x, float y, float z) {
		mGL.glScalef(x, y, z);
		if (mTracking) Matrix.scaleM(mCurrent.mTop, 0, x, y, z);
	}

	public void glScalex(int x, int y, int z) {
		mGL.glScalex(x, y, z);
		if (mTracking) Matrix.scaleM(mCurrent.mTop, 0, x * FIXED_TO_FLOAT, y * FIXED_TO_FLOAT, z * FIXED_TO_FLOAT);
	}

	public void glTranslatef(float x, float y, float z) {
		mGL.glTranslatef(x, y, z);
		// translateM offsets along the current matrix's own axes, matching glTranslatef.
		if (mTracking) Matrix.translateM(mCurrent.mTop, 0, x, y, z);
	}

	public void glTranslatex(int x, int y, int z) {
		mGL.glTranslatex(x, y, z);
		if (mTracking) Matrix.translateM(mCurrent.mTop, 0, x * FIXED_TO_FLOAT, y * FIXED_TO_FLOAT, z * FIXED_TO_FLOAT);
	}

	public void glOrthof(float left, float right, float bottom, float top, float zNear, float zFar) {
		mGL.glOrthof(left, right, bottom, top, zNear, zFar);
		if (mTracking) {
			float[] matrix = new float[16];
			// Built in a temporary matrix and multiplied on, because glOrthof multiplies the
			// current matrix instead of replacing it. orthoM throws IllegalArgumentException when
			// left equals right, bottom equals top or zNear equals zFar.
			Matrix.orthoM(matrix, 0, left, right, bottom, top, zNear, zFar);
			mCurrent.multiply(matrix, 0);
		}
	}

	public void glOrthox(int left, int right, int bottom, int top, int zNear, int zFar) {
		mGL.glOrthox(left, right, bottom, top, zNear, zFar);
		if (mTracking) {
			float[] matrix = new float[16];
			Matrix.orthoM(matrix, 0, left * FIXED_TO_FLOAT, right * FIXED_TO_FLOAT, bottom * FIXED_TO_FLOAT,
					top * FIXED_TO_FLOAT, zNear * FIXED_TO_FLOAT, zFar * FIXED_TO_FLOAT);
			mCurrent.multiply(matrix, 0);
		}
	}

	public void glFrustumf(float left, float right, float bottom, float top, float zNear, float zFar) {
		mGL.glFrustumf(left, right, bottom, top, zNear, zFar);
		if (mTracking) {
			float[] matrix = new float[16];
			// frustumM throws IllegalArgumentException for a zNear or zFar that is not positive,
			// or for equal left and right, bottom and top, or near and far.
			Matrix.frustumM(matrix, 0, left, right, bottom, top, zNear, zFar);
			mCurrent.multiply(matrix, 0);
		}
	}

	public void glFrustumx(int left, int right, int bottom, int top, int zNear, int zFar) {
		mGL.glFrustumx(left, right, bottom, top, zNear, zFar);
		if (mTracking) {
			float[] matrix = new float[16];
			Matrix.frustumM(matrix, 0, left * FIXED_TO_FLOAT, right * FIXED_TO_FLOAT, bottom * FIXED_TO_FLOAT,
					top * FIXED_TO_FLOAT, zNear * FIXED_TO_FLOAT, zFar * FIXED_TO_FLOAT);
			mCurrent.multiply(matrix, 0);
		}
	}
	// endregion

	private static float[] toFloat(int[] fixed, int offset, float[] out) {
		// Reads fixed[offset] to fixed[offset + 15]: 65536 becomes 1.0 and -32768 becomes -0.5.
		// Returning out lets the call be passed straight to multiply.
		for (int i = 0; i < 16; i++)
			out[i] = fixed[offset + i] * FIXED_TO_FLOAT;
		return out;
	}

	private static float[] toFloat(IntBuffer fixed, float[] out) {
		int[] m = new int[16];
		// Read from a duplicate so the caller's buffer position stays where it was.
		fixed.duplicate().get(m);
		return toFloat(m, 0, out);
	}

	/**
	 * One tracked matrix stack: the current matrix and the ones saved under it. Like GL, a pop
	 * of an empty stack leaves the matrix as it is.
	 */
	private static class MatrixStack {
		/**
		 * The current matrix. pop swaps in a saved array instead of copying into this one.
		 */
		float[] mTop = new float[16];
		/**
		 * Used last in, first out: push adds at the head, and poll takes from the head or returns
		 * null when empty.
		 */
		final ArrayDeque<float[]> mSaved = new ArrayDeque<float[]>();
		/**
		 * Scratch space for multiplyMM, whose result array must not overlap its inputs; reusing it
		 * avoids an allocation per multiply.
		 */
		final float[] mResult = new float[16];

		MatrixStack() {
			Matrix.setIdentityM(mTop, 0);
		}

		void push() {
			// A clone, so later changes to mTop do not reach the saved copy.
			mSaved.push(mTop.clone());
		}

		void pop() {
			float[] saved = mSaved.poll();
			if (saved != null) mTop = saved;
		}

		/**
		 * Multiplies the current matrix by m on the right, as GL does.
		 */
		void multiply(float[] m, int offset) {
			// Computes mTop × m in that order into mResult, then copies the product back into
			// mTop.
			Matrix.multiplyMM(mResult, 0, mTop, 0, m, offset);
			System.arraycopy(mResult, 0, mTop, 0, 16);
		}
	}

	// region: forwarded calls
	public void glActiveTexture(int texture) { mGL.glActiveTexture(texture); }
	/**
	 * The calls below touch no matrix state and go straight to the real GL, returning its values
	 * unchanged.
	 */
	public void glAlphaFunc(int func, float ref) { mGL.glAlphaFunc(func, ref); }
	public void glAlphaFuncx(int func, int ref) { mGL.glAlphaFuncx(func, ref); }
	public void glBindTexture(int target, int texture) { mGL.glBindTexture(target, texture); }
	public void glBlendFunc(int sfactor, int dfactor) { mGL.glBlendFunc(sfactor, dfactor); }
	public void glClear(int mask) { mGL.glClear(mask); }
	public void glClearColor(float red, float green, float blue, float alpha) { mGL.glClearColor(red, green, blue, alpha); }
	public void glClearColorx(int red, int green, int blue, int alpha) { mGL.glClearColorx(red, green, blue, alpha); }
	public void glClearDepthf(float depth) { mGL.glClearDepthf(depth); }
	public void glClearDepthx(int depth) { mGL.glClearDepthx(depth); }
	public void glClearStencil(int s) { mGL.glClearStencil(s); }
	public void glClientActiveTexture(int texture) { mGL.glClientActiveTexture(texture); }
	public void glColor4f(float red, float green, float blue, float alpha) { mGL.glColor4f(red, green, blue, alpha); }
	public void glColor4x(int red, int green, int blue, int alpha) { mGL.glColor4x(red, green, blue, alpha); }
	public void glColorMask(boolean red, boolean green, boolean blue, boolean alpha) { mGL.glColorMask(red, green, blue, alpha); }
	public void glColorPointer(int size, int type, int stride, Buffer pointer) { mGL.glColorPointer(size, type, stride, pointer); }
	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, Buffer data) { mGL.glCompressedTexImage2D(target, level, internalformat, width, height, border, imageSize, data); }
	public void glCompressedTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int imageSize, Buffer data) { mGL.glCompressedTexSubImage2D(target, level, xoffset, yoffset, width, height, format, imageSize, data); }
	public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border) { mGL.glCopyTexImage2D(target, level, internalformat, x, y, width, height, border); }
	public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) { mGL.glCopyTexSubImage2D(target, level, xoffset, yoffset, x, y, width, height); }
	public void glCullFace(int mode) { mGL.glCullFace(mode); }
	public void glDeleteTextures(int n, int[] textures, int offset) { mGL.glDeleteTextures(n, textures, offset); }
	public void glDeleteTextures(int n, IntBuffer textures) { mGL.glDeleteTextures(n, textures); }
	public void glDepthFunc(int func) { mGL.glDepthFunc(func); }
	public void glDepthMask(boolean flag) { mGL.glDepthMask(flag); }
	public void glDepthRangef(float zNear, float zFar) { mGL.glDepthRangef(zNear, zFar); }
	public void glDepthRangex(int zNear, int zFar) { mGL.glDepthRangex(zNear, zFar); }
	public void glDisable(int cap) { mGL.glDisable(cap); }
	public void glDisableClientState(int array) { mGL.glDisableClientState(array); }
	public void glDrawArrays(int mode, int first, int count) { mGL.glDrawArrays(mode, first, count); }
	public void glDrawElements(int mode, int count, int type, Buffer indices) { mGL.glDrawElements(mode, count, type, indices); }
	public void glEnable(int cap) { mGL.glEnable(cap); }
	public void glEnableClientState(int array) { mGL.glEnableClientState(array); }
	public void glFinish() { mGL.glFinish(); }
	public void glFlush() { mGL.glFlush(); }
	public void glFogf(int pname, float param) { mGL.glFogf(pname, param); }
	public void glFogfv(int pname, float[] params, int offset) { mGL.glFogfv(pname, params, offset); }
	public void glFogfv(int pname, FloatBuffer params) { mGL.glFogfv(pname, params); }
	public void glFogx(int pname, int param) { mGL.glFogx(pname, param); }
	public void glFogxv(int pname, int[] params, int offset) { mGL.glFogxv(pname, params, offset); }
	public void glFogxv(int pname, IntBuffer params) { mGL.glFogxv(pname, params); }
	public void glFrontFace(int mode) { mGL.glFrontFace(mode); }
	public void glGenTextures(int n, int[] textures, int offset) { mGL.glGenTextures(n, textures, offset); }
	public void glGenTextures(int n, IntBuffer textures) { mGL.glGenTextures(n, textures); }
	/**
	 * Errors come only from the real GL; the copies never record one, even for a pop of an empty
	 * stack.
	 */
	public int glGetError() { return mGL.glGetError(); }
	public void glGetIntegerv(int pname, int[] params, int offset) { mGL.glGetIntegerv(pname, params, offset); }
	public void glGetIntegerv(int pname, IntBuffer params) { mGL.glGetIntegerv(pname, params); }
	public String glGetString(int name) { return mGL.glGetString(name); }
	public void glHint(int target, int mode) { mGL.glHint(target, mode); }
	public void glLightModelf(int pname, float param) { mGL.glLightModelf(pname, param); }
	public void glLightModelfv(int pname, float[] params, int offset) { mGL.glLightModelfv(pname, params, offset); }
	public void glLightModelfv(int pname, FloatBuffer params) { mGL.glLightModelfv(pname, params); }
	public void glLightModelx(int pname, int param) { mGL.glLightModelx(pname, param); }
	public void glLightModelxv(int pname, int[] params, int offset) { mGL.glLightModelxv(pname, params, offset); }
	public void glLightModelxv(int pname, IntBuffer params) { mGL.glLightModelxv(pname, params); }
	public void glLightf(int light, int pname, float param) { mGL.glLightf(light, pname, param); }
	public void glLightfv(int light, int pname, float[] params, int offset) { mGL.glLightfv(light, pname, params, offset); }
	public void glLightfv(int light, int pname, FloatBuffer params) { mGL.glLightfv(light, pname, params); }
	public void glLightx(int light, int pname, int param) { mGL.glLightx(light, pname, param); }
	public void glLightxv(int light, int pname, int[] params, int offset) { mGL.glLightxv(light, pname, params, offset); }
	public void glLightxv(int light, int pname, IntBuffer params) { mGL.glLightxv(light, pname, params); }
	public void glLineWidth(float width) { mGL.glLineWidth(width); }
	public void glLineWidthx(int width) { mGL.glLineWidthx(width); }
	public void glLogicOp(int opcode) { mGL.glLogicOp(opcode); }
	public void glMaterialf(int face, int pname, float param) { mGL.glMaterialf(face, pname, param); }
	public void glMaterialfv(int face, int pname, float[] params, int offset) { mGL.glMaterialfv(face, pname, params, offset); }
	public void glMaterialfv(int face, int pname, FloatBuffer params) { mGL.glMaterialfv(face, pname, params); }
	public void glMaterialx(int face, int pname, int param) { mGL.glMaterialx(face, pname, param); }
	public void glMaterialxv(int face, int pname, int[] params, int offset) { mGL.glMaterialxv(face, pname, params, offset); }
	public void glMaterialxv(int face, int pname, IntBuffer params) { mGL.glMaterialxv(face, pname, params); }
	public void glMultiTexCoord4f(int target, float s, float t, float r, float q) { mGL.glMultiTexCoord4f(target, s, t, r, q); }
	public void glMultiTexCoord4x(int target, int s, int t, int r, int q) { mGL.glMultiTexCoord4x(target, s, t, r, q); }
	public void glNormal3f(float nx, float ny, float nz) { mGL.glNormal3f(nx, ny, nz); }
	public void glNormal3x(int nx, int ny, int nz) { mGL.glNormal3x(nx, ny, nz); }
	public void glNormalPointer(int type, int stride, Buffer pointer) { mGL.glNormalPointer(type, stride, pointer); }
	public void glPixelStorei(int pname, int param) { mGL.glPixelStorei(pname, param); }
	public void glPointSize(float size) { mGL.glPointSize(size); }
	public void glPointSizex(int size) { mGL.glPointSizex(size); }
	public void glPolygonOffset(float factor, float units) { mGL.glPolygonOffset(factor, units); }
	public void glPolygonOffsetx(int factor, int units) { mGL.glPolygonOffsetx(factor, units); }
	public void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) { mGL.glReadPixels(x, y, width, height, format, type, pixels); }
	public void glSampleCoverage(float value, boolean invert) { mGL.glSampleCoverage(value, invert); }
	public void glSampleCoveragex(int value, boolean invert) { mGL.glSampleCoveragex(value, invert); }
	public void glScissor(int x, int y, int width, int height) { mGL.glScissor(x, y, width, height); }
	public void glShadeModel(int mode) { mGL.glShadeModel(mode); }
	public void glStencilFunc(int func, int ref, int mask) { mGL.glStencilFunc(func, ref, mask); }
	public void glStencilMask(int mask) { mGL.glStencilMask(mask); }
	public void glStencilOp(int fail, int zfail, int zpass) { mGL.glStencilOp(fail, zfail, zpass); }
	public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) { mGL.glTexCoordPointer(size, type, stride, pointer); }
	public void glTexEnvf(int target, int pname, float param) { mGL.glTexEnvf(target, pname, param); }
	public void glTexEnvfv(int target, int pname, float[] params, int offset) { mGL.glTexEnvfv(target, pname, params, offset); }
	public void glTexEnvfv(int target, int pname, FloatBuffer params) { mGL.glTexEnvfv(target, pname, params); }
	public void glTexEnvx(int target, int pname, int param) { mGL.glTexEnvx(target, pname, param); }
	public void glTexEnvxv(int target, int pname, int[] params, int offset) { mGL.glTexEnvxv(target, pname, params, offset); }
	public void glTexEnvxv(int target, int pname, IntBuffer params) { mGL.glTexEnvxv(target, pname, params); }
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) { mGL.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels); }
	public void glTexParameterf(int target, int pname, float param) { mGL.glTexParameterf(target, pname, param); }
	public void glTexParameterx(int target, int pname, int param) { mGL.glTexParameterx(target, pname, param); }
	public void glTexSubImage2D(int target, int level, int xoffset, int yoffset, int width, int height, int format, int type, Buffer pixels) { mGL.glTexSubImage2D(target, level, xoffset, yoffset, width, height, format, type, pixels); }
	public void glVertexPointer(int size, int type, int stride, Buffer pointer) { mGL.glVertexPointer(size, type, stride, pointer); }
	public void glViewport(int x, int y, int width, int height) { mGL.glViewport(x, y, width, height); }
	// endregion
}
