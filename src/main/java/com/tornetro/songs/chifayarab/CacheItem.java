package com.tornetro.songs.chifayarab;

/**
 * One url of the audio cache: where its file goes, whether it is downloaded (flag) and how far a
 * running download has come.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheStatus status = CacheStatus.READY;
    public String path = "";
    public boolean flag;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
