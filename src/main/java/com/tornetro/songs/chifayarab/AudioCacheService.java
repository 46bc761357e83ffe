/*
 * Keeps an in-memory map of audio download state for one cache file and coordinates four started
 * worker services through in-process broadcasts: FileDownloader fetches files, AudioCacheSaver
 * writes the map, AudioCacheLoader reads it back, and AudioCacheUpdater records downloads that
 * belong to another cache file. Work comes in as onStartCommand actions or as AudioCacheApi calls
 * from a bound client. Each worker reports back with a broadcast, and one of the four nested
 * receivers applies it to the map and re-sends it as an AudioCache broadcast. activeCount and
 * pendingUrls track queued downloads, so the foreground notification is removed and unsaved
 * changes are handed to the saver once the last download ends. Whether a save is due is decided by
 * comparing lastChangeTime with lastSaveTime.
 */
package com.tornetro.songs.chifayarab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance, and started clients drive it through
 * onStartCommand actions. Both routes share the same map and counters, so a download queued
 * through one is visible to the other.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    // Caches shared with the saver, loader and updater services, keyed by file name
    private static Map<String, AudioCacheMap> cacheRegistry = null;

    /**
     * The registry is created lazily on first use. A null map removes the name rather than storing
     * null, since ConcurrentHashMap rejects null values. An empty or null name is ignored, so a
     * map can never be registered under it.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheRegistry == null) cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
        if (cacheRegistry != null) {
            if (map != null) {
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name or when nothing is registered. openCache treats that null as
     * the cue to create a fresh map and request its contents from the loader.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheRegistry != null) {
            return cacheRegistry.get(filename);
        }
        return null;
    }

    /**
     * Reads the marker that markNotFound writes under the key prefix notfound_ in the
     * AudioCacheService preferences. A name that was never marked reads as false, and so does an
     * empty name.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        int filename_length = filename.length();
        if (filename_length > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Persists across restarts that filename was merged away or missing on a merge load. apply()
     * updates the in-memory preferences at once and writes to disk in the background, so
     * isMarkedNotFound in the same process sees the mark immediately.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Wall-clock millis of the last SAVED result for savingFile. Only hasChanges reads it,
     * comparing it against lastChangeTime.
     */
    private long lastSaveTime;
    /**
     * Bumped on every item status change and after each plain load or merge. A save is due
     * whenever this value is later than lastSaveTime.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates rewrite the same ongoing notification instead of
     * building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs queued by download() or reported as downloading. The set is created lazily and reset to
     * null whenever it empties, so null and empty mean the same to isPendingUrl.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads queued and not yet finished. Every decrement path clamps it at zero and
     * then saves and leaves the foreground, so a surplus decrement cannot drive it negative.
     */
    private int activeCount;
    /**
     * Name of the file AudioCacheSaver is currently writing, or empty. startSave refuses a second
     * save of the same name while it is set, and the saver receiver clears it only for a result
     * naming this file.
     */
    private String savingFile;
    /**
     * Name of the file AudioCacheLoader is currently reading, or empty. loadFile skips any repeat
     * request for it until a loader result clears it.
     */
    private String loadingFile;
    /**
     * A load waiting for the current save to end. Each saver outcome runs it once if it is
     * non-empty and then clears it.
     */
    private String queuedLoad = "";

    /**
     * Each receiver is registered with the local broadcast manager in onCreate and unregistered in
     * onDestroy. The null checks in onCreate keep a second instance from being registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast carrying
     * the unable_to_delete_file text with the path.
     */
    private final AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean result) {
            if (result) {
                broadcastDeleted(url, path);
            } else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Set as the map's status listener. Every status change marks the cache as changed, which
     * keeps hasChanges true until the next SAVED result. The change is then rebroadcast as
     * STATUS_CHANGE, with the enum name in STATUS and the url in FILE, before the optional
     * statusListener is told.
     */
    private final AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(final String url, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent callbackIntent = new Intent();
            callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.STATUS_CHANGE");
            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
            callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.STATUS", status.name());
            callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FILE", url);
            broadcastManager.sendBroadcast(callbackIntent);
            if (statusListener != null) statusListener.onStatusChanged(url, status);
        }
    };
    /**
     * The map for currentFile. openCache and a merge load replace it, and onDestroy sets it to
     * null, which is why the public accessors check it for null first.
     */
    AudioCacheMap cache = new AudioCacheMap(removalListener);
    /**
     * Name of the cache file the map belongs to. It stays empty until openCache sets it, and while
     * it is empty saveIfChanged does nothing.
     */
    String currentFile = "";
    /**
     * Obtained in onCreate. Every outgoing broadcast and every receiver registration goes through
     * it, so the traffic stays inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel, re-attaches itemListener to the map and registers the four
     * worker receivers. The map is recreated when onDestroy left it null or when it is the shared
     * EMPTY_CACHE, so the listener is never attached to that shared instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. On older versions
        // NotificationCompat ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, with no lights, vibration, badge or lock-screen content, keeps the
            // ongoing download notification quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(removalListener);
        }
        cache.statusListener = itemListener;
        if (downloaderReceiver == null) {
            // Listens for every FileDownloader outcome. FileDownloaderReceiver then filters each
            // result by cache file name and url.
            IntentFilter broadcastFilter = new IntentFilter("com.tornetro.songs.chifayarab.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
        }
        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.tornetro.songs.chifayarab.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // A fresh saver receiver means no save result is outstanding, so the guard in
                // startSave starts out clear.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                // Likewise clears the loadFile guard, since no loader result can be outstanding
                // for a new receiver.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.tornetro.songs.chifayarab.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.tornetro.songs.chifayarab.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late worker result touches the map while it is torn
     * down. Pending changes are then handed to the saver, and only after that are the listeners
     * detached and the field cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was reset just above, so the startSave guard cannot block this final save. It
        // is still skipped when currentFile is empty.
        saveIfChanged();
        if (cache != null) {
            // The registered map can outlive this instance in the static registry. Detaching both
            // listeners stops it from calling back into a destroyed service.
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
    super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, and START only brings the service up. START_NOT_STICKY
     * means the system does not restart the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.tornetro.songs.chifayarab.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.tornetro.songs.chifayarab.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
            // Example: with currentFile set to songs and no FILENAME extra, the save targets
            // songs. If both are empty, startSave returns without doing anything.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change or load happened
            // after the last SAVED result.
            boolean only_if_changed = intent.getBooleanExtra("com.tornetro.songs.chifayarab.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || hasChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.tornetro.songs.chifayarab.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.tornetro.songs.chifayarab.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.tornetro.songs.chifayarab.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.tornetro.songs.chifayarab.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.tornetro.songs.chifayarab.extra.AUTOPLAY", false);
            PendingIntent play_intent = intent.getParcelableExtra("com.tornetro.songs.chifayarab.extra.AUTOPLAY_INTENT");

            // The boolean result is dropped here. The caller learns the outcome from the
            // ALREADY_IN_CACHE, DOWNLOADING, DOWNLOADED or ERROR broadcasts.
            download(url, overwrite, autoplay, play_intent);
        } else if (action.equals("com.tornetro.songs.chifayarab.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FROM_URI");
            // A url that is not cached, or is empty, changes nothing, and no broadcast is sent for
            // it.
            deleteItem(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when a client binds
     * again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    /**
     * ArraySet ignores a url that is already present, so adding it again from the DOWNLOADING
     * broadcast does not create a second entry.
     */
    private void addPendingUrl(String url) {
        if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<String>();
        pendingUrls.add(url);
    }

    /**
     * download() uses this to ignore a repeat request. The receivers use it to decide whether a
     * finished url holds a slot in activeCount.
     */
    final boolean isPendingUrl(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Uses the audio_cache channel created in onCreate. The builder is ongoing and alerts only
     * once, so repeated progress updates replace the same notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null)
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("")
                    .setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        return notificationBuilder;
    }

    /**
     * Both values are System.currentTimeMillis readings. A change and a SAVED result in the same
     * millisecond count as saved.
     */
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the map under currentFile. startSave returns early when currentFile is empty or a save
     * of that name is already running, so this call can do nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSave(currentFile, cache);
        }
    }

    /**
     * These setters drop the call while cache is null, which is the case after onDestroy.
     */
    public final void setDownloadProgress(String url, int progress) {
        if (cache != null) cache.setProgress(url, progress);
    }

    public final void setItemStatus(String url, CacheItem.CacheStatus status) {
        if (cache != null) cache.setStatus(url, status);
    }

    public final void setItemFlag(String url, boolean flag) {
        if (cache != null) cache.setFlag(url, flag);
    }

    /**
     * Falls back to CacheItem.empty() rather than null, so callers need no null check.
     */
    public final CacheItem getItem(String url) {
        if (cache != null) {
            return cache.getItem(url);
        }
        return CacheItem.empty();
    }

    public final boolean isLoaded(String url) {
        if (cache != null) {
            return cache.isLoaded(url);
        }
        return false;
    }

    public final boolean isCached(String url) {
        if (cache != null)
            return cache.isCached(url);
        return false;
    }

    /**
     * Returns an empty string, not null, when no map is present.
     */
    public final String getItemPath(String url) {
        if (cache != null) {
            return cache.getPath(url);
        }
        return "";
    }

    /**
     * Returns true when the url is already pending, already on disk with overwrite false, or newly
     * queued. It returns false for a null or empty url, a missing map, or no network. The matching
     * activeCount decrement happens in whichever receiver gets the download's outcome.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent play_intent) {
        // A second request for a pending url returns here, so activeCount rises only once per
        // queued url.
        if (isPendingUrl(url)) return true;
        // Built before the checks because startForeground needs it. The empty content text clears
        // any file name left over from an earlier download's progress.
        android.app.Notification notification = getNotificationBuilder().setContentText("").build();
        if (cache != null && url != null && url.length() > 0) {
            if (!overwrite) {
                // A cached entry counts only if its file still exists. If the file was removed
                // from disk, the code falls through and downloads it again.
                if (cache.isCached(url)) {
                    String path = cache.getPath(url);
                    File file_check = new File(path);
                    if (file_check.exists()) {
                        // The item is set to READY here, not DOWNLOADED, and the ALREADY_IN_CACHE
                        // broadcast tells the caller that no download follows.
                        cache.setStatus(url, CacheItem.CacheStatus.READY);
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.ALREADY_IN_CACHE");
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", url);
                        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(callbackIntent);
                        return true;
                    }
                }
            }
            // With no network nothing is queued and false is returned, leaving the item's status
            // and path unchanged.
            if (NetworkUtil.isAvailable()) {
                // The count and the foreground notification are taken only when a download is queued.
                activeCount += 1;
                // The service enters the foreground before startService, under the same
                // notification id that the progress updates later reuse.
                startForeground(R.id.audio_download_notification, notification);
                cache.setStatus(url, CacheItem.CacheStatus.QUEUED);
                File directory = new File(cache.getDirectory());
                directory.mkdirs();
                // The path is allocated and stored in the map before the downloader starts, so the
                // TO_PATH extra is read back from the map.
                String filepath = cache.allocatePath(url);
                cache.setPath(url, filepath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", url);
                intent.putExtra("com.tornetro.songs.chifayarab.extra.TO_PATH", cache.getPath(url));
                intent.putExtra("com.tornetro.songs.chifayarab.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.tornetro.songs.chifayarab.extra.AUTOPLAY", autoplay);
                // Tags the request with the current file name. The downloader receiver compares
                // this tag with currentFile to tell whether the result belongs to this map after
                // openCache has switched files.
                intent.putExtra("com.tornetro.songs.chifayarab.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.tornetro.songs.chifayarab.extra.TIMESTAMP", System.currentTimeMillis());
                if (play_intent != null) intent.putExtra("com.tornetro.songs.chifayarab.extra.AUTOPLAY_INTENT", play_intent);
                // OVERWRITE is always sent to the downloader as false. The caller's overwrite
                // choice only decides whether the existing-file check above is skipped.
                intent.putExtra("com.tornetro.songs.chifayarab.extra.OVERWRITE", false);
                // The downloader is told to refuse responses of type text/html.
                ArrayList<String> unacceptable_mime_types = new ArrayList<>();
                unacceptable_mime_types.add("text/html");
                intent.putStringArrayListExtra("com.tornetro.songs.chifayarab.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
                startService(intent);
                // The url is marked pending only after the service has been started. A later
                // DOWNLOADING broadcast adds it again, which has no effect.
                addPendingUrl(url);
                return true;
            }
        }
        return false;
    }

    /**
     * A download that keeps an existing file and does not autoplay.
     */
    public final boolean startDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Deletes the downloaded file of url in the background and clears its flag. Returns false,
     * changing nothing, when the url is not cached.
     */
    public final boolean deleteItem(final String url) {
        if (cache != null && url != null && url.length() > 0) {
            if (cache.isCached(url)) {
                // Starts as true, so an entry with no stored path is reported as true but left
                // unchanged. Only a stored path naming a missing file resets the flag and status
                // directly.
                boolean file_exists = true;
                final String path = cache.getPath(url);
                if (path != null && path.length() > 0) {
                    File file_check = new File(path);
                    if (file_check.exists()) {
                        // The callback runs when the background delete finishes, so the flag and
                        // status change after this method has already returned true.
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean result) {
                                if (result) {
                                    cache.setFlag(url, false);
                                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        file_exists = false;
                    }
                }
                // The file is already gone, so the entry is reset at once without sending a
                // DELETED broadcast.
                if (!file_exists) {
                    cache.setFlag(url, false);
                    cache.setStatus(url, CacheItem.CacheStatus.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the service to the map registered for filename. If none is registered, a new empty
     * map is registered and its contents are requested from the loader. Otherwise the registered
     * map takes over the listeners and, when merge_and_delete is set, first absorbs the previous
     * map's entries. currentFile is updated last on both paths.
     */
    final void openCache(String filename, boolean merge_and_delete) {
        AudioCacheMap registered_cache = getRegisteredCache(filename);
        if (registered_cache == null) {
            cache = new AudioCacheMap(removalListener);
            cache.statusListener = itemListener;
            registerCache(filename, cache);
            loadFile(filename);
        } else {
            registered_cache.removalListener = removalListener;
            registered_cache.statusListener = itemListener;
            // The identity check keeps a map from merging into itself when the same file is
            // reopened.
            if (merge_and_delete && cache != null && registered_cache != cache) {
                registered_cache.merge(cache);
            }
            cache = registered_cache;
        }
        currentFile = filename;
    }

    /**
     * Starts AudioCacheLoader for filename unless a load of that name is already running. The
     * loader's LOADED broadcast later reaches openCache through the loader receiver.
     */
    final void loadFile(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.tornetro.songs.chifayarab.extra.FILENAME", filename);
        loadingFile = filename;
        startService(intent);
        // A queued request for the same file is cleared, since this call has just served it.
        if (filename.equals(queuedLoad)) queuedLoad = "";
    }

    final void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * Registers the map under filename before starting the saver, so the map can be found by that
     * name. A save already running for the same name makes this call a no-op, and the request is
     * dropped rather than queued.
     */
    private void startSave(String filename, AudioCacheMap scache) {
        if (filename == null || filename.length() <= 0) return;
        if (scache == null) return;
        if (filename.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(filename, scache);
        intent.putExtra("com.tornetro.songs.chifayarab.extra.FILENAME", filename);
        savingFile = filename;
        // ContextCompat starts the saver as a foreground service on Android O and later, and falls
        // back to startService on older versions.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }

    final void broadcastDownloaded(String from_uri, String to_path) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.DOWNLOADED");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", from_uri);
        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(callbackIntent);
    }

    /**
     * An error with no message. FILE is empty, so listeners cannot tie it to a url.
     */
    final void broadcastError() {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.ERROR");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FILE", "");
        broadcastManager.sendBroadcast(callbackIntent);
    }

    /**
     * Same shape as the downloader receiver's error when the downloader supplies a message: the
     * url goes in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String for_url, String msg) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.ERROR");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.ERROR_MESSAGE", msg);
        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FILE", for_url);
        broadcastManager.sendBroadcast(callbackIntent);
    }

    final void broadcastDeleted(String from_uri, String to_path) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.DELETED");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", from_uri);
        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.TO_PATH", to_path);
        broadcastManager.sendBroadcast(callbackIntent);
    }

    /**
     * Sent after a plain load or a merge. After a merge, the name is that of the file that was
     * merged away, not currentFile.
     */
    final void broadcastLoaded(String filename) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.LOADED");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(callbackIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent callbackIntent = new Intent();
        callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.CANCELLED");
        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(callbackIntent);
    }

    /**
     * Maps each downloader broadcast onto the map. A result is applied when its
     * AUDIO_CACHE_FILENAME equals currentFile, or when cache.isLoaded is true for the url. Each
     * intent carries a single action, so at most one of the separate if blocks below runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audiocache_filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.AUDIO_CACHE_FILENAME");
            // A missing file name counts as foreign, so such results are applied only when
            // cache.isLoaded holds for the url.
            boolean is_current_file = audiocache_filename != null && audiocache_filename.equals(currentFile);
            if ("com.tornetro.songs.chifayarab.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || cache.isLoaded(from_uri)) {
                        String to_path = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.TO_PATH");
                        cache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADING);
                        // Records the url as pending even if this instance did not queue it, but
                        // without taking an activeCount slot.
                        addPendingUrl(from_uri);
                        Intent callbackIntent = new Intent();
                        callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.DOWNLOADING");
                        callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", from_uri);
                        callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.TO_PATH", to_path);
                        broadcastManager.sendBroadcast(callbackIntent);
                    }
                }
            }
            if ("com.tornetro.songs.chifayarab.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || cache.isLoaded(from_uri)) {
                        String to_path = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.TO_PATH");
                        // The flag is set before the status, so a status listener that reads the
                        // item already sees the flag set.
                        cache.setFlag(from_uri, true);
                        cache.setStatus(from_uri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.tornetro.songs.chifayarab.extra.AUTOPLAY", false);
                        if (autoplay) {
                            android.app.PendingIntent autoplay_intent = intent.getParcelableExtra("com.tornetro.songs.chifayarab.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as finished.
                                    autoplay_intent.send();
                                } catch (android.app.PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the url leaves pendingUrls. A current-file result releases a
                        // slot even if the url was never pending here, and the clamp at zero
                        // absorbs the extra decrement. Example: with two queued downloads,
                        // activeCount goes from 2 to 1 on the first result and from 1 to 0 on the
                        // second, which saves and removes the notification.
                        boolean pending_url = is_current_file || isPendingUrl(from_uri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(from_uri);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(from_uri, to_path);
                        if (pending_url) {
                            activeCount -= 1;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                // The finished downloads' changes are handed to the saver before
                                // stopForeground(true) removes the notification.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!is_current_file) {
                        // The download belongs to another cache file, let the updater record it there
                        String to_path = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.TO_PATH");
                        // The updater needs all three values to find and update the entry in the
                        // named file.
                        if (from_uri != null && !from_uri.isEmpty() && audiocache_filename != null && !audiocache_filename.isEmpty() && to_path != null && !to_path.isEmpty()) {
                            // This also runs when the block above already applied the result
                            // because the map knew the url, so a download tagged for another file
                            // updates both this map and that file.
                            Intent updater_intent = new Intent("com.tornetro.songs.chifayarab.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every downloader extra, including AUTOPLAY and
                            // AUTOPLAY_INTENT, before the explicit putExtra calls below set the
                            // name, key and path.
                            if (intent != null) updater_intent.putExtras(intent.getExtras());
                            updater_intent.putExtra("com.tornetro.songs.chifayarab.extra.AUDIO_CACHE_FILENAME", audiocache_filename);
                            updater_intent.putExtra("com.tornetro.songs.chifayarab.extra.KEY", from_uri);
                            updater_intent.putExtra("com.tornetro.songs.chifayarab.extra.PATH", to_path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updater_intent);
                        }
                    }
                }
            }
            // Updates only the ongoing notification, with the file name from TO_PATH and a
            // determinate progress bar. The map is not touched.
            if ("com.tornetro.songs.chifayarab.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || cache.isLoaded(from_uri)) {
                        long progress_bytes = intent.getLongExtra("com.tornetro.songs.chifayarab.extra.PROGRESS_BYTES", 0);
                        long total_bytes = intent.getLongExtra("com.tornetro.songs.chifayarab.extra.TOTAL_BYTES", 0);
                        String to_path = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.TO_PATH");
                        String content_text = "";

                        if (to_path != null) {
                            // Example: for /data/cache/a1.mp3 the last slash is at index 11, so
                            // the text becomes a1.mp3. A path with neither separator is shown
                            // whole.
                            int idx = to_path.lastIndexOf('/');
                            if (idx < 0) idx = to_path.lastIndexOf('\\');
                            if (idx >= 0) {
                                content_text = to_path.substring(idx + 1);
                            } else {
                                content_text = to_path;
                            }
                        }
                        android.app.Notification notification = getNotificationBuilder()
                                .setContentText(content_text)
                                .setProgress((int) total_bytes, (int) progress_bytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Marks the item CANCELLED and releases its activeCount slot under the same ownership
            // rule as DOWNLOADED. No broadcast of its own is sent.
            if ("com.tornetro.songs.chifayarab.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || cache.isLoaded(from_uri)) {
                        cache.setStatus(from_uri, CacheItem.CacheStatus.CANCELLED);
                        if (is_current_file || isPendingUrl(from_uri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from_uri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            activeCount -= 1;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // Forwards the downloader's message when there is one, otherwise a generic error with
            // an empty FILE. It then releases the slot like the other outcomes.
            if ("com.tornetro.songs.chifayarab.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FROM_URI");
                if (from_uri != null && from_uri.length() > 0) {
                    if (is_current_file || cache.isLoaded(from_uri)) {
                        cache.setStatus(from_uri, CacheItem.CacheStatus.ERROR);
                        String err_msg = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.ERROR_MESSAGE");
                        if (err_msg != null && err_msg.length() > 0) {
                            Intent callbackIntent = new Intent();
                            callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.ERROR");
                            callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.ERROR_MESSAGE", err_msg);
                            callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FILE", from_uri);
                            broadcastManager.sendBroadcast(callbackIntent);
                        } else {
                            broadcastError();
                        }
                        if (is_current_file || isPendingUrl(from_uri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(from_uri);
                                if (pendingUrls.isEmpty()) pendingUrls = null;
                            }
                            activeCount -= 1;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results naming savingFile and ignores results for any other file. Each outcome
     * clears savingFile, so the next startSave for that name can run, and then starts any queued
     * load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tornetro.songs.chifayarab.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only SAVED advances lastSaveTime. After a cancel or an error, hasChanges
                    // stays true, so the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent callbackIntent = new Intent();
                    callbackIntent.setAction("com.tornetro.songs.chifayarab.AudioCache.broadcast.SAVED");
                    callbackIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    callbackIntent.putExtra("com.tornetro.songs.chifayarab.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(callbackIntent);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        // The queued load starts only once savingFile has been cleared for the
                        // finished save.
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            if ("com.tornetro.songs.chifayarab.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
            if ("com.tornetro.songs.chifayarab.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedLoad != null && queuedLoad.length() > 0) {
                        loadFile(queuedLoad);
                        queuedLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain LOADED for currentFile switches to the registered map
     * through openCache. A LOADED with MERGE_AND_DELETE folds another file's map into the current
     * one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge_and_delete = intent.getBooleanExtra("com.tornetro.songs.chifayarab.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete) {
                        boolean done = false;
                        // A merge must name a file other than currentFile. Merging the current
                        // file into itself is skipped and done stays false, so no LOADED is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap registered_cache = getRegisteredCache(filename);
                            if (registered_cache != null) {
                                if (registered_cache != null) {
                                    registered_cache.removalListener = removalListener;
                                    registered_cache.statusListener = itemListener;
                                    // Example: merging old while currentFile is new. The map
                                    // loaded for old takes new's entries and becomes the current
                                    // map under new. Then old's stream file is deleted, old is
                                    // marked not found, and old is dropped from the registry.
                                    if (registered_cache != cache) {
                                        if (cache != null) registered_cache.merge(cache);
                                    }
                                    cache = registered_cache;
                                    // Re-registering under currentFile makes later lookups and
                                    // saves by that name reach the merged map.
                                    registerCache(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete result is not acted on.
                                File cache_file = getFileStreamPath(filename);
                                final String path = cache_file.getAbsolutePath();
                                if (cache_file.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                        }
                                    });
                                    deleter.execute(path);
                                }
                                // The mark is written before the registry entry is removed, so
                                // isMarkedNotFound reports the file as gone while its deletion
                                // still runs in the background.
                                markNotFound(AudioCacheService.this, filename);
                                done = true;
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                            }
                        }
                        if (done) {
                            // Makes hasChanges true, so the merged map is written under
                            // currentFile at the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED for a file the service has since switched away from is dropped.
                        if (filename.equals(currentFile)) {
                            openCache(filename, true);
                            if (filename.equals(queuedLoad)) queuedLoad = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared only after openCache. If openCache finds no registered map,
                            // its own loadFile call then sees this load still running and returns.
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.tornetro.songs.chifayarab.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete) {
                    // On a merge, the missing file is only marked as not found, and no error is
                    // sent. loadingFile is left unchanged.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.tornetro.songs.chifayarab.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.tornetro.songs.chifayarab.extra.MERGE_AND_DELETE", false);
                // Merge errors are dropped. Only a failed plain load of loadingFile is reported.
                if (!merge_and_delete) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater. SAVED fires the autoplay intent and sends
     * DOWNLOADED for the key whether or not it was pending. All three outcomes release an
     * activeCount slot only when the key is still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tornetro.songs.chifayarab.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.tornetro.songs.chifayarab.extra.AUTOPLAY", false);
                    if (autoplay) {
                        android.app.PendingIntent autoplay_intent = intent.getParcelableExtra("com.tornetro.songs.chifayarab.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null) {
                            try {
                                autoplay_intent.send();
                            } catch (android.app.PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A key still pending here was not released by the downloader receiver,
                    // because the map did not hold it, so its activeCount slot is released now.
                    boolean pending_url = isPendingUrl(key);
                    if (pending_url) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Keys that are not pending still produce DOWNLOADED, so listeners learn
                        // of downloads recorded for other files.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.tornetro.songs.chifayarab.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pending_url = isPendingUrl(key);
                    if (pending_url) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.tornetro.songs.chifayarab.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean pending_url = isPendingUrl(key);
                    if (pending_url) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeCount -= 1;
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
