package com.draviria.talkinganimals.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draviria.talkinganimals.DataManager;
import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.Consts;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Represents a MarketBilling response handler.
 */
public class ResponseHandler {

	private static final String TAG = "ResponseHandler";

	private static PurchaseObserver sPurchaseObserver;
	
	/**
     * Registers an observer that tracks the state of purchases.
     */
	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

    /**
     * Unregisters an observer that tracks the state of purchases.
     */
	public static synchronized void unregister(PurchaseObserver observer) {
		sPurchaseObserver = null;
	}
	
	/**
	 * Notifies the observer whether in-app billing is supported.
	 */
	public static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}
	
	/**
	 * Asks the registered observer to start the buy page activity. If no
	 * observer is registered this is a no-op.
	 * 
	 * @param pendingIntent
	 *            a pending intent used to open the buy page.
	 */
	public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * Handles a purchase state change on a background thread: records the
	 * purchase locally, updates the server when the device is online and
	 * notifies the registered observer.
	 */
	public static void purchaseResponse(final Context context, final Consts.PurchaseState purchaseState, final String productId, final String orderId,
			final long purchaseTime, final String developerPayload, final String signedData, final String signature) {
		
		//Create a thread to execute the sequence of actions needed to record purchase 
		new Thread(new Runnable() {
			public void run() {
				//update local db
				DataManager.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
				
				//update server
				if (DataManager.isDeviceOnline() ) {
					updateServer(context, signedData, signature);
				}
				
				//notify the observer
				int quantity = 1;
				synchronized (ResponseHandler.class) {
					if (sPurchaseObserver != null) {
						sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
					}
				}
			}
		}).start();
	}

	/**
	 * Called when a response code is received for a RequestPurchase request.
	 */
	public static void responseCodeReceived(Context context, BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	/**
	 * Called when a response code is received for a RestoreTransactions request.
	 */
	public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}
	
	/**
	 * Posts the purchase data, coin balance and user data to the server on a
	 * background thread.
	 * @param context
	 * @param signedData
	 * @param signature
	 */
	private static void updateServer(final Context context, final String signedData, final String signature ) {
		new Thread() {
			@Override
			public void run() {
				//generate a user id if none is set yet
				if(EventManager.getUserId().equals("0")) {
					EventManager.generateUserId(context.getSharedPreferences("appCreationData", Context.MODE_PRIVATE));
				}
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", EventManager.getUserId() ) );
				Log.i(TAG, nameValuePairs.get(0).getName() + " " + nameValuePairs.get(0).getValue() );
				nameValuePairs.add(new BasicNameValuePair("coin_balance", Integer.toString(DataManager.getCoinBalance() ) ) );
				Log.i(TAG, nameValuePairs.get(1).getName() + " " + nameValuePairs.get(1).getValue() );
				nameValuePairs.add(new BasicNameValuePair("signed_data", signedData ) );
				Log.i(TAG, nameValuePairs.get(2).getName() + " " + nameValuePairs.get(2).getValue() );
				nameValuePairs.add(new BasicNameValuePair("signature", signature ) );
				Log.i(TAG, nameValuePairs.get(3).getName() + " " + nameValuePairs.get(3).getValue() );
				nameValuePairs.add(new BasicNameValuePair("user_data", DataManager.getUserDataJSONString() ) );
				Log.i(TAG, nameValuePairs.get(4).getName() + " " + nameValuePairs.get(4).getValue() );
				
				Utility.updateServerPost("http://ta.server.example/ta/users/purchase", nameValuePairs);
			}
		}.start();
	}
}
