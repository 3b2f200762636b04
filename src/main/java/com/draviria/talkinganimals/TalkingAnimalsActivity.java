/*
 * Runs the main screen of the talking-animal app. onCreate shows a splash dialog whose loader bar
 * fills on a background thread, loads app data on another thread, and then builds the
 * AnimationDaemon on the UI thread; the daemon drives the animation, background and overlay views.
 * Taps on the screen and on five buttons become animations looked up in the active bundle, unless
 * a jam (a full-screen Jam activity) is due by its click counters and timers. Static fields such
 * as alreadyStartedActivity, onCreateInvoked and the dialogs carry state across activity
 * instances, and onResume uses them to tell a return from a child activity apart from a return
 * from the background. Background threads hand UI work back through splashHandler, which must
 * exist before the splash screen starts.
 */
package com.draviria.talkinganimals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviria.talkinganimals.Animator.AnimationDaemon;
import com.draviria.talkinganimals.Animator.AnimationView;
import com.draviria.talkinganimals.ExceptionHandler.TAExceptionHandler;
import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.SoundRecorder.SoundRecorder;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.download.DownloadDataGroup;
import com.draviria.talkinganimals.download.DownloadThread;
import com.draviria.talkinganimals.download.DownloadThreadListener;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.events.PageTracker;
import com.draviria.talkinganimals.model.AnimationGroup;
import com.draviria.talkinganimals.model.TAAnimation;
import com.draviria.talkinganimals.model.TABundle;
import com.draviria.talkinganimals.model.TAGestureDetector;
import com.draviria.talkinganimals.model.TextProgressBar;
import com.draviria.talkinganimals.utils.Utility;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyFeaturedAppNotifier;
import com.tapjoy.TapjoyFeaturedAppObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TalkingAnimalsActivity extends Activity implements
	DownloadThreadListener {
    private static final String TAG = "TALKING_ANIMALS";
    /**
     * Read and cleared by onResume on return from a child activity; when true, the download screen
     * is shown instead of restarting the animation.
     */
    public static boolean changingBundle = false;
    /**
     * Becomes true once the animation daemon has been built on the UI thread.
     */
    private static boolean appInitialized = false;
    /**
     * True from onCreate until the next onPause. While it is true, onResume skips its resume
     * handling, so the first resume after creation does nothing extra. showTutorialScreen also
     * reads it to tell a fresh start from a return.
     */
    private static boolean onCreateInvoked = false;
    /**
     * Holds the class name of the last child launched (Shop, CoinShop, Jam or the Tapjoy ad), or
     * null. While it is non-null, shop, coin shop and jam launches are refused. onResume clears it
     * and uses its value to know it is returning from that child.
     */
    public static String alreadyStartedActivity = null;
    /**
     * Blocks a second featured ad request while one is pending; it is cleared on ad success or
     * failure.
     */
    private static boolean displayedFeaturedAds = false;
    private static final long LOADER_BASE_VALUE = 400;
    /**
     * Sets the pace of the splash loader bar in milliseconds. finishLoader drops it to 1 so the
     * bar finishes fast, and removeSplashScreen restores the base value for the next splash.
     */
    private static long loaderStep = LOADER_BASE_VALUE;
    // HashMap to hold all the resources used by the application
    private Map<String, Object> appResources;
    public static DownloadThread downloadThread = new DownloadThread();

    // Animation Variables
    static AnimationView animationView;
    ImageView animationBackgroundView;
    ImageView animationOverlayView;
    /**
     * Shared across activity instances; startAnimationDaemon replaces it on each onCreate so it is
     * bound to the newest views and handlers.
     */
    private static AnimationDaemon aDaemon;

    // Touch event handler
    private TAGestureDetector gestureDetector;

    // Bundle Jam
    private int jamRelevantClicks = 0;
    private static TABundle jamBundle;
    private int adJamRelevantClicks = 0;
    private int rateJamRelevantClicks = 0;
    /**
     * Once a jam has been returned, or an ad or TA jam is due by time, the rate jam is no longer
     * considered for the rest of the process.
     */
    private static boolean shownJam = false;

    // Dialogs
    static TapjoyFeaturedAppNotifier featuredAdDialog = null;

    /**
     * These dialogs are static so static methods such as finishLoader and showErrorDialog can
     * reach them. The splash, tutorial and error dialogs are recreated for each new instance.
     */
    protected static Dialog mSplashDialog;
    protected static Dialog mDownloadDialog;
    protected static Dialog mTutorialDialog;
    protected static Dialog mErrorDialog;
    // Needed for Splash Screen
    private TextProgressBar progress;
    /**
     * Created on the UI thread in onCreate; the loader, initialization, bundle-change and
     * calibration threads post their UI updates through it.
     */
    private Handler splashHandler;

    private Handler animationViewHandler;
    private Handler debugTextHandler;
    private Handler deviceDetailsHandler;
    private Handler animationInterruptHandler;
    private Handler overlayHandler;
    TextView debugTextView;
    TextView deviceDetails;
    private static PageTracker pageTracker;
    private static SharedPreferences settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {

	// When storage is unusable, the alert is shown and onCreate stops right after super.onCreate.
	// No layout, receiver, dialogs or threads are set up, and the alert's button finishes the
	// activity.
	if (!DataManager.mediaUsable()) {
	    showMediaUnusableAlert();
	    super.onCreate(savedInstanceState);
	    return;
	}
	super.onCreate(savedInstanceState);
	setStrictMode();
	initScreenFilter();
	// initialize logging
	Log.init();
	// The handler is installed before any worker thread starts, and as the default handler it also
	// covers uncaught errors on those threads.
	Thread.setDefaultUncaughtExceptionHandler(new TAExceptionHandler(true,
		this));
	// A PendingIntent that relaunches this activity with the same intent and flags; it is handed
	// to the AnimationDaemon.
	restartIntent = PendingIntent.getActivity(getBaseContext(), 0,
		new Intent(getIntent()), getIntent().getFlags());
	Log.i(TAG, "oncreate was called.");

	onCreateInvoked = true;
	// Clears any child-activity marker left by a previous instance, so shop and jam launches are
	// allowed again.
	alreadyStartedActivity = null;
	// show splash screen and launch the tutorial screen; the loader will
	// run on its own and show the tutorial screen when it's done.
	Log.i(TAG, "Showing splash screen");
	splashHandler = new Handler();
	showSplashScreen();

	// The OfferDialog receives the Tapjoy featured-app callbacks; displayFeaturedAd passes it as
	// the notifier.
	featuredAdDialog = new OfferDialog(this);
	mTutorialDialog = new Dialog(this, R.style.SplashScreen);
	mErrorDialog = new Dialog(this, R.style.SplashScreen);
	// settings must be set before the loader thread reaches showTutorialScreen, which reads
	// shown_tutorial from it.
	initSharedPreferences();
	registerStartupEvents();

	pageTracker = new PageTracker(getApplicationContext(),
		"/TalkingAnimalsActivity");

	pageTracker.start();

	setContentView(R.layout.main); // R.layout.main creates an
				       // AnimationView
	animationView = (AnimationView) findViewById(R.id.animation_container);
	animationBackgroundView = (ImageView) findViewById(R.id.animation_background);
	animationOverlayView = (ImageView) findViewById(R.id.animation_overlay);
	setDebugText();
	// begin downloading app updates once the app data is loaded
	ut = new UpdateThread(this);
	// set up initialization tasks to be run in a separate thread, including
	// app resources
	final Runnable intializeTask = new Runnable() {
	    public void run() {

		loadData();
		appResources = DataManager.getAppResources();
		// app data loading done

		splashHandler.post(new Runnable() {
		    public void run() {
			setReadyForSound(false);
			Log.i(TAG, "Starting animation daemon");
			startAnimationDaemon();

			Log.i(TAG, "App initialized successfully");
			appInitialized = true;
		    }
		});
		// Started right after the post, not after the posted work has run, so the update can
		// overlap with the daemon being built.
		ut.start();
	    }
	};

	// perform Tasks
	new Thread(intializeTask).start();
	// Creates the handlers passed to the AnimationDaemon. The posted daemon start runs on the UI
	// thread only after onCreate returns, so these handlers exist by then.
	setListeners();
	// Until sound calibration finishes, the buttons stay hidden and screen touches are ignored.
	hideIconsUntilCalibrated();

	// Send the starting signal to the analytics.
	EventManager.logAppStartEvent();
	// downloadThread is static and shared across activity instances: it is started when it is not
	// already running (a new one once it has ended), and every new screen becomes its listener.
	if (!downloadThread.isAlive()) {
	    Log.i(TAG, "Starting download thread");
	    if (downloadThread.getState() == Thread.State.TERMINATED) {
		downloadThread = new DownloadThread();
	    }
	    downloadThread.start();
	}
	downloadThread.addListener(this, null);
    }

    /**
     * Registers ScreenReceiver for screen-off broadcasts; onDestroy unregisters it.
     */
    private void initScreenFilter() {
	IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
	mReceiver = new ScreenReceiver(this);
	registerReceiver(mReceiver, filter);
    }

    private BroadcastReceiver mReceiver;

    private void registerStartupEvents() {
	// Registering the install action.
	EventManager.logAppInitEvent();
	EventManager.connectToTapjoy(getApplicationContext());
	EventManager.registerUserActions(EventManager.UserActionType.INSTALL);
    }

    private void initSharedPreferences() {
	// An empty private files directory counts as the first launch, and
	// EventManager.clearSharedPreferences is told so along with the appCreationData preferences.
	boolean firstLaunch = fileList() == null || fileList().length == 0;
	EventManager.clearSharedPreferences(getSharedPreferences(
		"appCreationData", MODE_PRIVATE), firstLaunch);
	settings = getSharedPreferences("appCreationData", MODE_PRIVATE);
	EventManager.setUserData(getApplicationContext(), this, settings);
    }

    private void setDebugText() {
	debugTextView = (TextView) findViewById(R.id.debug_text);
	deviceDetails = (TextView) findViewById(R.id.device_details);
	userIdButton = (Button) findViewById(R.id.user_id_button);
	debugTextView.setVisibility(View.GONE);
	deviceDetails.setVisibility(View.GONE);
	userIdButton.setVisibility(View.GONE);
    }

    private void setStrictMode() {
    }

    // used to start the animation daemon in the beginning
    private void startAnimationDaemon() {
	// Sets the music stream to its maximum volume; the flags value 0 changes it without showing
	// any volume UI.
	int maxVol = ((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	// Reads the window map that loadData stored; the unboxing casts rely on loadData putting Float
	// values.
	float height = (Float) ((Map<String, Object>) appResources.get("window"))
		.get("windowHeight");
	float width = (Float) ((Map<String, Object>) appResources.get("window"))
		.get("windowWidth");
	((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC,
		maxVol, 0);
	TABundle activeBundle = DataManager.getActiveBundle();
	// A daemon left from an earlier instance is dropped, not paused, before the new one is built.
	if (aDaemon == null) {
	    Log.i(TAG, "Animation daemon not yet started, starting.");
	} else {
	    Log.i(TAG, "Restarting animation daemon as activity is recreated.");
	    aDaemon = null;
	}
	aDaemon = new AnimationDaemon(animationView,
		activeBundle.getVideoPath(), animationViewHandler,
		animationInterruptHandler, (int) height, (int) width,
		activeBundle, debugTextHandler, deviceDetailsHandler,
		animationBackgroundView, animationOverlayView, overlayHandler,
		this, restartIntent);

    }

    protected void showSplashScreen() {
	mSplashDialog = new Dialog(this, R.style.SplashScreen);
	mSplashDialog.setContentView(R.layout.splash);
	mSplashDialog.setCancelable(false);
	mSplashDialog.show();
	launchLoader();
    }

    private void launchLoader() {

	final Runnable loaderTask = new Runnable() {
	    public void run() {
		final ImageView loader = (ImageView) mSplashDialog
			.findViewById(R.id.loader_filler);
		final LinearLayout loaderContainer = (LinearLayout) mSplashDialog
			.findViewById(R.id.loading_bar_outline);

		int loaderInnerWidth = loaderContainer.getBackground()
			.getIntrinsicWidth();
		// Subtracts the 6 dp border, converted to pixels, from the outline drawable's intrinsic
		// width to get the fillable width.
		int border_width = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 6,
			getResources().getDisplayMetrics());
		loaderInnerWidth = loaderInnerWidth - border_width;

		// The bar grows one pixel per iteration over loaderInnerWidth+1 iterations, and the sleep
		// before iteration i is loaderStep*(i+1)/width+1 ms, so steps slow down as the bar fills.
		// With loaderStep 400 and width 200, the first step sleeps 3 ms, the last about 403 ms,
		// and the whole run takes roughly 41 s.
		long step = loaderStep;
		for (int i = 0; i <= loaderInnerWidth; i++) {
		    try {
			// loaderStep is reread on each iteration, so a finishLoader call mid-run makes every
			// remaining step sleep 2 ms.
			if (loaderStep == 1) {
			    step = loaderStep;
			} else {
			    step = (long) ((float) (loaderStep * (i + 1)) / loaderInnerWidth);
			}
			Thread.sleep(step + 1);

		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }

		    // Layout changes must happen on the UI thread. Each post adds one pixel to the current
		    // width, so posts that run late still add up to the full count.
		    splashHandler.post(new Runnable() {
			public void run() {
			    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				    loader.getLayoutParams().width + 1,
				    loader.getLayoutParams().height);

			    loader.setLayoutParams(params);
			    loader.invalidate();
			}
		    });
		}
		// Posted after all the width posts, so the tutorial, or the featured ad path, follows the
		// finished bar.
		splashHandler.post(new Runnable() {
		    public void run() {
			showTutorialScreen();
		    }
		});

	    }

	};
	new Thread(loaderTask).start();

    }

    protected void showDownloadScreen() {
	mDownloadDialog = new Dialog(this, R.style.ShopScreen);
	mDownloadDialog.setContentView(R.layout.inventory_preview);

	ViewGroup parent = (ViewGroup) mDownloadDialog.findViewById(
		R.id.shop_preview_image).getParent();

	final ImageView shop_preview = (ImageView) mDownloadDialog
		.findViewById(R.id.shop_preview_image);

	final TextView shop_text = (TextView) mDownloadDialog
		.findViewById(R.id.shop_preview_text);

	mDownloadDialog.setCancelable(false);
	// Falls back to the default preview image when the active bundle's preview cannot be decoded.
	Bitmap bMap = BitmapFactory.decodeFile(DataManager.getActiveBundle()
		.getPreviewImagePath());
	if (bMap == null) {
	    bMap = BitmapFactory
		    .decodeFile(CONSTANTS.DEFAULT_BUNDLE_PREVIEW_PATH);
	}
	shop_preview.setImageBitmap(bMap);

	shop_text.setText(DataManager.getBundleLoadingText());
	progress = (TextProgressBar) mDownloadDialog
		.findViewById(R.id.inventory_preview_progress_bar);
	// changeBundleTask posts updates to progress, so progress must be found before it runs.
	changeBundleTask();
	mDownloadDialog.show();
    }

    private void changeBundleTask() {
	// Runs 101 steps of 20 ms each (about 2 s) that move the bar from 0 to 100. At i = 5, about
	// 120 ms in, restartAnimation is posted to wake the paused daemon, and the dialog is dismissed
	// after the last step.
	aDaemon.pause();
	final Runnable gettingReadyTask = new Runnable() {
	    public void run() {

		for (int i = 0; i <= 100; i++) {
		    final int value = i;
		    try {
			Thread.sleep(20);
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    }
		    if (i == 5) {
			splashHandler.post(new Runnable() {
			    public void run() {
				// called after 5 % is done.
				restartAnimation();
			    }
			});
		    }
		    splashHandler.post(new Runnable() {
			public void run() {
			    progress.setProgress(value);
			}
		    });
		}
		splashHandler.post(new Runnable() {
		    public void run() {
			mDownloadDialog.dismiss();
		    }
		});
	    }

	};
	new Thread(gettingReadyTask).start();
    }

    public void showTutorialScreen() {

	Log.i(TAG, "Showing tutorial screen");

	// Within this class, shown_tutorial is written only by closeTutorial, so the tutorial keeps
	// appearing until its close button is used once.
	boolean shownTutorial = settings.getBoolean("shown_tutorial", false);
	if (!shownTutorial && (mTutorialDialog != null)) {
	    removeSplashScreen();
	    mTutorialDialog.setContentView(R.layout.tutorial_splash);
	    mTutorialDialog.setCancelable(false);
	    mTutorialDialog.show();
	    ImageButton tutorialCloseButton = (ImageButton) mTutorialDialog
		    .findViewById(R.id.tutorial_close_button);
	    tutorialCloseButton.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
		    closeTutorial();
		    startAnimation();
		}
	    });
	} else {
	    Log.i(TAG, "Already shown tutorial screen once");
	    // On a resume from a child (onPause cleared onCreateInvoked and a child was recorded), the
	    // animation starts directly. A fresh start or a background resume goes through the
	    // featured ad check, which starts the animation when no ad is shown.
	    if (!onCreateInvoked && (alreadyStartedActivity != null)) {
		alreadyStartedActivity = null;
		startAnimation();
		removeSplashScreen();
	    } else {
		displayFeaturedAd();
	    }
	}
    }

    private void closeTutorial() {
	if (mTutorialDialog != null && mTutorialDialog.isShowing()) {

	    // The preference is committed on a separate thread so the disk write stays off the UI
	    // thread.
	    new Thread() {

		public void run() {
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putBoolean("shown_tutorial", true);
		    editor.commit();

		};
	    }.start();
	    Log.d(TAG, "Closing Tutorial");
	    mTutorialDialog.dismiss();
	    // Nulling the static dialog makes later showTutorialScreen calls take the else branch,
	    // even before the preference write has finished.
	    mTutorialDialog = null;
	} else {
	    Log.d(TAG, "Tutorial not visible");
	}
    }

    public void startAnimation() {
	// Sound is enabled before the start animation plays; with no daemon, the app is rebooted
	// through Utility.rebootApp instead.
	setReadyForSound(true);
	Log.d(TAG, "In startAnimation");
	if (aDaemon != null) {
	    Log.d(TAG, "playing startAnimation");
	    aDaemon.playStartAnimation();
	} else {
	    Log.d(TAG, "rebooting app");
	    Utility.rebootApp(this);
	}
    }

    private static boolean isReadyForSound;
    /**
     * These accessors are static and synchronized so threads other than the UI thread read the
     * latest value. The flag is false while the daemon is being built and true from startAnimation
     * on.
     */
    public static synchronized boolean isReadyForSound(){
    	return isReadyForSound;
    }
    public static synchronized void setReadyForSound(boolean value){
    	isReadyForSound = value;
    }
    public void removeSplashScreen() {
	Log.i(TAG, "Removing splash screen");
	if (mSplashDialog != null) {
	    mSplashDialog.dismiss();
	    Log.i(TAG, "Removed splash screen");
	    loaderStep = LOADER_BASE_VALUE;
	}
    }

    /**
     * Static, so it can be called without an activity reference. It only speeds up a running
     * loader and does nothing while mSplashDialog is null.
     */
    public static void finishLoader() {
	Log.i(TAG, "Finishing splash screen");

	if (mSplashDialog != null) {
	    Log.i(TAG, "Changed loader freq");
	    loaderStep = 1;
	}

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	MenuInflater inflater = getMenuInflater();
	inflater.inflate(R.menu.menu, menu);
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
	case R.id.about:
	    // The about item shows the build id string as a toast; every item is reported as handled.
	    Toast.makeText(this, R.string.jenkins_build_id, Toast.LENGTH_LONG)
		    .show();
	    break;
	}
	return true;
    }

    /**
     * Runs on the initialization thread. It stores the screen size in pixels as Float values under
     * window, then loads app_data.json with the raw resource app_data.
     */
    private void loadData() {
	appResources = DataManager.getAppResources();
	Map<String, Object> screenWindow = new HashMap<String, Object>();
	DisplayMetrics metrics = new DisplayMetrics();
	getWindowManager().getDefaultDisplay().getMetrics(metrics);
	screenWindow.put("windowHeight", (float) metrics.heightPixels);
	screenWindow.put("windowWidth", (float) metrics.widthPixels);

	appResources.put("window", screenWindow);
	DataManager.loadAppData("app_data.json", R.raw.app_data, this);
    }

    public void onDestroy() {
	super.onDestroy();
	Log.i(TAG, "ondestroy was called");
	// Only this activity's listener is removed; the static download thread keeps running for the
	// next instance.
	if (TalkingAnimalsActivity.downloadThread != null
		&& TalkingAnimalsActivity.downloadThread.hasListener(this)) {
	    TalkingAnimalsActivity.downloadThread.removeListener(this);
	}

	if (pageTracker != null) {
	    pageTracker.destroyTracker();
	}
	// mReceiver is null when onCreate stopped at the storage check, so this guard skips
	// unregistering a receiver that was never registered.
	if (mReceiver != null) {
	    unregisterReceiver(mReceiver);
	}
    }

    public void onResume() {
	super.onResume();
	// Repeats the storage check on every resume, so storage that became unusable while paused is
	// caught. The alert's own guard prevents a second copy.
	if (!DataManager.mediaUsable()) {
	    showMediaUnusableAlert();
	    return;
	}
	// There are three cases. A return from the background (no child recorded) resets the daemon
	// and replays the splash. A return from a child with a bundle change pending shows the
	// download screen. A return from any other child restarts the animation.
	if (!onCreateInvoked) {// should call only when resumed from
			       // BACKGROUND mode.
	    EventManager.registerUserActions(EventManager.UserActionType.RESUMED_ACTIVITY);

	    Log.i(TAG, "onResume was called");
	    if (alreadyStartedActivity == null) {
		onWindowResume();
	    } else {
		alreadyStartedActivity = null;
		if (changingBundle) {
		    changingBundle = false;
		    showDownloadScreen();
		} else {
		    Log.i(TAG, "Restarting animation in onResume");
		    restartAnimation();
		}
	    }
	}

    }

    private void onWindowResume() {
	closeTutorial();
	Log.i(TAG, "on Resume restart animation daemon.");
	restartAnimationDaemon();

	Log.i(TAG, "on Resume showSplashScreen");
	// The splash loader ends in showTutorialScreen. With no child recorded, that goes to
	// displayFeaturedAd, which starts the animation when no ad is shown.
	showSplashScreen(); // this restart the animation.
    }

    private void restartAnimationDaemon() {
	if (aDaemon != null) {
	    aDaemon.pause();
	    aDaemon.wakeup();
	}

    }

    // wakes up the animation daemon, restarts the animation and then checks
    // for app updates
    private void restartAnimation() {
	// Before calibration the start animation plays; after it, the active bundle's default
	// animation plays. finishLoader then speeds up any splash loader that is still running.
	Log.w("TA_DEBUG", "**Restarting animation**");
	if (aDaemon != null) {
	    Log.w("TA_DEBUG", "**Waking up aDaemon**");
	    aDaemon.wakeup();
	} else {
	    Utility.rebootApp(this);
	}

	if (aDaemon != null) {
	    if (!SoundRecorder.isCalibrated()) {
		Log.w("TA_DEBUG", "**Calling Start Animation**");
		Log.i(TAG, "startAnimation");
		startAnimation();
	    } else {
		Log.i(TAG, "restartAnimation");
		// Play the bundle default animation.
		Log.w("TA_DEBUG", "**Restarting Animation**");
		TABundle activeBundle = DataManager.getActiveBundle();
		if (activeBundle != null) {
		    Log.w("TA_DEBUG", "**Starting default animation**");
		    activeBundle.startDefaultAnimation(aDaemon);
		}
	    }
	    finishLoader();
	}

	// User id generation and the update check run on a worker thread. A new UpdateThread is
	// started only when the previous one has finished, because a Java thread cannot be started
	// twice.
	new Thread(new Runnable() {

	    public void run() {
		EventManager.generateUserId(settings);

		if ((ut != null) && (!ut.inProgress())) {
		    Log.i(TAG, "Begin updating application");
		    ut = new UpdateThread(TalkingAnimalsActivity.this);
		    ut.start();
		} else if (ut == null) {
		    Log.e(TAG, "Update thread is null");
		} else {
		    Log.i(TAG, "Update thread is in progress");
		}
	    }
	}).start();
    }

    public void onPause() {
	super.onPause();
	removeSplashScreen();
	Log.i(TAG, "onPause was called");
	// Clearing onCreateInvoked here is what lets the next onResume run its resume handling.
	onCreateInvoked = false;
	if (aDaemon != null) {
	    aDaemon.pause();
	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	Log.i(TAG, "get keycode");
	// Back moves the task to the background instead of finishing, so the static state and the
	// daemon survive for the resume path.
	if (keyCode == KeyEvent.KEYCODE_BACK) {
	    minimizeApp();
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    public void minimizeApp() {
	Log.i(TAG, "setting app minimize");
	moveTaskToBack(true);
    }

    private void setListeners() {
	// The debug and device detail handlers have empty bodies, so any message sent to them is
	// ignored.
	debugTextHandler = new Handler() {
	    @SuppressWarnings("unchecked")
	    @Override
	    public void handleMessage(Message msg) {
	    }
	};

	deviceDetailsHandler = new Handler() {
	    @SuppressWarnings("unchecked")
	    @Override
	    public void handleMessage(Message msg) {
	    }
	};

	// When the message data's image value equals overlay, the overlay view is hidden; any other
	// value hides the background view.
	overlayHandler = new Handler() {
	    @SuppressWarnings("unchecked")
	    @Override
	    public void handleMessage(Message msg) {
		Bundle bundle = msg.getData();
		String image = bundle.getString("image");
		if (image.equals("overlay")) {
		    animationOverlayView.setVisibility(View.INVISIBLE);
		} else {
		    animationBackgroundView.setVisibility(View.INVISIBLE);
		}

	    }
	};
    }

    public boolean launchAnimationByLocation(float x, float y, String eventType) {

	Log.d(TAG, "Touch coordinates : " + String.valueOf(x) + "x"
		+ String.valueOf(y));
	// The active bundle is looked up by the name stored under active_bundle in appResources, then
	// asked for the animation at (x, y) for this event type.
	TABundle bundle = TABundle.findByName(
		(List<TABundle>) appResources.get("bundle_group"),
		(String) appResources.get("active_bundle"));
	Log.d(TAG, "Found bundle : " + bundle.getName());
	TAAnimation animation = bundle.getAnimation(x, y,
		(List<AnimationGroup>) appResources.get("animation_group"),
		eventType);
	boolean launchedAnimation = false;
	if (animation != null) {
	    Log.d(TAG, "Found animation : " + animation.getName());
	    // Returns true whenever an animation was found, even when a jam was launched instead of
	    // playing it.
	    launchedAnimation = true;
	    String jamType = getJam();
	    if (!startJam(jamType, null)) {
		animation.startAnimation(aDaemon);
		EventManager.logUserActionEvent(
			"start_animation",
			animation.getName());
		EventManager.registerUserActions(EventManager.UserActionType.ANIMATION);
	    }
	}
	return launchedAnimation;
    }

    /**
     * inProgress is set at construction, not at start, so a created but unstarted thread also
     * counts as in progress. It turns false when DataManager.updateVersion returns.
     */
    public class UpdateThread extends Thread {
	boolean inProgress;
	Activity activity;

	UpdateThread(Activity activity) {
	    Log.i(TAG, "Update thread created");
	    this.activity = activity;
	    this.inProgress = true;
	}

	public void run() {
	    DataManager.updateVersion(activity);
	    inProgress = false;
	}

	public boolean inProgress() {
	    return this.inProgress;
	}

    }

    private UpdateThread ut;

    /**
     * For play and eat, the button's top-left position in the window is passed as the coordinates,
     * and the bundle maps those positions to animations. Presses before calibration are only
     * logged.
     */
    public void clickStaticButtons(View v, MotionEvent event) {
	if (!SoundRecorder.isCalibrated()) {
	    Log.d(TAG, "Waiting for sound to calibrate.");
	} else {
	    int[] location = { 0, 0 };
	    String eventType = "touch";
	    v.getLocationInWindow(location);

	    switch (v.getId()) {

	        case R.id.play:
		    launchAnimationByLocation(location[0], location[1], eventType);
		    break;
		case R.id.eat:
		    launchAnimationByLocation(location[0], location[1], eventType);
		    break;
		case R.id.coinshop:

		    startCoinShop();
		    break;
		case R.id.inventory:
		    startShopOrInventory(Shop.INVENTORY);
		    break;
		case R.id.shop:
		    EventManager.logUserActionEvent("show_shop");
		    startShopOrInventory(Shop.SHOP);
		    break;
	        default:
		    break;
	    }

	}

    }

    private void startCoinShop() {
	// The alreadyStartedActivity check stops a second child from being launched before onResume
	// clears the marker.
	if (alreadyStartedActivity == null) {
	    Intent intent = new Intent(this, CoinShop.class);
	    startActivity(intent);
	    alreadyStartedActivity = CoinShop.class.getName();
	}

    }

    private void startShopOrInventory(String type) {
	if (alreadyStartedActivity != null) {
	    Log.d(TAG, "##########################alreadystarted activity "
		    + alreadyStartedActivity);
	} else {
	    Log.d(TAG, "##########################starting activity " + type);
	    Intent intent = new Intent(this, Shop.class);
	    intent.putExtra(Shop.TYPE, type);
	    startActivity(intent);
	    alreadyStartedActivity = Shop.class.getName();
	}
    }

    /**
     * The TA jam comes first, then the ad jam; needAdJam runs, and counts a click, only when
     * needTaJam returned false. A rate jam is offered only if no jam was shown yet in this process
     * and neither the ad nor the TA jam is due by time. Those two are checked without resetting
     * their timers.
     */
    private String getJam() {
	String retVal = null;
	if (needTaJam()) {
	    retVal = Jam.TA_JAM;
	} else if (needAdJam()) {
	    retVal = Jam.AD_JAM;
	}

	if (retVal == null) {
	    if (shownJam
		    || needJam(Jam.AD_JAM, false)
		    || needJam(Jam.TA_JAM, false)) {
		shownJam = true;
	    } else if (needRateJam()) {
		retVal = Jam.RATE_JAM;
		shownJam = true;
	    }
	} else {
	    shownJam = true;
	}

	return retVal;
    }

    private boolean needRateJam() {
	int jamTriggeringThreshold = DataManager

	.getRateJamTriggeringThreshold();
	rateJamRelevantClicks++;

	// With a threshold of 5, clicks 1 to 4 return false and the 5th resets the counter. app_rated
	// is stored true at the first threshold crossing, before the time check, so later crossings
	// return false even if that check failed.
	if (rateJamRelevantClicks < jamTriggeringThreshold) {
	    return false;
	} else {
	    rateJamRelevantClicks = 0;
	    boolean appRated = settings.getBoolean("app_rated", false);
	    if (appRated) {
		return false;
	    }
	    SharedPreferences.Editor editor = settings.edit();
	    editor.putBoolean("app_rated", true);
	    editor.commit();
	}
	return needJam(Jam.RATE_JAM, true);
    }

    private boolean needAdJam() {
	int jamTriggeringThreshold = DataManager.getAdJamTriggeringThreshold();
	adJamRelevantClicks++;
	// Counts clicks the same way as needRateJam: below the threshold it returns false; at the
	// threshold it resets the counter and defers to the ad jam timer.
	if (adJamRelevantClicks < jamTriggeringThreshold) {
	    return false;
	} else {
	    adJamRelevantClicks = 0;
	}
	return needJam(Jam.AD_JAM, true);
    }

    private boolean needTaJam() {
	// get triggering criteria from DataManager
	String bundleName = DataManager.getJamBundleName();
	TABundle tb = DataManager.getBundleByName(bundleName);

	// Clicks are counted only when the jam bundle exists and is not yet purchased.
	if (!(tb == null || tb.isPurchased())) {
	    int jamTriggeringThreshold = DataManager.getJamTriggeringThreshold();
	    jamRelevantClicks += 1;
	    if (jamRelevantClicks < jamTriggeringThreshold) {
		return false;
	    } else {
		jamRelevantClicks = 0;
	    }
	    return needJam(Jam.TA_JAM, true);
	} else {
	    Log.d(TAG, "bundle already purchased");
	    return false;
	}

    }

    private boolean needJam(String type, boolean reset) {

	// jamFrequency is read as jams per day, so the period is 86400 / frequency seconds; a
	// frequency of 2 gives 43200 s. A frequency of 0 gives infinity, which the int cast turns into
	// Integer.MAX_VALUE, so then only a negative elapsed time, from a clock set back, triggers.
	// With reset, the current time is stored as the last jam time.
	double jamFrequency = DataManager.getJamTriggeringFrequency(type);
	int lastTime = DataManager.getLastJamTime(type);
	Log.d(TAG, "lastTime: " + Integer.toString(lastTime));
	int nowTime = (int) (System.currentTimeMillis() / 1000);
	Log.d(TAG, "nowTime: " + Integer.toString(nowTime));
	int secondsPerDay = 24 * 60 * 60;
	int jamPeriod = (int) (secondsPerDay * (1 / jamFrequency));
	Log.d(TAG, "jamPeriod: " + Integer.toString(jamPeriod));
	int elapsedTime = nowTime - lastTime;
	Log.d(TAG, "elapsedTime: " + Integer.toString(elapsedTime));
	// check the frequency.
	if (elapsedTime > jamPeriod || elapsedTime < 0) {
	    if (reset) {
		DataManager.setLastJamTime(nowTime, type);
	    }
	    return true;
	}
	return false;
    }

    /**
     * Returns false for a null type or when a child is already recorded, which lets
     * launchAnimationByLocation play the animation instead. earned_coins is added only when
     * coinsEarned is given.
     */
    private boolean startJam(String jamType, String coinsEarned) {
	boolean isShown = false;
	if (jamType != null) {
	    if (alreadyStartedActivity == null) {
		Log.d(TAG, "starting  " + jamType + " jam!");
		Intent intent = new Intent(this, Jam.class);
		intent.putExtra("type", jamType);
		if (coinsEarned != null) {
		    intent.putExtra("earned_coins", coinsEarned);
		}
		startActivity(intent);
		alreadyStartedActivity = Jam.class.getName();
		isShown = true;
	    }
	}

	return isShown;
    }

    public void showEarnedCoinPopup(int coins) {
	EventManager
		.logUserActionEvent("monetization_confirmation_tapjoy");
	startJam(Jam.COIN_JAM, Integer.toString(coins));
    }

    /**
     * Launches two Jam activities back to back through startInfoJam, which skips the
     * alreadyStartedActivity check, and records Jam as the started child only afterwards.
     */
    public void showTapjoyAndDBJam(int tapjoyBonus, int dailyBonus) {
	int nowTime = (int) (System.currentTimeMillis() / 1000);
	EventManager
		.logUserActionEvent("monetization_confirmation_tapjoy");
	startInfoJam(Jam.COIN_JAM, tapjoyBonus);
	DataManager.setLastDailyBonusTime(nowTime);
	startInfoJam(Jam.DAILY_BONUS, dailyBonus);
	alreadyStartedActivity = Jam.class.getName();
    }

    private void startInfoJam(String jamtype, int coins) {
	Log.d(TAG, "starting  " + jamtype + " jam!");
	Intent intent = new Intent(this, Jam.class);
	intent.putExtra("type", jamtype);
	intent.putExtra("earned_coins", Integer.toString(coins));
	startActivity(intent);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
	if (gestureDetector == null) {
	    return false;
	} else if (gestureDetector.onTouchEvent(event)) {
	    return true;
	} else {
	    if (event.getAction() == MotionEvent.ACTION_UP) {
		Log.d(TAG, "Clicked AnimationView : " + event.getAction());
		launchAnimationByLocation(event.getX(), event.getY(), "touch");
	    }
	    return false;
	}

    }

    /**
     * Updates from the download thread are received and ignored.
     */
    public void handleDownloadThreadUpdate(DownloadDataGroup data) {
	return;
    }

    /**
     * On a featured-app response, the full-screen ad is shown and success is recorded. On a
     * failure, the animation starts as if no ad were due.
     */
    public class OfferDialog extends Dialog implements
	    TapjoyFeaturedAppNotifier {

	public OfferDialog(Context context) {
	    super(context);
	}

	public void getFeaturedAppResponse(TapjoyFeaturedAppObject featuredApp) {

	    Log.i(TAG, "Displaying Tapjoy Featured App..");

	    TapjoyConnect.getTapjoyConnectInstance()
		    .showFeaturedAppFullScreenAd();
	    onFeaturedAdSuccess();
	}

	public void getFeaturedAppResponseFailed(String error) {
	    Log.d(TAG, "Failed to display tapjoy ad with err: " + error);
	    onFeaturedAdFail();
	}
    };

    private void onFeaturedAdFail() {
	displayedFeaturedAds = false;
	startAnimation();
	removeSplashScreen();
    }

    private void onFeaturedAdSuccess() {
	// Recording Tapjoy as the started child makes the onResume after the ad take the child-return
	// path and restart the animation.
	alreadyStartedActivity = TapjoyConnect.class.getName();
	displayedFeaturedAds = false;
	removeSplashScreen();
	Log.d(TAG, "Setting featured ad time: " + System.currentTimeMillis()
		/ 1000);
	DataManager.setLastFeaturedAdTime((int) (System.currentTimeMillis() / 1000));
    }

    public void displayFeaturedAd() {
	// An ad is requested only when none is pending and the last ad is older than the configured
	// period. Otherwise the code goes straight to onFeaturedAdFail, which starts the animation.
	if (!displayedFeaturedAds && featuredAdDialog != null
		&& !featuredAdShown()) {

	    displayedFeaturedAds = true;
	    final String ciId = "YOUR_TAPJOY_CURRENCY_ID";

	    TapjoyConnect.getTapjoyConnectInstance().setUserID(
		    EventManager.getUserId());
	    TapjoyConnect.getTapjoyConnectInstance()
		    .getFeaturedAppWithCurrencyID(ciId, featuredAdDialog);

	    // After 10 s, if featuredAdShown now reports true, as it does once onFeaturedAdSuccess has
	    // stored the current time, the animation is started and the splash removed.
	    new Thread(new Runnable() {
		public void run() {
		    try {
			Thread.sleep(2 * 5 * 1000);
		    } catch (InterruptedException e) {
			e.printStackTrace();
		    } finally {
			if (featuredAdShown()) {
			    startAnimation();
			    removeSplashScreen();
			}
		    }
		}
	    }).start();
	} else {
	    onFeaturedAdFail();
	}

    }

    /**
     * True while the current time is still within timePeriod seconds of the last featured ad. For
     * example, with last 1000 and period 3600, it stays true until now reaches 4600.
     */
    private static boolean featuredAdShown() {
	int lastTime = DataManager.getLastFeaturedAdTime();
	int timePeriod = DataManager.getFeaturedAdTimePeriod();
	int nowTime = (int) (System.currentTimeMillis() / 1000);
	Log.d(TAG, "##################featured ad times: " + lastTime + "," + timePeriod + ", " + nowTime);
	return lastTime + timePeriod > nowTime;
    }

    /**
     * Static, and reuses the single mErrorDialog created in onCreate, replacing its content with
     * the error layout and message on each call.
     */
    public static void showErrorDialog(String errorMsg) {
   mErrorDialog.setContentView(R.layout.error_dialog);
   TextView tv = (TextView) mErrorDialog.findViewById(R.id.error_dialog_text);
   tv.setText(errorMsg);
   ImageButton errCloseButton = (ImageButton) mErrorDialog
     .findViewById(R.id.error_close_button);
   errCloseButton.setOnClickListener(new View.OnClickListener() {

    public void onClick(View v) {
     mErrorDialog.dismiss();
    }
   });
   mErrorDialog.show();
    }

    /**
     * The bonus time is stored before launching, so showDailyBonusIfRequired will not fire again
     * within 24 hours.
     */
    public void showDailyBonus(int bonus) {
	int nowTime = (int) (System.currentTimeMillis() / 1000);
	DataManager.setLastDailyBonusTime(nowTime);
	startJam(Jam.DAILY_BONUS, Integer.toString(bonus));
	Log.d(TAG, "Shown daily bonus screen" + alreadyStartedActivity);
    }

    /**
     * Fires when more than 86400 s have passed since the last bonus, or when the clock moved back
     * and elapsed time is negative. The new time is stored before the jam launches.
     */
    private boolean showDailyBonusIfRequired() {
	Log.d(TAG, "Check if Daily bonus should be displayed");
	boolean retVal = false;
	int lastTime = DataManager.getLastDailyBonusTime();
	int nowTime = (int) (System.currentTimeMillis() / 1000);
	int secondsPerDay = 24 * 60 * 60;
	int elapsedTime = nowTime - lastTime;
	if ((elapsedTime < 0) || (elapsedTime > secondsPerDay)) {
	    DataManager.setLastDailyBonusTime(nowTime);
	    startJam(Jam.DAILY_BONUS, null);
	    Log.d(TAG, "Shown daily bonus screen" + alreadyStartedActivity);
	    retVal = true;
	}

	return retVal;
    }

    /**
     * gestureDetector is set here, so onTouchEvent ignores touches until this runs. Each button's
     * listener returns false, so the button still handles the touch itself, and only ACTION_UP is
     * forwarded to clickStaticButtons.
     */
    private void setGestureListeners() {
	gestureDetector = new TAGestureDetector(this);
	int[] buttonIds = { R.id.play, R.id.eat, R.id.shop, R.id.inventory,
		R.id.coinshop };
	for (int bId : buttonIds) {
	    ImageButton button = (ImageButton) findViewById(bId);
	    button.setOnTouchListener(new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
		    if (event.getAction() == MotionEvent.ACTION_UP) {
			clickStaticButtons(v, event);
		    }
		    return false;
		}
	    });
	}
    }

    Button userIdButton;

    private void hideIconsUntilCalibrated() {
	if (SoundRecorder.isCalibrated()) {
	    Log.i(TAG, "Sound recorder is already calibrated");
	    setGestureListeners();
	} else {

	    Log.i(TAG, "hideIconsUntilCalibrated");
	    final int[] buttonIds = { R.id.play, R.id.eat, R.id.shop,
		    R.id.inventory, R.id.coinshop };
	    for (int buttonId : buttonIds) {
		ImageButton button = (ImageButton) findViewById(buttonId);
		button.setVisibility(View.INVISIBLE);
	    }

	    // A worker thread polls SoundRecorder.isCalibrated every 50 ms. Once calibration is done,
	    // it fades the five buttons in on the UI thread and installs the touch listeners.
	    final Runnable showTask = new Runnable() {
		public void run() {
		    while (!SoundRecorder.isCalibrated()) {
			try {
			    Thread.sleep(50);
			} catch (InterruptedException e) {
			    Log.e(TAG, "IEException in showTask");
			    e.printStackTrace();
			}
		    }
		    splashHandler.post(new Runnable() {
			public void run() {
			    Log.i(TAG, "Activate icons");
			    Animation anim = AnimationUtils.loadAnimation(
				    TalkingAnimalsActivity.this,
				    android.R.anim.fade_in);
			    for (int buttonId : buttonIds) {
				ImageButton button = (ImageButton) findViewById(buttonId);
				button.setVisibility(View.VISIBLE);
				button.startAnimation(anim);
			    }

			    setGestureListeners();
			}
		    });
		}
	    };

	    new Thread(showTask).start();
	}

    }

    private AlertDialog mediaUnusableAlert;

    private void showMediaUnusableAlert() {
	// One alert at a time: onCreate shows it, and the onResume that follows finds it showing.
	if (mediaUnusableAlert != null && mediaUnusableAlert.isShowing()) {
	    return;
	}
	AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	mediaUnusableAlert = alertDialog;
	alertDialog.setTitle("Device Storage Unusable");
	alertDialog.setMessage(CONSTANTS.MEDIA_ERROR_MESSAGE);
	alertDialog.setCancelable(false);
	alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,"OK", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		TalkingAnimalsActivity.this.finish();	
	    }
	});
	alertDialog.show();
    }

    public PendingIntent restartIntent;
}
