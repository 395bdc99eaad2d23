// Stand-in for the ads SDK (play-services-ads is not served here): MobileAds singleton.
package com.google.android.gms.internal;

import android.content.Context;

public final class ys {
	private static ys instance;

	private String appId;

	public static synchronized ys a() {
		if (instance == null)
			instance = new ys();
		return instance;
	}

	/** initialize: only records the application id; nothing goes to the network. */
	public final void a(Context context, String id, at settings) {
		appId = id;
	}
}
