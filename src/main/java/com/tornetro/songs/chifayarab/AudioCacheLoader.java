/*
 * An IntentService that reads a cache file on its worker thread and reports the outcome as a local
 * broadcast carrying the starting intent's extras. A missing file gives FILE_NOT_FOUND, any other
 * read failure gives ERROR, and a stop during the read gives CANCELLED with nothing registered.
 */
package com.tornetro.songs.chifayarab;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers its map with AudioCacheService.
 */
public class AudioCacheLoader extends AudioCacheTask {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Checked after the read, so a stopped service does not register the map.
            if (cancelled) {
                broadcast("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.CANCELLED", intent);
                return;
            }
            AudioCacheService.registerCache(filename, map);
            broadcast("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.LOADED", intent);
        } catch (FileNotFoundException e) {
            // Caught before the IOException branch because FileNotFoundException is a subclass of
            // it.
            broadcast("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.FILE_NOT_FOUND", intent);
        } catch (IOException | RuntimeException e) {
            broadcast("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.ERROR", intent);
        }
    }
}
