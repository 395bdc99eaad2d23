// Stand-in for the ads SDK (play-services-ads is not served here): Preconditions.
package com.google.android.gms.common.internal;

public final class z {
	/** checkNotNull: returns the object, or throws NullPointerException with the message. */
	public static <T> T a(T object, Object message) {
		if (object == null)
			throw new NullPointerException(String.valueOf(message));
		return object;
	}
}
