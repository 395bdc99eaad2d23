// Stand-in for the ads SDK (play-services-ads is not served here): InterstitialAd delegate.
// Nothing is fetched, so no interstitial is ever loaded and show does nothing.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.o.c_2;

public final class xs {
	private final Context context;
	private a_2 adListener;
	private dq appEventListener;
	private c_2 rewardedListener;
	private String adUnitId;
	private boolean immersive;
	private boolean rewarded;

	public xs(Context context) {
		this.context = context;
	}

	/** show: no interstitial is ever loaded. */
	public final void a() {
	}

	public final void a(a_2 listener) {
		adListener = listener;
	}

	public final void a(dq listener) {
		appEventListener = listener;
	}

	/** loadAd: the stand-in has no network to load from. */
	public final void a(ts request) {
		if (adUnitId == null)
			throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
	}

	public final void a(c_2 listener) {
		rewardedListener = listener;
	}

	public final void a(String id) {
		adUnitId = id;
	}

	public final void a(boolean enabled) {
		immersive = enabled;
	}

	public final void b(boolean enabled) {
		rewarded = enabled;
	}
}
