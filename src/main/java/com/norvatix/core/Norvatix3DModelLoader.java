/*
 * Parses the text in one pass into lists of positions, normals and triangle corners. It then
 * copies each corner's position and normal into direct float buffers, so every triangle's vertices
 * sit side by side as glDrawArrays needs. Normals are kept only if every corner has one. Any
 * failure is logged and returned as null instead of an exception.
 */
package com.norvatix.core;

import com.norvatix.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * Reads a model in Wavefront OBJ text: "v x y z" positions, "vn x y z" normals and "f" faces
 * whose corners are written v, v/t, v//n or v/t/n (1-based, or negative to count back from the
 * last one). Faces of more than three corners are split into a fan of triangles. Every other
 * line is ignored.
 */
public class Norvatix3DModelLoader {
	private static final String TAG = Util.generateTAG(Norvatix3DModelLoader.class);

	/**
	 * @return the model, or null when the data cannot be read or holds no face. The caller
	 *         closes the stream.
	 */
	public static Norvatix3DModel loadModel(InputStream inputStream) {
		ArrayList<float[]> positions = new ArrayList<float[]>();
		ArrayList<float[]> normals = new ArrayList<float[]>();
		// Position and normal index of each triangle corner; the normal index is -1 when absent.
		ArrayList<int[]> corners = new ArrayList<int[]>();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Split on runs of whitespace after trimming; an empty line gives one empty token,
				// which matches no keyword and is skipped.
				String[] tokens = line.trim().split("\\s+");
				if (tokens[0].equals("v")) {
					positions.add(readVector(tokens));
				} else if (tokens[0].equals("vn")) {
					normals.add(readVector(tokens));
				} else if (tokens[0].equals("f")) {
					// Fan split: corners a b c d give triangles (a b c) and (a c d). A face of n
					// corners gives n - 2 triangles, and one with fewer than three gives none.
					for (int i = 2; i + 1 < tokens.length; i++) {
						// Negative indices count back from the data read so far, so they are
						// resolved against the counts at this line.
						corners.add(readCorner(tokens[1], positions.size(), normals.size()));
						corners.add(readCorner(tokens[i], positions.size(), normals.size()));
						corners.add(readCorner(tokens[i + 1], positions.size(), normals.size()));
					}
				}
			}
			if (corners.isEmpty()) {
				Util.warn(TAG, "Model has no faces");
				return null;
			}
			// One corner without a normal drops normals for the whole model, because the normal
			// array must match the vertex array corner for corner.
			boolean hasNormals = true;
			for (int[] corner : corners)
				hasNormals &= corner[1] >= 0;
			FloatBuffer vertexBuffer = newFloatBuffer(corners.size() * 3);
			FloatBuffer normalBuffer = hasNormals ? newFloatBuffer(corners.size() * 3) : null;
			for (int[] corner : corners) {
				vertexBuffer.put(positions.get(corner[0]));
				if (hasNormals)
					normalBuffer.put(normals.get(corner[1]));
			}
			// Rewound so GL reads from the start, since put left the position at the end.
			vertexBuffer.position(0);
			if (hasNormals)
				normalBuffer.position(0);
			// corners always holds a multiple of three, because faces add them in threes.
			return new Norvatix3DModel(vertexBuffer, normalBuffer, corners.size() / 3);
		} catch (IOException e) {
			Util.error(TAG, "Could not read model", e);
		} catch (RuntimeException e) {
			// A malformed number, a short line or an index past the data read so far.
			Util.error(TAG, "Bad model data", e);
		}
		return null;
	}

	private static float[] readVector(String[] tokens) {
		// Reads x, y and z only, so a fourth value is ignored. A line with fewer than three
		// numbers throws, and loadModel catches it.
		return new float[] {Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3])};
	}

	/**
	 * @return the 0-based position and normal index of one face corner
	 */
	private static int[] readCorner(String token, int positionCount, int normalCount) {
		// For 5/2/7 the parts are [5, 2, 7] and for 5//7 they are [5, "", 7]. For 5 or 5/2 there
		// is no third part, so no normal. The texture index is never read.
		String[] parts = token.split("/");
		// An index outside the data makes ArrayList.get throw when the buffers are filled.
		return new int[] {readIndex(parts[0], positionCount), parts.length > 2 ? readIndex(parts[2], normalCount) : -1};
	}

	private static int readIndex(String index, int count) {
		int i = Integer.parseInt(index);
		// 1-based becomes 0-based, so 1 gives 0. Negative values count from the end: with 8
		// entries, -1 gives 7 and -8 gives 0.
		return i < 0 ? count + i : i - 1;
	}

	private static FloatBuffer newFloatBuffer(int size) {
		// Direct and in native order, as gl*Pointer needs.
		ByteBuffer bb = ByteBuffer.allocateDirect(size * 4);
		// Native order so GL reads the floats as stored, at 4 bytes per float.
		bb.order(ByteOrder.nativeOrder());
		return bb.asFloatBuffer();
	}
}
