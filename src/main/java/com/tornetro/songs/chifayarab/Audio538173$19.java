package com.tornetro.songs.chifayarab;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audio538173$19 implements Runnable {
    final Audio538173 owner;

    Audio538173$19(Audio538173 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
