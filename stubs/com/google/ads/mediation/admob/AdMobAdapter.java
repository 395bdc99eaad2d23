// Stand-in for the ads SDK (play-services-ads is not served here): AdMob mediation adapter.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationAdapter;

public final class AdMobAdapter implements MediationAdapter {
}
