// Stand-in for the ads SDK (play-services-ads is not served here): built AdRequest (a copy of the builder state).
package com.google.android.gms.internal;

import android.location.Location;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AdRequestData {
	public final Set<String> keywords;
	public final Set<String> testDevices;
	public final Date birthday;
	public final int gender;
	public final Location location;

	public AdRequestData(AdRequestDataBuilder builder) {
		keywords = Collections.unmodifiableSet(new HashSet<String>(builder.keywords));
		testDevices = Collections.unmodifiableSet(new HashSet<String>(builder.testDevices));
		birthday = builder.birthday;
		gender = builder.gender;
		location = builder.location;
	}
}
