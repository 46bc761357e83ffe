package com.tornetro.songs.chifayarab;

/**
 * Listener bound to one item. A successful load is passed to the owner together with that item.
 */
final class Audio538173$16 implements TrackLoader.TrackLoadListener {
    final Audio538173 owner;
    final AudioItem item;

    Audio538173$16(Audio538173 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackInfo trackInfo) {
        Audio538173.access$3300(owner, item, trackInfo);
    }

    @Override
    public final void onTrackLoadFailed(String message, int code) {
        // Only codes -3 and -1 store the message on the owner. Any other failure code is ignored.
        if (code != -3 && code != -1) {
            return;
        }

        owner.trackLoadError = message;
    }
}
