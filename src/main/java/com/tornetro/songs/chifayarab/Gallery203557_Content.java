/*
 * Builds a photo's asset path from a fixed folder and the entry of the photo-file array chosen by
 * the intent. The photo is shown at once when the image cache holds it; otherwise an ImageLoadTask
 * fills the view once the picture is decoded. The remaining overrides set the base activity's
 * toolbar, parent navigation, analytics labels and layout.
 */
package com.tornetro.songs.chifayarab;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The gallery's detail screen: the photo at extra "index_position" of Gallery203557_photo_files,
 * in its proportions. Up leads back to the gallery.
 */
public class Gallery203557_Content extends AndromoActivity {
    // The folder of Gallery203557.getPhotoPath.
    private static final String PHOTO_FOLDER = "Gallery203557/gallery_979399_833090_203557/";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Gallery203557_activity_title);
        String[] photos = getResources().getStringArray(R.array.Gallery203557_photo_files);
        // Without the extra, index 0 is used; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        String path = PHOTO_FOLDER + photos[getIntent().getIntExtra("index_position", 0)];
        ImageView photo = (ImageView) findViewById(R.id.photo);
        // The tag must be set before loading, because ImageLoadTask fills the view only while its
        // tag still equals this path.
        photo.setTag(path);
        BitmapDrawable drawable = ImageLoader.getInstance(this).loadDrawable(path, new ImageLoadTask(photo, path));
        if (drawable != null) {
            photo.setImageDrawable(drawable);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery203557_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {Gallery203557.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_detail_main);
    }
}
