package com.draviria.talkinganimals.constants;

import android.os.Environment;

/**
 * Paths and messages shared across the app. The app keeps its files in one folder on external
 * storage; assets.zip brings the default images named here on first launch.
 */
public class CONSTANTS {
	public static final String EXTERNAL_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TalkingAnimals";
	public static final String LOG_FILE_NAME = EXTERNAL_STORAGE_PATH + "/talkinganimals.log";

	public static final String DEFAULT_BUNDLE_PREVIEW_THUMBNAIL_PARENT_PATH = EXTERNAL_STORAGE_PATH + "/default";
	public static final String DEFAULT_BUNDLE_PREVIEW_PATH = DEFAULT_BUNDLE_PREVIEW_THUMBNAIL_PARENT_PATH + "/default_preview.png";
	public static final String DEFAULT_BUNDLE_BACKGROUND_PATH = DEFAULT_BUNDLE_PREVIEW_THUMBNAIL_PARENT_PATH + "/default_background.png";
	public static final String DEFAULT_PLAN_PREVIEW_THUMBNAIL_PATH = DEFAULT_BUNDLE_PREVIEW_THUMBNAIL_PARENT_PATH + "/default_plan.png";

	public static final String MEDIA_ERROR_MESSAGE = "Talking Animals needs the device storage (SD card) to keep its animals. Please mount the storage and start the app again.";
	public static final String AD_REBOOT_MESSAGE_TITLE = "Something went wrong";
	public static final String AD_REBOOT_MESSAGE = "The animation could not be played. Press OK to restart Talking Animals.";
}
