/*
 * Serves files from the app's packaged assets through content URIs, taking the URI path without
 * its leading slash as the asset path. The open methods hand back AssetManager file descriptors,
 * and query builds a one-row cursor with the name, the size when it can be read, and a MIME type.
 * Every URI is reported as image/jpeg whatever it names. Insert, update, delete and openFile do
 * nothing. onCreate must run first because it sets the AssetManager that every other read uses.
 */
package com.tornetro.songs.chifayarab;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider
{
    /**
     * Set once in onCreate and shared by openAssetFile, openTypedAssetFile and query.
     */
    private AssetManager assetManager;

    private static String getOpenErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is returned for every URI, with no check of the path.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // substring(1) drops the leading slash, so a URI with path /covers/a.jpg opens the asset
        // covers/a.jpg.
        String filePath = uri.getPath().substring(1);
        if (filePath == null) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
        try {
            // openFd only succeeds for assets stored uncompressed in the package; any IOException,
            // including a missing asset, becomes FileNotFoundException with the URI in its
            // message.
            return assetManager.openFd(filePath);
        }
        catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    /**
     * Readers are served through openAssetFile and openTypedAssetFile, which this class overrides
     * to open the asset directly.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
    {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        String filePath = uri.getPath().substring(1);
        if (filePath == null) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
        try {
            return assetManager.openFd(filePath);
        }
        catch (IOException e) {
            throw new FileNotFoundException(getOpenErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Stays 0 when the asset cannot be opened or is empty, because both IOException handlers
        // below are empty.
        long filesize = 0;
        String filePath = uri.getPath().substring(1);
        if (filePath != null) {
            try {
                AssetFileDescriptor afd = assetManager.openFd(filePath);
                if (afd != null) {
                    filesize = afd.getLength();
                    try {
                        // The descriptor is opened only to read its length, so it is closed here,
                        // and a failed close is ignored.
                        afd.close();
                    }
                    catch (IOException e) { }
                }
            }
            catch (IOException e) { }
        }
        String[] columns;
        // With no known size, the SIZE column is left out entirely rather than filled with 0, so
        // the row and column lists below must keep the same order.
        if (filesize == 0) {
            columns = new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA
            };
        }
        else {
            columns = new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE,
                    MediaStore.MediaColumns.MIME_TYPE,
                    MediaStore.MediaColumns.DATA
            };
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        if (filesize == 0) {
            // The last path segment is used both as the display name and as DATA; for
            // /covers/a.jpg both are a.jpg.
            cursor.addRow(new Object[] {
                    uri.getLastPathSegment(),
                    "image/jpeg",
                    uri.getLastPathSegment()
            });
        }
        else {
            cursor.addRow(new Object[]{
                    uri.getLastPathSegment(),
                    filesize,
                    "image/jpeg",
                    uri.getLastPathSegment()
            });
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }

}
