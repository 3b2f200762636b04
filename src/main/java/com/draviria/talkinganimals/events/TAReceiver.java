/*
 * Stores where an install came from and forwards the install intent to other receivers. onReceive
 * reads the "referrer" extra. A value starting with "utm_" is split into utm fields and saved to
 * the "appCreationData" preferences; any other value, or none, is treated as a Tapjoy install.
 * After that, the intent goes to the Google Analytics receiver and every extra is logged as a
 * crash event.
 */
package com.draviria.talkinganimals.events;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.draviria.talkinganimals.Log.Log;
import com.tapjoy.TapjoyReferralTracker;

import java.util.HashMap;
import java.util.Map;

public class TAReceiver {

	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences("appCreationData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		try {
			Bundle extras = intent.getExtras();
			String referrer = extras.getString("referrer");
			try {
				//Referrers not from admob ad words are treated as coming from tapjoy
				if (!(referrer != null && referrer.startsWith("utm_"))) { 
					// The same intent is passed as both the intent and newIntent. Its "referrer"
					// extra is therefore rewritten in utm form before the Google Analytics
					// receiver below gets it.
					recordAndSendTapjoyIntent(context, intent, intent, editor, referrer);
				} else {
					recordAdmobAdwordIntent(editor, referrer);
				}
			} catch (Exception ex) {
				// If parsing fails, only utm_source is set, to "unknown". Fields that were already
				// put on the editor before the failure are committed along with it.
				EventManager.logCrashEvent(ex.getClass().getName(), "Error parsing install intent, referrer: " + referrer, ex);
				editor.putString("utm_source", "unknown");
				editor.commit();
			}

			Log.d("TALKINGANIMALS", "Saved referral information.....");
			AnalyticsReceiver googleAnalyticsReceiver = new AnalyticsReceiver();
			googleAnalyticsReceiver.onReceive(context, intent);

			String bundleData = "";
			// Builds "key:value__" pairs. For example, one extra referrer=abc gives
			// "referrer:abc__".
			if (extras != null) {
				for (String key: extras.keySet())
				{
					bundleData += key + ":" +
							extras.getString(key) + "__";
				}
			}		
			EventManager.logCrashEvent("intentBundleDetails", bundleData);

		} catch (Exception ex) {
			EventManager.logCrashEvent(ex.getClass().getName(), "received intent, could not parse referrer: ", ex);
		}
	}

	public void recordAdmobAdwordIntent(SharedPreferences.Editor editor, String referrer) {
		Map<String, String> attributeValues = new HashMap<String, String>();
		String otherAttributes = "";
		// Splits the query-style string. "utm_source=a&utm_medium=b&x" maps the two utm pairs and
		// leaves otherAttributes as "x:". For "k=v=w", only "v" is kept.
		for (String urlParam : referrer.split("&")) {
			String[] object = urlParam.split("=");
			if (object != null && object.length > 1) {
				attributeValues.put(object[0], object[1]);
			} else {
				otherAttributes += (object[0] + ":");
			}
		}				
		// A utm key absent from the referrer is put as null.
		editor.putString("utm_source", attributeValues.get("utm_source"));
		editor.putString("utm_medium", attributeValues.get("utm_medium"));
		editor.putString("utm_content", attributeValues.get("utm_content"));
		editor.putString("utm_campaign", attributeValues.get("utm_campaign"));
		editor.putString("utm_other", otherAttributes);
		editor.commit();
	}

	public void recordAndSendTapjoyIntent(Context context, Intent intent, Intent newIntent, SharedPreferences.Editor editor, String referrer) {
		try {
			TapjoyReferralTracker tapjoytracker = new TapjoyReferralTracker();
			tapjoytracker.onReceive(context, intent);
		} catch (Exception ex) {
			EventManager.logCrashEvent(ex.getClass().getName(), "Error while relaying the intent to tapjoy", ex);
		}

		// A null referrer marks the source and campaign as "unknown" and leaves the intent's
		// extras untouched.
		if (referrer == null) {
			editor.putString("utm_source", "unknown");
			editor.putString("utm_campaign", "unknown");
			editor.commit();
		} else {
			editor.putString("utm_source", "tapjoy");
			editor.putString("utm_campaign", "tapjoy");
			// Escapes the separators so the original referrer fits in one utm value. For example,
			// "a=1&b=2" becomes "a__EQ__1__AND__b__EQ__2".
			String modifierReferrerString = referrer.replaceAll("=", "__EQ__").replaceAll("&", "__AND__");
			editor.putString("utm_medium", modifierReferrerString);
			editor.commit();
			String tapjoyReferrer = "utm_campaign=tapjoy&utm_source=tapjoy&utm_medium=" + modifierReferrerString;
			newIntent.putExtra("referrer", tapjoyReferrer);
		}		 
	}
}
