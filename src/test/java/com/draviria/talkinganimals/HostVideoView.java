package com.draviria.talkinganimals;

import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The host's video position, read by the app's worker threads as a device's media player would
 * answer them: every read sees the latest seek (Robolectric's own shadow keeps it in a plain field,
 * which a spinning reader may never see change). Opening a video lays the view out again, as the
 * device's VideoView does.
 */
@Implements(VideoView.class)
public class HostVideoView extends ShadowVideoView {

	@RealObject
	private VideoView view;
	private volatile int position;

	@Implementation
	@Override
	protected void setVideoPath(String path) {
		super.setVideoPath(path);
		view.requestLayout();
		view.invalidate();
	}

	@Implementation
	@Override
	protected void seekTo(int msec) {
		super.seekTo(msec);
		position = msec;
	}

	@Implementation
	@Override
	protected int getCurrentPosition() {
		return position;
	}
}
