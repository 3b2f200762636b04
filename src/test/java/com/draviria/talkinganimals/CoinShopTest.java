/*
 * Drives the coin shop screen end to end against billing stores bound through BillingTestStores.
 * Each test binds its store first, launches the app past its tutorial, opens the shop from the
 * main screen's coin shop view, then reads the plan rows, the balance text and DataManager's coin
 * balance. PayingStore answers the shop's billing requests and, on a purchase, broadcasts a state
 * change carrying one order, so a test chooses the purchase state the shop receives. Tests that
 * expect no reply let the clock run with advance; the others wait on the screen or the balance.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.StandInBillingStore;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

public class CoinShopTest extends AppTestCase {

	/** A store of the tests alone that takes the money and reports the order in the given state. */
	static class PayingStore extends IMarketBillingService.Stub {
		/**
		 * Read each time a purchase request arrives, not fixed at construction, so
		 * canceledAndRefundedPurchasesAddNothing can change it between its two purchases.
		 */
		int purchaseState;

		PayingStore(int purchaseState) {
			this.purchaseState = purchaseState;
		}

		/**
		 * Every request gets RESPONSE_CODE 0; only REQUEST_PURCHASE also sends the broadcast, and
		 * it does so before the response is returned.
		 */
		@Override
		public Bundle sendBillingRequest(Bundle request) {
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", 0);
			if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
				try {
					// The order names the ITEM_ID the shop asked for, so the coins added follow
					// the plan tapped: tapping $3.99 takes the balance from 100 to 700.
					JSONObject order = new JSONObject().put("productId", request.getString("ITEM_ID"))
							.put("orderId", "order-1").put("purchaseState", purchaseState)
							.put("purchaseTime", System.currentTimeMillis());
					// The signed data holds exactly one order under a nonce of 1; the signature
					// extra is a fixed string.
					String signed = new JSONObject().put("nonce", 1).put("orders", new JSONArray().put(order)).toString();
					RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
							.putExtra("inapp_signed_data", signed).putExtra("inapp_signature", "signature"));
				} catch (Exception e) {
					// JSONObject.put throws the checked JSONException, turned here into a test
					// failure.
					throw new AssertionError(e);
				}
			}
			return response;
		}
	}

	private CoinShop openCoinShop() {
		launchPastTutorial();
		// Only ACTION_UP is sent, at (1, 1) inside the view; the shop reaches the top once step()
		// has passed the started intent through followScreens.
		touch(activity.findViewById(R.id.coinshop), MotionEvent.ACTION_UP, 1, 1);
		waitFor("the coin shop", () -> top() instanceof CoinShop);
		return (CoinShop) top();
	}

	/**
	 * The plan rows are added to the ScrollView after the shop opens, so this waits for its first
	 * child, the group that holds every row.
	 */
	private ViewGroup rows(CoinShop shop) {
		ScrollView items = (ScrollView) shop.findViewById(R.id.coinshop_items);
		waitFor("the plans", () -> items.getChildCount() > 0);
		return (ViewGroup) items.getChildAt(0);
	}

	/**
	 * Walks the tree depth first, parent before children; Buttons are TextViews too, so prices and
	 * the GO label land in the list between the plan names.
	 */
	private static List<String> texts(View view, List<String> into) {
		if (view instanceof TextView) {
			into.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}

	/**
	 * Looks only at the direct children of each row group and returns the first Button whose text
	 * matches exactly; no match fails the test.
	 */
	private Button price(CoinShop shop, String text) {
		ViewGroup rows = rows(shop);
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (rows.getChildAt(i) instanceof ViewGroup) {
				ViewGroup row = (ViewGroup) rows.getChildAt(i);
				for (int j = 0; j < row.getChildCount(); j++) {
					if (row.getChildAt(j) instanceof Button && ((Button) row.getChildAt(j)).getText().toString().equals(text)) {
						return (Button) row.getChildAt(j);
					}
				}
			}
		}
		throw new AssertionError("no price " + text);
	}

	@Test
	public void listsActivePlansInOrderWithTheBestDealMarked() {
		BillingTestStores.bindStore(new StandInBillingStore());
		CoinShop shop = openCoinShop();
		ViewGroup rows = rows(shop);
		// With StandInBillingStore bound the test expects three plans: free coins first, then the
		// $0.99 and $3.99 plans.
		assertEquals(Arrays.asList("GO", "Free Coins", "$0.99", "100 Coins", "$3.99", "600 Coins"), texts(rows, new ArrayList<String>()));
		// The first child of the rows at index 2 must be hidden and at index 4 shown, the mark the
		// test name calls the best deal.
		assertEquals(View.INVISIBLE, ((ViewGroup) rows.getChildAt(2)).getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, ((ViewGroup) rows.getChildAt(4)).getChildAt(0).getVisibility());
		assertEquals("100", ((TextView) shop.findViewById(R.id.coinshop_coins)).getText().toString());
	}

	@Test
	public void freeCoinsOpensTheOffersAndClosesTheShop() {
		BillingTestStores.bindStore(new StandInBillingStore());
		CoinShop shop = openCoinShop();
		rows(shop);
		// Id 1 is looked up among the shop's own views; the click must finish the shop and send
		// the offers intent, which followScreens files under external since it is not for this
		// app.
		shop.findViewById(1).performClick();
		waitFor("the shop to close", () -> top() == activity);
		assertEquals(TapjoyConnect.OFFERS_ACTION, external.get(0).getAction());
	}

	@Test
	public void theStandInStoreEndsUnpaid() {
		BillingTestStores.bindStore(new StandInBillingStore());
		CoinShop shop = openCoinShop();
		price(shop, "$0.99").performClick();
		// Ten 50 ms steps of the looper clock give any reply time to arrive; both the stored
		// balance and its text must still read 100.
		advance(500);
		assertEquals(100, DataManager.getCoinBalance());
		assertEquals("100", ((TextView) shop.findViewById(R.id.coinshop_coins)).getText().toString());
	}

	@Test
	public void anUnreachableStoreShowsItsDialogWhoseOkClosesTheShop() {
		// Binding to the billing action now fails, so the cannot-connect dialog is expected with
		// no tap at all.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(BillingTestStores.BIND_ACTION);
		CoinShop shop = openCoinShop();
		waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(shop.getString(R.string.cannot_connect_message), ((ShadowAlertDialog) Shadow.extract(dialog)).getMessage());
		// The neutral button finishes the shop; followScreens then pops it and the main screen is
		// on top again.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor("the shop to close", () -> top() == activity);
	}

	@Test
	public void aPurchaseAddsThePlansCoinsAndUpdatesTheBalance() {
		// State 0 makes the order count: the 100 starting coins plus the $3.99 plan's 600 give
		// 700.
		BillingTestStores.bindStore(new PayingStore(0));
		CoinShop shop = openCoinShop();
		price(shop, "$3.99").performClick();
		TextView balance = (TextView) shop.findViewById(R.id.coinshop_coins);
		// The balance text changes some time after the click, so it is polled rather than read at
		// once.
		waitFor("the new balance", () -> balance.getText().toString().equals("700"));
		assertEquals(700, DataManager.getCoinBalance());
	}

	@Test
	public void canceledAndRefundedPurchasesAddNothing() {
		// State 1 for the first purchase, then 2 for the second; after each the balance must still
		// be 100.
		PayingStore store = new PayingStore(1);
		BillingTestStores.bindStore(store);
		CoinShop shop = openCoinShop();
		price(shop, "$0.99").performClick();
		advance(500);
		assertEquals(100, DataManager.getCoinBalance());
		screens.peek().pause().resume();
		store.purchaseState = 2;
		price(shop, "$0.99").performClick();
		advance(500);
		assertEquals(100, DataManager.getCoinBalance());
	}
}
