/*
 * Turns text into a fixed-length lower-case hex MD5 digest.
 */
package com.norvatix.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helper
 */
public class HashHelper {
	private static final char[]	HEX_DIGITS	= "0123456789abcdef".toCharArray();


	/**
	 * Returns the MD5 digest of the text as 32 lower-case hex digits, so the same text always
	 * gives the same name and the result is safe as a file name.
	 * 
	 * @param text Text to hash, e.g. a URL
	 * @return Hex digest
	 */
	public static String getMD5Hash(String text) {
		try {
			// The text is encoded as UTF-8 first, so non-ASCII text hashes to the same bytes
			// everywhere; a null text throws.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// High nibble first; the masks drop sign extension, so byte -1 gives "ff" and 0x0a
				// gives "0a".
				hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// Every Java platform has MD5 and UTF-8.
			throw new IllegalStateException(e);
		}
	}
}
