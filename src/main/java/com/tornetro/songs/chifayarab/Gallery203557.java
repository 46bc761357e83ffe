/*
 * Shows a grid of square photo thumbnails taken from a bundled asset folder, and lets the user
 * open a photo, set one as wallpaper or share it from a long-press menu. onCreate works out a
 * thumbnail size and column count from the display, then builds a PhotoAdapter whose view holders
 * report taps and menu requests back to this activity as adapter positions. The context menu puts
 * the action in the group id and the position in the item id. The wallpaper action may first need
 * the external-storage write permission, so the position is parked in pendingPhotoIndex and
 * resumed in onRequestPermissionsResult. When the wallpaper is written directly,
 * wallpaperSetPending links that write to the success toast shown by the WALLPAPER_CHANGED
 * receiver.
 */
package com.tornetro.songs.chifayarab;

import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implementing ItemClickListener lets every view holder send taps straight back here as adapter
 * positions.
 */
public class Gallery203557 extends AndromoActivity implements ItemClickListener {
    PhotoAdapter adapter;
    /**
     * -1 marks "not yet computed"; onCreate fills it once from DisplayMetricsHelper.
     */
    int gridSize = -1;
    /**
     * Holds the chosen position across a permission request, because the result arrives later in a
     * separate callback.
     */
    private int pendingPhotoIndex;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Set to 2 before the rationale dialog, which passes it to requestPermissions;
     * onRequestPermissionsResult handles only code 2.
     */
    int permissionRequestCode;
    protected RecyclerView recyclerView;
    /**
     * Read by the view holders to decide which context menu entries exist. The wallpaper flag is
     * fixed from FeatureFlags when the class is first loaded.
     */
    private static boolean wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private int lastIndex = -1;
    /**
     * True only between a direct WallpaperManager.setStream call and the next WALLPAPER_CHANGED
     * broadcast, so wallpaper changes made elsewhere show no toast.
     */
    private boolean wallpaperSetPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * thumbnailSize and columnCount are both derived in onCreate; layoutType 1 selects the grid,
     * and any other value selects a single-column list.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    private int layoutType = 1;

