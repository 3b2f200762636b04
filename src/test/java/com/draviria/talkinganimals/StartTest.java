package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.draviria.talkinganimals.constants.CONSTANTS;

import java.io.File;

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
		waitFor("the start segment", () -> video().isPlaying() && lastSegment() == 0);
		assertTrue(TalkingAnimalsActivity.mTutorialDialog == null || !TalkingAnimalsActivity.mTutorialDialog.isShowing());
		assertFalse(TalkingAnimalsActivity.mSplashDialog.isShowing());
	}

	@Test
	public void firstLaunchKeepsTheInstallReferrer() {
		RuntimeEnvironment.getApplication().getSharedPreferences("appCreationData", Context.MODE_PRIVATE).edit()
				.putString("utm_source", "google").putBoolean("shown_tutorial", true).commit();
		launch();
		waitFor("the tutorial", () -> TalkingAnimalsActivity.mTutorialDialog != null && TalkingAnimalsActivity.mTutorialDialog.isShowing());
		assertEquals("google", activity.getSharedPreferences("appCreationData", Context.MODE_PRIVATE).getString("utm_source", null));
	}

	@Test
	public void unmountedStorageShowsTheAlertAndOkFinishes() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		TalkingAnimalsActivity app = Robolectric.buildActivity(TalkingAnimalsActivity.class).setup().get();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Device Storage Unusable", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(alert)).getTitle());
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(app.isFinishing());
	}
}
