/*
 * Pairs one media object with a long timestamp, both set at construction.
 */
package com.draviria.talkinganimals.av_core;

class AVTuple<AV>
{
	private AV an;
	private long timestamp;
	
	public AVTuple(AV av, long tStamp)
	{
		an = av;
		timestamp = tStamp;
	}
	
	public AV getAVObject()
	{
		return an;
	}

	public long getTimestamp()
	{
		return timestamp;
	}
}
