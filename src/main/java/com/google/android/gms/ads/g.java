/*
 * Declares a final class whose single method throws instead of returning.
 */
package com.google.android.gms.ads;

import com.google.android.gms.internal.a70;
import com.google.android.gms.internal.ar;

@a70
public final class g {
	public final ar a() {
		throw null;
	}
}
