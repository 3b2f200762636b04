/*
 * Stand-in for the Google Analytics SDK (outside code, not rebuilt). It keeps the page views of
 * the open session until dispatch, which has no analytics server to send them to.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private String accountId;
	private final List<String> pendingPageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void startNewSession(String accountId, Context context) {
		this.accountId = accountId;
	}

	public synchronized void trackPageView(String page) {
		if (accountId != null) {
			pendingPageViews.add(page);
		}
	}

	public synchronized boolean dispatch() {
		pendingPageViews.clear();
		return accountId != null;
	}

	public synchronized void stopSession() {
		accountId = null;
	}
}
