package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.internal.at;
import com.google.android.gms.internal.ys;

public class i {

	public static void a(Context context, String id) {
		a(context, id, null);
	}

	/**
	 * Only a null listener reaches instance.a; a non-null one ends in NullPointerException.
	 */
	@Deprecated
	public static void a(Context context, String id, a_2 listener) {
		ys instance = ys.a();
		if(listener != null) {
			listener.a();
			throw null;
		}
		instance.a(context, id, null);
	}

	public static final class a_2 {

		final at a() {
			throw null;
		}
	}
}
