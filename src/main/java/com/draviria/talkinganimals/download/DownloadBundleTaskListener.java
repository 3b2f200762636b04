/*
 * Callback through which a DownloadBundleTask hands its progress snapshots to its owner.
 */
package com.draviria.talkinganimals.download;

public interface DownloadBundleTaskListener {

    public void handleDownloadBundleTaskUpdate(DownloadDataGroup _data);

}
