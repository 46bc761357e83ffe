/*
 * Starts the given intent from the given activity, through a static helper that cannot be
 * instantiated.
 */
package com.tornetro.songs.chifayarab;

import android.app.Activity;
import android.content.Intent;

/** Starts the app's own screens. */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void start(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }
}
