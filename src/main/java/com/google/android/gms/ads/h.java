package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.common.internal.z;
import com.google.android.gms.internal.dq;
import com.google.android.gms.internal.xs;

public final class h {
	private final xs a;

	public h(Context context) {
		a = new xs(context);
		z.a(context, "Context cannot be null");
	}

	public final void a() {
		a.a();
	}

	/**
	 * A listener that also implements dq is passed a second time as dq. A null listener is passed
	 * to both overloads.
	 */
	public final void a(a_2 listener) {
		a.a(listener);
		if(listener != null && (listener instanceof dq))
			a.a((dq)listener);
		else if (listener == null)
			a.a((dq)null);
	}

	/**
	 * Forwards only the ts held by the request.
	 */
	public final void a(c_2 request) {
		a.a(request.a());
	}

	public final void a(com.google.android.gms.ads.o.c_2 listener) {
		a.a(listener);
	}

	public final void a(String id) {
		a.a(id);
	}

	public final void a(boolean enabled) {
		a.a(enabled);
	}

	public final void b(boolean enabled) {
		a.b(enabled);
	}
}
