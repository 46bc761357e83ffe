package com.tornetro.songs.chifayarab;

/**
 * One track of a playlist. trackType is TrackLoader.TYPE_REMOTE (file is relative to the
 * playlist's base URL) or TrackLoader.TYPE_BUNDLED (file is an asset path).
 */
public class AudioItem {
    public String file;
    public String title;
    public String description;
    public String trackType;

    public AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