    /**
     * Binds one entry of the index file array to each row, so the item count is that array's
     * length.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private ItemClickListener clickListener;
        private ImageLoader imageLoader = null;
        int fileArrayResId = com.tornetro.songs.chifayarab.R.array.Gallery203557_photo_index_files;
        Resources resources;
        String[] photoFiles;
        private final LayoutInflater inflater;
        private int thumbnailSize;

        /**
         * The menu listener is attached only when wallpaper or share is enabled, so with both off
         * a long-press shows no menu.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public PhotoViewHolder(View view, int thumbnailSize, ItemClickListener itemClickListener) {
                super(view);
                this.clickListener = itemClickListener;
                view.setOnClickListener(this);
                if (Gallery203557.wallpaperEnabled || Gallery203557.shareEnabled) {
                    view.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) view.findViewById(com.tornetro.songs.chifayarab.R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Each thumbnail is forced to a square of the size computed in onCreate.
                    this.thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                if (this.clickListener != null) {
                    // The position is passed on unchanged, including RecyclerView.NO_POSITION if
                    // the holder has no current position.
                    this.clickListener.onPhotoClick(getAdapterPosition());
                }
            }

            @Override // android.view.View.OnCreateContextMenuListener
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                int adapterPosition = getAdapterPosition();
                contextMenu.setHeaderTitle(com.tornetro.songs.chifayarab.R.string.photo_context_menu_title);
                // Group id 1 means wallpaper and 3 means share, and the item id carries the
                // adapter position; onContextItemSelected decodes both.
                if (Gallery203557.wallpaperEnabled) {
                    contextMenu.add(1, adapterPosition, 0, com.tornetro.songs.chifayarab.R.string.photo_context_menu_wallpaper);
                }
                if (Gallery203557.shareEnabled) {
                    contextMenu.add(3, adapterPosition, 0, com.tornetro.songs.chifayarab.R.string.photo_context_menu_share);
                }
            }
        }

        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener itemClickListener) {
            this.inflater = LayoutInflater.from(context);
            this.imageLoader = ImageLoader.getInstance(context);
            this.resources = context.getResources();
            // The whole file-name array is read once here; later edits to the resources are not
            // seen by a live adapter.
            this.photoFiles = this.resources.getStringArray(this.fileArrayResId);
            this.thumbnailSize = thumbnailSize;
            this.clickListener = itemClickListener;
        }

        @Override // android.support.v7.widget.RecyclerView.Adapter
        public final int getItemCount() {
            return this.photoFiles.length;
        }

        @Override // android.support.v7.widget.RecyclerView.Adapter
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder photoViewHolder = (PhotoViewHolder) viewHolder;
            if (photoViewHolder == null || photoViewHolder.thumbnail == null) {
                return;
            }
            // The path is relative to the assets root. The tag stays set only when loadDrawable
            // returns null, and then holds the path this view was last bound to.
            String path = "Gallery203557/gallery_979399_833090_203557/" + this.photoFiles[position];
            ImageLoadTask imageLoadTask = new ImageLoadTask(photoViewHolder.thumbnail, path);
            photoViewHolder.thumbnail.setTag(path);
            BitmapDrawable drawable = this.imageLoader.loadDrawable(path, imageLoadTask);
            if (drawable != null) {
                photoViewHolder.thumbnail.setImageDrawable(drawable);
                photoViewHolder.thumbnail.setTag(null);
            }
        }

        @Override // android.support.v7.widget.RecyclerView.Adapter
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflating with the parent but without attaching gives the row the parent's layout
            // params and leaves attaching to RecyclerView.
            return new PhotoViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(com.tornetro.songs.chifayarab.R.layout.index_grid_entry, viewGroup, false), this.thumbnailSize, this.clickListener);
        }
    }

    private Uri copyAssetToPictures(int position, boolean asWallpaper) {
        String photoPath = getPhotoPath(position);
        if (!"".equals(photoPath)) {
            Uri assetUri = Uri.parse(photoPath);
            if (assetUri != null) {
                String lastPathSegment = assetUri.getLastPathSegment();
                // The extension is taken from the last dot, so "beach.png" gives ".png".
                String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                // Wallpaper copies keep the source extension but use the base name "wallpaper", so
                // "beach.png" becomes wallpaper.png. Other copies keep the source name.
                if (asWallpaper) {
                    if (lastPathSegment == null || "".equals(lastPathSegment)) {
                        lastPathSegment = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
                        lastPathSegment = "wallpaper";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    lastPathSegment = "image";
                    extension = ".jpg";
                }
                // Before Froyo, getExternalStoragePublicDirectory does not exist, so the same
                // Pictures/Tornetro path is built by hand from the storage root.
                File file = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Tornetro") : new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Tornetro");
                if (!file.exists()) {
                    // mkdirs also creates any missing parent folders.
                    file.mkdirs();
                }
                String absolutePath = file.getAbsolutePath();
                if (absolutePath != null) {
                    absolutePath = buildUniqueFileUri(absolutePath, lastPathSegment, extension);
                }
                Uri copyUri = absolutePath != null ? Uri.parse(absolutePath) : null;
                File copyFile = copyUri != null ? new File(copyUri.getPath()) : null;
                if (copyFile != null) {
                    try {
                        copyStream(getResources().getAssets().openFd(photoPath), copyFile);
                        // The scan request is a broadcast and runs asynchronously, so the file may
                        // not be in MediaStore yet when this method returns.
                        sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", copyUri));
                        return copyUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed copy leaves no file, so the caller offers nothing.
                        copyFile.delete();
                        return copyUri;
                    }
                }
                return copyUri;
            }
        }
        return null;
    }

    // Appends a counter to the name until no file with that name exists in the directory.
    private static String buildUniqueFileUri(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(directory, fileName);
        int i = 0;
        while (file.exists()) {
            i++;
            fileName = baseName + i + extension;
            file = new File(directory, fileName);
        }
        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Copies the asset's bytes into the file through buffered streams and closes both streams
     * whether the copy succeeds or fails.
     */
    private static void copyStream(AssetFileDescriptor assetFileDescriptor, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(assetFileDescriptor.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // read returns -1 at end of stream. Only the bytes actually read are written, so a
            // 20000-byte asset is copied as 8192, 8192 and 3616 bytes.
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        } catch (Throwable th) {
            if (th instanceof IOException) {
                th.printStackTrace();
            }
            // On failure both streams are closed before rethrowing; an IOException thrown while
            // closing replaces the original exception.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            // Rethrowing a Throwable compiles here under Java's precise rethrow rule, because the
            // try block can only throw IOException or unchecked exceptions.
            throw th;
        }
        try {
            inputStream.close();
            // Closing the buffered output stream flushes its last partial buffer; without this
            // close the tail of the file would be lost.
            outputStream.close();
        } catch (IOException e2) {
            e2.printStackTrace();
            throw e2;
        }
    }

