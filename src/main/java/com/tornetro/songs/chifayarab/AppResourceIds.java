package com.tornetro.songs.chifayarab;

/** Resource ids that views read by name. */
public final class AppResourceIds {

    private AppResourceIds() {
    }

    public static final class StyleableIds {
        /** 0 adjust flags (width 1, height 2), 1 height ratio, 2 target view, 3 width ratio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableIds() {
        }
    }
}
