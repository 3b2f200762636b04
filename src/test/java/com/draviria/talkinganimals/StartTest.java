package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draviria.talkinganimals.constants.CONSTANTS;

import java.io.File;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void firstLaunchInstallsDataShowsTutorialAndItsClosePlaysTheStart() {
		launch();
		waitFor("the tutorial", () -> TalkingAnimalsActivity.mTutorialDialog != null && TalkingAnimalsActivity.mTutorialDialog.isShowing());
		assertTrue(new File(activity.getFilesDir(), "app_data.json").exists());
		assertTrue(new File(CONSTANTS.EXTERNAL_STORAGE_PATH + "/bundles/kitty/kitty.mp4").exists());
		waitFor("the buttons", () -> activity.findViewById(R.id.shop).getVisibility() == View.VISIBLE);
		TalkingAnimalsActivity.mTutorialDialog.findViewById(R.id.tutorial_close_button).performClick();
		waitFor("the start segment", () -> video().isPlaying());
		assertEquals(0, video().getCurrentPosition());
	}
}
