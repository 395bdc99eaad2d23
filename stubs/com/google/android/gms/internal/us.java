// Stand-in for the ads SDK (play-services-ads is not served here): AdRequest builder state.
package com.google.android.gms.internal;

import android.location.Location;
import android.os.Bundle;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public final class us {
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

	public final void a(int gender) {
		this.gender = gender;
	}

	public final void a(Location location) {
		this.location = location;
	}

	public final void a(Class<? extends com.google.android.gms.ads.mediation.b_2> extrasClass, Bundle extras) {
		networkExtras.put(extrasClass, extras);
	}

	public final void a(String keyword) {
		keywords.add(keyword);
	}

	public final void a(Date birthday) {
		this.birthday = birthday;
	}

	public final void a(boolean designedForFamilies) {
		this.designedForFamilies = designedForFamilies;
	}

	public final void b(String testDevice) {
		testDevices.add(testDevice);
	}

	public final void b(boolean childDirected) {
		this.childDirected = childDirected ? 1 : 0;
	}

	public final void c(String device) {
		emulatorLiveDevices.add(device);
	}
}
