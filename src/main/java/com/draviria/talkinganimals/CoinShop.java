/*
 * Runs the coin shop screen, which slides a panel up, lists the active coin bundles with price
 * buttons, and starts in-app purchases through BillingService. onCreate only starts the enter
 * animation; when it ends, postAnimationTask is posted to mHandler and builds the dialog, the
 * rows, the click listeners, the purchase observer and the billing service, in that order. A
 * bundle button calls requestPurchase, and the results come back through TAPurchaseObserver via
 * ResponseHandler, which refreshes the shown balance and logs the purchase. exitCoinshop plays the
 * slide-down animation and finishes the activity when it ends.
 */
package com.draviria.talkinganimals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.billing.BillingService;
import com.draviria.talkinganimals.billing.PurchaseObserver;
import com.draviria.talkinganimals.billing.ResponseHandler;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.constants.Consts;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.model.PurchaseBundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CoinShop extends Activity 
{
	
	private final static String TAG = "Talking Animals:CoinShop";
	private ViewGroup baseView = null;
	private TextView tv = null;
	private int coinBalance;
	private Map<String, Object> appResources;
	private TAPurchaseObserver mTAPurchaseObserver;
	private BillingService mBillingService;
	private Handler mHandler;
	/**
	 * Filled by populateCoinshop with one entry per active bundle and read by setListeners to bind
	 * each price button to its bundle, so it must be populated first.
	 */
	private Map<Button, PurchaseBundle> buttonToDataMap = new HashMap<Button, PurchaseBundle>();
	/**
	 * View id given to the free-coins button so that setListeners can find it with findViewById
	 * and the text view above it can refer to it in layout rules.
	 */
	private static final int OFFER_BUTTON_ID = 1;
	AlertDialog alertDialog;
	/**
	 * Set by the first bundle tap and cleared in onResume, so later taps are ignored until the
	 * screen comes back to the front, for example after the purchase screen closes.
	 */
	private boolean alreadyStartedActivity = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coinshop);

		EventManager.logUserActionEvent("show_monetization_page");
		
		TextView headTextView = (TextView) findViewById(R.id.coinshop_text);
		headTextView.setText(DataManager.getCoinshopText());	
		

		// The parent of the inset is the panel that both slide animations move, and its padding is
		// subtracted from the row width in populateCoinshop.
		baseView = (ViewGroup) findViewById(R.id.coinshop_inset).getParent();

		appResources = DataManager.getAppResources();
		

		mHandler = new Handler();
		
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_up_enter);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The content is built by posting to the handler, so it runs on the main thread
				// after the enter animation has finished.
				mHandler.post(postAnimationTask);

			}
		});		
		
		// Without the panel there is nothing to animate, so onAnimationEnd never fires and none of
		// the later setup runs before finishing.
		if (baseView != null) {
			baseView.startAnimation(anim);
		} else {
			Log.e(TAG, "error in coinshop");
			finish();
		}

		// The balance is read once here and read again from DataManager when the observer reports
		// a PURCHASED state.
		coinBalance = DataManager.getCoinBalance(); 		
		tv = (TextView) findViewById(R.id.coinshop_coins);
		tv.setText(Integer.toString(coinBalance));
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Pairs with the unregister in onStop, so billing callbacks reach this screen while it is
		// started.
		ResponseHandler.register(mTAPurchaseObserver);
	} 
	@Override
	protected void onResume() {
		super.onResume();
		// accept button presses again once we are back on the coin shop page (e.g. after returning from the market)
		alreadyStartedActivity = false;
	}
	@Override
	protected void onStop() {
		super.onStop();
		ResponseHandler.unregister(mTAPurchaseObserver);
	} 
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the billing service is only created after the enter animation has finished
		if (mBillingService != null) {
			mBillingService.unbind();
		}
	} 
	
	private void logProductActivity(String product, String activity) {
	}
	
	private void setStaticListeners()
	{
		// The array holds only the close button from the layout; the other buttons are created in
		// code and get their listeners in setListeners.
		int[] buttonIDs = new int[]{
				R.id.coinshop_close_button
		};
		
		
		for(int bId : buttonIDs)
		{
			final ImageButton button = (ImageButton) findViewById(bId);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					/**
					 * Log the 'close coinshop' event.
					 */
					Log.d(TAG, "closed coinshop");
					exitCoinshop();

				}
				
			});
		}
	}
	
	/**
	 * Must run after populateCoinshop, because the offer button only exists once it has been
	 * added, and after alertDialog has been created, because it sets the dialog's button.
	 */
	private void setListeners() {
		Button offerButton = (Button) findViewById(OFFER_BUTTON_ID);
		offerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.d("TALKING_ANIMALS", "Free coins");
				EventManager.launchTapjoy();
				exitCoinshop();
			}
		});	
		
		for(Map.Entry<Button, PurchaseBundle> entry : buttonToDataMap.entrySet())
		{
			final PurchaseBundle pbdata = entry.getValue();
			entry.getKey().setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					// Guards against a second purchase request from repeated taps while one is
					// already being started.
					if (!alreadyStartedActivity)
					{
						alreadyStartedActivity = true;
						String productId = pbdata.getID();
						// A null payload makes onPurchaseStateChange take its branch without a
						// payload.
						String developerPayload = null;
						
						// A false return means the request could not be sent; the flag stays set,
						// so bundle taps are ignored until onResume.
						if (!mBillingService.requestPurchase(productId, developerPayload)) {
							Toast.makeText(CoinShop.this, R.string.billing_not_supported_message, 2000).show();
						} else {
							EventManager.logUserActionEvent("monetization_page_button_selection");
						}
					}
				
				}
			});
		}

		// Closing the no-purchase dialog with OK also closes the shop.
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				exitCoinshop();
			}
		});
	}

	/**
	 * Builds a vertical list inside the scroll view: the free-coins row, then one row per active
	 * bundle, each followed by a spacer. The row width is the display width minus the left and
	 * right padding of the scroll view and the panel, for example 480 - (10+10+5+5) = 450. If
	 * appResources has no "plan" list, an error is logged and no rows are added.
	 */
	private void populateCoinshop() {
		ScrollView sv = (ScrollView) findViewById(R.id.coinshop_items);
		ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setLayoutParams(lp1);
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		int totPadding = sv.getPaddingLeft() + sv.getPaddingRight() + baseView.getPaddingLeft() + baseView.getPaddingRight();
		int width = display.getWidth() - totPadding;
		
		Log.d(TAG, totPadding + " " + sv.getPaddingLeft() + " " + sv.getPaddingRight() + " " + baseView.getPaddingLeft() + " " + baseView.getPaddingRight());
		Log.d(TAG, "width: " + width);

		@SuppressWarnings("unchecked")
		List<PurchaseBundle> pblist = (ArrayList<PurchaseBundle>) appResources
				.get("plan");
		if (pblist == null) {
			Log.e(TAG, "no field such as purchase_group in app_data!");
		} else {
			// Button sizes, margins and the spacer are converted with dpToPx, while paddingConst
			// is passed to setPadding unconverted, so it is in pixels.
			int paddingConst = 10;
			int buttonWidth = 100;
			int buttonHeight = 35;
			int marginRight = 35;
			int fontSize = 16;
			int placeholderMargin = 5;
			
			//create "Offer" button
			RelativeLayout rl = createOfferButton(width, paddingConst, fontSize, buttonWidth, buttonHeight, marginRight );
			ll.addView(rl);
			
			View phView = createPlaceHolder(placeholderMargin);
			ll.addView(phView);
			
			Iterator<PurchaseBundle> pbit = pblist.iterator();
			while (pbit.hasNext()) {
				PurchaseBundle pb = pbit.next();
				// Inactive bundles get no row and no map entry, so they cannot be bought from this
				// screen.
				if (pb.isActive()) {
					String bundleName = pb.getName();
					double bundleCost = pb.getCost();
					int bundleValue = pb.getValue();
					String bundleValueText = pb.getValueText();
					boolean isBestDeal = pb.isBestDeal();

					// Each row image is looked up by bundle name under external storage, and
					// createButtonLayout falls back to the default thumbnail when it cannot be
					// decoded.
					String filePath = CONSTANTS.EXTERNAL_STORAGE_PATH	+ "/purchase" + "/" + bundleName + ".png";						
					rl = createButtonLayout(width, filePath);
					
					rl.setPadding(paddingConst, paddingConst, paddingConst,paddingConst);
					rl.setClipToPadding(false);
					
					//Add best deal icon
					ImageView bestDealView = new ImageView(this);
					bestDealView.setBackgroundDrawable(getResources().getDrawable(R.drawable.best_deal_icon));
					if(!isBestDeal)
						bestDealView.setVisibility(View.INVISIBLE);
					RelativeLayout.LayoutParams rlp0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					// The negative margins cancel the row padding so that the icon covers the
					// whole row, which is drawn because clipping to padding is turned off.
					rlp0.setMargins(-paddingConst, -paddingConst, -paddingConst, -paddingConst);
					bestDealView.setLayoutParams(rlp0);
					rl.addView(bestDealView);

					// Double.toString is used as it stands, so 0.99 becomes "$0.99" and 1.0
					// becomes "$1.0".
					String formattedCost = "$" + Double.toString(bundleCost);
					Button bn = createClickableButton(fontSize, formattedCost, buttonWidth, buttonHeight, marginRight);
					rl.addView(bn);
					// The id is the bundle's coin value, and it must be set before
					// createButtonTextView, which reads it for its alignment rules.
					bn.setId(bundleValue);
					buttonToDataMap.put(bn, pb);

					TextView tv = createButtonTextView(bn, bundleValueText, buttonWidth);
					rl.addView(tv);

					ll.addView(rl);
					
					
					phView = createPlaceHolder(placeholderMargin);
					ll.addView(phView);
				}
			}
			sv.setSmoothScrollingEnabled(true);
			sv.addView(ll);
		}
	}
	
	/**
	 * Creates an empty view whose height is the margin in dp, for example 5 dp at density 1.5
	 * gives 8 px.
	 */
	private View createPlaceHolder(int placeholderMargin) {
		View phView = new View(this);
		int dpMargin = dpToPx(placeholderMargin);
		LinearLayout.LayoutParams phlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpMargin);
		phView.setLayoutParams(phlp);
		return phView;
	}

	/**
	 * Places the label directly above the given button, left-aligned with it and of the same
	 * width, so the button must already have its id.
	 */
	private TextView createButtonTextView(Button bn, String bundleValueText, int buttonWidth) {
		TextView tv = new TextView(this);
		tv.setText(bundleValueText);
		tv.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(dpToPx(buttonWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp2.addRule(RelativeLayout.ALIGN_LEFT, bn.getId());
		rlp2.addRule(RelativeLayout.ABOVE, bn.getId());
		tv.setLayoutParams(rlp2);
		return tv;
	}

	/**
	 * The row height keeps the drawable's aspect ratio at the given width, for example a 300x100
	 * image at width 450 gives 450 * (100/300) = 150.
	 */
	private RelativeLayout createOfferButton(int width, int paddingConst, int fontSize, int buttonWidth, int buttonHeight, int marginRight) {
		RelativeLayout rl = new RelativeLayout(this);
		Drawable background = getResources().getDrawable(R.drawable.coinshop_tapjoy_button);
		float aspectRatio = (float) background.getIntrinsicHeight() / background.getIntrinsicWidth();
		int height = (int) (width * aspectRatio);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		rl.setLayoutParams(params);
		rl.setBackgroundDrawable(background);
		//Add margin by adding padding which doesn't count towards the width/height, and setClipToPadding to false to make sure the bitmap resets any clipping
		rl.setPadding(paddingConst, paddingConst,paddingConst, paddingConst);
		rl.setClipToPadding(false);

		Button bn = createClickableButton(fontSize, "GO", buttonWidth, buttonHeight, marginRight);
		rl.addView(bn);
		bn.setId(OFFER_BUTTON_ID);

		TextView tv = createButtonTextView(bn, "Free Coins", buttonWidth);
		rl.addView(tv);

		return rl;
	}
	
	/**
	 * StateListDrawable uses the first state that matches, so the pressed and focused entries come
	 * before the empty state, which matches everything else.
	 */
	private Button createClickableButton(int fontSize, String text, int buttonWidth, int buttonHeight, int marginRight) {
		// Create button with background
		StateListDrawable states = new StateListDrawable();
		Drawable imageNormal = getResources().getDrawable(R.drawable.price);
		Drawable imageSelected = getResources().getDrawable(R.drawable.price_selected);
		states.addState(new int[] { android.R.attr.state_pressed },	imageSelected);
		states.addState(new int[] { android.R.attr.state_focused }, imageSelected);
		states.addState(new int[] {}, imageNormal);
		
		

		Button bn = new Button(this);
		bn.setPadding(0,0,0,0);
		bn.setTextSize(fontSize);
		bn.setTypeface(null, Typeface.BOLD);
		bn.setTextColor(getResources().getColor(R.color.white));
		bn.setText(text);
		bn.setBackgroundDrawable(states);
		RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(dpToPx(buttonWidth), dpToPx(buttonHeight));
		
		// The button sits in the bottom-right corner of its row, moved left by the right margin.
		rlp1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rlp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rlp1.setMargins(0, 0, dpToPx(marginRight), 0);
		bn.setLayoutParams(rlp1);
		return bn;
	}
	
	/**
	 * Rounds to the nearest pixel, for example 35 dp at density 1.5 gives 52.5 + 0.5 = 53.
	 */
	private int dpToPx(int dp)
	{
	    float density = getResources().getDisplayMetrics().density;
	    return (int) (dp * density + 0.5f);
	}
	

	private RelativeLayout createButtonLayout(int width, String filePath) {
		RelativeLayout rl = new RelativeLayout(this);
		
		
		// When the file is missing or cannot be decoded, getBitmap returns null and the default
		// thumbnail is used.
		BitmapDrawable background = new BitmapDrawable(getResources(), filePath);
		if(background.getBitmap() == null)
			background = new BitmapDrawable(getResources(), CONSTANTS.DEFAULT_PLAN_PREVIEW_THUMBNAIL_PATH);
		float aspectRatio = (float) background.getIntrinsicHeight() / background.getIntrinsicWidth();
		int height = (int) (width * aspectRatio);
		Log.d(TAG, "background dimensions: " + width + " " + height + " " + aspectRatio );
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		rl.setLayoutParams(params);
		rl.setBackgroundDrawable(background);

		return rl;
	}
	
	/**
	 * The order matters: setListeners needs the dialog and the rows, and the observer must exist
	 * before it is registered. It is registered here as well, because onStart ran before the
	 * observer was created.
	 */
	private Runnable postAnimationTask = new Runnable() {
		public void run() {
			// the dialog always gets the no_purchase title; the message is set where it is shown
			alertDialog = new AlertDialog.Builder(CoinShop.this).create();
			alertDialog.setTitle(R.string.no_purchase);
			
			setStaticListeners();
			
			populateCoinshop();
			
			setListeners();
			
			
			mTAPurchaseObserver = new TAPurchaseObserver(mHandler);
			
			mBillingService = new BillingService();
			mBillingService.setContext(CoinShop.this);

			ResponseHandler.register(mTAPurchaseObserver);
			// A false result here means the service could not be reached; an answer of "not
			// supported" arrives later through onBillingSupported.
			if (!mBillingService.checkBillingSupported()) {
				alertDialog.setMessage(getResources().getString(R.string.cannot_connect_message));
				alertDialog.show();
			}
		}

	};

	/**
	 * The panel is hidden and the activity finished only when the slide-down animation ends, so
	 * the exit animation plays in full.
	 */
	private void exitCoinshop() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_down_exit);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				baseView.setVisibility(View.GONE);
				CoinShop.this.finish();
			}
		});

		baseView.startAnimation(anim);

	}

    /**
     * Receives billing callbacks through the handler passed to the superclass and updates this
     * screen's views and event logs.
     */
    private class TAPurchaseObserver extends PurchaseObserver
    {
    	public TAPurchaseObserver(Handler handler)
    	{
    		super(CoinShop.this, handler); 
    	}
    	
		 @Override
		 public void onBillingSupported(boolean supported) 
    	 {
    		 // Shows the same dialog as the connection failure, but with the not-supported
    		 // message; its OK button exits the shop.
    		 if (!supported)
    		 {
 				alertDialog.setMessage(getResources().getString(R.string.billing_not_supported_message));
 				alertDialog.show();	 
    		 }

    	 }
		 
		 @Override
		 public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				 int quantity, long purchaseTime, String developerPayload) {
			 
			 if (developerPayload == null) {
				 logProductActivity(itemId, purchaseState.toString());
			 } 
			 else {
				 logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
	     		 }

			 // update the balance
			 if(purchaseState == Consts.PurchaseState.PURCHASED)
			 {
				 coinBalance = DataManager.getCoinBalance(); 		
				 tv = (TextView) findViewById(R.id.coinshop_coins);
				 tv.setText(Integer.toString(coinBalance));
				 
				 // The cost is converted to cents and the cast drops any fraction, for example a
				 // cost of 2.5 gives 250.
				 int centValue = (int)(100*DataManager.getPurchaseBundleByProductId(itemId).getCost()); 
				 int value = DataManager.getPurchaseBundleByProductId(itemId).getValue();
				 				 
				 EventManager.logUserActionEvent("monetization_confirmation_market");
				 EventManager.logCurrencyPurchase(itemId, centValue, value, "silver");		
				 EventManager.registerUserActions(EventManager.UserActionType.CURRENCY_PURCHASE);
				 
				 Log.i(TAG, "logCurrencyPurchase; id:" + itemId +
		 					"; centValue: " + centValue);

			 }
		 }
		    
		@Override
	     public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	             Consts.ResponseCode responseCode) 
	     {
	         // Purchase request responses only go to logProductActivity; none of them changes the
	         // balance.
	         if (responseCode == Consts.ResponseCode.RESULT_OK) 
	         {
	             logProductActivity(request.mProductId, "sending purchase request");
	         } 
	         else if(responseCode == Consts.ResponseCode.RESULT_USER_CANCELED )
	         {
	             logProductActivity(request.mProductId, "dismissed purchase dialog");
	         }
	         else 
	         {
	             logProductActivity(request.mProductId, "request purchase returned " + responseCode);
	         }
	     }
		 /**
		  * Restore responses are ignored on this screen.
		  */
		 @Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
			//noop
		}	
    }

}
