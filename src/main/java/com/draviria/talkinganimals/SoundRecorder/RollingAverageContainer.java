package com.draviria.talkinganimals.SoundRecorder;

class RollingAverageContainer {
	
	private double[] container;
	private int index;
	/**
	 * Static, so it is shared by all instances. A new instance changes the count used by existing
	 * ones, while their arrays keep the old length.
	 */
	public static int rollingSamples;
	public static int rollingSamplesSubset = 3;
	
	RollingAverageContainer(int rSamples) {
		rollingSamples = rSamples;
		container = new double[rollingSamples];
		index = 0;
	}
	
	void AppendAmplitude(double amp) {
		container[index] = amp;
		index++;
		// Ring buffer: index stays in [0, rollingSamples) and always points at the next slot to
		// overwrite.
		index %= rollingSamples;
	}
	
	void Reset() {
		for(int i = 0; i < container.length; i++)
			container[i] = 0;
		index = 0;
	}
	
	String GetEntries() {
		String entries = "";
		for(int i=0; i < rollingSamples; i++)
			entries += container[i] + " ";
		return entries + "\n";
	}
	
	double GetRollingAverage() {
		double avg = 0f;
		int entries = 0;
		for(int i = 0; i < rollingSamples; i++) {
			// Slots at or below 1e-07 count as empty, so zeroed slots do not lower the average.
			// Example: {0, 2, 4} averages to 3.
			if (container[i] > 1e-07) {
				avg += container[i];
				entries++;
			}
		}
		return (entries == 0) ? 0 : avg/entries;
	}
	
	double GetRollingAverageSubset() {
		double avg = 0f;
		int entries = 0;
		
		// Reads rollingSamplesSubset slots going back from the newest, the one before index.
		// Example: with rollingSamples 5 and index 1, it reads slots 0, 4 and 3.
		int currIndex = index - 1;
		
		//walk backwards from the current index, wrapping around, and skip entries that are not above the noise floor
		for(int i = 0; i < rollingSamplesSubset; i++,currIndex--) {
			if(currIndex == -1)
				currIndex = rollingSamples-1;
			
			if (container[currIndex] > 1e-07) {
				avg += container[currIndex];
				entries++;
			}
		}
		return (entries == 0) ? 0 : avg/entries;
	}
}
