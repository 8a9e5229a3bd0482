package com.norvatix.util;

/**
 * PORTRAIT through LANDSCAPE_REVERSE take values 0 to 3; UNKNOWN lies outside that range.
 */
public final class ScreenRotationState {
	/** unknown state */
	public static final int UNKNOWN = 255;
	/** vertical screen */
	public static final int PORTRAIT = 0x0;
	/** horizontal screen */
	public static final int LANDSCAPE = 0x1;
	/** vertical screen rotated (180 degree) */
	public static final int PORTRAIT_REVERSE = 0x2;
	/** horizontal screen, reversed */
	public static final int LANDSCAPE_REVERSE = 0x3;
}
