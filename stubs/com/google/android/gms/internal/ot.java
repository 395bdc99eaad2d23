// Stand-in for the ads SDK (play-services-ads is not served here): video lifecycle callbacks wrapper.
package com.google.android.gms.internal;

import com.google.android.gms.ads.j;

public final class ot {
	public final j.a_2 a;

	public ot(j.a_2 callbacks) {
		a = callbacks;
	}
}
