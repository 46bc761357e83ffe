/*
 * Handles only the SET_DOWNLOADED action. It takes the map registered for the filename, or else
 * reads the file, or else starts an empty map. It then sets KEY's path to PATH, marks KEY
 * downloaded and writes the whole map back, reporting SAVED, ERROR or CANCELLED by broadcast.
 */
package com.tornetro.songs.chifayarab;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which need not
 * be the one open in AudioCacheService. Started in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheTask {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped without a broadcast.
        if (!"com.tornetro.songs.chifayarab.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.KEY");
        try {
            // Using the registered map means the change also lands in the cache held in memory,
            // not only in the file.
            AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // With no file yet, the recorded download starts a new cache.
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                broadcast("com.tornetro.songs.chifayarab.AudioCacheUpdater.broadcast.CANCELLED", intent);
                return;
            }
            // The path must be set before the flag, because setPath clears the flag when the path
            // changes and may delete the file at the old path.
            map.setPath(key, intent.getStringExtra("com.tornetro.songs.chifayarab.extra.PATH"));
            map.setFlag(key, true);
            // Writes every entry of the map, not just this key.
            map.write(this, filename);
            broadcast("com.tornetro.songs.chifayarab.AudioCacheUpdater.broadcast.SAVED", intent);
        } catch (IOException | RuntimeException e) {
            broadcast("com.tornetro.songs.chifayarab.AudioCacheUpdater.broadcast.ERROR", intent);
        }
    }
}
