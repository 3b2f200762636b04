/*
 * Broadcast receiver tied to one activity: a screen-off broadcast asks that activity to minimize
 * itself, and any other action it receives is ignored.
 */
package com.draviria.talkinganimals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Minimizes the app when the screen turns off.
 */
public class ScreenReceiver extends BroadcastReceiver {

	private TalkingAnimalsActivity activity;

	public ScreenReceiver(TalkingAnimalsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			activity.minimizeApp();
		}
	}
}
