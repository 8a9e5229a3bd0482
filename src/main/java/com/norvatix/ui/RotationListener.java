package com.norvatix.ui;

/**
 * Used by the RotateLayout and SmartToast to rotate when the device changing it's orientation.
 * They going to be notified about it.
 *
 */
public interface RotationListener {
	
	/**
	 * rotation is one of RotateLayout's PORTRAIT, LANDSCAPE, PORTRAIT_REVERSE or LANDSCAPE_REVERSE
	 * values.
	 */
	public void rotationChanged(int rotation);

}
