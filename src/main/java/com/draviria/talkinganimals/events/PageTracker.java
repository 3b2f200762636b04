/*
 * Thread that records one page view with the Google Analytics tracker singleton. The constructor
 * stores the context and page; run starts a session, tracks the page and dispatches it.
 * destroyTracker stops the session.
 */
package com.draviria.talkinganimals.events;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.draviria.talkinganimals.Log.Log;

public class PageTracker extends Thread {
	Context ctx;
	String page;
	GoogleAnalyticsTracker tracker;

	public PageTracker(Context context, String page) {
		this.ctx = context;
		this.page = page;
		this.tracker = GoogleAnalyticsTracker.getInstance();		
	}

	public void destroyTracker() {
		tracker.stopSession();
	}

	@Override
	public void run () {
		// A new session is started on every run, so each thread instance sends its single page
		// view in its own session.
		tracker.startNewSession("UA-XXXXXXXX-X", ctx);	
		tracker.trackPageView(page);

		tracker.dispatch();
		Log.d("TALKINGANIMALS", "Logged page-open event to google analytics");
	}
}
