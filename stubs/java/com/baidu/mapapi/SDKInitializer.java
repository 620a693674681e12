// Stand-in for the Baidu Map SDK's SDKInitializer: keeps the app context and one Android Geocoder for the stand-ins.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Geocoder;

public class SDKInitializer {
	private static Context context;
	private static Geocoder geocoder;

	public static void initialize(Context c) {
		if (context != c.getApplicationContext()) {
			context = c.getApplicationContext();
			geocoder = new Geocoder(context);
		}
	}

	public static Context getContext() {
		return context;
	}

	// The one Geocoder behind addresses and reverse geocoding (tests set its results through ShadowGeocoder).
	public static Geocoder getGeocoder() {
		return geocoder;
	}
}
