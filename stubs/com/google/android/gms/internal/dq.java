// Stand-in for the ads SDK (play-services-ads is not served here): an interstitial listener interface only named by the project's own files.
package com.google.android.gms.internal;

public interface dq {
}
