/*
 * On its worker thread, looks up the map AudioCacheService has registered under the FILENAME extra
 * and writes it to that file. It broadcasts SAVED, ERROR or CANCELLED, each carrying the starting
 * intent's extras.
 */
package com.tornetro.songs.chifayarab;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that cache file. Started in the foreground.
 */
public class AudioCacheSaver extends AudioCacheTask {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs in onCreate, before any intent is handled, as the system requires of a service
        // started in the foreground.
        startForeground(R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getRegisteredCache(filename);
        if (cancelled) {
            broadcast("com.tornetro.songs.chifayarab.AudioCacheSaver.broadcast.CANCELLED", intent);
            return;
        }
        try {
            // An unregistered name becomes an IOException, so it ends in the same ERROR broadcast
            // as a failed write.
            if (map == null) throw new IOException("No cache is registered as " + filename);
            map.write(this, filename);
            broadcast("com.tornetro.songs.chifayarab.AudioCacheSaver.broadcast.SAVED", intent);
        } catch (IOException | RuntimeException e) {
            broadcast("com.tornetro.songs.chifayarab.AudioCacheSaver.broadcast.ERROR", intent);
        }
    }
}
