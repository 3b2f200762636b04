/*
 * Checks how the main screen meets lifecycle events and crashes: the about menu item, the back key
 * and a return, the screen turning off, errors reaching the default uncaught exception handler,
 * and the error dialog. Crashes are handed straight to the default handler in place after launch,
 * on the main thread and on a worker without a Looper, and the tests watch for the restart dialog
 * or for the error reaching the handler set before launch.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.draviria.talkinganimals.constants.CONSTANTS;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LifecycleTest extends AppTestCase {

	@Test
	public void aboutShowsTheBuildId() {
		launch();
		shadowOf(activity).clickMenuItem(R.id.about);
		// The toast must carry exactly the jenkins_build_id string resource.
		assertEquals(activity.getString(R.string.jenkins_build_id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backMinimizesAndReturnShowsTheSplashAndRestarts() {
		launchPastTutorial();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		controller.pause();
		// Segments are cleared between pause and resume, so the start segment 0 has to be seen
		// anew after the return.
		segments.clear();
		controller.resume();
		assertTrue(TalkingAnimalsActivity.mSplashDialog.isShowing());
		// After resume the splash is up again; the test calls the prepared listener itself, as
		// launch() does for the first start.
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
	public void videoViewNullPointerOffersARestart() throws Exception {
		launch();
		NullPointerException crash = new NullPointerException();
		// A single frame in VideoView.openVideo makes this NullPointerException look thrown there,
		// the case the restart dialog is expected for.
		crash.setStackTrace(new StackTraceElement[] { new StackTraceElement("android.widget.VideoView", "openVideo", "VideoView.java", 1) });
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		waitFor("the restart dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(CONSTANTS.AD_REBOOT_MESSAGE_TITLE, ((ShadowAlertDialog) Shadow.extract(alert)).getTitle());
		// The same crash on a worker thread, which has no Looper.
		Thread worker = new Thread(() -> Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash));
		worker.start();
		worker.join();
		// The worker's crash must bring a second dialog, a different object from the first.
		waitFor("a second restart dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != alert && ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void anErrorIsLoggedAndPassedOn() {
		// Safe to add to from any thread the handler may be called on.
		List<Throwable> passedOn = new CopyOnWriteArrayList<Throwable>();
		// Set before launch; the crash handed to the handler in place after launch must end up
		// here exactly once.
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> passedOn.add(crash));
		launch();
		StackOverflowError crash = new StackOverflowError();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertEquals(Arrays.asList(crash), passedOn);
	}

	@Test
	public void anErrorMessageIsShownUntilClosed() {
		launch();
		// showErrorDialog is static and fills the static mErrorDialog; its close button hides it
		// again.
		TalkingAnimalsActivity.showErrorDialog("No connection");
		assertTrue(TalkingAnimalsActivity.mErrorDialog.isShowing());
		assertEquals("No connection", ((TextView) TalkingAnimalsActivity.mErrorDialog.findViewById(R.id.error_dialog_text)).getText().toString());
		TalkingAnimalsActivity.mErrorDialog.findViewById(R.id.error_close_button).performClick();
		assertFalse(TalkingAnimalsActivity.mErrorDialog.isShowing());
	}
}
