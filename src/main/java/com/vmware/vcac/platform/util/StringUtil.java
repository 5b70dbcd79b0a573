/*
 * Helpers for strings: a null-or-empty check and conversions between strings and UTF-8 bytes.
 */
package com.vmware.vcac.platform.util;

import java.nio.charset.StandardCharsets;

/**
 * Utility methods for strings.
 */
public final class StringUtil {

	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	/**
	 * Passing null throws NullPointerException from getBytes, unlike isNullOrEmpty, which accepts
	 * null.
	 */
	public static byte[] toUTF8Bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Decodes <code>length</code> bytes from <code>offset</code> as UTF-8.
	 */
	public static String fromUTF8Bytes(byte[] bytes, int offset, int length) {
		return new String(bytes, offset, length, StandardCharsets.UTF_8);
	}

	private StringUtil() {
	}
}
