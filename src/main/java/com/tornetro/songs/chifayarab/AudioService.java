/*
 * A started service that plays tracks handed over by play(), which packs the path and a bundled
 * flag into a start intent. Each start with a path releases the current player and prepares a new
 * one asynchronously; playback begins once the player is prepared. Bundled tracks open as asset
 * file descriptors, and all other tracks go to MediaPlayer as a path. Completion stops the
 * service, errors release the player, and START_NOT_STICKY keeps the system from restarting the
 * service after it is killed.
 */
package com.tornetro.songs.chifayarab;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays one track at a time with MediaPlayer: each start through play() replaces the track that
 * was playing; the service stops when a track ends.
 */
public class AudioService extends Service {
    private static final String EXTRA_PATH = "com.tornetro.songs.chifayarab.AudioService.extra.PATH";
    private static final String EXTRA_BUNDLED
        = "com.tornetro.songs.chifayarab.AudioService.extra.BUNDLED";

    private MediaPlayer player;

    /** The playlist manager tells of each playlist; the service plays what play() hands it. */
    static void onPlaylistLoaded(Playlist loaded) {
    }

    static void onPlaylistExpanded(Playlist expanded) {
    }

    static void play(Context context, TrackInfo track) {
        context.startService(new Intent(context, AudioService.class)
                .putExtra(EXTRA_PATH, track.path)
                .putExtra(EXTRA_BUNDLED, track.bundled));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
        // A start without a path leaves the current playback untouched.
        if (path != null) {
            release();
            player = new MediaPlayer();
            // Playback begins only when asynchronous preparation finishes.
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> stopSelf());
            player.setOnErrorListener((mp, what, extra) -> {
                release();
                // Returning true marks the error as handled, so the completion listener is not
                // called and the service keeps running with no player.
                return true;
            });
            try {
                if (intent.getBooleanExtra(EXTRA_BUNDLED, false)) {
                    try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                        // The offset and length select the asset's bytes within the app package;
                        // try-with-resources closes the descriptor after the call.
                        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                                fd.getLength());
                    }
                } else {
                    player.setDataSource(path);
                }
                player.prepareAsync();
            } catch (IOException | RuntimeException ex) {
                // A failed source leaves no player, and the service stays started until the next
                // start or a stop.
                release();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; callers reach it only through play().
        return null;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
