/*
 * Static entry points that fetch the MobileAdsInstance singleton and initialize it with a context
 * and an id; the two-argument form delegates with null settings.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.internal.MobileAdsInstance;
import com.google.android.gms.internal.at;

public class MobileAds {

	public static void initialize(Context context, String id) {
		initialize(context, id, null);
	}

	/**
	 * Only null settings reach instance.initialize; non-null ones end in NullPointerException.
	 */
	@Deprecated
	public static void initialize(Context context, String id, Settings settings) {
		// The instance is fetched before settings are checked, so getInstance runs on every call.
		MobileAdsInstance instance = MobileAdsInstance.getInstance();
		if(settings != null) {
			settings.a();
			throw null;
		}
		instance.initialize(context, id, null);
	}

	public static final class Settings {

		final at a() {
			throw null;
		}
	}
}
