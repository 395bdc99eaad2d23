// Stand-in for the ads SDK (play-services-ads is not served here): mediation extras receiver.
package com.google.android.gms.ads.mediation;

public interface b_2 {
}
