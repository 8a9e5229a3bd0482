/*
 * Static stream helpers: a buffered copy, a close that never throws, and readString, which builds
 * on both to read a whole stream as UTF-8 text and always closes it.
 */
package com.norvatix.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers
 */
public final class IOUtilities {
	private static final String	TAG			= Util.generateTAG(IOUtilities.class);
	/**
	 * Bytes moved per read in copy.
	 */
	private static final int	BUFFER_SIZE	= 4096;


	/**
	 * Copies every byte of the input to the output, up to the end of the input. Neither stream is
	 * flushed or closed.
	 * 
	 * @param in Source stream
	 * @param out Target stream
	 * @throws IOException If reading or writing fails
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		int read;
		// Only the count read is written; a read of 0 bytes just loops again, and only -1 ends the
		// copy.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}


	/**
	 * Closes the stream. Null is ignored, and an IOException, for example from a second close, is
	 * only logged.
	 * 
	 * @param stream Stream to close, may be null
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Logged, not rethrown, so closeStream can run in finally blocks without hiding
				// the original exception.
				Util.error(TAG, "Could not close stream", e);
			}
		}
	}


	/**
	 * Reads the stream to its end as UTF-8, keeping line breaks, and closes it, which releases a
	 * pooled HTTP connection.
	 * 
	 * @param in Source stream
	 * @return The text read
	 * @throws IOException If reading fails
	 */
	public static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			// Decodes all bytes at once, so a multi-byte character split across two reads stays
			// whole.
			return out.toString("UTF-8");
		} finally {
			// Runs even when reading fails, so the stream is closed on every path.
			closeStream(in);
		}
	}
}
