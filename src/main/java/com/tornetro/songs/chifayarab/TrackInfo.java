package com.tornetro.songs.chifayarab;

/**
 * A track resolved to what the player opens: an http URL or a cached file's path, or, when
 * bundled, the path of an asset.
 */
public class TrackInfo {
    public final String path;
    public final boolean bundled;

    TrackInfo(String path, boolean bundled) {
        this.path = path;
        this.bundled = bundled;
    }
}
