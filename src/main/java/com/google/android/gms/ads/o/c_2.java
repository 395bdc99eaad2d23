package com.google.android.gms.ads.o;

/**
 * Callbacks without arguments, plus one taking an a_2 and one taking an int.
 */
public interface c_2 {
	void L();
	void M();
	void S();
	void U();
	void Y();
	void a(a_2 item);
	void d(int value);
}
