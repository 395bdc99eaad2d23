// Stand-in for the ads SDK (play-services-ads is not served here): mediation adapter, the class
// that network extras are keyed by.
package com.google.android.gms.ads.mediation;

/**
 * Empty in this stub; the SDK's MediationAdapter declares onDestroy, onPause and onResume.
 */
public interface MediationAdapter {
}
