/*
 * Stand-in for the Google Analytics tracker SDK, which can't be had here. It keeps the calls the
 * app makes and writes each one to the log instead of sending it anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {

	private static final String TAG = "GoogleAnalyticsTracker";
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		this.accountId = accountId;
		Log.i(TAG, "session started for " + accountId + ", dispatch every " + dispatchPeriod + " s");
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + label + "=" + value);
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view " + page);
	}

	public void stopSession() {
		Log.i(TAG, "session stopped for " + accountId);
		accountId = null;
	}
}
