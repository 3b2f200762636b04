/*
 * Looks up tuning parameters for a device by its model name in a fixed table. getDeviceData walks
 * the table in order, compares shortened names without regard to case, and returns the first
 * match, or null if none matches.
 */
package com.draviria.talkinganimals.DEVICES;

import com.draviria.talkinganimals.Log.Log;

public final class DEVICE_LIST {
	
	static final int IGNORE_LAST_CHARS = 2;

	static DEVICE_PARAMS params[] = {
		new DEVICE_PARAMS("PC36100", 1.0, 5.0, 45),
		new DEVICE_PARAMS("Nexus One", 1.0, 5.0, 33),
		new DEVICE_PARAMS("DROID BIOINC", 0.05, 7.0, 10),
		new DEVICE_PARAMS("Droid", 2.0, 7.0, 10),
		new DEVICE_PARAMS("LG-P990", 0.2, 2.0, 2),
		new DEVICE_PARAMS("LG-P500", 1.0, 4.0, 2),
		new DEVICE_PARAMS("LS670", 2.0, 7.0, 2),
		new DEVICE_PARAMS("LT15i", 3.0, 8.0, 4),
		new DEVICE_PARAMS("GT-S5830r", 1.0, 7.0, 3),
		new DEVICE_PARAMS("GT-I9000", 1.0, 5.0, 2),
		new DEVICE_PARAMS("GT-I9003", 1.0, 5.0, 2)
	};
	
	public static DEVICE_PARAMS getDeviceData(String modelName) {
		for(int i = 0; i<DEVICE_LIST.params.length ; i++){

			//Only a prefix is compared: the known device name without its last IGNORE_LAST_CHARS
			//characters, against the same-length start of the model name.

			String knownDeviceShort = DEVICE_LIST.params[i].getDeviceName().substring(0, DEVICE_LIST.params[i].getDeviceName().length()-IGNORE_LAST_CHARS);
			// Example: PC36100 shortens to PC361, and model PC36100 yields its first min(6, 5) = 5
			// chars, PC361, which matches. Droid shortens to Dro, so any model starting with dro
			// that no earlier entry claims matches it.
			String deviceNameShort = modelName.substring(0, Math.min(modelName.length()-1, knownDeviceShort.length()));

			Log.w("TALKING_ANIMALS", "Device name: " + deviceNameShort + " Known Device: " + knownDeviceShort);

			if(knownDeviceShort.equalsIgnoreCase(deviceNameShort)){
				return DEVICE_LIST.params[i];
			}
		}
		return null;
	}
}
