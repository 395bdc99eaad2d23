// Stand-in for the ads SDK (play-services-ads is not served here): AdRequest builder state.
package com.google.android.gms.internal;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public final class AdRequestDataBuilder {
	final HashSet<String> keywords = new HashSet<String>();
	final HashSet<String> testDevices = new HashSet<String>();
	final HashSet<String> emulatorLiveDevices = new HashSet<String>();
	final HashMap<Class<?>, Bundle> networkExtras = new HashMap<Class<?>, Bundle>();
	String contentUrl;
	Date birthday;
	int gender = -1;
	Location location;
	boolean designedForFamilies;
	int childDirected = -1;

	public final void setGender(int gender) {
		this.gender = gender;
	}

	public final void setLocation(Location location) {
		this.location = location;
	}

	public final void addNetworkExtrasBundle(Class<? extends MediationAdapter> extrasClass, Bundle extras) {
		networkExtras.put(extrasClass, extras);
	}

	public final void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	public final void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public final void setIsDesignedForFamilies(boolean designedForFamilies) {
		this.designedForFamilies = designedForFamilies;
	}

	public final void addTestDevice(String testDevice) {
		testDevices.add(testDevice);
	}

	public final void tagForChildDirectedTreatment(boolean childDirected) {
		this.childDirected = childDirected ? 1 : 0;
	}

	public final void addEmulatorLiveAdsDevice(String device) {
		emulatorLiveDevices.add(device);
	}
}
