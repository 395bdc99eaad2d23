// Stand-in for the ads SDK (play-services-ads is not served here): banner view delegate.
// Loads without network: a load puts a plain grey view of the ad size, with the word "Ad", in the
// ad view.
package com.google.android.gms.internal;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.VideoController;

public final class AdViewDelegate {
	private final ViewGroup adView;
	private AdListener adListener;
	private AdSize[] adSizes;
	private String adUnitId;
	private VideoController videoController;

	public AdViewDelegate(ViewGroup adView) {
		this.adView = adView;
	}

	public final void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public final AdListener getAdListener() {
		return adListener;
	}

	public final void setAdSizes(AdSize[] sizes) {
		adSizes = sizes;
	}

	public final AdSize getAdSize() {
		return adSizes != null ? adSizes[0] : null;
	}

	public final void setAdUnitId(String id) {
		adUnitId = id;
	}

	public final String getAdUnitId() {
		return adUnitId;
	}

	public final VideoController getVideoController() {
		if (videoController == null)
			videoController = new VideoController();
		return videoController;
	}

	/** Shows the plain "Ad" view in place of a fetched banner. */
	public final void loadAd(AdRequestData request) {
		// No size or unit-id check here: with no size set this throws NullPointerException at
		// adSizes[0], unlike the SDK, which throws IllegalStateException; the listener is never
		// told of the load.
		AdSize size = adSizes[0];
		TextView banner = new TextView(adView.getContext());
		banner.setText("Ad");
		banner.setGravity(Gravity.CENTER);
		banner.setTextColor(Color.DKGRAY);
		banner.setBackgroundColor(Color.LTGRAY);
		adView.removeAllViews();
		adView.addView(banner, new FrameLayout.LayoutParams(size.getWidthInPixels(adView.getContext()), size.getHeightInPixels(adView.getContext()), Gravity.CENTER));
	}

	public final void destroy() {
		adView.removeAllViews();
	}
}
