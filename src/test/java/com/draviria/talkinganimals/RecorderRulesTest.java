/*
 * Checks when microphone input moves the animal from idle to listening and then talking, by
 * setting the level AppTestCase's microphone hands out and watching the video segments played.
 * Thresholds come either from calibration on room noise, forced anew through SoundRecorder's
 * static calibrated flag, or from a DEVICE_LIST entry chosen by model name. A tapped head segment
 * and a paused screen are checked to ignore loud input.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.talkinganimals.DEVICES.DEVICE_LIST;
import com.draviria.talkinganimals.SoundRecorder.SoundRecorder;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class RecorderRulesTest extends AppTestCase {

	private static final int START = 0, IDLE = 2000, LISTEN = 5000, TALK = 8000, HEAD = 10000;

	/** A level in percent of full scale, as the microphone's amplitude. */
	private static short level(double percent) {
		// Scales a percentage of the full scale 32768 to a sample: level(5.5) gives 1802 after the
		// cast, level(1.0) gives 327.
		return (short) (percent * 32768 / 100);
	}

	private void calibrateAnew() throws Exception {
		Field calibrated = SoundRecorder.class.getDeclaredField("calibrated");
		calibrated.setAccessible(true);
		calibrated.set(null, false);
	}

	private void startIdle() {
		launchPastTutorial();
		// Moves the looper clock 2000 ms so the idle segment can come due before it is waited for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitFor("idle", () -> lastSegment() == IDLE);
	}

	private void hear(double percent, long ms) throws InterruptedException {
		// The level is set before stepping; with ms of 0 the loop never runs, so hear(x, 0) only
		// sets the level.
		microphone = level(percent);
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
			Thread.sleep(10);
		}
	}

	@Test
	public void roomNoiseSetsTheThresholdsAndATakeRunsBetweenThem() throws Exception {
		calibrateAnew();
		// Room noise of 1% during calibration at launch; then 5.5% stays idle, 7% starts
		// listening, 2.5% keeps listening and silence leads to talking.
		microphone = level(1.0);
		startIdle();
		hear(5.5, 400);
		assertEquals(Arrays.asList(START, IDLE), segments);
		hear(7.0, 0);
		waitFor("the listening segment", () -> lastSegment() == LISTEN);
		hear(2.5, 400);
		assertEquals(LISTEN, lastSegment());
		microphone = 0;
		waitFor("the talking segment", () -> lastSegment() == TALK);
	}

	@Test
	public void aKnownDeviceBringsItsThresholds() throws Exception {
		calibrateAnew();
		// The model "Nexus One" supplies the thresholds: 4.5% stays idle while 5.5% starts
		// listening.
		ShadowBuild.setModel("Nexus One");
		startIdle();
		hear(4.5, 400);
		assertEquals(Arrays.asList(START, IDLE), segments);
		hear(5.5, 0);
		waitFor("the listening segment", () -> lastSegment() == LISTEN);
	}

	@Test
	public void aDeviceNameGetsItsOwnEntryBeforeAShorterOneItStartsWith() {
		// "DROID BIOINC" must find its own entry at 0.05 instead of the "Droid" one at 2.0.
		assertEquals(0.05, DEVICE_LIST.getDeviceData("DROID BIOINC").getMinThreshold(), 0);
		assertEquals(2.0, DEVICE_LIST.getDeviceData("Droid").getMinThreshold(), 0);
	}

	@Test
	public void aStoppedOrPausedRecorderSendsNothing() throws Exception {
		startIdle();
		tap(240, 300);
		waitFor("the head segment", () -> lastSegment() == HEAD);
		// A loud 20% while the head segment plays, and again after pause, must never bring the
		// listening segment.
		hear(20, 400);
		assertFalse(segments.contains(LISTEN));
		microphone = 0;
		controller.pause();
		hear(20, 400);
		assertFalse(segments.contains(LISTEN));
	}
}
