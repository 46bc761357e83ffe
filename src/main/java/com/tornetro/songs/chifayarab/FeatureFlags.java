package com.tornetro.songs.chifayarab;

/** The build's switches. */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    /** True in a build that offers no "Set as wallpaper"; this one offers it. */
    public static boolean isWallpaperDisabled() {
        return false;
    }
}
