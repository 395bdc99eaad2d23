package com.google.android.gms.ads.o;

/**
 * Declares only a string accessor and an int accessor.
 */
public interface a_2 {
	String Z();
	int a0();
}
