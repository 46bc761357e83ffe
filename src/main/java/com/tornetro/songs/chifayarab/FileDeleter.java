/*
 * Each call to execute starts its own thread, so several deletes can run at once. The Handler is
 * built on the main looper, not on the caller's, so execute may be called from any thread and the
 * callback still runs on the main thread.
 */
package com.tornetro.songs.chifayarab;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback on the main thread.
 */
class FileDeleter {

    interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // File.delete returns false both when nothing is at the path and when the file
                // stays, so the callback cannot tell these cases apart.
                final boolean result = new File(path).delete();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        }, "FileDeleter").start();
    }
}
