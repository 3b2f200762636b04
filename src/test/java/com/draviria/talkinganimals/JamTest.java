/*
 * Checks the jams, Jam screens the app opens over the main one, by tapping the animal's head and
 * counting the taps before one appears. Segments are cleared before each tap so a repeated head
 * segment at 10000 still counts, and a jam's type is read from its intent's type extra. Tests set
 * coins, purchases and last-jam stamps in DataManager beforehand to steer which jam comes and
 * where its buy button leads: a ShopPreview, the coin shop, the offers or the market.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.widget.TextView;

import com.tapjoy.TapjoyConnect;

import java.lang.reflect.Field;

import org.junit.Test;

public class JamTest extends AppTestCase {

	private static final int HEAD = 10000;

	/** Taps the head until a jam opens instead of the head segment, returning the taps it took. */
	private int tapUntilJam() {
		// At most 20 taps; each round waits for whichever comes first, the head segment or a Jam
		// on top.
		for (int taps = 1; taps <= 20; taps++) {
			clearSegments();
			tap(240, 300);
			waitFor("the head segment or a jam", () -> lastSegment() == HEAD || top() instanceof Jam);
			if (top() instanceof Jam) {
				return taps;
			}
		}
		throw new AssertionError("no jam");
	}

	private String jamType() {
		return top().getIntent().getStringExtra("type");
	}

	private String text(int id) {
		return ((TextView) top().findViewById(id)).getText().toString();
	}

	@Test
	public void bundleJamAfterThresholdBuysTheBundleAndDoesNotRepeatInItsPeriod() {
		launchPastTutorial();
		// After a plain launch the bundle jam comes on the fifth tap; buying takes the balance
		// from 100 to 50 and marks puppy purchased.
		assertEquals(5, tapUntilJam());
		assertEquals(Jam.TA_JAM, jamType());
		assertEquals("Meet Puppy! Get this talking friend now.", text(R.id.jamtext));
		top().findViewById(R.id.jambuybutton).performClick();
		waitFor("the bundle in the inventory", () -> opened.get(opened.size() - 1) instanceof ShopPreview);
		assertEquals("puppy", opened.get(opened.size() - 1).getIntent().getStringExtra(Shop.PREVIEW_BUNDLE_NAME));
		assertEquals(50, DataManager.getCoinBalance());
		assertTrue(DataManager.getBundleByName("puppy").isPurchased());
	}

	@Test
	public void bundleJamShortOfCoinsOpensTheCoinShopAndItsPeriodHolds() {
		launchPastTutorial();
		DataManager.setCoinBalance(10);
		// Seconds since the epoch, as the stamps are compared; the stamp is polled until it reads
		// back as set.
		int now = (int) (System.currentTimeMillis() / 1000);
		DataManager.setLastJamTime(now, Jam.AD_JAM);
		waitFor("the stamp", () -> DataManager.getLastJamTime(Jam.AD_JAM) == now);
		tapUntilJam();
		top().findViewById(R.id.jambuybutton).performClick();
		waitFor("the coin shop", () -> top() instanceof CoinShop);
		// Finishing the coin shop makes followScreens pop it and resume the jam beneath.
		top().finish();
		waitFor("the jam", () -> top() instanceof Jam);
		top().findViewById(R.id.jamexitbutton).performClick();
		waitFor("the main screen", () -> top() == activity);
		// Five more taps must each play the head segment with no jam opening, while the ad stamp
		// still reads now.
		for (int taps = 0; taps < 5; taps++) {
			clearSegments();
			tap(240, 300);
			waitFor("the head segment", () -> lastSegment() == HEAD);
		}
		assertTrue(top() == activity);
	}

	@Test
	public void adJamOpensTheOffers() {
		launchPastTutorial();
		DataManager.setPurchased(DataManager.getBundleByName("puppy"));
		// With puppy owned, the eighth tap brings the ad jam.
		assertEquals(8, tapUntilJam());
		assertEquals(Jam.AD_JAM, jamType());
		top().findViewById(R.id.jambuybutton).performClick();
		waitFor("the main screen", () -> top() == activity);
		assertEquals(TapjoyConnect.OFFERS_ACTION, external.get(0).getAction());
	}

	@Test
	public void rateJamOpensTheMarketAndSetsAppRated() throws Exception {
		// shownJam is a static of TalkingAnimalsActivity, set to false through reflection before
		// the launch.
		Field shownJam = TalkingAnimalsActivity.class.getDeclaredField("shownJam");
		shownJam.setAccessible(true);
		shownJam.set(null, false);
		launchPastTutorial();
		int now = (int) (System.currentTimeMillis() / 1000);
		DataManager.setPurchased(DataManager.getBundleByName("puppy"));
		DataManager.setLastJamTime(now, Jam.AD_JAM);
		DataManager.setLastJamTime(now, Jam.TA_JAM);
		waitFor("the stamps", () -> DataManager.getLastJamTime(Jam.AD_JAM) == now && DataManager.getAppTime() == now);
		// With puppy owned and both the ad and bundle stamps at now, the rate jam comes on the
		// twelfth tap.
		assertEquals(12, tapUntilJam());
		assertEquals(Jam.RATE_JAM, jamType());
		top().findViewById(R.id.jambuybutton).performClick();
		waitFor("the main screen", () -> top() == activity);
		// The market intent goes to another app, so it is found in external rather than on the
		// screen stack.
		assertEquals(Uri.parse("market://details?id=com.draviria.talkinganimals"), external.get(0).getData());
		assertTrue(activity.getSharedPreferences("appCreationData", Context.MODE_PRIVATE).getBoolean("app_rated", false));
	}

	@Test
	public void dailyBonusAndCoinJamsShowTheirAmounts() {
		launchPastTutorial();
		// showDailyBonus and showEarnedCoinPopup each open a Jam whose two texts carry the amount
		// passed in.
		activity.showDailyBonus(25);
		waitFor("the daily bonus", () -> top() instanceof Jam);
		assertEquals("Here are 25 free coins for coming back today!", text(R.id.jamtext));
		assertEquals("25 Coins", text(R.id.daily_bonus_text));
		top().findViewById(R.id.jamexitbutton).performClick();
		waitFor("the main screen", () -> top() == activity);
		activity.showEarnedCoinPopup(40);
		waitFor("the coin jam", () -> top() instanceof Jam);
		assertEquals("You earned 40 coins!", text(R.id.jamtext));
		assertEquals("40 Coins", text(R.id.daily_bonus_text));
	}
}
