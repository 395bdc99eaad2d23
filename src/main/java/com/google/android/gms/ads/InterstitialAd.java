/*
 * Full-screen ad wrapper that forwards every call unchanged to one InterstitialAdDelegate created
 * in the constructor. loadAd unwraps the AdRequest to its data. setAdListener may register the
 * same listener through two delegate overloads.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.InterstitialAdDelegate;
import com.google.android.gms.internal.dq;

public final class InterstitialAd {
	private final InterstitialAdDelegate delegate;

	public InterstitialAd(Context context) {
		delegate = new InterstitialAdDelegate(context);
		Preconditions.checkNotNull(context, "Context cannot be null");
	}

	public final void show() {
		delegate.show();
	}

	/**
	 * A listener that also implements dq is passed a second time as dq. A null listener is passed
	 * to both overloads.
	 */
	public final void setAdListener(AdListener listener) {
		delegate.setAdListener(listener);
		// A non-null listener that is not a dq reaches only setAdListener; the dq overload is not
		// called for it.
		if(listener != null && (listener instanceof dq))
			delegate.a((dq)listener);
		else if (listener == null)
			delegate.a((dq)null);
	}

	/**
	 * Forwards only the data held by the request.
	 */
	public final void loadAd(AdRequest request) {
		// request must not be null, since getData is called on it before anything is forwarded.
		delegate.loadAd(request.getData());
	}

	public final void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
		delegate.setRewardedVideoAdListener(listener);
	}

	public final void setAdUnitId(String id) {
		delegate.setAdUnitId(id);
	}

	public final void a(boolean enabled) {
		delegate.a(enabled);
	}

	public final void b(boolean enabled) {
		delegate.b(enabled);
	}
}
