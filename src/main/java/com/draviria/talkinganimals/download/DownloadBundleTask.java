/*
 * Downloads one URL to a local file on the calling thread and reports progress to a
 * DownloadBundleTaskListener. A Timer sends a snapshot of the byte counts every second while run
 * streams the response body to disk. A last snapshot with the complete flag set is sent from the
 * finally block, whether or not the download worked. Each snapshot reuses one DownloadDataGroup
 * tagged with the task id, so the listener must copy any values it wants to keep.
 */
package com.draviria.talkinganimals.download;

import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.events.EventManager;
import com.draviria.talkinganimals.utils.Utility;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadBundleTask implements Runnable {

    private static String TAG = "TALKING_ANIMALS";
    private String urlStr;
    private String filepath;
    private String bundlename;
    private int taskId;
    private DownloadBundleTaskListener mListener;

    // Variable to pass on to listener
    private int bytesTotal = 0;
    /**
     * Counted up by run as chunks arrive and read from the timer thread through signalUpdate.
     */
    private int bytesDownloaded = 0;
    private boolean isComplete = false;
    private boolean isSuccessful = false;

    // This is what will be passed to listener
    private DownloadDataGroup data = new DownloadDataGroup();

    /**
     * Zero delay and a 1000 ms period, so the first update goes out as soon as run schedules the
     * timer.
     */
    private Timer timer = new Timer();
    private long delay = 0;
    private long period = 1000;
    private TimerTask updateTask = new TimerTask() {
        @Override
        public void run() {
            Log.i(TAG, "update sent from DownloadBundleTask; urlStr: " + urlStr);
            signalUpdate();
        }
    };

    public DownloadBundleTask(DownloadBundleTaskListener listener, DownloadDataGroup _data) {

        this.urlStr = _data.getUrl();
        this.filepath = _data.getFilepath();
        this.bundlename = _data.getName();
        this.taskId = _data.getId();

        Log.i(TAG, "New task; taskId: " + this.taskId + "; urlStr: " + this.urlStr);

        mListener = listener;
    }

    /**
     * Synchronized because both the timer thread and the thread running run call it. It copies the
     * current counters into the shared data object and hands that same object to the listener each
     * time.
     */
    public synchronized void signalUpdate() {
        this.data.setBytesDownloaded(this.bytesDownloaded);
        this.data.setBytesTotal(this.bytesTotal);
        this.data.setComplete(this.isComplete);
        this.data.setSuccessful(this.isSuccessful);
        this.data.setId(this.taskId);
        mListener.handleDownloadBundleTaskUpdate(this.data);
    }

    @Override
    public void run() {
        try {
            Log.i(TAG, "name: " + this.bundlename + "; filepath: " + this.filepath);

            // start timer here
            timer.schedule(updateTask, this.delay, this.period);

            // Thread.interrupted clears the flag. Throwing here skips the connection and goes
            // straight to the failure path in finally.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            URL url = new URL(this.urlStr);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setReadTimeout(10000 /* milliseconds */);
            con.setConnectTimeout(15000 /* milliseconds */);
            con.setRequestMethod("GET");
            con.connect();

            if (Thread.interrupted()) {
                throw new InterruptedException();
            }

            // Stays -1 when the server sends no Content-Length, so listeners cannot assume a
            // positive total.
            this.bytesTotal = con.getContentLength();
            InputStream input = new BufferedInputStream(con.getInputStream());
            OutputStream output = new FileOutputStream(this.filepath);

            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                this.bytesDownloaded += count;
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            // Set only after every byte is written and both streams are closed; any exception
            // above leaves it false.
            this.isSuccessful = true;

        } catch (Exception e) {
            // Any failure, including the interrupt checks above, is reported as a crash event and
            // then treated by finally as an unsuccessful download.
            EventManager.logCrashEvent(e.getClass().getName(), Utility.stackToString(e));
        } finally {
            if (this.isSuccessful) {
                Log.i(TAG, "successful download; urlStr: " + this.urlStr);
            } else {
                Log.i(TAG, "failed download; urlStr: " + this.urlStr);
            }
            // The timer is cancelled before the final update, so no later periodic snapshot is
            // scheduled after the one marked complete.
            timer.cancel();

            // toggle isComplete at the end
            this.isComplete = true;
            signalUpdate();
        }
    }
}
