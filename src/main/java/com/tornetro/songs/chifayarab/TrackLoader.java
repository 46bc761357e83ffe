package com.tornetro.songs.chifayarab;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Resolves a playlist's tracks to something playable, and reads their tags, off the main thread;
 * the answers come on the main thread. A track that the cache holds plays from its file; otherwise
 * a TYPE_REMOTE track is the playlist's base URL plus its file, a TYPE_BUNDLED one an asset.
 */
final class TrackLoader {
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_BUNDLED = "bundled";

    /** Failure codes: -1 the track cannot be found, -2 it cannot be reached, -3 no network. */
    interface TrackLoadListener {
        void onTrackLoaded(TrackInfo trackInfo);

        void onTrackLoadFailed(String message, int code);
    }

    /** A pending loadInfo; once cancelled, its answer is dropped. */
    static final class InfoRequest {
        private volatile boolean cancelled;

        void cancel() {
            cancelled = true;
        }
    }

    private final Context context;
    private final Playlist playlist;
    private final AudioCacheApi cache;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** cache may be null (not bound yet): then no track plays from the cache. */
    TrackLoader(Context context, Playlist playlist, AudioCacheApi cache) {
        this.context = context;
        this.playlist = playlist;
        this.cache = cache;
    }

    void load(AudioItem item, TrackLoadListener listener) {
        String cached = cachedPath(item);
        new Thread(() -> {
            if (cached != null && new File(cached).isFile()) {
                loaded(listener, new TrackInfo(cached, false));
            } else if (TYPE_BUNDLED.equals(item.trackType)) {
                try {
                    context.getAssets().open(item.file).close();
                    loaded(listener, new TrackInfo(item.file, true));
                } catch (IOException ex) {
                    failed(listener, R.string.track_not_found, -1);
                }
            } else if (!TYPE_REMOTE.equals(item.trackType)) {
                failed(listener, R.string.track_not_found, -1);
            } else if (!NetworkUtil.isAvailable()) {
                failed(listener, R.string.network_unavailable, -3);
            } else {
                int status = head(url(item));
                if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                    failed(listener, R.string.track_not_found, -1);
                } else if (status < 200 || status >= 400) {
                    failed(listener, R.string.track_load_failed, -2);
                } else {
                    loaded(listener, new TrackInfo(url(item), false));
                }
            }
        }).start();
    }

    /**
     * Reads the track's artist, album and genre for the callback, unless the returned request is
     * cancelled first. Null when they cannot be asked for (a remote track, not cached, with no
     * network; an unknown track type).
     */
    InfoRequest loadInfo(AudioItem item, PlaylistCallback callback) {
        String cached = cachedPath(item);
        boolean bundled = cached == null && TYPE_BUNDLED.equals(item.trackType);
        if (cached == null && !bundled
                && (!TYPE_REMOTE.equals(item.trackType) || !NetworkUtil.isAvailable())) {
            return null;
        }
        InfoRequest request = new InfoRequest();
        new Thread(() -> {
            PlaylistInfo info = readTags(cached, bundled ? item.file : null, url(item));
            mainHandler.post(() -> {
                if (!request.cancelled) {
                    callback.onPlaylistInfo(info);
                }
            });
        }).start();
        return request;
    }

    /** From the file if there is one, else the asset if there is one, else the URL. */
    private PlaylistInfo readTags(String file, String asset, String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file != null && new File(file).isFile()) {
                retriever.setDataSource(file);
            } else if (asset != null) {
                try (AssetFileDescriptor fd = context.getAssets().openFd(asset)) {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getLength());
                }
            } else {
                retriever.setDataSource(url, new HashMap<>());
            }
            String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (artist.isEmpty() && album.isEmpty() && genre.isEmpty()) {
                return null;
            }
            return new PlaylistInfo(artist, album, genre);
        } catch (IOException | RuntimeException ex) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // nothing left to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    /** The cached file's path, asked on the caller's thread, where the cache service lives. */
    private String cachedPath(AudioItem item) {
        String url = url(item);
        return cache != null && cache.isCached(url) ? cache.getItemPath(url) : null;
    }

    private String url(AudioItem item) {
        return playlist.baseUrl + item.file;
    }

    /** The status code of a HEAD request, or -1 when there is no answer. */
    private static int head(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                return connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            return -1;
        }
    }

    private void loaded(TrackLoadListener listener, TrackInfo trackInfo) {
        mainHandler.post(() -> listener.onTrackLoaded(trackInfo));
    }

    private void failed(TrackLoadListener listener, int messageId, int code) {
        String message = context.getString(messageId);
        mainHandler.post(() -> listener.onTrackLoadFailed(message, code));
    }
}
