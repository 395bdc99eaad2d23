// Stand-in for the ads SDK (play-services-ads is not served here): marker annotation.
package com.google.android.gms.internal;

public @interface a70 {
}
