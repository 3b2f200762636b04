/*
 * Stand-in for the Tapjoy ad and offer SDK (outside code, not rebuilt). No ad network is reached:
 * no featured app is ever served, and the offer wall is an intent with action OFFERS_ACTION that
 * nothing in this project answers.
 */
package com.tapjoy;

import android.content.Context;
import android.content.Intent;

public class TapjoyConnect {

	public static final String OFFERS_ACTION = "com.tapjoy.OFFERS";

	private static TapjoyConnect instance;

	private final Context context;
	private final String appId;
	private String userId;

	private TapjoyConnect(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		instance = new TapjoyConnect(context.getApplicationContext(), appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public void setUserID(String userId) {
		this.userId = userId;
	}

	public void getFeaturedAppWithCurrencyID(String currencyId, TapjoyFeaturedAppNotifier notifier) {
		notifier.getFeaturedAppResponseFailed("No featured app to display");
	}

	public void showFeaturedAppFullScreenAd() {
	}

	public void showOffers() {
		Intent intent = new Intent(OFFERS_ACTION);
		intent.putExtra("app_id", appId);
		intent.putExtra("user_id", userId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
