/*
 * Builds a soundtouch command line from the input and output paths and the pitch, rate and tempo,
 * then passes it to the native processor. Call setFiles and setParams before startModulation.
 */
package com.draviria.talkinganimals.SoundModulator;

public class SoundModulator {

	private SoundTouch st;
	private String cmd;
	private String _inFile;
	private String _outFile;
	private int _rate;
	private int _tempo;
	private int _pitch;
	public SoundModulator() {
		st = new SoundTouch();
	}
	public void setFiles(String iFile, String oFile) {
		_inFile = iFile;
		_outFile = oFile;
	}
	public void setParams(int rate, int tempo, int pitch) {
		_rate = rate;
		_tempo = tempo;
		_pitch = pitch;
	}
	public void prepareCommand() {
		// Example: a.wav, b.wav, pitch 5, rate 0 and tempo 0 give soundtouch a.wav b.wav -pitch=5
		// -rate=0 -tempo=0.
		cmd = "soundtouch ";
		cmd += _inFile + " ";
		cmd += _outFile + " ";
		cmd += "-pitch=" + _pitch + " ";
		cmd += "-rate=" + _rate + " ";
		cmd += "-tempo=" + _tempo;
	}
	public void startModulation() {
		prepareCommand();
		st.ProcessSound(cmd);
	}
}
