/*
 * Ad request assembled by its nested Builder, whose setters each forward one value to an
 * AdRequestDataBuilder and return the same builder for chaining. build() hands that builder to the
 * AdRequestData constructor, and the result sits in a final field. getData returns that field,
 * which is the form InterstitialAd.loadAd forwards to its delegate.
 */
package com.google.android.gms.ads;

import android.location.Location;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.mediation.MediationAdapter;
import com.google.android.gms.internal.AdRequestData;
import com.google.android.gms.internal.AdRequestDataBuilder;

import java.util.Date;

/**
 * Built only through Builder, since the constructor is private. Each build() call builds a new
 * instance from the builder's current state.
 */
public final class AdRequest {
	private final AdRequestData data;

	private AdRequest(Builder builder) {
		data = new AdRequestData(builder.data);
	}

	public final AdRequestData getData() {
		return data;
	}

	public static final class Builder {
		private final AdRequestDataBuilder data;

		/**
		 * Every new builder adds this fixed test device before any caller setting.
		 */
		public Builder() {
			data = new AdRequestDataBuilder();
			data.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
		}

		public final Builder setGender(int value) {
			data.setGender(value);
			return this;
		}

		public final Builder setLocation(Location location) {
			data.setLocation(location);
			return this;
		}

		/**
		 * extrasClass must not be null. For AdMobAdapter with _emulatorLiveAds true, the same
		 * fixed string also goes to addEmulatorLiveAdsDevice.
		 */
		public final Builder addNetworkExtrasBundle(Class<? extends MediationAdapter> extrasClass, Bundle extras) {
			// The extras are handed over before the flag check, so they are recorded whatever the
			// flag holds.
			data.addNetworkExtrasBundle(extrasClass, extras);
			// extras is dereferenced here only when extrasClass is AdMobAdapter, so for that class
			// a null bundle throws NullPointerException; a missing key reads as false.
			if(extrasClass.equals(AdMobAdapter.class) && extras.getBoolean("_emulatorLiveAds"))
				data.addEmulatorLiveAdsDevice("B3EEABB8EE11C2BE770B684D95219ECB");
			return this;
		}

		public final Builder addKeyword(String value) {
			data.addKeyword(value);
			return this;
		}

		public final Builder setBirthday(Date date) {
			data.setBirthday(date);
			return this;
		}


		public final Builder tagForChildDirectedTreatment(boolean value) {
			data.tagForChildDirectedTreatment(value);
			return this;
		}

		public final AdRequest build() {
			return new AdRequest(this);
		}

		public final Builder addTestDevice(String value) {
			data.addTestDevice(value);
			return this;

		}

		public final Builder setIsDesignedForFamilies(boolean value) {
			data.setIsDesignedForFamilies(value);
			return this;
		}
	}
}
