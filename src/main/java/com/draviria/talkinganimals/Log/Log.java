/*
 * Writes tagged log lines to a single file on external storage through static state. init must run
 * first: it recreates the file empty and sets the flag that every write and close checks. Calls
 * made before init, or after it fails, are dropped without notice. Every level method and overload
 * writes the same way and ignores any exception argument.
 */
package com.draviria.talkinganimals.Log;

import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.utils.Utility;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class Log {
	private static File logFD;
	private static RandomAccessFile logFile;
	private static boolean logFileCreated = false;
	static final boolean LOG = false;
	
	public static void init() {
		try {
			File fileFolder = new File(CONSTANTS.EXTERNAL_STORAGE_PATH);
			if(!fileFolder.exists())
				fileFolder.mkdirs();
			logFD = new File(CONSTANTS.LOG_FILE_NAME);
			if(logFD.exists())
				logFD.delete();
			logFD.createNewFile();
			// Mode rwd writes each change to the file's content to the storage device
			// synchronously.
			logFile = new RandomAccessFile(logFD, "rwd");
			logFile.seek(0);
			logFileCreated = true;
		}
		catch(Exception e) {
			EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
		}
	}
	public static void close() {
		if(logFileCreated) {
			try {
				logFile.close();
			}
			catch(Exception e) {
				EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
			}
		}
	}	
	/**
	 * The lock covers only creating and starting a thread; each line is written later on its own
	 * new thread.
	 */
	private static synchronized void writeLog(final String TAG, final String logString) {
		if(logFileCreated) {
			Runnable logRunnable = new Runnable() {
				@Override
				public void run() {
					try {
						//wrap around to the start once writing reaches 512 KB
						if(logFile.getFilePointer() >= 0.5*1024*1024)
							logFile.seek(0);
						// Each line holds epoch milliseconds, four spaces, the tag, four spaces,
						// the message and a newline. After a wrap, new lines overwrite from the
						// start of the file and older bytes beyond them remain.
						String format = Calendar.getInstance().getTimeInMillis() + "    " + TAG + "    " + logString + "\n";
						// writeBytes keeps only the low eight bits of each char.
						logFile.writeBytes(format);
					}
					catch(Exception e) {
						EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
					}
				}
			};
			Thread logThread = new Thread(logRunnable);
			logThread.start();
		}
	}
	public static void i(String tag, String string) {
		writeLog(tag, string);
	}
	public static void i(String tag, String string, Exception e) {
		writeLog(tag, string);
	}
	public static void e(String tag, String string) {
		writeLog(tag, string);
	}
	public static void e(String tag, String string, Exception e) {
		writeLog(tag, string);
	}
	public static void d(String tag, String string) {
		writeLog(tag, string);
	}
	public static void d(String tag, String string, Exception e) {
		writeLog(tag, string);
	}
	public static void v(String tag, String string) {
		writeLog(tag, string);
	}
	public static void v(String tag, String string, Exception e) {
		writeLog(tag, string);
	}
	public static void w(String tag, String string) {
		writeLog(tag, string);
	}
	public static void w(String tag, String string, Exception e) {
		writeLog(tag, string);
	}
}
