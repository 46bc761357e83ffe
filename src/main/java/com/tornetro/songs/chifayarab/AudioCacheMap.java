package com.tornetro.songs.chifayarab;

import android.content.Context;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The offline audio cache: url to CacheItem. Services read and write it on their worker threads
 * while the main thread changes it, so the entries sit in a concurrent map.
 */
class AudioCacheMap {

    interface RemovalListener {
        void onDeleteResult(String url, String path, boolean result);
    }

    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public RemovalListener removalListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    private CacheItem item(String url) {
        return items.computeIfAbsent(url, key -> CacheItem.empty());
    }

    void setStatus(String url, CacheItem.CacheStatus status) {
        item(url).status = status;
        if (statusListener != null) statusListener.onStatusChanged(url, status);
    }

    void setProgress(String url, int progress) {
        item(url).progress = progress;
    }

    void setFlag(String url, boolean flag) {
        item(url).flag = flag;
    }

    /**
     * A new path means a new download: the flag is cleared, and the url's file at the old path,
     * if there is one, is deleted and the removal listener told.
     */
    void setPath(String url, String path) {
        CacheItem item = item(url);
        String old = item.path;
        if (old.equals(path)) return;
        item.path = path;
        item.flag = false;
        if (old.length() > 0 && new File(old).exists()) {
            boolean result = new File(old).delete();
            if (removalListener != null) removalListener.onDeleteResult(url, old, result);
        }
    }

    CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item : CacheItem.empty();
    }

    String getPath(String url) {
        return getItem(url).path;
    }

    boolean isLoaded(String url) {
        return url != null && items.containsKey(url);
    }

    boolean isCached(String url) {
        return getItem(url).flag;
    }

    String getDirectory() {
        return new File(AndromoApplication.getInstance().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * A file in getDirectory() named after the url's last segment that neither exists nor is the
     * path of another entry.
     */
    String allocatePath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        name = name == null || name.isEmpty() ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists() || isPathTaken(file.getAbsolutePath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (item.path.equals(path)) return true;
        }
        return false;
    }

    /**
     * Adds the other map's entries; for a url in both, this map's entry stays only when it is
     * downloaded and the other's is not.
     */
    void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || !mine.flag || entry.getValue().flag) items.put(entry.getKey(), entry.getValue());
        }
    }

    /** Reads the app-private file; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.path = in.readUTF();
                item.flag = in.readBoolean();
            }
        }
        return map;
    }

    /** Writes each url with its path and flag to the app-private file. */
    void write(Context context, String filename) throws IOException {
        // A copy, so the count written matches the entries while the main thread adds more
        Map<String, CacheItem> copy = new HashMap<>(items);
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
            out.writeInt(copy.size());
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().path);
                out.writeBoolean(entry.getValue().flag);
            }
        }
    }
}
