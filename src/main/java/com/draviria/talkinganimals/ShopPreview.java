/*
 * Shows a preview of one animation bundle, picked by the bundle name and window type in the
 * launching Intent, and then either sells it or activates it. In shop mode the buy button takes
 * the bundle cost from a cached coin balance, marks the bundle purchased, reports the purchase to
 * a server on a background thread and returns a result code, or opens the coin shop when coins are
 * short. In inventory mode a bundle that is already downloaded becomes the active one. Otherwise
 * its asset zip is queued on the shared download thread. Progress callbacks from that thread are
 * posted to the UI thread through a Handler, and on success they rerun the inventory path. Leaving
 * through exitPreview fades the root view out and finishes the activity when the animation ends.
 */
package com.draviria.talkinganimals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.download.DownloadDataGroup;
import com.draviria.talkinganimals.download.DownloadThread;
import com.draviria.talkinganimals.download.DownloadThreadListener;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.model.TABundle;
import com.draviria.talkinganimals.model.TextProgressBar;
import com.draviria.talkinganimals.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShopPreview extends Activity implements View.OnClickListener, DownloadThreadListener {
	
	/**
	 * Parent of the preview image; the fade-in and fade-out animations run on it, and exitPreview
	 * hides it.
	 */
	private ViewGroup baseView;
	private TextView shop_text;
	private ImageView shop_preview;
	private TABundle animationBundle;
	private AlertDialog alertDialog;
	private String DOWNLOADING_TEXT = "Downloading...";
	/**
	 * Intent extra; Shop.INVENTORY selects the inventory layout and download flow, and any other
	 * non-null value selects the shop flow.
	 */
	private String windowType;
	
	/**
	 * Created in onCreate on the UI thread, so runnables posted from download callbacks run there.
	 */
	private Handler mHandler;
	/**
	 * Cached coin count, reloaded in onResume and showShopPreview and reduced locally by a
	 * purchase.
	 */
	private int coinBalance;
	
	/**
	 * Set after a handled click so a second tap cannot buy or exit twice; cleared in onResume, so
	 * returning from the coin shop re-enables the buttons.
	 */
	private boolean alreadyStartedActivity = false;
	
	private static String TAG = "TALKING_ANIMALS";
	
	/**
	 * Assigned only in the inventory flow, so it stays null in shop mode.
	 */
	private TextProgressBar progress;
	
	private int count = 0;
	
	/**
	 * Read once when the activity object is constructed.
	 */
	private DownloadThread downloadThread = TalkingAnimalsActivity.downloadThread;
	/**
	 * Non-null only after startDownload has registered this activity, which lets onPause
	 * unregister it.
	 */
	private DownloadThreadListener threadListener = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	      super.onCreate(savedInstanceState);
	      
	      String bundleName = getIntent().getStringExtra(Shop.PREVIEW_BUNDLE_NAME);
	      
	      windowType = getIntent().getStringExtra(Shop.TYPE);
	      // A missing type, a missing name or an unknown bundle finishes before any layout is set,
	      // so no view lookups happen.
	      if(windowType == null || !setAnimationBundle(bundleName)) {
		      Log.d("TALKING_ANIMALS","Can't initialize Preview");
		      finish();
		      return;
	      }
	      
	      int resId = R.layout.shop_preview;
	      
	      if(windowType.equals(Shop.INVENTORY)){
	    	  resId = R.layout.inventory_preview;
	      }
	      
	      // Both layouts must contain the shop_preview_image and shop_preview_text views that
	      // findViews looks up.
	      setContentView(resId);

	      findViews();
	      // The dialog must exist before setListeners attaches its OK button in the shop flow.
	      initAlertDialog();
	      
	      startLoadingAnimation();
	      
	      mHandler = new Handler();
	      
	      if(windowType.equals(Shop.INVENTORY)){
	    	  Log.i(TAG,"showInventoryPreview");
	    	  showInventoryPreview();
	      }
	      else{
	    	  Log.i(TAG,"showShopPreview");
	    	  showShopPreview();
	      }
	}
	
	public void onPause(){
		super.onPause();
		Log.i(TAG,"ShopPreview paused");
		
		//only inventory preview is modal, so if user leaves it by some means, just kill it:
		if(windowType.equals(Shop.INVENTORY)){
			// Unregistering stops the download thread from calling back into a finished activity.
			if(threadListener != null)
				TalkingAnimalsActivity.downloadThread.removeListener(threadListener);
			finish();
		}
	}
	
	public void onResume(){
		super.onResume();
		
		// Re-read so coins bought in the coin shop count on return.
		coinBalance = DataManager.getCoinBalance();
		alreadyStartedActivity = false;
	}
	
	private void startLoadingAnimation() {
		Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	    baseView.startAnimation(anim);
	}
	
	/**
	 * Returns true only when the name is non-null and DataManager resolves it; the download
	 * success path calls this again to pick up the bundle's new downloaded state.
	 */
	private boolean setAnimationBundle(String bundleName){
		boolean retVal = false;
		
		if(bundleName != null){
			animationBundle = DataManager.getBundleByName(bundleName);
			retVal = (animationBundle != null);
		}
		
		return retVal;
	}
	
	
	private void showShopPreview(){

		setListeners();
		
		coinBalance = DataManager.getCoinBalance();
		
		// An owned bundle starts the fade-out, but the image and text are still filled in and stay
		// visible until the animation ends.
		if (animationBundle.isPurchased()){
			Log.e(TAG,"bundle already owned!");	
			exitPreview();
		}
		
		setPreviewImage();
		setPreviewText(animationBundle.getDisplayName());
	}
	
	private void showInventoryPreview(){
		Log.i(TAG,"start inventory preview");
		setPreviewImage();
		
		progress = (TextProgressBar) findViewById(R.id.inventory_preview_progress_bar);


		EventManager.logUserActionEvent("select_bundle", animationBundle.getName());
		
		// After a successful download this branch runs again on the re-fetched bundle, so that
		// path ends here by activating it.
		if(animationBundle.isDownloaded()){
			DataManager.setActiveBundle(animationBundle);
			TalkingAnimalsActivity.changingBundle = true;
			exitPreview();
		}else{
			startDownload();
		}
	}
	
	private void startDownload(){

		String bundleName = animationBundle.getName();
		
		String url = DataManager.getDownloadUrlForBundle(animationBundle);
		// A null or empty URL aborts with a toast instead of queuing a download.
		if ((url == null) || (url.length() == 0)) {
			Toast.makeText(this, "Unable to download bundle " + bundleName + " at this time. Please try again after some time.", Toast.LENGTH_LONG).show();
			exitPreview();
			return;
		}
		
		// For bundle "cat" this gives <storage>/cat_main_assets.zip, unless uniquifyFilepath
		// changes it.
		String filepath = CONSTANTS.EXTERNAL_STORAGE_PATH + "/" + bundleName + "_main_assets.zip";
		// uniquify in case file already exists
		filepath = DataManager.uniquifyFilepath(filepath);		
		
		setPreviewText(DOWNLOADING_TEXT);

		// setup background download
		threadListener = this;
		DownloadDataGroup data = new DownloadDataGroup();
		data.setName(bundleName);
		data.setFilepath(filepath);
		data.setUrl(url);
		data.setType(DownloadDataGroup.DownloadType.BUNDLE_ASSETS);
		// Progress then arrives through handleDownloadThreadUpdate.
		downloadThread.addListener(threadListener, data);		
	}
	
	private void setPreviewImage(){
		Bitmap bMap = BitmapFactory.decodeFile(animationBundle.getPreviewImagePath());
		
		// Falls back to the default image when the bundle's image cannot be decoded.
		if(bMap == null)
			bMap = BitmapFactory.decodeFile(CONSTANTS.DEFAULT_BUNDLE_PREVIEW_PATH);
		    	  
    	shop_preview.setImageBitmap(bMap);
	}
	
	private void setPreviewText(String shopText){
		 shop_text.setText(shopText);
	}
	
	private void findViews(){
	      // Whatever directly contains the image is what fades, in both layouts.
	      baseView = (ViewGroup)findViewById(R.id.shop_preview_image).getParent();
	      shop_preview = (ImageView)findViewById(R.id.shop_preview_image);
	      shop_text = (TextView)findViewById(R.id.shop_preview_text);
	}
	
	private void initAlertDialog(){
		alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle("Network error");
	    alertDialog.setMessage("Network connection required for this action.");
	}
	
	private void setListeners(){
		// Only the shop layout needs these buttons; this runs only in the shop flow.
		int bId[] = {R.id.shop_preview_close_button, R.id.shop_buy_button};

		for(int i = 0; i < bId.length; i++){
			ImageButton button = (ImageButton)findViewById(bId[i]);
			button.setOnClickListener(this);
		}
		
	    // OK only dismisses the network dialog.
	    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        }
	    });
	}
	
	@Override
	public void onClick(View v) {
		if(alreadyStartedActivity == true)
			return;
		
		switch(v.getId()){
			case R.id.shop_preview_close_button:
				EventManager.logUserActionEvent("exit_preview", animationBundle.getName());
				exitPreview();
				break;
			case R.id.shop_buy_button:
				// Offline returns before the guard flag is set, so the user can tap again.
				if(!DataManager.isDeviceOnline()){
					alertDialog.show();
					return;
				}else
					buyOrGoToCoinShop();
				break;
		}
		
		// Reached after both the exit and the buy/coin-shop outcomes.
		alreadyStartedActivity = true;
	}
	
	private void buyOrGoToCoinShop(){
		
		// Cost equal to the balance is affordable: with 50 coins and a cost of 50, the balance
		// becomes 0.
		if(animationBundle.getCost() <= coinBalance){
			coinBalance -= animationBundle.getCost();
			DataManager.setCoinBalance(coinBalance);
			DataManager.setPurchased(animationBundle);
			EventManager.logItemPurchase(animationBundle.getName(), animationBundle.getCost(), "silver");
			
			// When offline at this point the server call is skipped, but the local purchase
			// stands.
			if(DataManager.isDeviceOnline())
				updateServer();
			
			Log.i(TAG,"purchase made; name: " + animationBundle.getName());
			
			// The calling shop receives Shop.MADE_PURCHASE as the result code.
			setResult(Shop.MADE_PURCHASE);
			finish();
		}else{
			//start coin shop
			Intent intent = new Intent(this, CoinShop.class);
			// The preview stays underneath, and onResume re-reads the balance when it returns.
			startActivity(intent);
		}
	}
	
	private void exitPreview(){
		Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		anim.setAnimationListener(new Animation.AnimationListener() {
		    public void onAnimationEnd(Animation animation) {
		    	baseView.setVisibility(View.GONE);
		    	finish();
		    }
		    public void onAnimationRepeat(Animation animation) { }
		    public void onAnimationStart(Animation animation) { }
	    });
	    baseView.startAnimation(anim);
	}

	private float bytesToMb(int i){
		// Truncates rather than rounds to two decimals: 1,000,000 bytes gives 0.953674, times 100
		// is 95.367, cast to 95, divided by 100 is 0.95.
		return ((int)(((float)i / (1024.0f * 1024.0f)) * 100.0f)) / 100.0f;
	}
	
	@Override
	public void handleDownloadThreadUpdate(final DownloadDataGroup data) {
		// Called from the download thread; null updates are dropped, and everything else,
		// including view changes, is posted to the UI thread.
		if(data != null) {
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					float mbDownloaded = bytesToMb(data.getBytesDownloaded());
					float mbTotal = bytesToMb(data.getBytesTotal());
					// Percentage from the truncated megabyte values: 0.95 of 1.5 gives 63.
					progress.setProgress((int) ((mbDownloaded / mbTotal) * 100.0f));
					progress.setText(mbDownloaded + "/" + mbTotal + " mb");

					// Only a completed update ends the flow: failure fades out, while success
					// re-fetches the bundle and reruns the inventory path, which activates it.
					if(data.isComplete()){
						if (!data.isSuccessful()) {
							Toast.makeText(ShopPreview.this, "Download failed", 2000).show();
							exitPreview();
						} else {
							// do not remove listener, instead using 'finish'
							Log.i(TAG, "successful download registered with preview!");
							Toast.makeText(ShopPreview.this, "Download succeeded", 2000).show();
							setAnimationBundle(animationBundle.getName());
							progress.setText("");
							showInventoryPreview();
						}
					}
				}								
			});
		}
	}
	
	private void updateServer(){
		// Runs off the UI thread; a stored user id of "0" is replaced first, then user id, bundle
		// name and the already-reduced balance are sent as query parameters.
		Thread thread = new Thread(){
			public void run(){
				if(EventManager.getUserId().equals("0")){
					EventManager.generateUserId(getSharedPreferences("appCreationData", MODE_PRIVATE));
				}
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("user_id", EventManager.getUserId()));
				Log.i(TAG, nameValuePairs.get(0).getName() + " " + nameValuePairs.get(0).getValue());
				nameValuePairs.add(new BasicNameValuePair("bundle_id", animationBundle.getName()));
				Log.i(TAG, nameValuePairs.get(1).getName() + " " + nameValuePairs.get(1).getValue());
				nameValuePairs.add(new BasicNameValuePair("coin_balance", Integer.toString(DataManager.getCoinBalance())));
				Log.i(TAG, nameValuePairs.get(2).getName() + " " + nameValuePairs.get(2).getValue());
				
				Utility.updateServerGet("http://ta.example/ta/users/add_bundle?", nameValuePairs);
			}		
		};
		thread.start();
	}
}
