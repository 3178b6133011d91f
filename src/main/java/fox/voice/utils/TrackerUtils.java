/*
 * Sends analytics events and page views through one static Google Analytics tracker shared by the
 * whole process. setTracker must supply it first; until then, or after it is set to null, every
 * track method does nothing. Each event is sent with value 1.
 */
package fox.voice.utils;

import android.os.Build;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class TrackerUtils
{
	// assign the event type
	private static final String EVENT_TYPE = "DeviceType";
	private static final String EVENTTYPE_ERROR = "Error";
	private static final String EVENTTYPE_SETTINGS = "Settings";
	public static final String EVENT_TYPE_DATABASE = "Database";

	// GAnalytics
	private static GoogleAnalyticsTracker tracker;

	public static GoogleAnalyticsTracker getTracker() {
		return tracker;
	}

	public static void setTracker(GoogleAnalyticsTracker tracker) {
		TrackerUtils.tracker = tracker;
	}

	/**
	 * Sends category DeviceType, the caller's string as action and Build.CPU_ABI as label.
	 */
	public static void trackCPUType(String cpuType)
	{
		if (getTracker() != null)
			getTracker().trackEvent(EVENT_TYPE, cpuType, Build.CPU_ABI, 1);
	}

	public static void trackError(String errorHint1, String errorHint2)
	{
		if (getTracker() != null)
			getTracker().trackEvent(EVENTTYPE_ERROR, errorHint1, errorHint2, 1);
	}

	public static void trackSettingsChanged(String key, String value)
	{
		if (getTracker() != null)
			getTracker().trackEvent(EVENTTYPE_SETTINGS, key, value, 1);
	}

	public static void trackEvent(String category, String action, String label) {
		if (getTracker() != null)
			getTracker().trackEvent(category, action, label, 1);
	}
	
	public static void trackPageView(String page) {
		if (getTracker() != null) 
			getTracker().trackPageView(page);
	}
}
