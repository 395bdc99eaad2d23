// Stand-in for the ads SDK (play-services-ads is not served here): AdListener.
package com.google.android.gms.ads;

/**
 * Empty in this stub; the SDK's AdListener has callbacks such as onAdLoaded that an app can
 * override.
 */
public abstract class AdListener {
}
