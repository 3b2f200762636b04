/*
 * Stand-in for the store's billing service, the host of billing (not rebuilt). It answers unpaid:
 * billing is supported, and every purchase request comes back RESULT_USER_CANCELED (1), so no
 * coins are ever added. The host (the start's launcher, the tests) binds it to the billing intent.
 */
package com.android.vending.billing;

import android.os.Bundle;

public class StandInBillingStore extends IMarketBillingService.Stub {

	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;

	private long nextRequestId = 1;

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		Bundle response = new Bundle();
		String method = request.getString("BILLING_REQUEST");
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_OK);
		} else if ("REQUEST_PURCHASE".equals(method)) {
			response.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
			response.putLong("REQUEST_ID", nextRequestId++);
		} else {
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}
}
