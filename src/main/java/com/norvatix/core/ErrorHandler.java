package com.norvatix.core;

/**
 * simple handler for non thrown exceptions and string errors
 */
public interface ErrorHandler {

	/**
	 * Reports a failure known only by its message.
	 */
	public abstract void handleError(String errorMSG);

	public abstract void handleException(Exception e);
}
