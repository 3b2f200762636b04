/*
 * Checks that touches start the right segments: a tap or swipe inside a hotspot plays its group, a
 * tap outside plays nothing, and the play and eat buttons each start their own segment.
 */
package com.draviria.talkinganimals;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;

public class TouchTest extends AppTestCase {

	private static final int START = 0, HEAD = 10000, SWIPE_LEFT = 13000, SWIPE_RIGHT = 14500, PLAY = 16000, EAT = 18000;

	@Test
	public void tapsAndSwipesInHotspotsPlayTheirGroupOutsideNothing() {
		launchPastTutorial();
		// Expected to hit no hotspot, so the asserted list has nothing between START and HEAD.
		tap(400, 700);
		tap(240, 300);
		waitFor("the head segment", () -> lastSegment() == HEAD);
		View decor = activity.getWindow().getDecorView();
		// Down at x 300 and up at x 200 is a 100-pixel move to the left; the next gesture reverses
		// it for the right swipe.
		touch(decor, MotionEvent.ACTION_DOWN, 300, 400);
		touch(decor, MotionEvent.ACTION_MOVE, 200, 400);
		touch(decor, MotionEvent.ACTION_UP, 200, 400);
		waitFor("the left swipe", () -> lastSegment() == SWIPE_LEFT);
		touch(decor, MotionEvent.ACTION_DOWN, 200, 400);
		touch(decor, MotionEvent.ACTION_MOVE, 300, 400);
		touch(decor, MotionEvent.ACTION_UP, 300, 400);
		waitFor("the right swipe", () -> lastSegment() == SWIPE_RIGHT);
		assertEquals(Arrays.asList(START, HEAD, SWIPE_LEFT, SWIPE_RIGHT), segments);
	}

	@Test
	public void playAndEatButtonsPlayAtTheirOwnPosition() {
		launchPastTutorial();
		// Only ACTION_UP is sent, at a point inside the button's own bounds.
		touch(activity.findViewById(R.id.play), MotionEvent.ACTION_UP, 1, 1);
		waitFor("the play segment", () -> lastSegment() == PLAY);
		touch(activity.findViewById(R.id.eat), MotionEvent.ACTION_UP, 1, 1);
		waitFor("the eat segment", () -> lastSegment() == EAT);
	}
}
