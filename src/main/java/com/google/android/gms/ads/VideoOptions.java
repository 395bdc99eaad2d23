/*
 * Pair of flags copied from a pt builder's b and c fields at construction and read back through
 * a() and b().
 */
package com.google.android.gms.ads;

import com.google.android.gms.internal.a70;
import com.google.android.gms.internal.pt;

@a70
public final class VideoOptions {
	private final boolean a;
	private final boolean b;

	public VideoOptions(pt builder) {
		a = builder.b;
		b = builder.c;
	}

	/**
	 * Names are crossed: a() returns builder.c and b() returns builder.b.
	 */
	public final boolean a() {
		return this.b;
	}

	public final boolean b() {
		return this.a;
	}
}