    /**
     * position is an adapter position into Gallery203557_photo_index_files but indexes
     * Gallery203557_photo_files here. The two arrays must have the same length and order.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(com.tornetro.songs.chifayarab.R.array.Gallery203557_photo_files);
        if (photoFiles[position] != "") {
            // Uses the same asset folder prefix as the thumbnails, so the result can be opened
            // with AssetManager and appended to the share provider URI.
            return "Gallery203557/gallery_979399_833090_203557/" + photoFiles[position];
        }
        return "";
    }

    /**
     * Takes one of two routes. Below Gingerbread, when Set-as is not supported, the asset stream
     * is written straight to WallpaperManager. Otherwise the photo is copied to storage, matched
     * to a MediaStore content URI and offered through an ATTACH_DATA chooser, with fallbacks if no
     * app accepts it.
     */
    private void setAsWallpaper(int position) {
        Uri uri;
        if (wallpaperEnabled) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperCompat.isSetAsSupported()) {
                String photoPath = getPhotoPath(position);
                if ("" != photoPath) {
                    try {
                        // The flag must be set before the wallpaper change is broadcast, so the
                        // receiver shows the success toast; it is cleared again if the write
                        // fails.
                        this.wallpaperSetPending = true;
                        try (InputStream stream = getResources().getAssets().open(photoPath)) {
                            WallpaperManager.getInstance(this).setStream(stream);
                        }
                        getActivityTitleForAnalytics();
                        return;
                    } catch (IOException e) {
                        this.wallpaperSetPending = false;
                        Toast.makeText(this, com.tornetro.songs.chifayarab.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                return;
            }
            if (wallpaperEnabled) {
                String photoPath = getPhotoPath(position);
                if ("" != photoPath) {
                    // wallpaperEnabled is true on this branch, so the copy is named wallpaper plus
                    // the source extension.
                    Uri copyUri = copyAssetToPictures(position, wallpaperEnabled);
                    File file = new File(copyUri.getPath());
                    String absolutePath = file.getAbsolutePath();
                    // Looks for an existing MediaStore row whose _data column equals the copy's
                    // absolute path. A found _id such as 42 becomes a content URI ending in /42,
                    // which receiving apps can open with the granted read permission.
                    Cursor query = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, "_data=? ", new String[]{absolutePath}, null);
                    if (query == null || !query.moveToFirst()) {
                        uri = null;
                    } else {
                        uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(query.getInt(query.getColumnIndex("_id"))));
                    }
                    if (query != null) {
                        query.close();
                    }
                    // The scan sent by copyAssetToPictures may not have finished yet, so a row is
                    // inserted here, but only when the copied file actually exists.
                    if (uri == null && file.exists()) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("_data", absolutePath);
                        uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    }
                    if (uri != null) {
                        // ATTACH_DATA asks apps to use the image, for example as a wallpaper. The
                        // type is also passed in the "mimeType" extra for receivers that read it
                        // from there.
                        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
                        intent.setDataAndType(uri, "image/*");
                        intent.putExtra("mimeType", "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        Intent createChooser = Intent.createChooser(intent, getString(com.tornetro.songs.chifayarab.R.string.set_as_chooser_title));
                        // NEW_TASK lets the chooser start in its own task.
                        createChooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivityTitleForAnalytics();
                        try {
                            startActivity(createChooser);
                            return;
                        } catch (ActivityNotFoundException e2) {
                            // If no app handles ATTACH_DATA, the WallpaperCompat picker is tried
                            // first, then a direct setStream like the older-version route.
                            if (WallpaperCompat.hasFallbackPicker()) {
                                WallpaperCompat.openFallbackPicker(this);
                                return;
                            }
                            try {
                                if ("" != photoPath) {
                                    try {
                                        this.wallpaperSetPending = true;
                                        try (InputStream stream = getResources().getAssets().open(photoPath)) {
                                            WallpaperManager.getInstance(this).setStream(stream);
                                        }
                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException e4) {
                                        this.wallpaperSetPending = false;
                                        Toast.makeText(this, com.tornetro.songs.chifayarab.R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException e3) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override // com.tornetro.songs.chifayarab.ItemClickListener
    public final void onPhotoClick(int position) {
        // The detail activity is looked up by name. If the class is absent the tap does nothing;
        // if it exists, the tapped position is sent as "index_position".
        try {
            Class<?> cls = Class.forName("com.tornetro.songs.chifayarab.Gallery203557_Content");
            Intent intent = new Intent(this, cls);
            // CLEAR_TOP removes any activities above an existing instance of the detail screen in
            // this task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.start(this, intent);
        } catch (ClassNotFoundException e) {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.tornetro.songs.chifayarab.R.string.Gallery203557_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of parent activities, passed to the base class for up navigation.
        return getResources().getStringArray(com.tornetro.songs.chifayarab.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // navigationHelper is static, so every instance of this screen shares it.
        return navigationHelper.canNavigateToParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override // android.app.Activity
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 equals RecyclerView.NO_POSITION, so entries built from a holder with no position go
        // to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group 1 is wallpaper, 3 is share and 2 is consumed without action; any other group goes
        // to the superclass.
        switch (menuItem.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Both the request code and the position are stored before any request,
                    // because the outcome is handled later in onRequestPermissionsResult.
                    this.permissionRequestCode = 2;
                    this.pendingPhotoIndex = itemId;
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                        // True when the user has denied the permission before without blocking
                        // further requests, so a dialog explains the reason before asking again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                            String message = getString(com.tornetro.songs.chifayarab.R.string.file_save_permission_request);
                            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                                @Override // android.content.DialogInterface.OnClickListener
                                public final void onClick(DialogInterface dialogInterface, int which) {
                                    // Only the positive button triggers the permission request;
                                    // the other button just closes the dialog.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            ActivityCompat.requestPermissions(Gallery203557.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Gallery203557.this.permissionRequestCode);
                                            return;
                                        default:
                                            return;
                                    }
                                }
                            };
                            new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).create().show();
                            break;
                        } else {
                            // The literal 2 matches the permissionRequestCode set above and the
                            // case handled in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
                            break;
                        }
                    } else {
                        // The permission is already granted, so the wallpaper is set at once.
                        setAsWallpaper(this.pendingPhotoIndex);
                        break;
                    }
                }
                break;
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    Intent intent = null;
                    if (shareEnabled) {
                        Intent share = new Intent("android.intent.action.SEND");
                        // The type is always image/jpeg, whatever the file's extension.
                        share.setType("image/jpeg");
                        String photoPath = getPhotoPath(itemId);
                        if ("" != photoPath) {
                            // The stream is a content URI on this app's FileAssetProvider
                            // authority with the asset-relative path appended, so sharing makes no
                            // copy and needs no storage permission here.
                            share.putExtra("android.intent.extra.STREAM", Uri.parse("content://com.tornetro.songs.chifayarab.provider.FileAssetProvider/" + photoPath));
                            intent = Intent.createChooser(share, getString(com.tornetro.songs.chifayarab.R.string.share_using));
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 3 report the item as handled even when no action ran.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Registered for the activity's whole lifetime and paired with the unregister in
        // onDestroy.
        registerReceiver(this.wallpaperReceiver, new IntentFilter("android.intent.action.WALLPAPER_CHANGED"));
        if (this.gridSize == -1) {
            this.gridSize = DisplayMetricsHelper.computeGridSize(this);
        }
        setToolbarTitle(com.tornetro.songs.chifayarab.R.string.Gallery203557_activity_title);
        this.recyclerView = (RecyclerView) findViewById(com.tornetro.songs.chifayarab.R.id.recycler);
        if (this.recyclerView != null) {
            Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            // Starts from a third of the shorter side. On a 1000x1800 display this gives min(333,
            // 600) = 333 and 1000 / 333 = 3 columns.
            this.thumbnailSize = Math.min(defaultDisplay.getWidth() / 3, defaultDisplay.getHeight() / 3);
            this.columnCount = defaultDisplay.getWidth() / this.thumbnailSize;
            // The double comparison catches a lost fraction. 3 < 1000 / 333.0 (about 3.003), so
            // the count rises to 4 and the size becomes 1000 / 4 = 250. On 1080x1920, 3 equals 3.0
            // exactly, so the count stays 3 at 360.
            if (this.columnCount < (double) defaultDisplay.getWidth() / this.thumbnailSize) {
                this.columnCount++;
            }
            // Rounding the column count up means the final size never exceeds the first estimate,
            // and the columns span the width with at most columnCount - 1 spare pixels.
            this.thumbnailSize = defaultDisplay.getWidth() / this.columnCount;
            // The RecyclerView's own size does not depend on its adapter contents, so item changes
            // need no layout pass of the list itself.
            this.recyclerView.setHasFixedSize(true);
            switch (this.layoutType) {
                case 0:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    this.layoutManager = new GridLayoutManager(this, this.columnCount);
                    break;
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }
            this.recyclerView.setLayoutManager(this.layoutManager);
            this.adapter = new PhotoAdapter(this, this.thumbnailSize, this);
            if (this.layoutType == 1) {
                // Spacing between cells is added only in grid mode.
                this.recyclerView.addItemDecoration(new SpaceItemDecoration(this, 4.0f));
            }
            this.recyclerView.setAdapter(this.adapter);
        }
        // The same ad slot is filled again in onDelayedAdLoad.
        AdManager.showAd(this, (LinearLayout) findViewById(com.tornetro.songs.chifayarab.R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout) findViewById(com.tornetro.songs.chifayarab.R.id.contentAdLayout));
    }

    @Override // android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An interrupted request gives an empty result array; in that case, or on denial,
                // nothing happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(this.pendingPhotoIndex);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        // The layout supplies the recycler and contentAdLayout views that onCreate looks up;
        // onCreate skips the grid if the recycler is missing.
        setContentView(com.tornetro.songs.chifayarab.R.layout.photo_index_main);
    }

    /**
     * A non-static inner class, so it can read and clear the activity's wallpaperSetPending flag.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        private WallpaperChangeReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public final void onReceive(Context context, Intent intent) {
            // Clearing the flag after the toast means each direct wallpaper write produces at most
            // one toast.
            if (Gallery203557.this.wallpaperSetPending) {
                Toast.makeText(context, com.tornetro.songs.chifayarab.R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery203557.this.wallpaperSetPending = false;
            }
        }
    }
}
