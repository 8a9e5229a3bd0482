package com.norvatix.ui;

/**
 * RotateLayout passes getRotation's result straight to setRotation, so it is one of RotateLayout's
 * four constants.
 */
public interface RotationChangeInformer {
	
	/*
	 * Add an object to be notified of rotation changes
	 */
	public void registerRotationListener(RotationListener listener);
	
	/*
	 * Remove an object to be notified of rotation changes
	 */
	public void unregisterRotationListener(RotationListener listener);
	
	/**
	 * Return the current rotation phase of the device.
	 */
	public int getRotation();
}
