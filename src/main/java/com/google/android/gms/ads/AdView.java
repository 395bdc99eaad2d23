/*
 * Banner view whose constructor passes 0 to BaseAdView and rejects a null context, and whose video
 * controller comes from the inherited delegate.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.common.internal.Preconditions;

public final class AdView extends BaseAdView {
	public AdView(Context context) {
		super(context, 0);
		Preconditions.checkNotNull(context, "Context cannot be null");
	}

	/**
	 * Returns null while the inherited delegate is null.
	 */
	public final VideoController getVideoController() {
		return delegate != null ? delegate.getVideoController() : null;
	}
}
