package com.tornetro.songs.chifayarab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * What the loader, saver and updater share: one intent at a time on a worker thread, a flag set
 * when the system stops the service, and broadcasts that carry the starting intent's extras.
 */
abstract class AudioCacheTask extends IntentService {
    volatile boolean cancelled;

    AudioCacheTask(String name) {
        super(name);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    /** For a service started with startForegroundService: a notification on the cache's channel. */
    final void startForeground(int id) {
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download).setShowWhen(false).build());
    }

    final void broadcast(String action, Intent intent) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) result.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
