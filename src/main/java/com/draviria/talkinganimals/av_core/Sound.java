/*
 * Holds a root directory and a name behind read-only getters.
 */
package com.draviria.talkinganimals.av_core;

public class Sound
{
	private String rootDir;
	private String name;
	
	public String getRootDir()
	{
		return rootDir;
	}
	
	public String getName()
	{
		return name;
	}
}
