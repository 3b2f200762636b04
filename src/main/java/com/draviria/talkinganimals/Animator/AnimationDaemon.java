/*
 * Drives one video as a set of clips, each a start offset and duration into the same file, which
 * are seeked to and played by an AnimationView while a SoundRecorder thread listens for sound and
 * sends directives back. Play requests from any thread are packed into a Message and handled by
 * animHandler. That handler applies the restriction rule, resumes or stops recording, seeks,
 * starts the video and schedules an end-of-clip action that chains to the next clip. Background
 * and overlay bitmaps are decoded on worker threads and applied through overlayHandler.
 * initHandlers must run before the SoundRecorder is built, because the recorder is handed
 * soundIncomingHandler.
 */
package com.draviria.talkinganimals.Animator;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.SoundRecorder.RECORDER_STATE;
import com.draviria.talkinganimals.SoundRecorder.SoundRecorder;
import com.draviria.talkinganimals.TalkingAnimalsActivity;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.model.TABundle;
import com.draviria.talkinganimals.utils.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AnimationDaemon
{
	//Members
	private String TAG = "TALKING_ANIMALS AnimationDaemon";
	/**
	 * Set when the recorder asks for the first listening clip, and cleared by the talking
	 * directive or when any other clip is played.
	 */
	private boolean isListening = false;
	/**
	 * Scale of the 480 by 800 reference layout for the view size, from AnimationView.getScale; it
	 * is reused when the overlay is redrawn in onPrepared and wakeup.
	 */
	public float animScale;

	//Path to the video
	private String baseVideoPath;
	//Current Offset in the video
	private int currentAnimationOffset;
	//Current duration of the animaion
	private int currentAnimationDuration;
	//The thread which is currently playing the animation
	private Thread currentAnimationThread;
	//The pause handler object
	private Handler animationPauseHandler;
	//The runnable for the pause operation
	Runnable animationPauseRunnable;
	//The handler for the animation view
	private Handler animHandler;
	//The handler for the images that is the overlay for the video.
	private Handler overlayHandler;
	//handler for the debugging text on the UI
	private Handler dbgTextHandler;
	private Handler deviceViewHandler;
	//Current state of the animation
	private ANIMATOR_STATE state;
	//Current TAPackage which is the boss here.
	private TABundle currentBundle;
	//The sound daemon
	private SoundRecorder sDaemon;
	//The handler for the messages coming from the SoundDaemon
	private Handler soundIncomingHandler;
    //Whether restricted animations may currently be played
    private boolean canPlayAnimation = true;

    //holds a list of animations which can be played despite restrictions
    private List<Integer> unrestrictedAnimations;

    AudioTrack at;

	//Views for the Animations
    private MediaPlayer backgroundSoundPlayer;
	private AnimationView animationView;
	private ImageView animationBackgroundView;
    private ImageView animationOverlayView;

	//Video dimensions
	private int animWidth;
	private int animHeight;
	
	//Intent used to restart the app
	private PendingIntent pendingIntent;

    //Reference to TalkingActivity
    private TalkingAnimalsActivity tActivity;
	
	//Default Constructer -
	public AnimationDaemon(AnimationView animView, String animPath, Handler animHandler, Handler interruptHandler, 
				int height, int width, TABundle activeBundle, Handler  debugTextHandler, Handler  deviceDetailsHandler, 
					ImageView animationBackgroundView, ImageView overlayView, Handler oHandler, TalkingAnimalsActivity activity,
						PendingIntent rIntent)
	{				
		Log.w(TAG, "Creating new AnimaitonDaemon...");
		//UI hooks
		tActivity = activity;
		// Intent scheduled by the restart dialog in ToastAndReboot.
		pendingIntent = rIntent;
		currentBundle = activeBundle;
		// Handlers come first: setOverlayImage posts through overlayHandler, and
		// soundIncomingHandler must exist before the SoundRecorder below receives it.
		initHandlers( animHandler, oHandler);
		// initViews stores the views and dimensions that the bitmap threads read, so it runs
		// before the image setup.
		initViews(animView, height, width, animationBackgroundView, overlayView);
		//Set the start of activation image
		setOverlayImage(activeBundle, AnimationView.getScale(width, height));
		//Set the current state
		state = ANIMATOR_STATE.IDLE;
		
		//Set the video's path
		Log.i(TAG, "Setting video base path...");
		baseVideoPath = animPath;
		animView.setVideoPath(baseVideoPath);
		animScale = AnimationView.getScale(width,  height);
		setBackgroundImage(activeBundle, AnimationView.getScale(width, height));

        dbgTextHandler = debugTextHandler;
        deviceViewHandler = deviceDetailsHandler;
        
        //Create the sound daemon.
        sDaemon = new SoundRecorder(soundIncomingHandler, dbgTextHandler, deviceViewHandler, this);
        //Start Monitoring Sounds
        sDaemon.start();

        // Needs listening and playback arrays of at least two entries each, otherwise the index 1
        // lookups throw.
        initUnrestrictedAnimations();
        backgroundSoundPlayer = new MediaPlayer();
	}

    public void initUnrestrictedAnimations()
    {
        // Rebuilt from scratch so that a new bundle's offsets replace the old ones; only the
        // second playback clip and the second listening clip stay playable while restricted.
        unrestrictedAnimations = new ArrayList<Integer>();
        unrestrictedAnimations.add(currentBundle.getPlaybackAnimation()[1].getStartTime());
        unrestrictedAnimations.add(currentBundle.getListeningAnimation()[1].getStartTime());
    }

    /**
     * Clips are identified by start offset alone, so two clips sharing a start time are treated
     * alike. Example: with the second listening clip at 12000, isRestrictedAnimation(12000) is
     * false.
     */
    public boolean isRestrictedAnimation(int offset)
    {
        //if the offset is in the list, return false (not restricted)
        //else return true
        return !unrestrictedAnimations.contains(offset);
    }

    public void restrictAnimations()
    {
        Log.i(TAG, "Restricting animations...");
        // Checked in animHandler: while this is false, requests whose offset is not unrestricted
        // are dropped silently.
        canPlayAnimation = false;
    }

    public void unrestrictAnimations()
    {
        Log.i(TAG, "Unrestricting animations...");
        canPlayAnimation = true;
    }

    //Animation control methods//
    public void playStartAnimation()
	{
		Log.i(TAG,"Playing start animation...");
		// Every play method funnels into playAnimation with one clip's offset, duration and sound
		// file name taken from the current bundle.
		playAnimation(currentBundle.getStartAnimation().getStartTime(), currentBundle.getStartAnimation().getDuration(), 
								currentBundle.getStartAnimation().getSoundFile());
	}
	
	public void playIdleAnimation()
	{
		Log.i(TAG,"Playing idle animation...");
		playAnimation(currentBundle.getIdleAnimation().getStartTime(), currentBundle.getIdleAnimation().getDuration(),
								currentBundle.getIdleAnimation().getSoundFile());
	}
	
	public void playListeningAnimation()
	{
		Log.i(TAG,"Playing listening animation...");
		// The first listening clip is the one whose end pauses the video instead of chaining to
		// idle.
		playAnimation(currentBundle.getListeningAnimation()[0].getStartTime(), currentBundle.getListeningAnimation()[0].getDuration(), 
								currentBundle.getListeningAnimation()[0].getSoundFile());
	}

	public void playListeningFallbackAnimation()
	{
		Log.w(TAG,"Playing fallback animation...");
		playAnimation(currentBundle.getListeningAnimation()[1].getStartTime(), currentBundle.getListeningAnimation()[1].getDuration(), 
								currentBundle.getListeningAnimation()[1].getSoundFile());
	}
	
	public void playPlayback1Animation()
	{
		Log.w(TAG,"Playing wrong talking animation...");
		// The first and third playback clips end by chaining to idle, and they are blocked while
		// restricted.
		playAnimation(currentBundle.getPlaybackAnimation()[0].getStartTime(), currentBundle.getPlaybackAnimation()[0].getDuration(), 
								currentBundle.getPlaybackAnimation()[0].getSoundFile());
	}
	
	public void playPlayback2Animation()
	{
		Log.w(TAG,"Playing talking animation...");
		// The second playback clip is the talking loop: it replays while the recorder reports
		// PLAYBACK, and it is allowed even while animations are restricted.
		playAnimation(currentBundle.getPlaybackAnimation()[1].getStartTime(), currentBundle.getPlaybackAnimation()[1].getDuration(), 
								currentBundle.getPlaybackAnimation()[1].getSoundFile());
	}
	
	public void playPlayback3Animation()
	{
		Log.i(TAG,"Playing wrong talking animation...");
		playAnimation(currentBundle.getPlaybackAnimation()[2].getStartTime(), currentBundle.getPlaybackAnimation()[2].getDuration(), 
								currentBundle.getPlaybackAnimation()[2].getSoundFile());
	}
	
	public ANIMATOR_STATE getAnimationDaemonState()
	{
		return state;
	}
	
	//Constructor helper methods//
	private void initViews(AnimationView aView, int height, int width, ImageView abView, ImageView oView)
	{
		animationView = aView;
		animationBackgroundView = abView;
        animationOverlayView = oView;
		animWidth = width;
		animHeight = height;
		// Stretch mode decides whether AnimationView measures to the exact stored size or to a
		// scaled 480 by 800 box.
		if(currentBundle.isStretchable())
			animationView.stretchVideo();
		else
			animationView.unStretchVideo();
		// Argument order is height then width, matching setDimensions.
		animationView.setDimensions(height,  width);

		//Set the listening Lisenters up
		animationView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// The overlay is redrawn each time a video finishes preparing, which starts a new
				// watcher that later signals its removal.
				setOverlayImage(currentBundle, animScale);
				// The loader is dismissed on success here and on failure in onError, so either
				// outcome ends it.
				TalkingAnimalsActivity.finishLoader();
				Log.i(TAG, "Video On-Prepared called...");
				//It is ready.
				if(null==mp)
					Log.w(TAG, "Media Player is null!");
			}
		});
		animationView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer arg0)
			{
				Log.i(TAG, "Video on completion called...");
			}
		});
		animationView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Log.i(TAG, "Video on error called...");
				TalkingAnimalsActivity.finishLoader();
				
				// Returning true marks the error as handled, so VideoView shows no error dialog of
				// its own.
				return true;
			}
		});
	}
	
	private void initHandlers(Handler aHandler, Handler oHandler)
	{
		animHandler = aHandler;
        overlayHandler = oHandler;
		// Handler() binds to the Looper of the calling thread, so all play requests are applied
		// there, one at a time, in the order they were sent.
		animHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// Keys must match those written in playAnimation; a missing key reads as 0.
				int offset = msg.getData().getInt("animOffset");
                int duration = msg.getData().getInt("animDuration");
                msg.getData().getString("animSoundFile");

                //Wrong animation, abort.
				if(!canPlayAnimation && isRestrictedAnimation(offset))
                {
                    // Dropped without seeking, so the current clip and its pending end action keep
                    // running.
                    Log.w(TAG, "Animation is currently restricted!");
                    return;
                }
                //Recording only continues during idle, listening and talking animations
                if(offset == currentBundle.getIdleAnimation().getStartTime())
                {
                    //resume recording if the daemon exists.
                    if(sDaemon != null)
                    {
                        // Idle, first listening and talking clips keep the recorder running; any
                        // other offset stops it below.
                        sDaemon.resumeRecording();
                    }
                }
                else if(offset == currentBundle.getListeningAnimation()[0].getStartTime())
                {
                    if(sDaemon != null)
                    {
                        sDaemon.resumeRecording();
                    }
                }
                else if(offset == currentBundle.getPlaybackAnimation()[1].getStartTime())
                {
                    if(sDaemon != null)
                    {
                        sDaemon.resumeRecording();
                    }
                }
                else if(sDaemon != null)
                    sDaemon.stopRecording();

                //If some other animation is still running, finish that one off.
                if(animationPauseHandler!= null)
				    animationPauseHandler.removeCallbacks(animationPauseRunnable);
                //Reset the listener for an already running listen animation.
                if(isListening && currentBundle.getListeningAnimation()[0].getStartTime() != offset)
                    isListening = false;

				// Clip offsets are milliseconds into the one video file, so seeking here selects
				// the clip.
				animationView.seekTo(offset);

				// Removing the previous runnable above keeps an older clip's end action from
				// firing into this one.
				animationPauseHandler = new Handler();		
				animationPauseRunnable = new Runnable()
				{	
					@Override
					public void run() 
					{	
						/*  The Playback animation case for talking ended -> 
						 *  Refer to recorderState in SoundRecorder.java */
						if(currentAnimationOffset == currentBundle.getPlaybackAnimation()[1].getStartTime())
						{
							// In any recorder state other than PLAYBACK or SAMPLING, no next clip
							// is requested.
							if(sDaemon != null)
							{
								if(sDaemon.getRecorderState() == RECORDER_STATE.PLAYBACK)
									playPlayback2Animation();
								else if(sDaemon.getRecorderState() == RECORDER_STATE.SAMPLING)
									playIdleAnimation();
							}
						}
						else if (currentAnimationOffset == currentBundle.getListeningAnimation()[0].getStartTime())
						{
							Log.w(TAG, "Pausing animation");
							// The first listening clip holds here until the recorder sends its
							// next directive.
							animationView.pause();
						}
						else
							playIdleAnimation();
					}
				};
				//Run the end-of-animation action once the animation's duration has passed.
				animationPauseHandler.postDelayed(animationPauseRunnable, duration);
				//Set the current animation information.
				currentAnimationDuration = duration;
				// Set after posting, but the runnable reads it only when it fires later on this
				// Looper, so it sees this offset. Example: an idle clip at offset 0 lasting 3000
				// ms seeks to 0 and plays; after 3000 ms the runnable calls playIdleAnimation
				// again, looping idle.
				currentAnimationOffset = offset;
				
				//Start playing the animation.
                animationView.start();
			}
		};
		//Handle directives coming from the sound daemon
		soundIncomingHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				// Directives are ignored once the recorder is gone or has recording turned off.
				if(sDaemon != null && !sDaemon.turnOffRecording)
				{
					String animationName = msg.getData().getString("animationName");
					// listen1 starts listening, listen2 moves to talking and logs a playback
					// action, and talk2 returns to idle; other names do nothing.
					if(animationName == "listen1")
					{
						Log.i(TAG,"SoundDaemon directive to play listening animaiton...");
						isListening = true;
						playListeningAnimation();
					}
					else if(animationName == "listen2")
					{
						Log.i(TAG,"SoundDaemon directive to play talking animaiton...");
						isListening = false;
						playPlayback2Animation();
                        EventManager.registerUserActions(EventManager.UserActionType.SOUND_PLAYBACK);
					}
					else if(animationName == "talk2")
					{
						Log.i(TAG,"SoundDaemon directive to idle animaiton...");
						playIdleAnimation();
					}
				}
			}
		};
	}
	
	public void playAnimation(final int offset, final int duration, String soundFileName)
	{
        // An empty name stays empty; otherwise it is resolved under the bundle directory, so
        // bark.wav becomes the bundle directory path plus /sounds/bark.wav.
        final String soundFile = soundFileName.equalsIgnoreCase("") ? "" :
                                                (currentBundle.getBundleDirectoryPath()+"/sounds/"+soundFileName);
		//Thread to launch animation
		currentAnimationThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker only builds and sends the message; seeking and playback happen on
				// animHandler's thread, so this method may be called from any thread.
				Bundle animBundle = new Bundle();
				Message animMsg = new Message();
				animBundle.putInt("animOffset", offset);
				animBundle.putInt("animDuration", duration);
                animBundle.putString("animSoundFile", soundFile);
				animMsg.setData(animBundle);
				animHandler.sendMessage(animMsg);
			}
		});
		currentAnimationThread.start();
	}
	
	//Just pause, don't kill the animationDaemon
	public void pause()
	{
		Log.i(TAG, "Pausing AnimationDaemon");
		animationView.pause();
		pauseSoundDaemon();
		// The released player is replaced only in wakeup.
		backgroundSoundPlayer.release();
	}
	
	private void pauseSoundDaemon()
	{
		//Pause the SoundDaemon
		if(sDaemon != null)
		{
			// The recorder is paused, interrupted and dropped; null tells the handlers to skip
			// recording calls until wakeup builds a new one.
			sDaemon.pause();
			sDaemon.interrupt();
			sDaemon = null;
		}
	}
	
	//If paused, wake up
	public void wakeup()
	{
		Log.i(TAG, "Waking up AnimationDaemon");
		
		//Re- initialize images;
		setOverlayImage(currentBundle, animScale);
		
		//Stop the old sound daemon and get a new one set up.
		pauseSoundDaemon();
		// A fresh recorder is created on each wakeup, reusing the same sound handler.
		sDaemon = new SoundRecorder(soundIncomingHandler, dbgTextHandler, deviceViewHandler, this);
		//Start Monitoring
		sDaemon.start();
		backgroundSoundPlayer.release();
		backgroundSoundPlayer = new MediaPlayer();
		
		//Start playback
		playIdleAnimation();
	}
	
	public boolean hasVideo(String videoPath)
	{
		// Exact, case-sensitive match against the current video path.
		if(videoPath.equals(baseVideoPath))
			return true;
		else
			return false;
	}

    private void ToastAndReboot ()
    {
        // let's put up an alert box
        AlertDialog alertDialog = new AlertDialog.Builder(tActivity).create();
        alertDialog.setTitle(CONSTANTS.AD_REBOOT_MESSAGE_TITLE);
        alertDialog.setMessage(CONSTANTS.AD_REBOOT_MESSAGE);

        //remove the image!!
        sendDataToActivity("background");
        animationView.stopPlayback();

        // Setting OK Button
        alertDialog.setButton(DialogInterface.BUTTON3, "OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                AlarmManager mgr = (AlarmManager)tActivity.getSystemService(Context.ALARM_SERVICE);
                // RTC fires on wall-clock time, one second from now; the process then exits with
                // status 2, leaving the pending intent to run after it.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);

                System.exit(2);
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }
	
	public void setBundle(TABundle taBundle)
	{
		// Scale here is the view height over 800 only, unlike getScale's smaller-of-two rule; for
		// example, a 1600-pixel-high view gives 2.0 whatever its width.
		float scale = animationView.getHeight()/800f;
		setOverlayImage(taBundle, scale);

		Log.i(TAG, "Setting Bundle...");
        try {
            //Stop the animation view try to load new video.
            animationView.pause();
            animationView.stopPlayback();

            // The bundle and path are switched only after playback stops; if any step throws, the
            // restart dialog is shown and the code after the catch still runs.
            currentBundle = taBundle;
            baseVideoPath = taBundle.getVideoPath();
            Log.i(TAG, "Setting Bundle Path...");
            animationView.setVideoPath(baseVideoPath);

            //scale the view according to bundle requirements.
            if (currentBundle.isStretchable())
                animationView.stretchVideo();
            else
                animationView.unStretchVideo();

            // Keeps the dimensions given at construction; only stretch mode can change per bundle.
            animationView.setDimensions(animHeight, animWidth);
        }
        catch (Exception e)
        {
            Log.w(TAG, "Caught exception in setting new bundle!");
            ToastAndReboot();
        }
		// Unrestricted offsets are rebuilt below because they are start times of the new bundle's
		// clips.
		setBackgroundImage(taBundle, scale);
        //Initialize the unrestricted animations for the new bundle
        initUnrestrictedAnimations();
	}

	private void setBackgroundImage(final TABundle taBundle, final float scale)
	{
		Log.i(TAG, "Setting background image...");
        try
        {
            Runnable loadBitmapTask = new Runnable() {
                @Override
                public void run() {
                    // Decoded off the calling thread; a missing or undecodable bundle image falls
                    // back to the default background file.
                    Bitmap tbMap = BitmapFactory.decodeFile(taBundle.getBackgroundpath());
                    //get the default background.
                    if (tbMap == null) {
                        tbMap = BitmapFactory.decodeFile(CONSTANTS.DEFAULT_BUNDLE_BACKGROUND_PATH);
                    }
                    //scale up according to phone
                    final Bitmap scaledMap = Bitmap.createScaledBitmap(tbMap, (int) (550f * scale), (int) (875f * scale), false);
                    // Scaled to 550 by 875 times scale, so 1.5 gives 825 by 1312, then posted so
                    // that the view is touched on overlayHandler's thread.
                    overlayHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            animationBackgroundView.setImageBitmap(scaledMap);
                            animationBackgroundView.invalidate();
                        }
                    });
                }
            };
            //execute the task
            Thread bitmapLoadTask = new Thread(loadBitmapTask);
            bitmapLoadTask.start();
        }
        catch(Exception e)
        {
            Log.w(TAG, "Could not set background image...");

            //log the exception
            EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
            animationView.stretchVideo();
        }
	}
	
	public void setOverlayImage(final TABundle taBundle, final float scale)
	{
		Log.i(TAG, "Setting overlay image...");
        try
        {
            Runnable loadBitmapTask = new Runnable() {
                @Override
                public void run() {
                    //load the bundle background
                    Bitmap tbMap = BitmapFactory.decodeFile(taBundle.getBackgroundpath());
                    //get the default background.
                    if (tbMap == null) {
                        tbMap = BitmapFactory.decodeFile(CONSTANTS.DEFAULT_BUNDLE_BACKGROUND_PATH);
                    }
                    final Bitmap scaledMap;
                    //scale up according to phone/video dimensions.
                    if (!taBundle.isStretchable()) {
                        // Unstretched bundles use the same 550 by 875 times scale sizing as the
                        // background.
                        scaledMap = Bitmap.createScaledBitmap(tbMap, (int) (550f * scale), (int) (875f * scale), false);
                    } else {
                        // Stretched bundles scale each axis separately from the 480 by 800
                        // reference: a 960 by 1600 view gives 1100 by 1750.
                        int scaledHeight = (int) (animHeight / 800f * 875f);
                        int scaledWidth = (int) (animWidth / 480f * 550f);
                        scaledMap = Bitmap.createScaledBitmap(tbMap, scaledWidth, scaledHeight, false);
                    }
                    overlayHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            animationOverlayView.setImageBitmap(scaledMap);
                            animationOverlayView.invalidate();
                            // Made visible each time; removeOverlayImage then starts a thread that
                            // later sends the overlay message.
                            animationOverlayView.setVisibility(View.VISIBLE);
                            removeOverlayImage();
                        }
                    });
                }
            };
            //execute the task
            Thread bitmapLoadTask = new Thread(loadBitmapTask);
            bitmapLoadTask.start();
        }
        catch(Exception e)
        {
            Log.w(TAG, "Could not set overlay image...");

            //log the exception
            EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
            animationView.stretchVideo();
        }
	}
	
	private void sendDataToActivity(String s)
	{
		Message msg = new Message();
        Bundle b = new Bundle();
        // The receiver reads the key image; the values sent from here are overlay and background.
        b.putString("image", s);
        msg.setData(b);
        overlayHandler.sendMessage(msg);
	}
	
	private void removeOverlayImage()
	{
		//Thread to check for image removal.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try
                {
                    // Spins until the video sits exactly at the start clip's offset, giving up
                    // after 2000 ms of wall time.
                    long startTime = Calendar.getInstance().getTimeInMillis();
                    // Unless timed out, it then spins until the position is 100 ms past that
                    // offset before sending the overlay message.
                    boolean breakOut = false;
                    //wait till the first start animation starts to play
                    while(animationView.getCurrentPosition() != currentBundle.getStartAnimation().getStartTime())
                        if(Calendar.getInstance().getTimeInMillis() - startTime > 2000)
                        {
                            // A timeout skips the second wait, so the overlay message goes out at
                            // once.
                            breakOut = true;
                            break;
                        }

                    //Let the animation play out up to 100
                    while(!breakOut && animationView.getCurrentPosition() < currentBundle.getStartAnimation().getStartTime() + 100) {}
                    //Send a layup message
                    sendDataToActivity("overlay");
				}
				catch (Exception e)
				{
					//quietly fail
					sendDataToActivity("overlay");
				}
			}
		}).start();
	}
}
