/*
 * Reports app events with a user id held in one static field, which starts as "0". setUserData and
 * generateUserId fill it from the preferences, and clearSharedPreferences resets it on first
 * launch. Every log method goes through sendEvent: it builds event, user_id and time, then appends
 * the name/value pairs and starts one thread per event, so callers never wait for the network.
 * connectToTapjoy has to run before launchTapjoy, which uses the instance it sets up.
 */
package com.draviria.talkinganimals.events;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.utils.Utility;
import com.tapjoy.TapjoyConnect;

import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Sends the app's events to the event server, each on its own HttpRequestThread as an encoded
 * query string. Crash events only go to the app's Log: HttpRequestThread reports its own failures
 * through logCrashEvent, so sending those would loop.
 */
public class EventManager {

	/**
	 * registerUserActions sends the constant's name as type.
	 */
	public enum UserActionType {
		INSTALL,
		RESUMED_ACTIVITY,
		ANIMATION,
		SOUND_PLAYBACK,
		CURRENCY_PURCHASE
	}

	private static final String TAG = "TALKING_ANIMALS EventManager";
	private static final String TAPJOY_APP_ID = "YOUR_TAPJOY_APP_ID";
	private static final String TAPJOY_SECRET_KEY = "YOUR_TAPJOY_SECRET_KEY";
	/**
	 * uploadCrashLog sends at most the last 4096 bytes of the log.
	 */
	private static final int CRASH_LOG_TAIL = 4096;

	private static String userId = "0";

	public static void setUserData(Context context, Activity activity, SharedPreferences settings) {
		// Only reads the stored id, "0" when there is none; generateUserId is the one that creates
		// it.
		userId = settings.getString("user_id", "0");
	}

	/**
	 * On the first launch the app's own keys are dropped; the install referrer's utm_* values,
	 * which may arrive before the first launch, stay.
	 */
	public static void clearSharedPreferences(SharedPreferences settings, boolean firstLaunch) {
		if (firstLaunch) {
			SharedPreferences.Editor editor = settings.edit();
			for (String key : settings.getAll().keySet()) {
				// Removals collect in one editor and are committed together.
				if (!key.startsWith("utm_")) {
					editor.remove(key);
				}
			}
			editor.commit();
			// Events sent before generateUserId runs carry "0".
			userId = "0";
		}
	}

	/**
	 * Stores a new id when there is none yet.
	 */
	public static synchronized void generateUserId(SharedPreferences settings) {
		// Synchronized on the class, so two first calls in this process cannot store two different
		// ids.
		String stored = settings.getString("user_id", null);
		if (stored == null) {
			stored = UUID.randomUUID().toString();
			settings.edit().putString("user_id", stored).commit();
		}
		userId = stored;
	}

	/**
	 * "0" until an id exists.
	 */
	public static String getUserId() {
		return userId;
	}

	public static void logAppStartEvent() {
		sendEvent("app_start");
	}

	public static void logAppInitEvent() {
		sendEvent("app_init");
	}

	public static void logUserActionEvent(String action) {
		sendEvent("user_action", "action", action);
	}

	public static void logUserActionEvent(String action, String detail) {
		sendEvent("user_action", "action", action, "detail", detail);
	}

	public static void registerUserActions(UserActionType type) {
		sendEvent("register_user_action", "type", type.name());
	}

	public static void logCurrencyPurchase(String itemId, int centValue, int value, String currency) {
		sendEvent("currency_purchase", "item_id", itemId, "cents", Integer.toString(centValue),
				"value", Integer.toString(value), "currency", currency);
	}

	public static void logItemPurchase(String name, int cost, String currency) {
		sendEvent("item_purchase", "item", name, "cost", Integer.toString(cost), "currency", currency);
	}

	public static void logUnhandledCrashEvent(String type, String trace) {
		sendEvent("unhandled_crash", "type", type, "trace", trace);
	}

	/**
	 * Sends the crash with the end of the app's log file.
	 */
	public static void uploadCrashLog(Throwable e, Activity activity) {
		String logTail = "";
		try {
			RandomAccessFile log = new RandomAccessFile(CONSTANTS.LOG_FILE_NAME, "r");
			// A 10000-byte log starts reading at 5904 and reads 4096 bytes; a shorter log is read
			// whole.
			long start = Math.max(0, log.length() - CRASH_LOG_TAIL);
			byte[] bytes = new byte[(int) (log.length() - start)];
			log.seek(start);
			log.readFully(bytes);
			log.close();
			logTail = new String(bytes, "UTF-8");
		} catch (Exception ex) {
			// An unreadable log is only logged, and the crash is still sent with an empty tail.
			logCrashEvent(ex.getClass().getName(), Utility.stackToString(ex));
		}
		sendEvent("crash_log", "type", e.getClass().getName(), "trace", Utility.stackToString(e), "log", logTail);
	}

	public static void logCrashEvent(String type, String trace) {
		Log.e(TAG, "crash " + type + ": " + trace);
	}

	public static void logCrashEvent(String type, String message, Exception e) {
		Log.e(TAG, "crash " + type + ": " + message + "\n" + Utility.stackToString(e), e);
	}

	public static void connectToTapjoy(Context context) {
		TapjoyConnect.requestTapjoyConnect(context, TAPJOY_APP_ID, TAPJOY_SECRET_KEY);
	}

	public static void launchTapjoy() {
		// The id is set before the offers open, so they belong to this user.
		TapjoyConnect.getTapjoyConnectInstance().setUserID(userId);
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}

	/**
	 * keyValues alternate names and values.
	 */
	private static void sendEvent(String event, String... keyValues) {
		StringBuilder data = new StringBuilder("event=").append(Utility.encode(event))
				.append("&user_id=").append(Utility.encode(userId))
				.append("&time=").append(System.currentTimeMillis() / 1000);
		// i+1 < length drops an unpaired last name: ("a","1","b") sends only a=1.
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			data.append('&').append(Utility.encode(keyValues[i])).append('=').append(Utility.encode(keyValues[i + 1]));
		}
		new HttpRequestThread(data.toString()).start();
	}
}
