/*
 * Runs a Looper thread that executes download tasks one after another on its Handler and tracks
 * them for listeners. addListener either attaches a listener to an existing job with the same name
 * or starts a new DownloadBundleTask, and handleDownloadBundleTaskUpdate copies that task's
 * updates into dataMap. A one-second timer handles finished downloads: it unzips and records them,
 * deletes their archives, gives each waiting listener its final record and drops the task from
 * every map. The timer then sends every listener its current record or null. When there are no
 * listeners and no jobs, the timer schedules the thread to quit after ten seconds.
 */
package com.draviria.talkinganimals.download;

import android.os.Handler;
import android.os.Looper;

import com.draviria.talkinganimals.DataManager;
import com.draviria.talkinganimals.Log.Log;
import com.draviria.talkinganimals.constants.CONSTANTS;
import com.draviria.talkinganimals.model.TABundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DownloadThread extends Thread implements DownloadBundleTaskListener {

    private static String TAG = "TALKING_ANIMALS";
    private Handler mHandler;
    private List<DownloadThreadListener> listeners = Collections.synchronizedList(new ArrayList<DownloadThreadListener>());
    private int listenerCount = 0;
    /**
     * idMap and listenerMap link a listener and its task in both directions. A task keeps only one
     * listener, so a later listener joining the same job replaces the earlier one in listenerMap.
     */
    private Map<DownloadThreadListener, Integer> idMap = Collections.synchronizedMap(new HashMap<DownloadThreadListener, Integer>());
    private Map<Integer, DownloadThreadListener> listenerMap = Collections.synchronizedMap(new HashMap<Integer, DownloadThreadListener>());
    private Map<Integer, DownloadBundleTask> taskMap = Collections.synchronizedMap(new HashMap<Integer, DownloadBundleTask>());
    private Map<Integer, DownloadDataGroup> dataMap = Collections.synchronizedMap(new HashMap<Integer, DownloadDataGroup>());

    private Timer timer = new Timer();
    private long delay = 0;
    private long period = 1000;
    private TimerTask updateTask = new TimerTask() {
        @Override
        public void run() {
            // Checked on every tick. While idle, a delayed stop is posted each second, and any
            // activity removes every pending stop, so the thread quits only after ten seconds with
            // nothing to do.
            if (listeners.isEmpty() && dataMap.isEmpty()) {
                requestStop();
            } else {
                cancelStopRequest();
            }

            // Finished ids are collected first and removed after the loop, because removing
            // entries while iterating dataMap would throw ConcurrentModificationException.
            List<Integer> removeIdList = new ArrayList<Integer>();
            synchronized (dataMap) {
                for (Map.Entry<Integer, DownloadDataGroup> pair : dataMap.entrySet()) {
                    Integer taskId = pair.getKey();
                    DownloadDataGroup data = pair.getValue();
                    if (data.isComplete()) {
                        if (data.isSuccessful()) {
                            unzipAndUpdateDB(data);
                        }

                        // The downloaded archive is deleted whether or not the download or the
                        // unzip succeeded.
                        DataManager.deleteFile(data.getFilepath());

                        // add to buffer for removal
                        removeIdList.add(taskId);
                    }
                }
            }
            for (Integer i : removeIdList) {
                DownloadThreadListener listener = listenerMap.get(i);
                DownloadDataGroup data = dataMap.get(i);
                if (listener != null) {
                    // The owning listener gets the final record, with isComplete true, before the
                    // task disappears; on later ticks it receives null.
                    listener.handleDownloadThreadUpdate(data);
                    idMap.remove(listener);
                    listenerMap.remove(i);
                }
                dataMap.remove(i);
                taskMap.remove(i);
            }

            // broadcast download changes to all listeners
            synchronized (listeners) {
                for (DownloadThreadListener listener : listeners) {
                    Integer id = idMap.get(listener);
                    int taskId;
                    if (id == null) {
                        // Listeners with no job, or whose job was just removed, get null on each
                        // tick.
                        listener.handleDownloadThreadUpdate(null);
                        continue;
                    } else {
                        taskId = id.intValue();
                    }
                    DownloadDataGroup data = dataMap.get(taskId);
                    if (data == null) {
                        listener.handleDownloadThreadUpdate(null);
                        continue;
                    }
                    synchronized (data) {
                        listener.handleDownloadThreadUpdate(data);
                    }
                }
            }
        }
    };

    private void unzipAndUpdateDB(DownloadDataGroup data) {

        Log.i(TAG, "Begin unzip");
        String filepath = data.getFilepath();
        // Archives are extracted under the external storage root. Locking DataManager's class
        // keeps these updates from interleaving with other code that takes the same lock.
        String rootpath = CONSTANTS.EXTERNAL_STORAGE_PATH + "/";

        boolean success = DataManager.unzipFile(filepath, rootpath);
        if (success) {

            Log.i(TAG, "Unzip operation succeeded!" + data.getName() + ", " + data.getType());

            String bundlename = data.getName();

            // unzip succeeded, update maps
            synchronized (DataManager.class) {
                switch (data.getType()) {
                    case BUNDLE_ASSETS:
                        TABundle tb = DataManager.getBundleByName(bundlename);
                        DataManager.setDownloaded(tb);
                        break;
                    case PLAN_PREVIEW:
                        DataManager.updateDownloadList("pending_plan_updates", bundlename);
                        break;
                    case BUNDLE_PREVIEW:
                        DataManager.updateDownloadList("pending_bundle_updates", bundlename);
                        break;
                }

            }
        }
    }

    /**
     * Requires run to have started, since mHandler is created there. A null _data only registers
     * the listener for broadcasts. Otherwise the listener joins a job in dataMap that has the same
     * name. If there is none, a copy of _data gets a new id and its task is posted to the Handler,
     * which runs tasks one at a time.
     */
    public synchronized void addListener(DownloadThreadListener _listener, DownloadDataGroup _data) {
        Log.i(TAG, "adding listener");
        listenerCount++;
        listeners.add(_listener);

        if (_data != null) {
            String bundlename = _data.getName();

            // check if there is already a download job, holding dataMap as the timer does
            synchronized (dataMap) {
                Set<Map.Entry<Integer, DownloadDataGroup>> entries = dataMap.entrySet();
                for(Map.Entry<Integer, DownloadDataGroup> entry : entries) {
                    DownloadDataGroup mydata = entry.getValue();
                    String name = mydata.getName();
                    if (name.equals(bundlename)) {
                        int taskId = entry.getKey().intValue();
                        idMap.put(_listener, taskId);
                        listenerMap.put(taskId, _listener);
                        return;
                    }
                }
            }

            // actually adding a download job
            DownloadDataGroup data = new DownloadDataGroup(_data);
            // Ids count up from 1, so the first task gets 1. generateTaskId is called only while
            // addListener holds this object's lock.
            int taskId = generateTaskId();
            data.setId(taskId);
            Log.i(TAG, "new listener: taskId: " + taskId);
            DownloadBundleTask task = new DownloadBundleTask(this, data);
            idMap.put(_listener, taskId);
            listenerMap.put(taskId, _listener);
            taskMap.put(taskId, task);
            dataMap.put(taskId, data);
            mHandler.post(task);
        }
    }

    private int _taskId = 0;
    private int generateTaskId() {
        return ++_taskId;
    }

    /**
     * Unlinks the listener from its task without stopping the download, which still finishes and
     * is cleaned up by the timer.
     */
    public synchronized void removeListener(DownloadThreadListener _listener) {

        // remove reference to listener
        Integer taskId = idMap.remove(_listener);
        listenerMap.remove(taskId);

        // remove from listeners list
        boolean success = listeners.remove(_listener);
        if (success) {
            listenerCount--;
        }
        Log.i(TAG, "removing listener from listeners; successful? :" + success);
    }

    public synchronized boolean hasListener(DownloadThreadListener _listener) {
        return (listeners.lastIndexOf(_listener) != -1);
    }

    @Override
    public void run() {
        // The Looper must exist before the Handler is created, and loop blocks until stopTask
        // quits it.
        Looper.prepare();
        mHandler = new Handler();

        timer.schedule(updateTask, this.delay, this.period);

        Log.i(TAG, "DownloadThread initialized successfully");
        Looper.loop();
    }

    private int stopDelay = 10000;
    public synchronized void requestStop() {
        // Each call adds another delayed post; cancelStopRequest removes all of them at once.
        mHandler.postDelayed(stopTask, stopDelay);
    }

    public synchronized void cancelStopRequest() {
        mHandler.removeCallbacks(stopTask);
    }

    private Runnable stopTask = new Runnable() {
        public void run() {
            Log.i(TAG, "DownloadThread quitting by request");

            // Runs on this thread's Looper, so quit ends loop in run and the thread finishes. The
            // timer is cancelled as well, so the update task stops.
            Looper.myLooper().quit();

            timer.cancel();
            timer = null;
        }
    };

    public synchronized void enqueueDownload(Runnable r) {
        mHandler.post(r);
    }

    @Override
    public void handleDownloadBundleTaskUpdate(DownloadDataGroup _data) {
        synchronized (_data) {
            int taskId = _data.getId();
            Log.i(TAG, "task update; taskId: " + taskId);
            DownloadDataGroup data = dataMap.get(taskId);
            if (data != null) {
                data.setBytesDownloaded(_data.getBytesDownloaded());
                data.setBytesTotal(_data.getBytesTotal());
                data.setComplete(_data.isComplete());
                data.setSuccessful(_data.isSuccessful());
            }
        }
    }
}
