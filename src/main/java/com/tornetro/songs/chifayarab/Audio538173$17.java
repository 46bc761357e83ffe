package com.tornetro.songs.chifayarab;

/**
 * Fills the owner's info fields for one item, then shows dialog 2 after removing dialog 3.
 */
final class Audio538173$17 implements PlaylistCallback {
    final Audio538173 owner;
    final AudioItem item;

    Audio538173$17(Audio538173 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo info) {
        owner.removeDialog(3);
        Audio538173.access$5300(owner);
        owner.infoTitle = item.title;
        // A null info gives empty strings, not nulls. Title and description always come from the
        // item.
        if (info != null) {
            owner.infoArtist = info.artist;
            owner.infoAlbum = info.album;
            owner.infoGenre = info.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }

        owner.infoExtra = "";
        owner.infoDescription = item.description;
        Audio538173.access$5100(owner);
        // Set before showDialog(2) so the flag is already in place when the dialog is shown.
        owner.refreshInfoDialog = true;
        Audio538173.access$5500(owner);
        owner.showDialog(2);
    }
}
