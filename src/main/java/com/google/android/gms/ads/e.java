package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.common.internal.z;
import com.google.android.gms.internal.vs;

public final class e extends f {
	public e(Context context) {
		super(context, 0);
		z.a(context, "Context cannot be null");
	}

	/**
	 * Returns null while the inherited delegate b is null.
	 */
	public final j getVideoController() {
		vs delegate = this.b;
		return delegate != null ? delegate.i() : null;
	}
}
