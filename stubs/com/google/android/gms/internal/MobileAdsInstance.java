// Stand-in for the ads SDK (play-services-ads is not served here): MobileAds singleton.
package com.google.android.gms.internal;

import android.content.Context;

public final class MobileAdsInstance {
	private static MobileAdsInstance instance;

	private String appId;

	public static synchronized MobileAdsInstance getInstance() {
		if (instance == null)
			instance = new MobileAdsInstance();
		return instance;
	}

	/** Only records the application id; nothing goes to the network. */
	public final void initialize(Context context, String id, at settings) {
		appId = id;
	}
}
