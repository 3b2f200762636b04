package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;

import com.draviria.talkinganimals.constants.CONSTANTS;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LifecycleTest extends AppTestCase {

	@Test
	public void aboutShowsTheBuildId() {
		launch();
		shadowOf(activity).clickMenuItem(R.id.about);
		assertEquals(activity.getString(R.string.jenkins_build_id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backMinimizesAndReturnShowsTheSplashAndRestarts() {
		launchPastTutorial();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		controller.pause();
		segments.clear();
		controller.resume();
		assertTrue(TalkingAnimalsActivity.mSplashDialog.isShowing());
		shadowOf(video()).getOnPreparedListener().onPrepared(null);
		waitFor("the start segment", () -> lastSegment() == 0 && !TalkingAnimalsActivity.mSplashDialog.isShowing());
	}

	@Test
	public void screenOffMinimizes() {
		launch();
		activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		waitFor("the task to move back", () -> shadowOf(activity).isTaskMovedToBack());
	}

	@Test
	public void videoViewNullPointerOffersARestart() {
		launch();
		NullPointerException crash = new NullPointerException();
		crash.setStackTrace(new StackTraceElement[] { new StackTraceElement("android.widget.VideoView", "openVideo", "VideoView.java", 1) });
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals(CONSTANTS.AD_REBOOT_MESSAGE_TITLE, ((ShadowAlertDialog) Shadow.extract(alert)).getTitle());
	}
}
