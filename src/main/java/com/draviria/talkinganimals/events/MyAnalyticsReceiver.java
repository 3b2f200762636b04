/*
 * Receives a broadcast intent, logs its arrival and passes the intent unchanged to a new
 * TAReceiver, which records the referrer and relays the intent onward.
 */
package com.draviria.talkinganimals.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draviria.talkinganimals.Log.Log;

public class MyAnalyticsReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("TALKINGANIMALS", "Received intent");
		intent.getStringExtra("referrer");
		TAReceiver sr = new TAReceiver();
		sr.onReceive(context, intent);
	}

}
