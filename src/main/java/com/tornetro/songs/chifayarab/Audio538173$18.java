package com.tornetro.songs.chifayarab;

/**
 * Gives the same info fields as the callback in Audio538173$17 receiving null info. Here every
 * field except title and description is empty.
 */
final class Audio538173$18 implements Runnable {
    final Audio538173 owner;
    final AudioItem item;

    Audio538173$18(Audio538173 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio538173.access$5300(owner);
        Audio538173.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        Audio538173.access$5100(owner);
        owner.refreshInfoDialog = true;
        owner.showDialog(2);
    }
}
