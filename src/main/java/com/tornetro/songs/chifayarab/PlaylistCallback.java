package com.tornetro.songs.chifayarab;

/**
 * Told on the main thread what TrackLoader.loadInfo read: null when the track has no tags.
 */
public interface PlaylistCallback {
    void onPlaylistInfo(PlaylistInfo info);
}
