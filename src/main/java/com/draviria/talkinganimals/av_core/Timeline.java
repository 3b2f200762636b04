/*
 * Collects animations and sounds in two separate lists, wrapping each with its caller-given
 * timestamp in an AVTuple and logging the result of each add.
 */
package com.draviria.talkinganimals.av_core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Timeline
{
	private static final String TAG = "TalkingAnimals:Timeline"; //$NON-NLS-1$
	/**
	 * Entries stay in call order, not timestamp order, and duplicates are kept.
	 */
	List<AVTuple<Animation>> animationSeq = new ArrayList<AVTuple<Animation>>();
	List<AVTuple<Sound>> soundSeq = new ArrayList<AVTuple<Sound>>();
	
	public void enqueueAnimation(Animation an, long tStamp)
	{
		AVTuple<Animation> AVt = new AVTuple<Animation>(an,tStamp);
		// Logging dereferences the stored animation, so a null one is added to the list before
		// NullPointerException is thrown.
		if ( !animationSeq.add(AVt) )
		{
			Log.w(TAG,"Failed to add " + AVt.getAVObject().getRootDir() + " to animationSeq");
		}
		else
		{
			Log.i(TAG,"Successfully added " + AVt.getAVObject().getRootDir() + " to animationSeq");
		}
	}
	
	public void enqueueSound(Sound sound, long tStamp)
	{
		AVTuple<Sound> AVt = new AVTuple<Sound>(sound,tStamp);
		if ( !soundSeq.add(AVt) )
		{
			Log.w(TAG,"Failed to add " + AVt.getAVObject().getRootDir() + "/" + AVt.getAVObject().getName() + " to soundSeq");
		}
		else
		{
			Log.i(TAG,"Successfully added " + AVt.getAVObject().getRootDir() + "/" + AVt.getAVObject().getName() + " to soundSeq");
		}
	}
	
	public boolean timelineToMovie()
	{

		return true;
	}
	
}
