// Stand-in for the ads SDK (play-services-ads is not served here): InterstitialAd delegate.
// Nothing is fetched, so no interstitial is ever loaded and show does nothing.
package com.google.android.gms.internal;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public final class InterstitialAdDelegate {
	public InterstitialAdDelegate(Context context) {
	}

	/** No interstitial is ever loaded. */
	public final void show() {
	}

	/**
	 * The listener is dropped here, so, unlike the SDK, no load or failure callback ever reaches
	 * it.
	 */
	public final void setAdListener(AdListener listener) {
	}

	public final void a(dq listener) {
	}

	/** The stand-in has no network to load from. */
	public final void loadAd(AdRequestData request) {
	}

	public final void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
	}

	public final void setAdUnitId(String id) {
	}

	public final void a(boolean enabled) {
	}

	public final void b(boolean enabled) {
	}
}
