/* Stand-in for the Tapjoy SDK (see TapjoyConnect): the install-referrer relay, which has no network to report to. */
package com.tapjoy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TapjoyReferralTracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
