/*
 * Stand-in for Google Analytics for Mobile's GoogleAnalyticsTracker (an analytics service, not
 * rebuilt here): it takes the calls SpAnalytics makes and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker msInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return msInstance;
	}

	public void setDryRun(boolean dryRun) {
	}

	public void setDebug(boolean debug) {
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void stopSession() {
	}

	public void trackPageView(String pageUrl) {
	}

	public boolean setCustomVar(int index, String name, String value, int scope) {
		return true;
	}

	public void trackEvent(String category, String action, String label, int value) {
	}
}
