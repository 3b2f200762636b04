/*
 * Checks the app's start-up paths. They cover a first launch that installs data and shows the
 * tutorial, a later launch that skips it, and a launch whose data file is gone. Other tests cover
 * the log wrapping around, referrer preferences that survive the first launch, and the alert shown
 * when storage is unmounted.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.CONSTANTS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class StartTest extends AppTestCase {

	@Test
	public void firstLaunchInstallsDataShowsTutorialAndItsClosePlaysTheStart() {
		launch();
		waitFor("the tutorial", () -> TalkingAnimalsActivity.mTutorialDialog != null && TalkingAnimalsActivity.mTutorialDialog.isShowing());
		assertTrue(new File(activity.getFilesDir(), "app_data.json").exists());
		assertTrue(new File(CONSTANTS.EXTERNAL_STORAGE_PATH + "/bundles/kitty/kitty.mp4").exists());
		assertTrue(new File(CONSTANTS.DEFAULT_BUNDLE_PREVIEW_PATH).exists());
		waitFor("the app's log", () -> new File(CONSTANTS.LOG_FILE_NAME).length() > 0);
		waitFor("the buttons", () -> activity.findViewById(R.id.shop).getVisibility() == View.VISIBLE);
		// No video segment plays while the tutorial is up; only closing it starts the start
		// segment, which begins at position 0.
		assertTrue(segments.isEmpty());
		TalkingAnimalsActivity.mTutorialDialog.findViewById(R.id.tutorial_close_button).performClick();
		waitFor("the start segment", () -> video().isPlaying());
		assertEquals(0, video().getCurrentPosition());
	}

	@Test
	public void laterLaunchSkipsTheTutorialAndWithNoAdPlaysTheStart() {
		launchPastTutorial();
		closeApp();
		segments.clear();
		launch();
		// lastSegment() being 0 means the start segment, not some other one.
		waitFor("the start segment", () -> video().isPlaying() && lastSegment() == 0);
		assertTrue(TalkingAnimalsActivity.mTutorialDialog == null || !TalkingAnimalsActivity.mTutorialDialog.isShowing());
		assertFalse(TalkingAnimalsActivity.mSplashDialog.isShowing());
	}

	@Test
	public void aLaunchWithItsDataFileGoneRestoresTheDefaults() throws Exception {
		launchPastTutorial();
		closeApp();
		assertTrue(new File(activity.getFilesDir(), "app_data.json").delete());
		// Another file stays, so this is no first launch.
		assertTrue(new File(activity.getFilesDir(), "other").createNewFile());
		// A new process holds no data yet.
		for (String field : new String[] { "appJson", "userJson" }) {
			// Clears DataManager's static appJson and userJson so it reloads from disk as a new
			// process would; otherwise the cached data would hide the deleted file.
			java.lang.reflect.Field data = DataManager.class.getDeclaredField(field);
			data.setAccessible(true);
			data.set(null, null);
		}
		segments.clear();
		launch();
		waitFor("the start segment", () -> video().isPlaying() && lastSegment() == 0);
		assertEquals("kitty", DataManager.getActiveBundle().getName());
		assertTrue(new File(activity.getFilesDir(), "app_data.json").exists());
	}

	/** Past 512 KB the log goes on from its start, a line after the other. */
	@Test
	public void theLogWrapsAroundAndKeepsEachLaterLine() throws Exception {
		Log.init();
		File log = new File(CONSTANTS.LOG_FILE_NAME);
		// A 600 KB line pushes the log past its 512 KB limit.
		Log.w("T", "x".repeat(600 * 1024));
		waitFor("a full log", () -> log.length() > 600 * 1024);
		Log.w("T", "one");
		// The next line is written at the file's start, so it shows in the first 64 KB.
		waitFor("the first line", () -> head(log).contains("one"));
		Log.w("T", "two");
		waitFor("the second line", () -> head(log).contains("two"));
		// Writing "two" must not overwrite "one".
		assertTrue(head(log).contains("one"));
	}

	private static String head(File log) {
		try (FileInputStream in = new FileInputStream(log)) {
			// Reads at most the first 64 KB, enough to hold both short lines written after the
			// wrap.
			return new String(in.readNBytes(64 * 1024), "US-ASCII");
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void firstLaunchKeepsTheInstallReferrer() {
		// Even with shown_tutorial already true, this launch still shows the tutorial; the test
		// checks that the first launch keeps utm_source rather than clearing the preferences.
		RuntimeEnvironment.getApplication().getSharedPreferences("appCreationData", Context.MODE_PRIVATE).edit()
				.putString("utm_source", "google").putBoolean("shown_tutorial", true).commit();
		launch();
		waitFor("the tutorial", () -> TalkingAnimalsActivity.mTutorialDialog != null && TalkingAnimalsActivity.mTutorialDialog.isShowing());
		assertEquals("google", activity.getSharedPreferences("appCreationData", Context.MODE_PRIVATE).getString("utm_source", null));
	}

	@Test
	public void unmountedStorageShowsTheAlertAndOkFinishes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Built directly rather than through launch(), with storage already removed before
		// onCreate.
		TalkingAnimalsActivity app = Robolectric.buildActivity(TalkingAnimalsActivity.class).setup().get();
		assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Device Storage Unusable", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(alert)).getTitle());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the queued work from the click so the finish takes effect.
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}
}
