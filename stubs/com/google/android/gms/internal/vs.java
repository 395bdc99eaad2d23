// Stand-in for the ads SDK (play-services-ads is not served here): banner view delegate.
// Loads without network: a load puts a plain grey view of the ad size, with the word "Ad", in the
// ad view.
package com.google.android.gms.internal;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.d;
import com.google.android.gms.ads.j;

public final class vs {
	private final ViewGroup adView;
	private a_2 adListener;
	private d[] adSizes;
	private String adUnitId;
	private j videoController;

	public vs(ViewGroup adView) {
		this.adView = adView;
	}

	public final void a(a_2 listener) {
		adListener = listener;
	}

	public final a_2 b() {
		return adListener;
	}

	public final void a(d[] sizes) {
		adSizes = sizes;
	}

	public final d c() {
		return adSizes != null ? adSizes[0] : null;
	}

	public final void a(String id) {
		adUnitId = id;
	}

	public final String e() {
		return adUnitId;
	}

	public final j i() {
		if (videoController == null)
			videoController = new j();
		return videoController;
	}

	/** loadAd: shows the plain "Ad" view in place of a fetched banner. */
	public final void a(ts request) {
		d size = adSizes[0];
		TextView banner = new TextView(adView.getContext());
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.DKGRAY);
		banner.setBackgroundColor(Color.LTGRAY);
		adView.removeAllViews();
		adView.addView(banner, new FrameLayout.LayoutParams(size.b(adView.getContext()), size.a(adView.getContext()), Gravity.CENTER));
	}

	/** destroy */
	public final void d() {
		adView.removeAllViews();
	}
}
