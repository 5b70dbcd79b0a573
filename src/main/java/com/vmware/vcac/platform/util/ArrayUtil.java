package com.vmware.vcac.platform.util;

/**
 * Utility methods for arrays.
 */
public final class ArrayUtil {

	/**
	 * Returns the given items as an array.
	 */
	@SafeVarargs
	public static <T> T[] asArray(T... items) {
		return items;
	}

	private ArrayUtil() {
	}
}
