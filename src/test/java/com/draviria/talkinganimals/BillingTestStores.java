package com.draviria.talkinganimals;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of billing: binds a store to the billing intent, as the device would.
 */
class BillingTestStores {

	static final String BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	static void bindStore(IBinder store) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(BIND_ACTION).setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), store);
	}
}
