/*
 * Holds one device's tuning values: its name, a minimum and a maximum threshold, and a rolling
 * sample count. The constructor sets each value once, and the getters only read them afterward.
 */
package com.draviria.talkinganimals.DEVICES;

public class DEVICE_PARAMS {
	
	private String deviceName;
	private double minimumThreshold;
	private double maximumThreshold;
	private int rollingSamples;
	
	public DEVICE_PARAMS(String dName, double minThreshold, double maxThreshold, int samples) {
		deviceName = dName;
		minimumThreshold = minThreshold;
		maximumThreshold = maxThreshold;
		rollingSamples = samples;
	}
	
	public String getDeviceName() { return deviceName; }
	public double getMinThreshold() { return minimumThreshold; }
	public double getMaxThreshold() { return maximumThreshold; }
	public int getRollingSamples() { return rollingSamples; }
}
