/*
 * Drives the shop from the main screen: a touch on the shop or inventory button opens Shop, and
 * the tests wait until its list has rows. From a row's preview, the tests buy with enough coins,
 * too few coins or no network, and check an empty shop. The helpers texts and rows walk the view
 * tree to read the list; ServerTest also uses rows to pick an inventory entry.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ShopTest extends AppTestCase {

	private Shop openShop(int button) {
		launchPastTutorial();
		touch(activity.findViewById(button), MotionEvent.ACTION_UP, 1, 1);
		waitFor("the shop", () -> top() instanceof Shop);
		Shop shop = (Shop) top();
		// The shop button opens the list in shop_items; any other button's list is read from
		// inventory_items.
		ScrollView items = (ScrollView) shop.findViewById(button == R.id.shop ? R.id.shop_items : R.id.inventory_items);
		waitFor("the rows", () -> items.getChildCount() > 0);
		return shop;
	}

	static List<String> texts(View view, List<String> into) {
		// Button extends TextView, so buttons are skipped explicitly; only non-empty labels are
		// collected, depth first in child order.
		if (view instanceof TextView && !(view instanceof Button) && ((TextView) view).length() > 0) {
			into.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), into);
			}
		}
		return into;
	}

	/** The row buttons, in display order. */
	static List<Button> rows(Shop shop, int items) {
		List<Button> rows = new ArrayList<Button>();
		// The ScrollView's single child holds one view per row.
		ViewGroup list = (ViewGroup) ((ScrollView) shop.findViewById(items)).getChildAt(0);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only rows whose first child is a Button count, so the indexes callers use follow the
			// buttons alone.
			View first = ((ViewGroup) list.getChildAt(i)).getChildAt(0);
			if (first instanceof Button) {
				rows.add((Button) first);
			}
		}
		return rows;
	}

	private ShopPreview openPreviewOfTheFirstRow(Shop shop) {
		rows(shop, R.id.shop_items).get(0).performClick();
		waitFor("the preview", () -> top() instanceof ShopPreview);
		return (ShopPreview) top();
	}

	@Test
	public void buyingWithEnoughCoinsOwnsTheBundleAndOpensItInTheInventory() {
		Shop shop = openShop(R.id.shop);
		List<String> texts = texts(shop.findViewById(R.id.shop_items), new ArrayList<String>());
		// One row: the price 50, the name and the description.
		assertEquals("[50, Puppy, A playful puppy who loves to talk.]", texts.toString());
		assertEquals("100", ((TextView) shop.findViewById(R.id.shop_coins)).getText().toString());
		ShopPreview preview = openPreviewOfTheFirstRow(shop);
		assertEquals("Puppy", ((TextView) preview.findViewById(R.id.shop_preview_text)).getText().toString());
		preview.findViewById(R.id.shop_buy_button).performClick();
		// The buy succeeds once an activity other than this preview has opened.
		waitFor("the inventory preview", () -> opened.get(opened.size() - 1) != preview);
		Activity inventory = opened.get(opened.size() - 1);
		assertTrue(inventory instanceof ShopPreview);
		assertEquals(Shop.INVENTORY, inventory.getIntent().getStringExtra(Shop.TYPE));
		assertEquals("puppy", inventory.getIntent().getStringExtra(Shop.PREVIEW_BUNDLE_NAME));
		// The 100 starting coins minus the price of 50.
		assertEquals(50, DataManager.getCoinBalance());
		assertTrue(DataManager.getBundleByName("puppy").isPurchased());
	}

	@Test
	public void tooFewCoinsOpensTheCoinShop() {
		launch();
		// The app data must be loaded before the balance is changed; closing the app makes the
		// next launch start with 10 coins.
		waitFor("the app data", () -> DataManager.getAppResources().get("plan") != null);
		DataManager.setCoinBalance(10);
		closeApp();
		Shop shop = openShop(R.id.shop);
		openPreviewOfTheFirstRow(shop).findViewById(R.id.shop_buy_button).performClick();
		waitFor("the coin shop", () -> top() instanceof CoinShop);
		// Ten coins are below the price, so the coin shop opens and the balance is untouched.
		assertEquals(10, DataManager.getCoinBalance());
	}

	@Test
	public void offlineBuyShowsTheNetworkDialog() {
		Shop shop = openShop(R.id.shop);
		ShopPreview preview = openPreviewOfTheFirstRow(shop);
		// A null active network is how the app sees being offline.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		preview.findViewById(R.id.shop_buy_button).performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(100, DataManager.getCoinBalance());
	}

	@Test
	public void nothingLeftToBuyShowsTheEmptyShop() {
		launch();
		waitFor("the app data", () -> DataManager.getAppResources().get("plan") != null);
		// With puppy already owned, the list shows only the placeholder text.
		DataManager.setPurchased(DataManager.getBundleByName("puppy"));
		closeApp();
		Shop shop = openShop(R.id.shop);
		assertEquals("[More awesome stuff coming soon!]", texts(shop.findViewById(R.id.shop_items), new ArrayList<String>()).toString());
	}
}
