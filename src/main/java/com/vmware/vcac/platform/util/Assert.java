package com.vmware.vcac.platform.util;

/**
 * Argument checks.
 */
public final class Assert {

	/**
	 * @throws IllegalArgumentException with <code>message</code> if <code>object</code> is <code>null</code>.
	 */
	public static void notNull(Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	private Assert() {
	}
}
