// Stand-in for the ads SDK (play-services-ads is not served here): InterstitialAd delegate.
// Nothing is fetched, so no interstitial is ever loaded and show does nothing.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.o.c_2;

public final class xs {
	public xs(Context context) {
	}

	/** show: no interstitial is ever loaded. */
	public final void a() {
	}

	public final void a(a_2 listener) {
	}

	public final void a(dq listener) {
	}

	/** loadAd: the stand-in has no network to load from. */
	public final void a(ts request) {
	}

	public final void a(c_2 listener) {
	}

	public final void a(String id) {
	}

	public final void a(boolean enabled) {
	}

	public final void b(boolean enabled) {
	}
}
