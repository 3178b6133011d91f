/*
 * Stand-in for Google Mobile Ads, which can't be had here: initialisation is only logged.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

	public static void initialize(Context context, String applicationCode) {
		Log.i("MobileAds", "initialized for " + applicationCode);
	}
}
