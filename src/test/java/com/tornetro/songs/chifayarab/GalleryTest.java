/*
 * Tests the photo gallery and the parts around it: the detail screen with its aspect-ratio image,
 * the asset content provider used for sharing, wallpaper setting with its storage permission, and
 * the ImageLoader that fills views. openGallery builds the gallery and waits until every photo
 * position shows a drawable. thumbnail and choose then find a grid cell and drive its long-press
 * menu. Assets live under FOLDER and are addressed through PROVIDER when shared. The wallpaper
 * checks look at the copied file, the media-store insert and the "Set as" intent together.
 */
package com.tornetro.songs.chifayarab;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * Asset folder for both thumbnails and full photos; each asset path is FOLDER plus a file name
     * from a resource array.
     */
    private static final String FOLDER = "Gallery203557/gallery_979399_833090_203557/";
    private static final String PROVIDER = "content://com.tornetro.songs.chifayarab.provider.FileAssetProvider/";
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * Full-size photo file names, indexed by grid position.
     */
    private final String[] photos = app.getResources().getStringArray(R.array.Gallery203557_photo_files);

    private Gallery203557 openGallery() {
        Gallery203557 gallery = Robolectric.buildActivity(Gallery203557.class).setup().get();
        // The gallery counts as open only when each of the first photos.length cells has a
        // drawable.
        host.await("thumbnails", () -> {
            for (int i = 0; i < photos.length; i++) {
                if (thumbnail(gallery, i).getDrawable() == null) return false;
            }
            return true;
        });
        return gallery;
    }

    private static ImageView thumbnail(Gallery203557 gallery, int position) {
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a position with no bound holder, so this
        // works only for cells that have been laid out.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.thumbnail);
    }

    /** Long-presses the photo and picks the context menu entry with that title. */
    private static void choose(Gallery203557 gallery, int position, int title) {
        ((View) thumbnail(gallery, position).getParent()).performLongClick();
        // The long-press shows the context menu as an AlertDialog whose list items are the
        // MenuItems themselves.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by title text, so their order in the menu does not matter.
            if (((MenuItem) items.getItem(i)).getTitle().equals(gallery.getString(title))) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // Reached only when no entry has that title.
        fail("no menu entry " + gallery.getString(title));
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            // Reads the bundled asset whole, to compare it with what the app produced.
            return in.readAllBytes();
        }
    }

    @Test
    public void opensOnAGridOfTheBundledThumbnails() {
        Gallery203557 gallery = openGallery();
        String[] thumbnails = app.getResources().getStringArray(R.array.Gallery203557_photo_index_files);
        assertEquals(thumbnails.length, ((RecyclerView) gallery.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < thumbnails.length; i++) {
            // assertSame holds only if the view shows the very drawable instance that the loader
            // returns for that path.
            assertSame(ImageLoader.getInstance(gallery).loadDrawable(FOLDER + thumbnails[i], null), thumbnail(gallery, i).getDrawable());
        }
        ViewGroup ad = gallery.findViewById(R.id.contentAdLayout);
        // No ad is shown: the ad layout is hidden and has no children.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, ad.getChildCount());
    }

    @Test
    public void aTapShowsThePhotoInItsProportionsAndUpLeadsBack() {
        Gallery203557 gallery = openGallery();
        ((View) thumbnail(gallery, 1).getParent()).performClick();
        Gallery203557_Content detail = Robolectric.buildActivity(Gallery203557_Content.class,
                shadowOf(gallery).getNextStartedActivity()).setup().get();
        ImageView photo = detail.findViewById(R.id.photo);
        host.await("photo", () -> photo.getDrawable() != null);
        assertSame(ImageLoader.getInstance(detail).loadDrawable(FOLDER + photos[1], null), photo.getDrawable());
        // Measured within an exact 300 by 300 box.
        photo.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(300, EXACTLY));
        // The view keeps the full height and sets its width from the photo's ratio: 300 * 180 /
        // 240 = 225.
        assertEquals(300 * 180 / 240, photo.getMeasuredWidth()); // photo_2.jpg is 180 x 240
        assertEquals(300, photo.getMeasuredHeight());
        // a target view that no ancestor is caps nothing
        AspectRatioImageView uncapped = new AspectRatioImageView(detail, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.targetView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        ((ViewGroup) photo.getParent()).addView(uncapped);
        // Even with a width ratio of 0.5, the width stays at the offered 300.
        uncapped.measure(makeMeasureSpec(300, EXACTLY), makeMeasureSpec(200, EXACTLY));
        assertEquals(300, uncapped.getMeasuredWidth());
        // Home acts as Up and must start the gallery again.
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertEquals(Gallery203557.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareOffersThePhotoThroughTheProvider() throws IOException {
        Gallery203557 gallery = openGallery();
        choose(gallery, 2, R.string.photo_context_menu_share);
        // The started activity is a chooser, and the SEND intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is PROVIDER followed by the asset's path, so the provider addresses assets by
        // their path.
        assertEquals(Uri.parse(PROVIDER + FOLDER + photos[2]), uri);
        byte[] bytes = asset(FOLDER + photos[2]);
        // Reading through the resolver must yield the asset's bytes unchanged.
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            // A query answers with the file name as DISPLAY_NAME and the byte length as SIZE.
            assertEquals(photos[2], row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void theProviderRefusesWhatIsNoAsset() throws IOException {
        // One path names no asset and one names the asset folder itself; the provider must refuse
        // both as files.
        for (String path : new String[] {FOLDER + "none.jpg", "Gallery203557"}) {
            Uri uri = Uri.parse(PROVIDER + path);
            try (InputStream in = resolver.openInputStream(uri)) {
                fail("opened " + uri);
            } catch (FileNotFoundException e) {
                // The message is the unable_to_open_file string formatted with the URI.
                assertEquals(app.getString(R.string.unable_to_open_file, uri), e.getMessage());
            }
            try (Cursor row = resolver.query(uri, null, null, null, null)) {
                row.moveToFirst();
                // A query still returns a row, with the URI's last segment as the name and no SIZE
                // column, so its index is -1.
                assertEquals(uri.getLastPathSegment(), row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(-1, row.getColumnIndex(OpenableColumns.SIZE));
            }
        }
    }

    /** The photo copied to Pictures/Tornetro, registered with the media store and offered to "Set as". */
    private void assertOfferedAsWallpaper(Gallery203557 gallery, int position) throws IOException {
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Tornetro/wallpaper.jpg");
        assertArrayEquals(asset(FOLDER + photos[position]), Files.readAllBytes(copy.toPath()));
        // The first insert recorded on the resolver registers the copy by its absolute path in
        // _data.
        assertEquals(copy.getAbsolutePath(), shadowOf(resolver).getInsertStatements().get(0).getContentValues().getAsString("_data"));
        Intent setAs = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // The data URI is the external images URI plus the new row's id, and removeId strips the
        // id for the comparison.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(setAs.getData()));
    }

    @Test
    public void withStorageAllowedAPhotoIsOfferedAsWallpaper() throws IOException {
        // With the permission granted beforehand, choosing wallpaper copies the photo at once,
        // with no permission request.
        shadowOf(app).grantPermissions(WRITE);
        Gallery203557 gallery = openGallery();
        choose(gallery, 0, R.string.photo_context_menu_wallpaper);
        assertOfferedAsWallpaper(gallery, 0);
    }

    @Test
    public void withoutStorageTheWallpaperWaitsForTheGrant() throws IOException {
        Gallery203557 gallery = openGallery();
        choose(gallery, 1, R.string.photo_context_menu_wallpaper);
        PermissionsRequest asked = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE}, asked.requestedPermissions);
        // -1 is PERMISSION_DENIED, and after a denial nothing is inserted.
        gallery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
        assertEquals(0, shadowOf(resolver).getInsertStatements().size());

        // With a rationale due, choosing again shows an explanation dialog instead of a new
        // request, so the last request stays the same object.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        choose(gallery, 1, R.string.photo_context_menu_wallpaper);
        assertSame(asked, shadowOf(gallery).getLastRequestedPermission());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work from the button click finish before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The first argument is evaluated before the assignment, so this compares the old request
        // with the new one and leaves asked pointing at the new one.
        assertNotSame(asked, asked = shadowOf(gallery).getLastRequestedPermission());

        shadowOf(app).grantPermissions(WRITE);
        // 0 is PERMISSION_GRANTED, and the grant completes the pending wallpaper for photo 1.
        gallery.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {0});
        assertOfferedAsWallpaper(gallery, 1);
    }

    @Test
    public void aPictureGoesOnlyToAViewStillWaitingForItAndAMissingOneNowhere() {
        ImageLoader loader = ImageLoader.getInstance(app);
        String path = FOLDER + photos[0];
        String missing = FOLDER + "none.jpg";
        ImageView rebound = new ImageView(app);
        ImageView unreadable = new ImageView(app);
        ImageView waiting = new ImageView(app);
        // The tag names the path a view waits for; a loaded picture is expected only on views
        // whose tag still matches.
        rebound.setTag(path);
        // Null here means the picture is not yet at hand; the test expects the task to fill a view
        // later.
        assertNull(loader.loadDrawable(path, new ImageLoadTask(rebound, path)));
        // After retagging, this view waits for another photo, so the finished load of path must
        // not land on it.
        rebound.setTag(FOLDER + photos[1]);
        // This path has no asset, so its load cannot produce a picture.
        unreadable.setTag(missing);
        assertNull(loader.loadDrawable(missing, new ImageLoadTask(unreadable, missing)));
        waiting.setTag(path);
        assertNull(loader.loadDrawable(path, new ImageLoadTask(waiting, path)));
        // The other two views are checked only after this one, queued last, has its picture.
        host.await("the picture", () -> waiting.getDrawable() != null);
        assertNull(rebound.getDrawable());
        assertNull(unreadable.getDrawable());
    }

    @Test
    public void theGridDropsItsAdapterWhenItLeavesTheWindow() {
        // There is no wait for thumbnails here, because only the link between grid and adapter
        // matters.
        Gallery203557 gallery = Robolectric.buildActivity(Gallery203557.class).setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler);
        assertSame(gallery.adapter, grid.getAdapter());
        ((ViewGroup) grid.getParent()).removeView(grid);
        // Removing the grid from its parent detaches it from the window, and the grid must then
        // have dropped its adapter.
        assertNull(grid.getAdapter());
    }
}
