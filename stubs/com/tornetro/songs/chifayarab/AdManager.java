package com.tornetro.songs.chifayarab;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: no ad is ever shown, so the
 * screen's ad layout is hidden.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }
}
