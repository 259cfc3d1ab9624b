package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for an analytics tracker. Nothing is collected or sent: every call does nothing.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker sInstance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return sInstance;
	}

	public void start(String account, int dispatchSeconds, Context context) {
	}

	public boolean setCustomVar(int slot, String name, String value, int scope) {
		return false;
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}
}
