package com.draviria.talkinganimals.model;

import com.draviria.talkinganimals.Animator.AnimationDaemon;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One segment of a bundle's video, from one object of app_data's "animation" array. Times are in
 * milliseconds of the video.
 */
public class TAAnimation {

	private String name;
	private int startTime;
	private int duration;
	private String soundFile;

	public TAAnimation(JSONObject json) throws JSONException {
		this.name = json.getString("name");
		this.startTime = json.getInt("start_time");
		this.duration = json.getInt("duration");
		this.soundFile = json.optString("sound_file", "");
	}

	public String getName() {
		return name;
	}

	public int getStartTime() {
		return startTime;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * "" when the segment has no sound.
	 */
	public String getSoundFile() {
		return soundFile;
	}

	public void startAnimation(AnimationDaemon aDaemon) {
		aDaemon.playAnimation(startTime, duration, soundFile);
	}
}
