/*
 * Shows a slide-up popup whose layout, text and single action depend on the "type" intent extra:
 * an ad offer, a rating request, an earned-coin notice, a daily bonus, or, for any other value, an
 * offer to buy a bundle named by DataManager. onCreate picks the layout, binds the views and
 * listeners, then fills them per type. onClick routes the action button per type. Exits go through
 * exitJamToScreen, which slides the view down and finishes the activity, except for the coin shop
 * route. alreadyStartedActivity lets only one click act between resumes.
 */
package com.draviria.talkinganimals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.asyncLoader.BitmapLoader;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.model.TABundle;

public class Jam extends Activity implements View.OnClickListener {


	private static String TAG = "TalkingAnimals";
	/**
	 * Values compared against the "type" extra, which must be present because equals is called on
	 * it; TA_JAM matches no branch, so it gets the bundle offer like any unknown value.
	 */
	public static String TA_JAM = "ta_jam";
	public static String AD_JAM = "ad_jam";
	public static String COIN_JAM = "coin_jam";
	public static String RATE_JAM = "rate_jam";
	public static String DAILY_BONUS = "daily_bonus";

	private AlertDialog alertDialog;

	private ViewGroup baseView;
	private ImageView jampreview;
	private TextView jamtext;
	private TABundle tb;
	/**
	 * Cached coin count, read in the bundle branch of onCreate and in onResume, and reduced and
	 * written back by launchDownloadScreen.
	 */
	private int coinBalance;
	private String type;

	// set once a click has been handled; reset in onResume
	private boolean alreadyStartedActivity = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.type = getIntent().getStringExtra("type");
		// The ad, coin and daily bonus screens share one layout and differ only in the texts and
		// images set below.
		if (type.equals(Jam.DAILY_BONUS) || type.equals(Jam.AD_JAM)
				|| type.equals(Jam.COIN_JAM)) {
			setContentView(R.layout.daily_bonus);
		} else if (type.equals(Jam.RATE_JAM)) {
			setContentView(R.layout.rate_jam);
		} else {
			setContentView(R.layout.jam);
		}

		findViews();
		initAlertDialog();
		setListeners();

