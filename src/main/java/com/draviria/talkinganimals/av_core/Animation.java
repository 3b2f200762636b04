/*
 * Holds a root directory, name regex, frame count and frame rate behind getters; the class
 * declares no constructor or setters.
 */
package com.draviria.talkinganimals.av_core;

public class Animation
{
	private String rootDir;
	private String animationNameRegex;
	private int frames;
	private int frameRate;
	
	public String getRootDir()
	{
		return rootDir;
	}
	
	public String getAnimationNameRegex()
	{
		return animationNameRegex;
	}
	
	public int getFrames()
	{
		return frames;
	}
	
	public int getFrameRate()
	{
		return frameRate;
	}

}
