package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.internal.AdViewDelegate;

public final class AdView extends BaseAdView {
	public AdView(Context context) {
		super(context, 0);
		Preconditions.checkNotNull(context, "Context cannot be null");
	}

	/**
	 * Returns null while the inherited delegate is null.
	 */
	public final VideoController getVideoController() {
		AdViewDelegate delegate = this.delegate;
		return delegate != null ? delegate.getVideoController() : null;
	}
}