		// Runs after findViews because baseView must already be bound.
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_up_enter);
		baseView.startAnimation(anim);

		if (type.equals(Jam.AD_JAM)) {
			EventManager.logUserActionEvent("show_tapjoy_jam");
			TextView tv = ((TextView) findViewById(R.id.daily_bonus_title));
			tv.setText("Earn Free Coins");
			jampreview
					.setImageResource(R.drawable.daily_bonus_preview);
			jamtext.setText(DataManager.getAdJamText());
			TextView bonusText = ((TextView) findViewById(R.id.daily_bonus_text));
			bonusText.setText("Free Coins");

			((ImageButton) findViewById(R.id.jambuybutton))
					.setBackgroundResource(R.drawable.get_now_button);
		} else if (type.equals(Jam.RATE_JAM)) {
			TextView tv = ((TextView) findViewById(R.id.rate_jam_title));
			tv.setText("Give Me 5 Stars!");
			jampreview.setImageResource(R.drawable.rate_jam_image);
			jamtext.setText(DataManager.getRateJamText());
		} else if (type.equals(Jam.COIN_JAM)) {
			TextView tv = ((TextView) findViewById(R.id.daily_bonus_title));
			tv.setText("Hurray!");
			String coins = getIntent().getStringExtra("earned_coins");
			jampreview
					.setImageResource(R.drawable.daily_bonus_preview);
			// The first literal "?" in the text, escaped because replaceFirst takes a regex,
			// becomes the earned amount, e.g. "You won ? coins" with "50" gives "You won 50
			// coins".
			jamtext.setText(DataManager.getCoinJamText().replaceFirst("\\?",
					coins));
			TextView bonusText = ((TextView) findViewById(R.id.daily_bonus_text));
			bonusText.setText(coins + " Coins");
		} else if (type.equals(Jam.DAILY_BONUS)) {
			TextView tv = ((TextView) findViewById(R.id.daily_bonus_title));
			tv.setText("Free Coins");
			String coins = getIntent().getStringExtra("earned_coins");
			jampreview
					.setImageResource(R.drawable.daily_bonus_preview);
			jamtext.setText(DataManager.getDailyBonusText().replaceFirst("\\?",
					coins));
			TextView bonusText = ((TextView) findViewById(R.id.daily_bonus_text));
			bonusText.setText(coins + " Coins");
		} else {
			EventManager.logUserActionEvent("show_jam");
			coinBalance = DataManager.getCoinBalance();
			String bundleName = DataManager.getJamBundleName();
			// Leaves before tb is used; tb stays null, so launchDownloadScreen would do nothing.
			if (bundleName == null) {
				Log.e(TAG, "no bundle name specified for jam screen!");
				exitJamToScreen(Screen.HOME);
				return;
			}

			tb = DataManager.getBundleByName(bundleName);
			if (tb == null) {
				Log.e(TAG, "no bundle corresponding to jam bundle "
						+ bundleName + "!");
				exitJamToScreen(Screen.HOME);
				return;
			}

			// Built with a Handler created on this UI thread, the bundle's preview path, the
			// default preview path and the target view, and started at once.
			BitmapLoader previewLoader = new BitmapLoader(new Handler(),
					tb.getPreviewImagePath(),
						CONSTANTS.DEFAULT_BUNDLE_PREVIEW_PATH,
						jampreview);

			previewLoader.start();

			jamtext.setText(DataManager.getJamText());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Lets clicks work again after the coin shop, which is opened without finishing this
		// activity. Re-reading the balance means coins bought there count on the next purchase
		// attempt.
		alreadyStartedActivity = false;
		coinBalance = DataManager.getCoinBalance();
	}

	private void findViews() {
		baseView = (ViewGroup) findViewById(R.id.jam_baseview);

		jampreview = (ImageView) findViewById(R.id.jampreview);
		jamtext = (TextView) findViewById(R.id.jamtext);
	}

	private void initAlertDialog() {
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Network error");
		alertDialog.setMessage("Network connection required for this action.");
	}

	private void setListeners() {
		// Every layout chosen in onCreate must contain both ids, since each found button is used
		// without a null check.
		int[] buttonIds = { R.id.jamexitbutton, R.id.jambuybutton };

		for (int bId : buttonIds) {
			ImageButton button = (ImageButton) findViewById(bId);
			button.setOnClickListener(this);
		}

		// The empty listener still gives the dialog an OK button, which dismisses it.
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
	}

	public void onClick(View v) {
		if (!alreadyStartedActivity) {
			switch (v.getId()) {
			case R.id.jamexitbutton:
				exitJamToScreen(Screen.HOME);
				break;
			case R.id.jambuybutton:
				// The daily bonus needs no network. For other types, going offline shows the
				// dialog and returns before the flag is set, so the user can tap again.
				if (!DataManager.isDeviceOnline()
						&& !type.equals(Jam.DAILY_BONUS)) {
					alertDialog.show();
					return;
				}

				if (type.equals(Jam.AD_JAM)) {

					EventManager.logUserActionEvent("tapjoy_jam_click");

					EventManager.launchTapjoy();
					exitJamToScreen(Screen.HOME);

				} else if (type.equals(Jam.RATE_JAM)) {
					// Marks the app as rated before opening the store page, whether or not the
					// user actually rates.
					SharedPreferences settings = getSharedPreferences(
							"appCreationData", MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("app_rated", true);
					editor.commit();

					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(DataManager.getMarketUri("market_app_uri")));
					startActivity(intent);
					
					exitJamToScreen(Screen.HOME);
				} else {
					if (type.equals(Jam.DAILY_BONUS)
							|| type.equals(Jam.COIN_JAM)) {
						exitJamToScreen(Screen.HOME);
					} else {
						EventManager.logUserActionEvent("jam_click");
						// A cost equal to the balance is allowed: cost 30 with 50 coins buys, and
						// cost 60 sends the user to the coin shop.
						if (tb.getCost() <= coinBalance) {
							launchDownloadScreen();
						} else {
							exitJamToScreen(Screen.COINSHOP);
						}
					}
				}
				break;
			default:
				break;
			}
			// Set after every handled click, including the exit button and unknown ids.
			alreadyStartedActivity = true;
		}
	}

	private void launchDownloadScreen() {
		if (tb != null) {

			// Deducts the cost, saves the new balance, then records the purchase, e.g. 50 coins
			// minus cost 30 leaves 20.
			coinBalance -= tb.getCost();
			DataManager.setCoinBalance(coinBalance);
			DataManager.setPurchased(tb);

			exitJamToScreen(Screen.INVENTORY);
			// Opens the preview of the bought bundle in inventory mode.
			Intent intent = new Intent(this, ShopPreview.class);
			intent.putExtra(Shop.PREVIEW_BUNDLE_NAME, tb.getName());
			intent.putExtra(Shop.TYPE, Shop.INVENTORY);
			exitJamToScreen(Screen.HOME);
			startActivity(intent);
		}
	}

	private void exitJamToScreen(final Screen screen) {
		// The coin shop opens at once with no exit animation, and this activity stays open
		// underneath.
		if (screen.equals(Screen.COINSHOP)) {
			startActivity(new Intent(this, CoinShop.class));
		} else {
			Animation anim = AnimationUtils.loadAnimation(this,
					R.anim.slide_down_exit);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationEnd(Animation animation) {

					// After the slide-down, INVENTORY opens the shop in inventory mode; HOME only
					// closes this screen.
					switch (screen) {
					case INVENTORY:
						Intent intent = new Intent(Jam.this, Shop.class);
						intent.putExtra(Shop.TYPE, Shop.INVENTORY);
						startActivity(intent);
						break;
					case HOME:
						break;
					default:
						break;
					}
					// Hides the view so it does not jump back into place when the animation ends
					// before the activity closes.
					baseView.setVisibility(View.GONE);
					finish();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});
			baseView.startAnimation(anim);
		}
	}

	/**
	 * Destinations accepted by exitJamToScreen.
	 */
	private enum Screen {
		HOME, COINSHOP, INVENTORY
	}

}
