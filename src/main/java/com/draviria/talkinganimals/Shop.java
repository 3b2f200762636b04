/*
 * Shows either a shop of bundles that are active and not yet bought, with their cost and the coin
 * balance, or an inventory of bought bundles with the active one highlighted, depending on the
 * "type" intent extra. onCreate picks the layout and starts a slide-up animation. Only when that
 * animation ends are the rows built, the network dialog created and the row click listeners
 * attached. Each row is a RelativeLayout over a button scaled to screen width, and that button's
 * scale factor sizes the thumbnail, cost, heading and description. A shop tap opens ShopPreview
 * for a result, while an inventory tap either switches the active bundle and slides the screen
 * away or opens the preview.
 */
package com.draviria.talkinganimals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.model.TABundle;
import com.draviria.talkinganimals.utils.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class Shop extends Activity {
	private static String TAG = "TALKING_ANIMALS";

	/**
	 * Holds SHOP or INVENTORY as read from the intent; every later branch compares against it.
	 */
	private String type = "";

	public static String TYPE = "type";
	public static String SHOP = "shop";
	public static String INVENTORY = "inventory";

	/**
	 * Extra key under which the selected bundle's name is passed to ShopPreview.
	 */
	public static String PREVIEW_BUNDLE_NAME = "name";

	/**
	 * Request code for the shop preview; onActivityResult matches it together with MADE_PURCHASE,
	 * the result code that signals a purchase.
	 */
	public static int SHOP_PREVIEW = 1001;
	public static int MADE_PURCHASE = 1002;

	private AlertDialog alertDialog;

	private TABundle selectedBundle;
	private Map<String, Object> appResources;

	/**
	 * Ids for children of one row, so the RelativeLayout rules in that row (RIGHT_OF, BELOW,
	 * LEFT_OF) can refer to siblings; each row is its own RelativeLayout, so reuse across rows is
	 * harmless.
	 */
	private final int PREVIEW_IMG_ID = 1;
	private final int BUNDLE_COST_TEXT_ID = 2;
	private final int BUNDLE_HEADING_TEXT_ID = 3;
	/**
	 * In dp; converted with dpToPx and used as the bottom gap under each row.
	 */
	private final int ITEM_PADDING = 10;

	/**
	 * Parent of the inset view; both slide animations run on it, and it is hidden before finish.
	 */
	private ViewGroup baseView = null;
	private TextView tv = null;

	// Keeps a mapping between a shop button and the corresponding bundle data.
	private Map<Button, TABundle> buttonToDataMap = new HashMap<Button, TABundle>();
	private int coinBalance;
	/**
	 * Blocks a second row tap from launching the preview twice; onResume clears it so rows respond
	 * again after returning from the preview.
	 */
	private boolean alreadyStartedActivity = false;

	/**
	 * The inventory row of the bundle that was active when listeners were attached; it gets no
	 * click listener, and its background is reset when another bundle becomes active.
	 */
	private Button oldActiveBundleButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		type = this.getIntent().getStringExtra(TYPE);
		Log.d(TAG, type);
		appResources = DataManager.getAppResources();

		// Row building waits for the entrance animation to end. setListeners runs last because it
		// reads buttonToDataMap, filled by populateShopOrInventory, and sets a button on
		// alertDialog, created by initAlertDialog.
		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_up_enter);
		anim.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				setStaticListeners();
				populateShopOrInventory(type);
				initAlertDialog();
				setListeners();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});

		if (type.equals(SHOP)) {
			this.setContentView(R.layout.shop);
			baseView = (ViewGroup) findViewById(R.id.shop_inset)
					.getParent();
		} else if (type.equals(INVENTORY)) {
			this.setContentView(R.layout.inventory);
			baseView = (ViewGroup) findViewById(R.id.inventory_inset)
					.getParent();
		} else {
			// baseView stays null here, so the animation never starts and its end callback, which
			// builds the rows, never runs.
			Log.e(TAG, "No type provided in intent!");
			finish();
		}

		// don't want to call startAnimation if baseView is null on account of
		// incorrect intent parameter
		if (baseView != null) {
			baseView.startAnimation(anim);
		}

		if (type.equals(SHOP)) {
			coinBalance = DataManager.getCoinBalance();
			tv = (TextView) findViewById(R.id.shop_coins);
			tv.setText(Integer.toString(coinBalance));
		}
	}

	@Override
	public void onResume() {
		// The balance is re-read on every resume because a purchase made in ShopPreview changes it
		// while this screen is paused.
		super.onResume();
		if (type.equals(SHOP)) {
			coinBalance = DataManager.getCoinBalance();
			tv = (TextView) findViewById(R.id.shop_coins);
			tv.setText(Integer.toString(coinBalance));
		}
		alreadyStartedActivity = false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, requestCode + " " + resultCode);
		// selectedBundle still holds the tapped bundle, so after a purchase its preview reopens in
		// inventory mode and this screen closes.
		if (requestCode == SHOP_PREVIEW && resultCode == MADE_PURCHASE) {
			launchPreviewScreen(false);
		}
	}

	private void populateShopOrInventory(String type) {
		int scrollViewId;
		if (type.equals(SHOP)) {
			scrollViewId = R.id.shop_items;
		} else {
			scrollViewId = R.id.inventory_items;
		}
		ScrollView sv = (ScrollView) findViewById(scrollViewId);
		ViewGroup.LayoutParams llp = new ViewGroup.LayoutParams(
				LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(llp);

		Display display = ((WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Rows span the display width minus the horizontal padding of the scroll view and the base
		// view.
		int padding = sv.getPaddingLeft() + sv.getPaddingRight()
				+ baseView.getPaddingLeft() + baseView.getPaddingRight();
		int buttonWidth = display.getWidth() - padding;

		// Starts true only for the shop and is cleared by the first listed bundle, so an empty
		// inventory never shows the placeholder.
		boolean emptyShop;
		if (type.equals(SHOP)) {
			emptyShop = true;
		} else {
			emptyShop = false;
		}

		for (TABundle tb : (ArrayList<TABundle>) appResources
				.get("bundle_group")) {
			// In the shop, the first clause needs an active, unpurchased bundle and the second
			// always holds. In the inventory, the first clause always holds and the second needs
			// isPurchased. So a purchased bundle appears only in the inventory.
			if ((tb.isActive() && !tb.isPurchased() || !type.equals(SHOP))
					&& (tb.isPurchased() || !type.equals(INVENTORY))) {
				if (type.equals(SHOP)) {
					emptyShop = false;
				}

				// TODO Is it better to create the button in XML layout?
				RelativeLayout rl = createButtonLayout(buttonWidth, tb);
				rl.setPadding(0, 0, 0, dpToPx(ITEM_PADDING));
				ll.addView(rl);
			}
		}

		if (emptyShop) {
			sv.setPadding(0, 0, 0, 0);
			ll.setPadding(0, dpToPx(50), 0, dpToPx(100));

			RelativeLayout rl = new RelativeLayout(this);
			rl.setPadding(dpToPx(40), dpToPx(0), dpToPx(40), dpToPx(0));

			// The placeholder is capped at 10/11 of the display height minus all vertical padding.
			// Example: a 1100 px display at density 1.5 with no base view padding gives 1000 - 75
			// - 150 = 775.
			int maxHeight = (int) (display.getHeight() * 10f / 11f)
					- ll.getPaddingTop() - ll.getPaddingBottom()
					- rl.getPaddingTop() - rl.getPaddingBottom()
					- baseView.getPaddingTop() - baseView.getPaddingBottom();
			int width = display.getWidth() - baseView.getPaddingLeft()
					- baseView.getPaddingRight();
			rl = createEmptyShopLayout(rl, width, maxHeight);
			ll.addView(rl);
		}

		sv.setSmoothScrollingEnabled(true);
		sv.addView(ll);
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel; 10 dp at density 2.625 gives 26.25
	 * + 0.5 = 26.75, stored as 26.
	 */
	private int dpToPx(int dpVal) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dpVal * scale + 0.5f);
	}

	private RelativeLayout createButtonLayout(int width, TABundle tb) {
		// The background button is added first, so the thumbnail and text views added after it
		// draw on top of it.
		RelativeLayout rl = new RelativeLayout(this);

		float scale = scaleAndAddButton(rl, width, tb);
		Log.d("TALKING_ANIMALS", "shop button scale factor: "
				+ scale);
		addPreviewThumbnail(rl, scale, tb);
		addBundleCostView(rl, scale, tb);
		addBundleHeadingView(rl, scale, tb);
		addBundleDescView(rl, scale, tb);
		return rl;
	}

	private RelativeLayout createEmptyShopLayout(RelativeLayout rl, int width,
			int maxHeight) {
		// The image height follows the drawable's aspect ratio and is then capped at maxHeight.
		// Example: width 600 with a 400x300 drawable gives 450. The text is centered over the
		// image.
		rl.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.empty_shop));

		ImageView iv = new ImageView(this);
		Drawable img = getResources().getDrawable(R.drawable.empty_shop_inset);
		float aspectRatio = (float) img.getIntrinsicHeight()
				/ img.getIntrinsicWidth();
		int height = (int) (width * aspectRatio);

		Log.i(TAG, "height: " + height);
		Log.i(TAG, "maxHeight: " + maxHeight);

		height = Math.min(height, maxHeight);

		Log.i(TAG, "dimensions: " + width + " " + height + " " + aspectRatio);

		LayoutParams params = new LayoutParams(width, height);
		iv.setLayoutParams(params);
		iv.setImageDrawable(img);
		iv.setScaleType(ScaleType.FIT_CENTER);

		rl.addView(iv);

		TextView tv = new TextView(this);
		tv.setText("More awesome stuff coming soon!");

		LayoutParams tvlp = new LayoutParams(width,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		tvlp.addRule(RelativeLayout.CENTER_IN_PARENT);

		tv.setLayoutParams(tvlp);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(15));
		tv.setTypeface(null, Typeface.BOLD);

		rl.addView(tv);

		return rl;
	}

	private float scaleAndAddButton(RelativeLayout rl, int width, TABundle tb) {
		// Pressed or focused rows show the selected drawable, and all others the normal one. In
		// the shop, the active and normal drawables are the same.
		StateListDrawable states = new StateListDrawable();

		Drawable bundleActive = getResources().getDrawable(
				type.equals(SHOP) ? R.drawable.shop_view_button
						: R.drawable.inventory_selected_bundle);
		Drawable bundleNormal = getResources().getDrawable(
				type.equals(SHOP) ? R.drawable.shop_view_button
						: R.drawable.inventory_select_button);
		Drawable bundleSelected = getResources().getDrawable(
				type.equals(SHOP) ? R.drawable.shop_view_selected_button
						: R.drawable.inventory_select_selected_button);

		states.addState(new int[] { android.R.attr.state_pressed },
				bundleSelected);
		states.addState(new int[] { android.R.attr.state_focused },
				bundleSelected);
		states.addState(new int[] {}, bundleNormal);

		final Button ib = new Button(this);

		// Height keeps the normal drawable's proportions at the given width.
		float aspectRatio = (float) bundleNormal.getIntrinsicHeight()
				/ bundleNormal.getIntrinsicWidth();
		int height = (int) (width * aspectRatio);

		LayoutParams params = new LayoutParams(width, height);
		ib.setLayoutParams(params);

		// The active inventory bundle gets a fixed background with no pressed state, matching the
		// fact that it receives no click listener.
		if (type.equals(INVENTORY) && tb == DataManager.getActiveBundle()) {
			ib.setBackgroundDrawable(bundleActive);

		} else {
			ib.setBackgroundDrawable(states);
		}

		// Registered so setListeners can later attach handlers; the HashMap does not keep row
		// order, which the listeners do not need.
		buttonToDataMap.put(ib, tb);

		rl.addView(ib);
		// The returned factor scales every other row child. Example: width 720 over a 480-px-wide
		// drawable gives 1.5, so a 10-unit padding becomes 15 px.
		return (float) width / bundleNormal.getIntrinsicWidth();
	}

	private void addBundleDescView(RelativeLayout rl, float scale, TABundle tb) {
		TextView descView = new TextView(this);
		descView.setText(tb.getDescription());

		LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// Sits right of the thumbnail, below the heading and left of the cost column.
		params.addRule(RelativeLayout.RIGHT_OF, PREVIEW_IMG_ID);
		params.addRule(RelativeLayout.BELOW, BUNDLE_HEADING_TEXT_ID);
		params.addRule(RelativeLayout.LEFT_OF, BUNDLE_COST_TEXT_ID);

		descView.setLayoutParams(params);
		descView.setTextSize(DataManager.getShopDescSize());
		descView.setPadding((int) (10 * scale), 0, 0, 0);

		rl.addView(descView);
	}

	private void addBundleHeadingView(RelativeLayout rl, float scale, TABundle tb) {
		TextView headingView = new TextView(this);
		headingView.setText(tb.getDisplayName());

		LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.RIGHT_OF, PREVIEW_IMG_ID);

		headingView.setLayoutParams(params);
		headingView.setTextColor(Color.WHITE);
		headingView.setTextSize(DataManager.getShopHeadingSize());
		headingView.setPadding((int) (Math.ceil(10 * scale)),
				(int) (Math.ceil(20 * scale)), 0, 0);
		headingView.setId(BUNDLE_HEADING_TEXT_ID);

		rl.addView(headingView);
	}

	private void addBundleCostView(RelativeLayout rl, float scale, TABundle tb) {
		TextView costView = new TextView(this);

		// The cost column is a fixed 100 units wide at the right edge and full height. It is added
		// even in the inventory, where it stays empty, so the description's LEFT_OF rule still has
		// an anchor.
		int width = (int) (100 * scale);
		LayoutParams params = new RelativeLayout.LayoutParams(width,
				ViewGroup.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		costView.setLayoutParams(params);

		costView.setTextColor(Color.WHITE);
		costView.setTextSize(DataManager.getShopCostSize());
		costView.setPadding(0, (int) (Math.ceil(20 * scale)),
				(int) (Math.ceil(50 * scale)), 0);
		costView.setId(BUNDLE_COST_TEXT_ID);

		if (type.equals(SHOP)) {
			costView.setText("" + tb.getCost());
			costView.setGravity(Gravity.RIGHT);
		}

		rl.addView(costView);
	}

	private void addPreviewThumbnail(RelativeLayout rl, float imgScale, TABundle tb) {
		try {
			File thumb = new File(tb.getPreviewThumbnailParentPath(),
					tb.getPreviewThumbnailChildPath());
			// If the bundle's thumbnail cannot be decoded, the default thumbnail file is used
			// instead.
			Bitmap bMap = BitmapFactory.decodeFile(thumb.getAbsolutePath());

			if (bMap == null) {
				thumb = new File(CONSTANTS.DEFAULT_BUNDLE_PREVIEW_THUMBNAIL_PARENT_PATH, "default_preview_thumbnail.png");
				bMap = BitmapFactory.decodeFile(thumb.getAbsolutePath());
			}

			ImageView previewImg = new ImageView(this);
			previewImg.setImageBitmap(bMap);

			// Sized by the same factor as the button so the thumbnail fits the row's artwork.
			LayoutParams params = new LayoutParams((int) (bMap.getWidth() * imgScale), (int) (bMap.getHeight() * imgScale));
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

			previewImg.setLayoutParams(params);
			previewImg.setId(PREVIEW_IMG_ID);

			rl.addView(previewImg);
		} catch (Exception e) {
			EventManager.logCrashEvent(e.getClass().getName(),
					Utility.stackToString(e));
		}
	}

	private void initAlertDialog() {
		// Shown when an inventory bundle is not downloaded and the device is offline.
		alertDialog = new AlertDialog.Builder(Shop.this).create();
		alertDialog.setTitle("Network error");
		alertDialog
				.setMessage("This item is not yet downloaded. Network connection required for this action.");
	}

	private void setStaticListeners() {
		// Both ids are tried because only one exists in the inflated layout; findViewById returns
		// null for the other.
		int[] buttonIds = new int[] { R.id.shop_close_button,
				R.id.inventory_close_button };
		for (int bId : buttonIds) {
			ImageButton button = (ImageButton) findViewById(bId);
			if (button != null) {
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						Log.d(TAG, "closed shop");
						exitShop();
					}
				});
			}
		}
	}

	private void setListeners() {
		Iterator<Entry<Button, TABundle>> it = buttonToDataMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Map.Entry<Button, TABundle> entry = it.next();
			final Button button = entry.getKey();
			final TABundle tbdata = entry.getValue();

			// Tapping the already active inventory bundle does nothing, since no listener is set
			// on it.
			if (type.equals(INVENTORY)
					&& tbdata == DataManager.getActiveBundle()) {
				oldActiveBundleButton = button;
				continue;
			}

			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignores taps after a preview launch until onResume clears the flag.
					if (alreadyStartedActivity) {
						return;
					}
					selectedBundle = tbdata;
					if (type.equals(INVENTORY)) {
						// A downloaded bundle becomes active at once, and the screen closes. An
						// undownloaded one shows the dialog when offline; otherwise it falls
						// through to the preview in inventory mode.
						if (selectedBundle.isDownloaded()) {
							TalkingAnimalsActivity.changingBundle = true;
							DataManager.setActiveBundle(tbdata);
							switchBundleBackgrounds();
							exitShop();
							return;
						} else if (!DataManager.isDeviceOnline()) {
							alertDialog.show();
							return;
						}
					}
					launchPreviewScreen(type.equals(SHOP));
					// Set after the launch; in inventory mode this screen is already closing
					// through exitShop.
					alreadyStartedActivity = true;
				}

				private void switchBundleBackgrounds() {
					button.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.inventory_selected_bundle));
					if (oldActiveBundleButton != null) {
						oldActiveBundleButton
								.setBackgroundDrawable(getResources()
										.getDrawable(
												R.drawable.inventory_select_button));
					}
				}
			});
		}
		// The empty handler only lets the dialog close.
		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	private void launchPreviewScreen(boolean launchShop) {
		// Does nothing when no bundle has been tapped.
		if (selectedBundle != null) {
			Intent intent = new Intent(this, ShopPreview.class);
			intent.putExtra(PREVIEW_BUNDLE_NAME, selectedBundle.getName());

			if (launchShop) {
				EventManager.logUserActionEvent("show_preview",
						selectedBundle.getName());
				intent.putExtra(TYPE, SHOP);
				// Started for a result so onActivityResult can react to MADE_PURCHASE.
				this.startActivityForResult(intent, SHOP_PREVIEW);
			} else {
				intent.putExtra(TYPE, INVENTORY);
				// In inventory mode the preview starts without a result, while this screen slides
				// away.
				exitShop();
				startActivity(intent);
			}
		}
	}

	private void exitShop() {
		// Only leaving the shop is logged; the inventory exit is not.
		if (type.equals(SHOP)) {
			EventManager.logUserActionEvent("exit_shop");
		}

		Animation anim = AnimationUtils.loadAnimation(this,
				R.anim.slide_down_exit);
		anim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The panel is hidden before finish so it stays out of view once the slide-down
				// ends.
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
