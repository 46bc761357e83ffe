package com.tornetro.songs.chifayarab;

/**
 * A track's tags; a tag the track lacks is "".
 */
public class PlaylistInfo {
    public final String artist;
    public final String album;
    public final String genre;

    PlaylistInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
