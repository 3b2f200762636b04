package com.draviria.talkinganimals.events;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.utils.Utility;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Thread that executes an HTTP Request to Ticker server 
 * 
 */
public class HttpRequestThread extends Thread {
	
	String TAG = "Talking Animals";
	String data;
	
	HttpRequestThread (String data) {
		this.data = data;
	}
	
	public void run() {
        executeHttpRequest(data);        
    }
	
	/**
	 * Executes an HTTP request with given URL and HTTP GET parameters
	 * Retries on exceptions
	 * @Param data - HTTP GET parameters
	 */
	private void executeHttpRequest(String data) {

		Log.d(TAG, "Sending event: " + data);
		// The data is appended as-is, so the caller must pass an already URL-encoded query string.
		String url = "http://events.example/events/logevent.php?" + data;
		// Up to 5 attempts with a 5 s pause after each failure. A successful attempt breaks out
		// before the pause.
		for (int i = 0; i < 5; i++) {	
			try {		
				URL tickerServer = new URL(url);
				// Opening the stream sends the GET. The response body is never read.
				BufferedReader in = new BufferedReader(new InputStreamReader(tickerServer.openStream()));
				in.close();           
				break;
			}	catch (Exception e) {
				EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));		
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}		
		}   
	}

}
