// Stand-in for the ads SDK (play-services-ads is not served here): BaseAdView.
// Loads without network: the "ad" is a plain grey box of the ad size with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.internal.AdViewDelegate;

public class BaseAdView extends FrameLayout {
	final AdViewDelegate delegate;

	public BaseAdView(Context context, int type) {
		super(context);
		delegate = new AdViewDelegate(this);
	}

	public void setAdSize(AdSize adSize) {
		delegate.setAdSizes(new AdSize[]{adSize});
	}

	public void setAdUnitId(String adUnitId) {
		delegate.setAdUnitId(adUnitId);
	}

	public void loadAd(AdRequest request) {
		delegate.loadAd(request.getData());
	}

	/**
	 * Destroys the banner: its content view is removed.
	 */
	public void destroy() {
		delegate.destroy();
	}
}
