/*
 * Tells whether a byte array holds a GIF by reading its first six bytes.
 */
package com.caldaza.ads.utils;

public class GifUtils {

	/**
	 * True when the bytes begin with a GIF header, "GIF87a" or "GIF89a".
	 */
	public static boolean isGif(byte[] bytes) {
		// Null, or fewer than six bytes, is not a GIF. A 5-byte array returns false before any
		// decoding.
		if (bytes == null || bytes.length < 6) {
			return false;
		}
		String header = new String(bytes, 0, 6);
		return "GIF87a".equals(header) || "GIF89a".equals(header);
	}
}
