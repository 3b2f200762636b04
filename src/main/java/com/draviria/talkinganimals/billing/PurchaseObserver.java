/*
 * Base class for the activity side of billing: a subclass implements the four callbacks, and
 * ResponseHandler calls them. startBuyPageActivity launches the store's buy page from the stored
 * activity. postPurchaseStateChange moves onPurchaseStateChange onto the handler's thread, so it
 * runs later, not on the caller's thread.
 */
package com.draviria.talkinganimals.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.Consts;

/**
 * Receives the billing answers that ResponseHandler hands on, for the activity that created it.
 */
public abstract class PurchaseObserver {

	private static final String TAG = "PurchaseObserver";

	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	/**
	 * Opens the store's buy page from the activity.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// No flags are changed, and intent is used as the fill-in intent for the sender.
			mActivity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "error starting buy page", e);
		}
	}

	/**
	 * Runs onPurchaseStateChange on the handler's thread.
	 */
	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
			final int quantity, final long purchaseTime, final String developerPayload) {
		mHandler.post(new Runnable() {
			public void run() {
				// The final arguments are captured, so the callback sees the values from the time
				// of posting.
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
			}
		});
	}
}
