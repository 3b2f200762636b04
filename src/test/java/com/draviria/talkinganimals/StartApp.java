package com.draviria.talkinganimals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a device would, for a person to look at (README: the start command; left out
 * of the test run). The device's storage lives in start.state between runs, so a second run is a
 * later launch. start.seconds: how long the app runs; start.wav: a 16-bit PCM WAV file the
 * microphone hears once the start segment is over, then silence; start.taps: what a finger touches, in
 * turn, each once it shows (a view's id name, or @x,y on the top window); start.server: the port
 * of the game server stand-in on this machine; start.png: the screen's picture.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

	private static final int RATE = 22050;
	private short[] speech = new short[0];
	private int heard = 0;
	/** Set once the start segment is over and the animal idles, listening. */
	private volatile boolean animalListens = false;

	@Test
	public void start() throws Exception {
		File state = new File(System.getProperty("start.state", "target/start-state"));
		copy(new File(state, "data").toPath(), RuntimeEnvironment.getApplication().getDataDir().toPath());
		copy(new File(state, "external").toPath(), Environment.getExternalStorageDirectory().toPath());
		String wav = System.getProperty("start.wav");
		if (wav != null) {
			speech = readWav(new File(wav));
		}
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				try {
					Thread.sleep(size * 1000L / RATE);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i < size; i++) {
					boolean listening = animalListens && heard < speech.length;
					data[offset + i] = listening ? speech[heard++] : 0;
				}
				return size;
			}
		});
		// The native graphics runtime sets itself up on first use: here on this thread, not on one
		// of the app's worker threads.
		Bitmap warm = android.graphics.BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.ic_launcher);
		Bitmap.createScaledBitmap(warm, 20, 20, false).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(1600));
		new Canvas(warm.copy(Bitmap.Config.ARGB_8888, true)).drawText("TA", 1, 10, new android.graphics.Paint());
		String server = System.getProperty("start.server");
		if (server != null) {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", server);
		}
		BillingTestStores.bindStore(new com.android.vending.billing.StandInBillingStore());

		final int[] played = { 0 };
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played[0] += data.length);
		launch();
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("start.seconds", "15"));
		String[] taps = System.getProperty("start.taps", "").split(",(?![0-9])"); // @x,y stays one tap
		int tapped = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			step();
			animalListens = segments.size() > 1;
			if (tapped < taps.length && !taps[tapped].isEmpty() && tap(taps[tapped])) {
				System.out.println("Tapped " + taps[tapped]);
				tapped++;
			}
			Thread.sleep(10);
		}
		System.out.println("Video segments played (start ms): " + segments);
		System.out.println("Voice played back: " + played[0] + " bytes");
		printScreen();
		closeApp();
		controller = null;
		copy(RuntimeEnvironment.getApplication().getDataDir().toPath(), new File(state, "data").toPath());
		copy(Environment.getExternalStorageDirectory().toPath(), new File(state, "external").toPath());
	}

	/** The window on top: a showing dialog, else the top screen. */
	private View topWindow() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i).getWindow().getDecorView();
			}
		}
		return top().getWindow().getDecorView();
	}

	/** A view's id name, or "@x,y" on the top window: touched as a finger would. */
	private boolean tap(String target) {
		View window = topWindow();
		View view = window;
		float x, y;
		if (target.startsWith("@")) {
			x = Float.parseFloat(target.substring(1).split(",")[0]);
			y = Float.parseFloat(target.substring(1).split(",")[1]);
		} else {
			view = window.findViewById(activity.getResources().getIdentifier(target, "id", activity.getPackageName()));
			if (view == null || !view.isShown()) {
				return false;
			}
			x = view.getWidth() / 2f;
			y = view.getHeight() / 2f;
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		return true;
	}

	private void printScreen() throws IOException {
		System.out.println("Top activity: " + top().getClass().getSimpleName());
		for (Intent intent : external) {
			System.out.println("Sent to another app: " + intent);
		}
		View root = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		Iterator<ActivityController<? extends Activity>> below = screens.descendingIterator();
		printViews(top().getWindow().getDecorView());
		while (below.hasNext()) {
			below.next().get().getWindow().getDecorView().draw(canvas);
		}
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("Dialog: " + dialog.getClass().getSimpleName());
				printViews(dialog.getWindow().getDecorView());
				dialog.getWindow().getDecorView().draw(canvas);
			}
		}
		File png = new File(System.getProperty("start.png", "target/screen.png"));
		FileOutputStream out = new FileOutputStream(png);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + png.getAbsolutePath());
	}

	/** Also ends running animations: the picture shows the screen as they leave it. */
	private void printViews(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		view.clearAnimation();
		String name = (view.getId() >>> 24) == 0x7f ? activity.getResources().getResourceEntryName(view.getId()) : "";
		if (view instanceof Button) {
			System.out.println("  button " + name + ": " + ((Button) view).getText());
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  text: " + ((TextView) view).getText());
		} else if (view instanceof ImageButton) {
			System.out.println("  button " + name);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printViews(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** The first channel of a 16-bit PCM WAV file, at the recorder's rate. */
	private static short[] readWav(File file) throws IOException {
		RandomAccessFile wav = new RandomAccessFile(file, "r");
		int channels = 1, rate = RATE;
		long position = 12;
		try {
			while (position + 8 <= wav.length()) {
				wav.seek(position);
				byte[] id = new byte[4];
				wav.readFully(id);
				int size = Integer.reverseBytes(wav.readInt());
				String chunk = new String(id, "US-ASCII");
				if (chunk.equals("fmt ")) {
					wav.readShort();
					channels = Short.reverseBytes(wav.readShort());
					rate = Integer.reverseBytes(wav.readInt());
				} else if (chunk.equals("data")) {
					int frames = size / (2 * channels);
					short[] samples = new short[(int) ((long) frames * RATE / rate)];
					for (int i = 0; i < samples.length; i++) {
						wav.seek(position + 8 + (long) (i * (long) rate / RATE) * 2 * channels);
						samples[i] = Short.reverseBytes(wav.readShort());
					}
					return samples;
				}
				position += 8 + size + (size & 1);
			}
			return new short[0];
		} finally {
			wav.close();
		}
	}
}
