package com.tornetro.songs.chifayarab;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class DisplayMetricsHelper {

    private DisplayMetricsHelper() {
    }

    /** The side of a grid cell in pixels: a third of the screen's shorter side. */
    public static int computeGridSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) / 3;
    }
}
