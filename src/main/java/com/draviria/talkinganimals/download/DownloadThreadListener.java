/*
 * Callback that DownloadThread uses to send a listener its download record, or null.
 */
package com.draviria.talkinganimals.download;

public interface DownloadThreadListener {

    public void handleDownloadThreadUpdate(DownloadDataGroup _data);

}
