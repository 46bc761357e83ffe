package com.tornetro.songs.chifayarab;

/** Told when a photo in the gallery's grid is tapped. */
public interface ItemClickListener {
    void onPhotoClick(int position);
}
