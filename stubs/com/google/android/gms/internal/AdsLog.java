// Stand-in for the ads SDK (play-services-ads is not served here): SDK log.
package com.google.android.gms.internal;

import android.util.Log;

public final class AdsLog {
	public static void warn(String message, Throwable error) {
		Log.w("Ads", message, error);
	}
}
