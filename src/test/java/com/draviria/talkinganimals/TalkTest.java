/*
 * Drives the app through a full talk cycle and checks that the animal plays its segments in order
 * while the recording is changed and played back. Setup comes from AppTestCase: launch, waitFor,
 * the microphone level, and the segments list that lastSegment() reads. A second test checks that
 * a new Timeline accepts one animation and one sound and converts them to a movie.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviria.talkinganimals.SoundRecorder.SoundRecorder;
import com.draviria.talkinganimals.av_core.Animation;
import com.draviria.talkinganimals.av_core.Sound;
import com.draviria.talkinganimals.av_core.Timeline;
import com.draviria.talkinganimals.constants.CONSTANTS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class TalkTest extends AppTestCase {

	/**
	 * Values that lastSegment() is expected to report for each segment; the asserted list below
	 * uses them in play order.
	 */
	private static final int START = 0, IDLE = 2000, LISTEN = 5000, TALK = 8000;

	@Test
	public void speechIsHeardPitchedUpAndPlayedBackWhileTheAnimalTalks() throws Exception {
		final ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Registered before launch, so every write to any AudioTrack is captured, including the
		// playback at the end.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		launch();
		waitFor("the tutorial", () -> TalkingAnimalsActivity.mTutorialDialog != null && TalkingAnimalsActivity.mTutorialDialog.isShowing());
		waitFor("calibration", SoundRecorder::isCalibrated);
		TalkingAnimalsActivity.mTutorialDialog.findViewById(R.id.tutorial_close_button).performClick();
		waitFor("the start segment", () -> video().isPlaying());
		// Moves the main looper's clock forward so the start segment can run out and hand over to
		// idle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		waitFor("idle", () -> lastSegment() == IDLE);

		// A non-zero level is expected to start listening; putting it back to 0 below is expected
		// to end the take and start the talking segment.
		microphone = 8000;
		waitFor("the listening segment", () -> lastSegment() == LISTEN);
		microphone = 0;
		waitFor("the talking segment", () -> lastSegment() == TALK);
		// Requires a fifth entry, so the wait passes only on the idle that follows talking.
		waitFor("idle again", () -> lastSegment() == IDLE && segments.size() > 4);

		assertEquals(Arrays.asList(START, IDLE, LISTEN, TALK, IDLE), segments);
		byte[] take = Files.readAllBytes(new File(CONSTANTS.EXTERNAL_STORAGE_PATH, "recording.wav").toPath());
		byte[] changed = Files.readAllBytes(new File(CONSTANTS.EXTERNAL_STORAGE_PATH, "modulated.wav").toPath());
		assertFalse(Arrays.equals(take, changed));
		assertTrue(played.size() > 0);
		// What was played must equal the end of modulated.wav; for example, with a 1,000-byte file
		// and 900 bytes played, bytes 100 to 999 are compared.
		assertArrayEquals(Arrays.copyOfRange(changed, changed.length - played.size(), changed.length), played.toByteArray());
	}

	@Test
	public void aNewTimelineTakesAnimationsAndSounds() {
		Timeline timeline = new Timeline();
		timeline.enqueueAnimation(new Animation(), 0);
		timeline.enqueueSound(new Sound(), 0);
		assertTrue(timeline.timelineToMovie());
	}
}
