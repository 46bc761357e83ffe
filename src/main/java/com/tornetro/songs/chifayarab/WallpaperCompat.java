package com.tornetro.songs.chifayarab;

import android.app.Activity;
import android.content.Intent;

/** What the system offers for setting a wallpaper. */
public final class WallpaperCompat {

    private WallpaperCompat() {
    }

    /** An app takes a picture through "Set as" (ATTACH_DATA). */
    public static boolean isSetAsSupported() {
        return resolves(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /** The system has a set-wallpaper picker. */
    public static boolean hasFallbackPicker() {
        return resolves(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    public static void openFallbackPicker(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean resolves(Intent intent) {
        return !AndromoApplication.getInstance().getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }
}
