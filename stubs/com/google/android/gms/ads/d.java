// Stand-in for the ads SDK (play-services-ads is not served here): AdSize.
package com.google.android.gms.ads;

import android.content.Context;

public final class d {
	/** The standard banner, 320x50 dp. */
	public static final d d = new d(320, 50);

	private final int width;
	private final int height;

	public d(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Height in pixels. */
	public final int a(Context context) {
		return Math.round(height * context.getResources().getDisplayMetrics().density);
	}

	/** Width in pixels. */
	public final int b(Context context) {
		return Math.round(width * context.getResources().getDisplayMetrics().density);
	}
}
