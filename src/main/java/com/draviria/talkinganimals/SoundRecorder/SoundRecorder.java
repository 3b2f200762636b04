/*
 * Owns the microphone for the thread's life. run opens an AudioRecord, sets the thresholds once
 * per process, then loops over 100 ms buffers. A take is gathered as little-endian bytes and
 * written as a WAV file in the app folder. SoundModulator turns it into a second WAV, which is
 * read back and streamed through an AudioTrack on this same thread, so the mic is not read during
 * playback. The daemon steers it through turnOffRecording, pause and interrupt, and reads
 * recorderState from its own thread.
 */
package com.draviria.talkinganimals.SoundRecorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draviria.talkinganimals.Animator.AnimationDaemon;
import com.draviria.talkinganimals.DEVICES.DEVICE_LIST;
import com.draviria.talkinganimals.DEVICES.DEVICE_PARAMS;
import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.SoundModulator.SoundModulator;
import com.draviria.talkinganimals.TalkingAnimalsActivity;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Listens to the microphone and drives the talk: a level over the upper threshold starts a take
 * ("listen1"), a level under the lower threshold ends it; the take is pitched up through
 * SoundModulator and played back ("listen2"), then the daemon goes back to idle ("talk2").
 * Levels are the RMS of each buffer in percent of full scale.
 */
public class SoundRecorder extends Thread {

	private static final String TAG = "TALKING_ANIMALS SoundRecorder";
	/**
	 * Recording, the WAV header and playback all use this rate, and readWavData skips the format
	 * chunk, so play treats the modulated file's samples as this rate, mono, 16-bit.
	 */
	private static final int SAMPLE_RATE = 22050;
	/** 100 ms of mono 16-bit audio. */
	private static final int BUFFER_SAMPLES = SAMPLE_RATE / 10;
	/**
	 * 22050 samples × 2 bytes × 10 = 441000 bytes, so a take stops after 10 seconds even while the
	 * sound stays loud.
	 */
	private static final int MAX_TAKE_BYTES = SAMPLE_RATE * 2 * 10;
	/**
	 * Ten 100 ms buffers, so about one second of room noise is averaged.
	 */
	private static final int CALIBRATION_BUFFERS = 10;
	private static final int CALIBRATED_ROLLING_SAMPLES = 3;
	private static final int PITCH_SEMITONES = 7;

	/**
	 * Static, so a new recorder made after a pause skips calibration. It is written last in
	 * setThresholds, so a thread that reads true also sees the three values written before it.
	 */
	private static volatile boolean calibrated = false;
	private static double minThreshold;
	private static double maxThreshold;
	private static int rollingSamples;

	/** Set by the daemon while a segment plays during which nothing may be recorded. */
	public volatile boolean turnOffRecording = false;

	private volatile boolean paused = false;
	/**
	 * Volatile because other threads read it through getRecorderState.
	 */
	private volatile RECORDER_STATE recorderState = RECORDER_STATE.IDLE;

	/**
	 * Gets each "animationName" message; the other two handlers get debug text only.
	 */
	private final Handler soundIncomingHandler;
	private final Handler dbgTextHandler;
	private final Handler deviceViewHandler;
	private final AnimationDaemon animationDaemon;

	public SoundRecorder(Handler soundIncomingHandler, Handler dbgTextHandler, Handler deviceViewHandler,
			AnimationDaemon animationDaemon) {
		this.soundIncomingHandler = soundIncomingHandler;
		this.dbgTextHandler = dbgTextHandler;
		this.deviceViewHandler = deviceViewHandler;
		this.animationDaemon = animationDaemon;
	}

	/** Stays true for the process once the thresholds are known. */
	public static boolean isCalibrated() {
		return calibrated;
	}

	public RECORDER_STATE getRecorderState() {
		return recorderState;
	}

	public void resumeRecording() {
		turnOffRecording = false;
	}

	public void stopRecording() {
		turnOffRecording = true;
	}

	/** The daemon interrupts the thread after this; the loop ends and the microphone is released. */
	public void pause() {
		paused = true;
	}

	private boolean running() {
		return !paused && !isInterrupted();
	}

