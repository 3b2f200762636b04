/*
 * Turns raw touch events into left or right swipes for the activity. ACTION_DOWN records the start
 * point. Each MOVE with more than 5 px of horizontal travel asks the activity to launch the swipe
 * animation at the midpoint. A launch that succeeds sets the start point to (0,0). That point
 * marks the gesture as used, so later MOVE and UP events return true without launching again.
 */
package com.draviria.talkinganimals.model;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.draviria.talkinganimals.TalkingAnimalsActivity;

public class TAGestureDetector {
	PointF start, current;
	private TalkingAnimalsActivity mActivity;

	public  TAGestureDetector(TalkingAnimalsActivity activity) {
		this.mActivity = activity;
		this.start = new PointF();
		this.current = new PointF();
	}

	public boolean onTouchEvent (MotionEvent event) {
		boolean returnVal = false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			start.set(event.getX(),event.getY());
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;	
		case MotionEvent.ACTION_UP:
			if (isReset(start)) {
				returnVal = true;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_MOVE:
			if ( isReset(start)) {
				returnVal = true;
				break;
			}
			current.set(event.getX(0), event.getY(0));
			// The 1500 px vertical limit is compared against the primary pointer's y and start.y.
			if (Math.abs((event.getY() - start.y)) <= 1500) {
				if (start.x - current.x > 5) {
					// For example, start.x 300 and current.x 290 give a left swipe at x 295 and
					// start.y.
					returnVal = mActivity.launchAnimationByLocation((start.x+current.x)/2, start.y, "left_swipe");
					if (returnVal) {
						doReset(start);
					}
					break;
				} else if (current.x - start.x > 5) {
					returnVal = mActivity.launchAnimationByLocation((start.x+current.x)/2, start.y, "right_swipe");	
					if (returnVal) {
						doReset(start);
					}
					break;
				} 	
			}
			break;
		}
		return returnVal;
	}

	/**
	 * (0,0) doubles as the "swipe already fired" marker, so a touch that really starts at the
	 * origin is also treated as used.
	 */
	private boolean isReset(PointF start) {
		return (start.x == 0 && start.y == 0);
	}

	private void doReset (PointF start) {
		start.x = 0;
		start.y = 0;
	}

}
