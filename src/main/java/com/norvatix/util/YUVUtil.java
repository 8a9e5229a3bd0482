/*
 * Converts an NV21 camera frame to ARGB ints in one pass, each pixel computed in fixed point and
 * clamped per channel.
 */
package com.norvatix.util;

import android.graphics.ImageFormat;

/**
 * Camera preview frame decoding
 */
public class YUVUtil {

	/**
	 * Decodes one camera preview frame into ARGB pixels. Only NV21, the camera's default preview
	 * format, is decoded: a full Y plane followed by interleaved V and U samples, one pair for
	 * every 2x2 block of pixels. Uses the ITU-R BT.601 conversion in 10-bit fixed point.
	 * 
	 * @param format Preview format, an ImageFormat constant
	 * @param argbOut Receives width * height opaque ARGB pixels, row by row
	 * @param data Raw preview frame
	 * @param width Frame width
	 * @param height Frame height
	 * @return <b>false</b> if the format can't be decoded; argbOut is then left untouched
	 */
	public static boolean decodeYUV(int format, int[] argbOut, byte[] data, int width, int height) {
		if (format != ImageFormat.NV21) {
			return false;
		}
		// Y bytes take the first width*height entries of data, and the chroma rows follow them.
		int frameSize = width * height;
		for (int row = 0, yp = 0; row < height; row++) {
			// Two pixel rows share one chroma row of width bytes; with width 4, rows 0 and 1 both
			// start reading at index 8.
			int uvp = frameSize + (row >> 1) * width;
			int u = 0;
			int v = 0;
			for (int col = 0; col < width; col++, yp++) {
				int y = Math.max((0xff & data[yp]) - 16, 0) * 1192;
				// Each V,U pair is read at even columns and reused for the next odd column.
				if ((col & 1) == 0) {
					v = (0xff & data[uvp++]) - 128;
					u = (0xff & data[uvp++]) - 128;
				}
				int r = clamp(y + 1634 * v);
				int g = clamp(y - 833 * v - 400 * u);
				int b = clamp(y + 2066 * u);
				// Each clamped channel has 10 fraction bits; the shifts move bits 10..17 to the
				// red, green and blue bytes. Y 16 with U and V 128 gives black, and Y 235 gives
				// 254 on every channel.
				argbOut[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		return true;
	}


	/**
	 * Limits a fixed-point channel value to 0..255 << 10
	 */
	private static int clamp(int value) {
		// 262143 is 255 << 10 with all 10 fraction bits set, the largest value whose top byte is
		// 255.
		return value < 0 ? 0 : (value > 262143 ? 262143 : value);
	}
}
