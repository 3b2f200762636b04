/*
 * Stand-in for the Google Analytics SDK (outside code, not rebuilt). There is no analytics server
 * to send page views to: dispatch only tells whether a session is open.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String accountId;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackPageView(String page) {
	}

	public synchronized boolean dispatch() {
		return accountId != null;
	}

	public synchronized void stopSession() {
		accountId = null;
	}
}
