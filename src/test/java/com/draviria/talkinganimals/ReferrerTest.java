/*
 * Checks how the app stores the install referrer it receives. Each test sends the install-referrer
 * broadcast to the app's own package and lets the main looper run the receiver. It then reads the
 * "appCreationData" preferences the receiver wrote. The tests cover a utm query string, any other
 * string, and a broadcast that has no extras.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerTest {

	/** Broadcasts the install, with no extras at all when referrer is null. */
	private SharedPreferences install(String referrer) {
		Context app = RuntimeEnvironment.getApplication();
		// setPackage limits delivery to this app's receivers, so only its own handler sees the
		// intent.
		Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
		app.sendBroadcast(referrer == null ? intent : intent.putExtra("referrer", referrer));
		// The receiver runs on the main looper; without idle() the preferences would still be
		// empty when they are read.
		shadowOf(Looper.getMainLooper()).idle();
		return app.getSharedPreferences("appCreationData", Context.MODE_PRIVATE);
	}

	@Test
	public void adWordReferrerStoresItsUtmValues() {
		SharedPreferences prefs = install("utm_source=google&utm_medium=cpc&utm_campaign=spring&gclid");
		assertEquals("google", prefs.getString("utm_source", null));
		assertEquals("cpc", prefs.getString("utm_medium", null));
		assertEquals("spring", prefs.getString("utm_campaign", null));
		// A parameter with no '=' still lands in utm_other, as its name followed by a colon.
		assertEquals("gclid:", prefs.getString("utm_other", null));
	}

	@Test
	public void otherReferrerIsStoredAsTapjoy() {
		SharedPreferences prefs = install("offer=12&src=wall");
		assertEquals("tapjoy", prefs.getString("utm_source", null));
		assertEquals("tapjoy", prefs.getString("utm_campaign", null));
		// The whole string is kept with '=' written as __EQ__ and '&' as __AND__, so
		// offer=12&src=wall becomes offer__EQ__12__AND__src__EQ__wall.
		assertEquals("offer__EQ__12__AND__src__EQ__wall", prefs.getString("utm_medium", null));
	}

	@Test
	public void anInstallWithNoExtrasStoresNothing() {
		assertNull(install(null).getString("utm_source", null));
	}
}
