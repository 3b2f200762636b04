/*
 * Mutable record for one download: what to fetch, where to save it, its kind, and its progress
 * counts and completion flags. The same type carries the request into DownloadThread, lives in
 * that thread's per-task map, and is passed out to listeners on each update.
 */
package com.draviria.talkinganimals.download;

public class DownloadDataGroup {

    /**
     * Chooses what DownloadThread does after a successful unzip: mark a bundle as downloaded, or
     * add the name to the pending plan or pending bundle update list.
     */
    public enum DownloadType {
        PLAN_PREVIEW,
        BUNDLE_PREVIEW,
        BUNDLE_ASSETS
    }

    private String name;
    /**
     * Set to -1 in a new default record, meaning nothing has been counted yet; DownloadBundleTask
     * starts its own count at 0.
     */
    private int bytesDownloaded;
    private int bytesTotal;
    private boolean isComplete;
    private boolean isSuccessful;
    private String filepath;
    private String url;
    private int id;
    private DownloadType type;

    public String getName() {
        return name;
    }

    public int getBytesDownloaded() {
        return bytesDownloaded;
    }

    public int getBytesTotal() {
        return bytesTotal;
    }

    public boolean isComplete() {
        return isComplete;
    }

    public boolean isSuccessful() {
        return isSuccessful;
    }

    public String getFilepath() {
        return filepath;
    }

    public String getUrl() {
        return url;
    }

    public int getId() {
        return id;
    }

    public DownloadType getType() {
        return type;
    }

    public void setName(String _name) {
        this.name = _name;
    }

    public void setBytesDownloaded(int _bytesDownloaded) {
        this.bytesDownloaded = _bytesDownloaded;
    }

    public void setBytesTotal(int _bytesTotal) {
        this.bytesTotal = _bytesTotal;
    }

    public void setComplete(boolean _isComplete) {
        this.isComplete = _isComplete;
    }

    public void setSuccessful(boolean _isSuccessful) {
        this.isSuccessful = _isSuccessful;
    }

    public void setFilepath(String _filepath) {
        this.filepath = _filepath;
    }

    public void setUrl(String _url) {
        this.url = _url;
    }

    public void setId(int _id) {
        this.id = _id;
    }

    public void setType(DownloadType _type) {
        this.type = _type;
    }

    /**
     * Strings start empty, so the name comparison in DownloadThread.addListener has a string to
     * call equals on. The id stays 0 and the type stays null until they are set.
     */
    public DownloadDataGroup() {
        this.name = "";
        this.bytesDownloaded = -1;
        this.bytesTotal = -1;
        this.isComplete = false;
        this.isSuccessful = false;
        this.filepath = "";
        this.url = "";
    }

    public DownloadDataGroup(String _name, int _bytesDownloaded, int _bytesTotal, boolean _isComplete, boolean _isSuccessful, String _filepath, String _url, int _id, DownloadType _type) {
        this.name = _name;
        this.bytesDownloaded = _bytesDownloaded;
        this.bytesTotal = _bytesTotal;
        this.isComplete = _isComplete;
        this.isSuccessful = _isSuccessful;
        this.filepath = _filepath;
        this.url = _url;
        this.id = _id;
        this.type = _type;
    }

    /**
     * Copies every field, including id and type, so DownloadThread can keep its own record
     * separate from the caller's object.
     */
    public DownloadDataGroup(DownloadDataGroup _data) {
        this.name = _data.getName();
        this.bytesDownloaded = _data.getBytesDownloaded();
        this.bytesTotal = _data.getBytesTotal();
        this.isComplete = _data.isComplete();
        this.isSuccessful = _data.isSuccessful();
        this.filepath = _data.getFilepath();
        this.url = _data.getUrl();
        this.id = _data.getId();
        this.type = _data.getType();
    }
}
