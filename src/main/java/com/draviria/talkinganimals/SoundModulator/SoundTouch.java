/*
 * Loads the native soundtouch library when the class loads and exposes its entry point.
 */
package com.draviria.talkinganimals.SoundModulator;

public class SoundTouch {
	static {
	    System.loadLibrary("soundtouch");
	}
	public native void ProcessSound(String fileName);
}
