package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.internal.ts;
import com.google.android.gms.internal.us;

import java.util.Date;

/**
 * Built only through a_2, since the constructor is private. Each a() call builds a new instance
 * from the builder's current state.
 */
public final class c_2 {
	private final ts a;

	private c_2(a_2 builder) {
		a = new ts(builder.a);
	}

	public final ts a() {
		return a;
	}

	public static final class a_2 {
		private final us a;

		/**
		 * Every new builder passes this fixed string to b before any caller setting.
		 */
		public a_2() {
			a = new us();
			a.b("B3EEABB8EE11C2BE770B684D95219ECB");
		}

		public final a_2 a(int value) {
			a.a(value);
			return this;
		}

		public final a_2 a(Location location) {
			a.a(location);
			return this;
		}

		/**
		 * extrasClass must not be null. For AdMobAdapter with _emulatorLiveAds true, the same
		 * fixed string also goes to c.
		 */
		public final a_2 a(Class<? extends com.google.android.gms.ads.mediation.b_2> extrasClass, Bundle extras) {
			a.a(extrasClass, extras);
			if(extrasClass.equals(AdMobAdapter.class) && extras.getBoolean("_emulatorLiveAds"))
				a.c("B3EEABB8EE11C2BE770B684D95219ECB");
			return this;
		}

		public final a_2 a(String value) {
			a.a(value);
			return this;
		}

		public final a_2 a(Date date) {
			a.a(date);
			return this;
		}


		/**
		 * Names are crossed: a(boolean) calls b and b(boolean) calls a.
		 */
		public final a_2 a(boolean value) {
			a.b(value);
			return this;
		}

		public final c_2 a() {
			return new c_2(this);
		}

		public final a_2 b(String value) {
			a.b(value);
			return this;

		}

		public final a_2 b(boolean value) {
			a.a(value);
			return this;
		}
	}
}
