// Stand-in for the ads SDK (play-services-ads is not served here): VideoOptions builder state.
package com.google.android.gms.internal;

public final class pt {
	public boolean b;
	public boolean c;
}
