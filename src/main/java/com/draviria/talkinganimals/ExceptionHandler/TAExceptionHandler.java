/*
 * Handles uncaught exceptions by logging them and choosing a path from the stack text. A
 * NullPointerException whose trace mentions VideoView is logged as a crash event, and the user
 * gets a dialog whose OK button reboots the app. Any other throwable is logged as unhandled and
 * its crash log is uploaded. After a 10 second pause it goes to the handler that was the default
 * when this one was built, but only when exit is true.
 */
package com.draviria.talkinganimals.ExceptionHandler;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.TalkingAnimalsActivity;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.utils.Utility;


public class TAExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private TalkingAnimalsActivity tActivity;
	private boolean exit;
	private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;
	
	public TAExceptionHandler(boolean exit, TalkingAnimalsActivity activity) {
		this.exit = exit;
		tActivity = activity;
		// This is read at construction, so building the handler before installing it as the
		// default keeps the earlier handler rather than this one.
		defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
	}
	
	private void ToastAndReboot() {
		AlertDialog alertDialog = new AlertDialog.Builder(tActivity).create();
		alertDialog.setTitle(CONSTANTS.AD_REBOOT_MESSAGE_TITLE);
		alertDialog.setMessage(CONSTANTS.AD_REBOOT_MESSAGE);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Utility.rebootApp(tActivity);
			}
		});
		alertDialog.show();
	}
	
	public void uncaughtException(Thread t, Throwable e) {
		String exception = Utility.stackToString(e);
		Log.w("TA_DEBUG", "Caught Exception: " + exception);
		Log.w("TA_DEBUG", "Stack Trace: " + exception);
		// Both substrings are searched across the whole stack text, so where or in what order they
		// appear makes no difference.
		if(exception.contains("NullPointerException") && exception.contains("VideoView")) {
			EventManager.logCrashEvent(e.getClass().getName(), exception);
			// The crashed thread may have no Looper, or one that has ended, so the dialog gets a
			// thread with a Looper of its own.
			new Thread(new Runnable() {
				public void run() {
					Looper.prepare();
					ToastAndReboot();
					Looper.loop();
				}
			}).start();
		}
		else {
			EventManager.logUnhandledCrashEvent(e.getClass().getName(), exception);			
			EventManager.uploadCrashLog(e, tActivity);
			try { Thread.sleep(10000); } catch(InterruptedException iEx) {}
			if(exit)
				defaultUncaughtExceptionHandler.uncaughtException(t, e);
		}
	}
}
