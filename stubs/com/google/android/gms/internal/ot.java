// Stand-in for the ads SDK (play-services-ads is not served here): video lifecycle callbacks wrapper.
package com.google.android.gms.internal;

import com.google.android.gms.ads.VideoController;

public final class ot {
	public final VideoController.VideoLifecycleCallbacks a;

	public ot(VideoController.VideoLifecycleCallbacks callbacks) {
		a = callbacks;
	}
}
