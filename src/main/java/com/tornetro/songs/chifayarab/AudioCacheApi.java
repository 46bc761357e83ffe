package com.tornetro.songs.chifayarab;

/**
 * What TrackLoader asks of the offline audio cache.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }

    boolean isCached(String url);

    String getItemPath(String url);
}
