package com.norvatix;

/**
 * Interface for common response codes and values.
 *
 */
public interface ResponseCode {
	/**
	 * Codes are compared with == against response fields, so each value must stay unique. 252 to
	 * 255 mark client-side failures.
	 */
	public static final int OK = 0;
	public static final int INVALID_REQUEST = 1;
	public static final int CHANNEL_MISSING = 10;
	public static final int CHANNEL_NOT_AVAILABLE = 11;
	public static final int CHANNEL_AUTHENTICATION_REQUIRED = 30;
	
	public static final int USER_ALREADY_EXISTS = 40;
	public static final int INVALID_USERNAME_PASSWORD = 41;
	/**
	 * POIDetailsActivity opens the login screen on this code.
	 */
	public static final int USER_LOGGED_IN_OTHER_PHONE = 42;
	public static final int USER_NOT_LOGGED_IN = 43;
	public static final int ACCOUNT_SUSPENDED = 44;
	/**
	 * POIDetailsActivity clears the stored token and logs in again on this code.
	 */
	public static final int TOKEN_EXPIRED = 45;
	public static final int USER_LOGGED_OUT = 46;
	public static final int USER_EMAIL_EXISTS = 47;

	public static final int CLIENT_INTERNAL_ERROR_RESPONSE = 253; // using one
																// of the
																// reserved
																// slots, for an
																// internal
																// error that
																// should not
																// occur.

	public static final int IO_EXCEPTION_RESPONSE = 254; // using one of the
															// reserved slots,
															// for IO Exception
															// (example:
															// Internet
															// off/disconnected).

	public static final int HTTP_ERROR_RESPONSE = 255; // using one of the
														// reserved slots, for
														// HTTP errors (ex: 503
														// Service Unavailable)

	public static final int CLIENT_INTERNAL_LOCATION_NOT_SET_ERROR = 252;

}
