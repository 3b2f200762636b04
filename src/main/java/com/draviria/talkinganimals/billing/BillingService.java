/*
 * Wraps the store's billing service binding. setContext must come first: it registers the
 * purchase-state receiver, and every request and bind uses the context. A request runs straight
 * away while mService is set; otherwise it waits in mPendingRequests and a bind starts.
 * onServiceConnected then runs the queued requests in order. Replies and purchase notices go to
 * ResponseHandler's static methods, and unbind undoes the registration and the binding.
 */
package com.draviria.talkinganimals.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.Consts;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the store's in-app billing service (version 1): binds to it, sends each request once
 * connected, and hands every answer to ResponseHandler. Purchase-state notices arrive from the
 * store as a broadcast with the signed order data.
 */
public class BillingService implements ServiceConnection {

	private static final String TAG = "BillingService";

	/**
	 * The bind action and store package, then the broadcast action and the extras that carry its
	 * signed data and signature.
	 */
	static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	static final String MARKET_PACKAGE = "com.android.vending";
	static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	static final String INAPP_SIGNATURE = "inapp_signature";

	/**
	 * Null until connected, after a disconnect, or after a remote call threw, so the next request
	 * binds again.
	 */
	private IMarketBillingService mService;
	private Context mContext;
	/**
	 * Requests waiting for the binding, drained first in first out by onServiceConnected.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();

	/**
	 * Registered in setContext and unregistered in unbind.
	 */
	private final BroadcastReceiver mPurchaseStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			purchaseStateChanged(intent.getStringExtra(INAPP_SIGNED_DATA), intent.getStringExtra(INAPP_SIGNATURE));
		}
	};

	/**
	 * Each subclass builds its own request in run; runRequest decides whether that happens now or
	 * after binding.
	 */
	abstract class BillingRequest {

		abstract void run() throws RemoteException;

		/**
		 * Runs now when connected, else queues the request and binds; false when the store
		 * cannot be reached.
		 */
		boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			// bindService returning true only means the bind has started, so the request waits in
			// the queue.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		/**
		 * A RemoteException clears mService and returns false. When the queue is drained, that
		 * result is ignored, so a request that fails there is not queued again.
		 */
		boolean runIfConnected() {
			if (mService == null) {
				return false;
			}
			try {
				run();
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed", e);
				mService = null;
				return false;
			}
		}

		/**
		 * Keys shared by every request: the method name, API version 1 and this app's package.
		 */
		Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString("BILLING_REQUEST", method);
			request.putInt("API_VERSION", 1);
			request.putString("PACKAGE_NAME", mContext.getPackageName());
			return request;
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		void run() throws RemoteException {
			Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
			int responseCode = response.getInt("RESPONSE_CODE");
			// Billing counts as supported only when the code equals RESULT_OK's ordinal, 0.
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		public RequestPurchase(String itemId, String developerPayload) {
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void run() throws RemoteException {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", mProductId);
			if (mDeveloperPayload != null) {
				request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
			}
			Bundle response = mService.sendBillingRequest(request);
			PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
			// The buy page is handed on before the response code, so both reach ResponseHandler
			// from this one call.
			if (pendingIntent != null) {
				ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			}
			ResponseHandler.responseCodeReceived(mContext, this,
					Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
		}
	}

	public class RestoreTransactions extends BillingRequest {
		@Override
		void run() throws RemoteException {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			// The nonce is simply the current nanoTime.
			request.putLong("NONCE", System.nanoTime());
			Bundle response = mService.sendBillingRequest(request);
			ResponseHandler.responseCodeReceived(mContext, this,
					Consts.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")));
		}
	}

	public void setContext(Context context) {
		mContext = context;
		// Each call registers the receiver again on the new context.
		mContext.registerReceiver(mPurchaseStateReceiver, new IntentFilter(ACTION_PURCHASE_STATE_CHANGED));
	}

	private boolean bindToMarketBillingService() {
		try {
			// setPackage limits the bind to the store's own service.
			Intent intent = new Intent(MARKET_BILLING_SERVICE_ACTION).setPackage(MARKET_PACKAGE);
			return mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "security exception binding to the billing service", e);
			return false;
		}
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	/**
	 * The store's purchase-state notice: signed JSON with its orders. Each order goes to
	 * ResponseHandler.purchaseResponse.
	 */
	void purchaseStateChanged(String signedData, String signature) {
		try {
			// A notice without "orders" gives null, and then no order is handed on.
			JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				// Orders before a malformed one have already been handed on when the exception
				// ends the loop. An unknown state maps to CANCELED; a missing orderId becomes ""
				// and a missing payload null.
				ResponseHandler.purchaseResponse(mContext,
						Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.optString("orderId", ""),
						order.getLong("purchaseTime"), order.optString("developerPayload", null),
						signedData, signature);
			}
		} catch (JSONException e) {
			Log.e(TAG, "bad purchase-state notice: " + signedData, e);
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Without an interface nothing can run, so the queued requests are dropped.
		if (mService == null) {
			Log.w(TAG, "no billing service behind the binding");
			mPendingRequests.clear();
			return;
		}
		BillingRequest request;
		while ((request = mPendingRequests.poll()) != null) {
			request.runIfConnected();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// The next request then rebinds through runRequest.
		mService = null;
	}

	public void unbind() {
		try {
			// Both calls share one try, so an IllegalArgumentException from either ends unbind
			// after logging.
			mContext.unregisterReceiver(mPurchaseStateReceiver);
			mContext.unbindService(this);
		} catch (IllegalArgumentException e) {
			Log.w(TAG, "billing service was not bound");
		}
	}
}
