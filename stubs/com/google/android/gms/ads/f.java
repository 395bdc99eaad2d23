// Stand-in for the ads SDK (play-services-ads is not served here): BaseAdView.
// Loads without network: the "ad" is a plain grey box of the ad size with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.internal.vs;

public class f extends FrameLayout {
	final vs b;

	public f(Context context, int type) {
		super(context);
		b = new vs(this);
	}

	public void setAdSize(d adSize) {
		b.a(new d[]{adSize});
	}

	public void setAdUnitId(String adUnitId) {
		b.a(adUnitId);
	}

	public void loadAd(c_2 request) {
		b.a(request.a());
	}

	/**
	 * Destroys the banner: its content view is removed.
	 */
	public void a() {
		b.d();
	}
}
