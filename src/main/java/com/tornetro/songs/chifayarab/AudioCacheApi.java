package com.tornetro.songs.chifayarab;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the offline audio cache.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheStatus status);
    }

    void setDownloadProgress(String url, int progress);

    void setItemStatus(String url, CacheItem.CacheStatus status);

    void setItemFlag(String url, boolean flag);

    CacheItem getItem(String url);

    boolean isLoaded(String url);

    boolean isCached(String url);

    String getItemPath(String url);

    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent play_intent);

    boolean startDownload(String url);

    boolean deleteItem(String url);
}
