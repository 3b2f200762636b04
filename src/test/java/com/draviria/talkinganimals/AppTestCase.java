package com.draviria.talkinganimals;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.draviria.talkinganimals.Animator.AnimationView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part for the app under Robolectric: mounts external storage, feeds the
 * microphone, calls the video's prepared listener, and drives the main looper while the app's
 * own threads work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** The microphone's level: the amplitude of every sample it hands out. */
	protected static volatile short microphone = 0;
	/** The segment start offsets the video was sought to, in order. */
	protected final List<Integer> segments = new ArrayList<Integer>();

	/** The screens as the device stacks them, the top first. */
	protected final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	/** Every screen the app opened, in order. */
	protected final List<Activity> opened = new ArrayList<Activity>();
	/** Intents the app sent to other apps. */
	protected final List<Intent> external = new ArrayList<Intent>();

	protected ActivityController<TalkingAnimalsActivity> controller;
	protected TalkingAnimalsActivity activity;

	private Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

	@Before
	public void mountStorageAndMicrophone() {
		uncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// A device's runtime always has a last handler for crashes, which the app's hands them on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crash.printStackTrace());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		microphone = 0;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i < size; i++) {
					data[offset + i] = (short) (i % 2 == 0 ? microphone : -microphone);
				}
				return size;
			}
		});
	}

	@After
	public void closeApp() {
		closeScreens();
		Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
	}

	/** Ends the app's screens as the device does: each is paused, stopped and destroyed. */
	protected void closeScreens() {
		if (!screens.isEmpty()) {
			// The daemon's overlay watcher waits for the video to play past the start segment; a
			// device's video moves on, here it is sought to the end so the watcher ends.
			video().seekTo(Integer.MAX_VALUE);
			// A splash removed early leaves its loader running slowly: let it end in this test.
			TalkingAnimalsActivity.finishLoader();
			long end = System.currentTimeMillis() + 500;
			while (System.currentTimeMillis() < end) {
				step();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		while (!screens.isEmpty()) {
			ActivityController<? extends Activity> screen = screens.pop();
			screen.pause().stop().destroy();
		}
	}

	/** Launches, waits for the tutorial and closes it, then waits for the start segment. */
	protected void launchPastTutorial() {
		launch();
		waitFor("the tutorial", () -> TalkingAnimalsActivity.mTutorialDialog != null && TalkingAnimalsActivity.mTutorialDialog.isShowing());
		TalkingAnimalsActivity.mTutorialDialog.findViewById(R.id.tutorial_close_button).performClick();
		waitFor("the start segment", () -> video().isPlaying() && lastSegment() == 0);
		waitFor("the buttons", () -> activity.findViewById(R.id.play).getVisibility() == View.VISIBLE);
	}

	protected void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	protected void tap(float x, float y) {
		touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, x, y);
		touch(activity.getWindow().getDecorView(), MotionEvent.ACTION_UP, x, y);
	}

	protected Activity top() {
		return screens.peek().get();
	}

	/**
	 * Does the device's part for the screens: starts each screen the app asks for over the top
	 * one, and when the top one finishes, hands back its result and resumes the one below.
	 */
	private void followScreens() {
		// Robolectric hands out the most recent start first: take them all, then go oldest first.
		Deque<Intent> started = new ArrayDeque<Intent>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			started.push(next);
		}
		for (Intent intent : started) {
			if (intent.getComponent() == null
					|| !intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
				external.add(intent);
				continue;
			}
			try {
				Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				if (!top().isFinishing()) {
					screens.peek().pause();
				}
				screens.push(Robolectric.buildActivity(screen, intent).setup());
				opened.add(top());
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
		}
		while (screens.size() > 1 && top().isFinishing()) {
			ActivityController<? extends Activity> finished = screens.pop();
			finished.pause().stop().destroy();
			Activity below = top();
			if (!below.isFinishing()) {
				shadowOf(below).receiveResult(finished.getIntent(), shadowOf(finished.get()).getResultCode(),
						shadowOf(finished.get()).getResultIntent());
				screens.peek().resume();
			}
		}
	}

	/** Starts the app, waits for its video and plays the media framework's part. */
	protected TalkingAnimalsActivity launch() {
		controller = Robolectric.buildActivity(TalkingAnimalsActivity.class).setup();
		activity = controller.get();
		screens.push(controller);
		waitFor("the video", () -> shadowOf(video()).getOnPreparedListener() != null);
		shadowOf(video()).getOnPreparedListener().onPrepared(null);
		waitFor("the splash to end", () -> !TalkingAnimalsActivity.mSplashDialog.isShowing());
		return activity;
	}

	protected VideoView video() {
		return (AnimationView) activity.findViewById(R.id.animation_container);
	}

	/** Forgets the segments seen, and where the video stands, so the same segment counts again. */
	protected void clearSegments() {
		video().seekTo(-1);
		segments.clear();
	}

	protected int lastSegment() {
		return segments.isEmpty() ? -1 : segments.get(segments.size() - 1);
	}

	/** Runs the main looper until the condition holds. */
	protected void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app's clock run on by ms, with its work done in between. */
	protected void advance(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			step();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs what is due on the main looper, follows the screens and notes the segment playing. */
	protected void step() {
		shadowOf(Looper.getMainLooper()).idle();
		if (!screens.isEmpty()) {
			followScreens();
		}
		if (activity != null && video() != null) {
			int position = video().getCurrentPosition();
			if (position != lastSegment() && shadowOf(video()).getCurrentVideoState() != -1) {
				segments.add(position);
			}
		}
	}

	/** Copies a folder's tree into another; nothing when there is no such folder. */
	protected static void copy(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
