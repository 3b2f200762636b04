package com.draviria.talkinganimals.SoundRecorder;

/**
 * Recorder phases. The enum itself imposes no order or transition rules between them.
 */
public enum RECORDER_STATE {    
	IDLE,
	SAMPLING,		//Sampling Noise from the mike.
	RECORDING,		//Recording the sound from the user.
	MODULATING,		//Modulating the recorded sound.
	PLAYBACK,		//Playing back the sound.
	CALIBRATING		//recording params for the sound analysis routines.
}