	@Override
	public void run() {
		// The buffer holds at least the platform minimum and at least one 100 ms read (4410
		// bytes).
		int bufferBytes = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), BUFFER_SAMPLES * 2);
		AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
		try {
			recorder.startRecording();
			short[] buffer = new short[BUFFER_SAMPLES];
			if (!calibrated) {
				calibrate(recorder, buffer);
			}
			// A pause during calibration skips listening; calibrated then stays false, so the next
			// run measures again.
			if (running()) {
				send(deviceViewHandler, "text", "Device: " + Build.MODEL + " min: " + minThreshold + " max: "
						+ maxThreshold + " samples: " + rollingSamples);
				listen(recorder, buffer);
			}
		} catch (Exception e) {
			// Any failure, including an IOException from talk, is only logged and ends the thread.
			EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
		} finally {
			// Runs on every exit, so the microphone is released and the state reads IDLE once the
			// thread is done.
			recorder.stop();
			recorder.release();
			recorderState = RECORDER_STATE.IDLE;
			Log.i(TAG, "Sound recorder stopped");
		}
	}

	/**
	 * Known devices bring their thresholds; otherwise the room's noise is measured.
	 */
	private void calibrate(AudioRecord recorder, short[] buffer) {
		recorderState = RECORDER_STATE.CALIBRATING;
		// A model found in DEVICE_LIST skips the measurement entirely.
		DEVICE_PARAMS params = DEVICE_LIST.getDeviceData(Build.MODEL);
		if (params != null) {
			setThresholds(params.getMinThreshold(), params.getMaxThreshold(), params.getRollingSamples());
			return;
		}
		double noise = 0;
		int reads = 0;
		// Reads that return no samples do not count, so the loop runs until ten good buffers
		// arrive or the recorder stops.
		while (running() && reads < CALIBRATION_BUFFERS) {
			int read = recorder.read(buffer, 0, buffer.length);
			if (read > 0) {
				noise += level(buffer, read);
				reads++;
			}
		}
		// A measurement cut short by a pause sets no thresholds.
		if (reads == CALIBRATION_BUFFERS) {
			noise /= reads;
			// For a noise level of 2%, min is 2×1.5+0.5 = 3.5 and max is 2×3+3 = 9.0. Max stays
			// above min for any noise level of zero or more.
			setThresholds(noise * 1.5 + 0.5, noise * 3 + 3.0, CALIBRATED_ROLLING_SAMPLES);
		}
	}

	private static synchronized void setThresholds(double min, double max, int samples) {
		minThreshold = min;
		maxThreshold = max;
		rollingSamples = samples;
		calibrated = true;
		Log.i(TAG, "Calibrated: min " + min + " max " + max + " samples " + samples);
	}

	private void listen(AudioRecord recorder, short[] buffer) throws IOException {
		// The window size comes from calibration or the device entry.
		RollingAverageContainer levels = new RollingAverageContainer(rollingSamples);
		recorderState = RECORDER_STATE.SAMPLING;
		ByteArrayOutputStream take = new ByteArrayOutputStream();
		while (running()) {
			int read = recorder.read(buffer, 0, buffer.length);
			if (read <= 0) {
				continue;
			}
			// The start and stop decisions use this smoothed average, not the level of the single
			// buffer.
			levels.AppendAmplitude(level(buffer, read));
			double average = levels.GetRollingAverage();
			send(dbgTextHandler, "text", "level: " + average + " min: " + minThreshold + " max: " + maxThreshold
					+ " state: " + recorderState);
			// Levels still reach the debug view while the activity is not ready, but no take
			// starts or continues.
			if (!TalkingAnimalsActivity.isReadyForSound()) {
				continue;
			}
			if (recorderState == RECORDER_STATE.SAMPLING) {
				// turnOffRecording only blocks the start of a take; a take already in progress
				// runs until it ends.
				if (average > maxThreshold && !turnOffRecording) {
					recorderState = RECORDER_STATE.RECORDING;
					sendAnimation("listen1");
					// The buffer that crossed the threshold becomes the first data of the new
					// take, so the sound's onset is kept.
					take.reset();
					appendSamples(take, buffer, read);
				}
			} else if (recorderState == RECORDER_STATE.RECORDING) {
				appendSamples(take, buffer, read);
				// The take ends when the average drops under the lower threshold or when it
				// reaches 10 seconds.
				if (average < minThreshold || take.size() >= MAX_TAKE_BYTES) {
					// The listening segment is showing by now; only the talking one may follow.
					animationDaemon.restrictAnimations();
					talk(take.toByteArray());
					// The window starts fresh, so the take's loud buffers cannot hold the average
					// over the upper threshold right after playback.
					levels.Reset();
					recorderState = RECORDER_STATE.SAMPLING;
					animationDaemon.unrestrictAnimations();
					// A recorder that was paused during talk sends no idle animation.
					if (running()) {
						sendAnimation("talk2");
					}
				}
			}
		}
		// Leaves animations unrestricted when the loop ends normally, whatever state it stopped
		// in.
		animationDaemon.unrestrictAnimations();
	}

	/**
	 * MODULATING, then PLAYBACK of the changed voice.
	 */
	private void talk(byte[] pcm) throws IOException {
		recorderState = RECORDER_STATE.MODULATING;
		File dir = new File(CONSTANTS.EXTERNAL_STORAGE_PATH);
		// Creates the folder so the first take can be written.
		dir.mkdirs();
		File in = new File(dir, "recording.wav");
		File out = new File(dir, "modulated.wav");
		writeWav(in, pcm);
		// Removes the previous result, so the exists check below only sees output from this
		// modulation.
		out.delete();
		SoundModulator modulator = new SoundModulator();
		modulator.setFiles(in.getAbsolutePath(), out.getAbsolutePath());
		modulator.setParams(0, 0, PITCH_SEMITONES);
		modulator.startModulation();
		// Nothing is played when the modulator left no file or the recorder was stopped meanwhile.
		if (!out.exists() || !running()) {
			Log.w(TAG, "No modulated sound to play");
			return;
		}
		recorderState = RECORDER_STATE.PLAYBACK;
		sendAnimation("listen2");
		play(readWavData(out));
	}

	private void play(byte[] pcm) {
		int minBuffer = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, BUFFER_SAMPLES * 2), AudioTrack.MODE_STREAM);
		try {
			track.play();
			long start = System.currentTimeMillis();
			// Writes 4410-byte chunks, 100 ms each, with a shorter final chunk. A pause or
			// interrupt stops the writing early.
			for (int offset = 0; offset < pcm.length && running(); offset += BUFFER_SAMPLES * 2) {
				track.write(pcm, offset, Math.min(BUFFER_SAMPLES * 2, pcm.length - offset));
			}
			// Stream writes return once buffered: wait until the whole take has been heard.
			long remaining = pcm.length * 1000L / (SAMPLE_RATE * 2) - (System.currentTimeMillis() - start);
			if (remaining > 0 && running()) {
				Thread.sleep(remaining);
			}
			track.stop();
		} catch (InterruptedException e) {
			// Sets the interrupt flag again, so running() turns false and the listen loop ends.
			interrupt();
		} finally {
			track.release();
		}
	}

	/**
	 * Root mean square of the samples as a percent of 32768. Samples of ±3277 give about 10%, and
	 * full scale gives 100%. Callers pass only counts above zero.
	 */
	private static double level(short[] buffer, int count) {
		double sum = 0;
		for (int i = 0; i < count; i++) {
			sum += (double) buffer[i] * buffer[i];
		}
		return Math.sqrt(sum / count) * 100.0 / 32768.0;
	}

	/**
	 * Writes little-endian, low byte first; a sample of -2 (0xFFFE) becomes FE then FF.
	 */
	private static void appendSamples(ByteArrayOutputStream take, short[] buffer, int count) {
		for (int i = 0; i < count; i++) {
			take.write(buffer[i] & 0xff);
			take.write((buffer[i] >> 8) & 0xff);
		}
	}

	/**
	 * Writes a 44-byte header in front of the samples: a 16-byte PCM fmt chunk (format 1, one
	 * channel, this rate, 44100 bytes per second, 2-byte blocks, 16 bits), then the data chunk.
	 */
	private static void writeWav(File file, byte[] pcm) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write("RIFF".getBytes("US-ASCII"));
			// The RIFF size counts everything after its own 8 bytes: 36 header bytes plus the
			// samples.
			writeInt(out, 36 + pcm.length);
			out.write("WAVEfmt ".getBytes("US-ASCII"));
			writeInt(out, 16);
			writeShort(out, 1);
			writeShort(out, 1);
			writeInt(out, SAMPLE_RATE);
			writeInt(out, SAMPLE_RATE * 2);
			writeShort(out, 2);
			writeShort(out, 16);
			out.write("data".getBytes("US-ASCII"));
			writeInt(out, pcm.length);
			out.write(pcm);
		} finally {
			out.close();
		}
	}

	/**
	 * The samples of the file's data chunk.
	 */
	private static byte[] readWavData(File file) throws IOException {
		// Walks the chunks that follow the 12-byte RIFF/WAVE header until it finds "data".
		RandomAccessFile wav = new RandomAccessFile(file, "r");
		try {
			long position = 12;
			while (position + 8 <= wav.length()) {
				wav.seek(position);
				byte[] id = new byte[4];
				wav.readFully(id);
				// Chunk sizes are unsigned little-endian, so the bytes are reversed and masked to
				// a long.
				long size = Integer.reverseBytes(wav.readInt()) & 0xffffffffL;
				if ("data".equals(new String(id, "US-ASCII"))) {
					// A data chunk that claims more bytes than the file holds is cut to what is
					// actually there.
					byte[] data = new byte[(int) Math.min(size, wav.length() - position - 8)];
					wav.readFully(data);
					return data;
				}
				// Chunks are padded to an even size: a 17-byte chunk moves the position by 8+17+1
				// = 26.
				position += 8 + size + (size & 1);
			}
			// Without a data chunk play gets no bytes, its remaining time comes out at zero or
			// less, and it does not sleep.
			return new byte[0];
		} finally {
			wav.close();
		}
	}

	/**
	 * Little-endian, low 16 bits first; >>> keeps the sign out of the high half.
	 */
	private static void writeInt(FileOutputStream out, int value) throws IOException {
		writeShort(out, value & 0xffff);
		writeShort(out, value >>> 16);
	}

	private static void writeShort(FileOutputStream out, int value) throws IOException {
		out.write(value & 0xff);
		out.write((value >> 8) & 0xff);
	}

	private void sendAnimation(String animationName) {
		send(soundIncomingHandler, "animationName", animationName);
	}

	/**
	 * Each message carries one string under one key, to be read on the handler's own thread.
	 */
	private static void send(Handler handler, String key, String value) {
		Bundle data = new Bundle();
		data.putString(key, value);
		Message msg = handler.obtainMessage();
		msg.setData(data);
		handler.sendMessage(msg);
	}
}
