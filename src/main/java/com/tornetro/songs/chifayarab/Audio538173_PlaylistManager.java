/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in a private SharedPreferences file, so static helpers can check progress
 * without a service instance. A static currentPlaylist carries results between jobs: a successful
 * load or expand replaces it, and expand and save read it. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the PlaylistData or PlaylistExpander in use; the
 * worker checks those flags once the load or expansion returns.
 */
package com.tornetro.songs.chifayarab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.tornetro.songs.chifayarab.Playlist.PlaylistData;
import com.tornetro.songs.chifayarab.Playlist.PlaylistData.PersistState;
import com.tornetro.songs.chifayarab.Playlist.PlaylistExpander;
import com.tornetro.songs.chifayarab.Playlist.PlaylistExpander.ExpandState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio538173_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME
        = "com.tornetro.songs.chifayarab.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
        = "com.tornetro.songs.chifayarab.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS
        = "com.tornetro.songs.chifayarab.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID
        = "com.tornetro.songs.chifayarab.PlaylistManager.extra.PLAYLIST_ID";

    // saving an expanded Playlist if one using ACTION_EXPAND
    static final String EXTRA_SAVING
        = "com.tornetro.songs.chifayarab.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // array resource IDs for expanding the Playlist
    static final String EXTRA_FILES_RES_ID
        = "com.tornetro.songs.chifayarab.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID
        = "com.tornetro.songs.chifayarab.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID
        = "com.tornetro.songs.chifayarab.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID
        = "com.tornetro.songs.chifayarab.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Every broadcast is sent through LocalBroadcastManager, so only receivers in this process get
     * it, and each one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.broadcast.ERROR";

    // Local broadcaster
    private LocalBroadcastManager broadcaster;

    private static final String STATUS_KEY = "STATUS";
    private static final String PREFS_NAME
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager";
    private static final String PREFS_PREFIX
        = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.";

    // Most recently loaded/expanded/saved playlist
    private static Playlist currentPlaylist;

    // Status of `Playlist`
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These are written on the worker thread and read or changed from onStartCommand and onDestroy
     * on the main thread; volatile makes each write visible across the threads. Each new load,
     * save or expand replaces playlistData or playlistExpander.
     */
    private volatile PlaylistData playlistData;
    private volatile PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so any
     * readable saved file counts as fresh.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio538173_PlaylistManager.class);
        intent.putExtra(Audio538173_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio538173_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                0L);
        return intent;
    }


    public static String getPrefsPrefix() {
        return PREFS_PREFIX;
    }

    /**
     * These checks read the persisted status rather than the field, so any ContextWrapper, such as
     * an Activity, can call them, whether or not the service is running.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus value = readStatus(contextWrapper);

        return (value == PlaylistStatus.SAVING ||
            value == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus value = readStatus(contextWrapper);

        return (value == PlaylistStatus.LOADING ||
            value == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the key is absent; otherwise valueOf maps the name() string written by
     * setStatus back to its constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(
            PREFS_NAME,
            MODE_PRIVATE
            );

        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(
                prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())
            );
        }

        return result;
    }

    /**
     * Plain static access with no locking, shared by the worker thread and all callers.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio538173_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio538173_PlaylistManager() {
        super("Audio538173_PlaylistManager");

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every result path uses broadcaster, and onCreate runs before any intent reaches
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is running, its PlaylistData is left alone; otherwise a persist still at
        // START or IN_PROGRESS is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistData != null) {
                if (playlistData.persistState == PersistState.START ||
                    playlistData.persistState == PersistState.IN_PROGRESS) {

                    playlistData.persistState = PersistState.CANCELLED;
                }
            }
        }

        // Only an expansion still at START or PARSING is asked to stop.
        if (playlistExpander != null) {
            if (playlistExpander.state == ExpandState.START ||
                playlistExpander.state == ExpandState.PARSING) {

                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent. super.onStartCommand still
        // queues the cancel intent, and onHandleIntent ignores it.
        if (intent != null
                && Audio538173_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (playlistData != null) {
                playlistData.persistState = PersistState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String filename =
                    intent.getStringExtra(Audio538173_PlaylistManager.EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is missing.
                final long maxAge =
                    intent.getLongExtra(Audio538173_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                    1000 * 60 * 60 * 24); // one day

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Cancellation overrides the load result: even a playlist that loaded is dropped
                // and reported as CANCELLED_LOADING.
                if (cancelled
                    || (playlistData != null && playlistData.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Playlist failed to load, notify about it.
                if (playlist == null) {
                    // The status here is whatever loadPlaylist left (STALE, NOT_FOUND or
                    // ERROR_LOADING), so receivers can tell the reasons apart.
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                        Audio538173_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(
                        Audio538173_PlaylistManager.EXTRA_STATUS,
                        status.name());
                    broadcast.putExtra(Audio538173_PlaylistManager.EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcast);

                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                        Audio538173_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes currentPlaylist before its id is read back, so the
                    // extra names this playlist.
                    Audio538173_PlaylistManager.setCurrentPlaylist(playlist);

                    broadcast.putExtra(Audio538173_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcast.putExtra(
                        Audio538173_PlaylistManager.EXTRA_PLAYLIST_ID,
                        Audio538173_PlaylistManager.getCurrentPlaylist().playlistId);

                    broadcaster.sendBroadcast(broadcast);
                }

                return;

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                final Playlist tempPlaylist =
                    Audio538173_PlaylistManager.getCurrentPlaylist();
                // The id is captured before expanding so that cancel and error broadcasts can
                // still name the playlist when no expanded result exists.
                final String playlistId =
                    (tempPlaylist != null ? tempPlaylist.playlistId : null);

                // All four array ids must be supplied, because a missing extra yields 0, which is
                // not a valid resource id for getStringArray.
                final int filesResId =
                    intent.getIntExtra(Audio538173_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(Audio538173_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(Audio538173_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(Audio538173_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename =
                    intent.getStringExtra(Audio538173_PlaylistManager.EXTRA_FILENAME);
                // Saving after expansion needs a non-empty filename and the SAVING extra. A null
                // filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                final boolean saving =
                    (!"".equals(filename) &&
                    intent.getBooleanExtra(
                    Audio538173_PlaylistManager.EXTRA_SAVING,
                    false));

                // A cancel that arrived before this intent ran is reported before any expansion
                // work.
                if (tempPlaylist != null && cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, tempPlaylist.playlistId);
                } else if (tempPlaylist != null) {

                    Resources resources = getResources();

                    if (resources != null) {

                        // The expander starts from the current playlist's id and name and below
                        // takes its base URL, artwork, description and metadata, while the four
                        // arrays supply files, titles, descriptions and track types.
                        this.playlistExpander =
                            new PlaylistExpander(
                            tempPlaylist.playlistId,
                            tempPlaylist.name);

                        if (this.playlistExpander != null) {

                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            playlistExpander.baseUrl = tempPlaylist.baseUrl;
                            playlistExpander.artworkUrl = tempPlaylist.artworkUrl;
                            playlistExpander.description =
                                tempPlaylist.description;
                            playlistExpander.metadata = tempPlaylist.metadata;

                            playlist =
                                playlistExpander.expand(files,
                                titles,
                                descriptions,
                                trackTypes
                                ).build();
                        }
                    }

                } else {
                    // not supposed to happen!
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // If expanding was cancelled, stop here
                if (playlistExpander != null) {
                    if (playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                }

                // Without a playlist here, either resources were unavailable or the expansion
                // produced nothing, and the job is reported as ERROR_EXPANDING.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which also becomes currentPlaylist.
                    AudioService.onPlaylistExpanded(playlist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                        Audio538173_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);

                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio538173_PlaylistManager.setCurrentPlaylist(playlist);

                    broadcast.putExtra(
                        Audio538173_PlaylistManager.EXTRA_PLAYLIST_ID,
                        Audio538173_PlaylistManager.getCurrentPlaylist().playlistId);
                    broadcaster.sendBroadcast(broadcast);
                }

                // The freshly expanded playlist is saved directly, and savePlaylist sends its own
                // SAVED or error broadcast.
                if (saving) {
                    savePlaylist(playlist, filename);
                }

                return;

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename =
                    intent.getStringExtra(Audio538173_PlaylistManager.EXTRA_FILENAME);

                // Saves whatever currentPlaylist holds now; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio538173_PlaylistManager.getCurrentPlaylist(), filename);

                return;

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                return;

            }

        }
    }

    /**
     * Reads PlaylistData from the file and wraps it in a Playlist. It returns null on cancel,
     * failure, staleness or a missing file, and each case leaves its own status, except a cancel,
     * which leaves LOADING. Example: with a one-day max age, a timestamp two days old gives a
     * difference above the limit and the result STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        this.playlistData = new PlaylistData();

        if (playlistData != null) {
            try {
                // The time is taken before the read, so a slow load does not add to the file's
                // apparent age.
                long timeNow = System.currentTimeMillis();

                this.playlistData.load(Audio538173_PlaylistManager.this, filename);

                // A failed read sets ERROR_LOADING; a cancelled one leaves the status to the
                // caller. If nothing was cancelled, the caller then broadcasts NOT_LOADED with it.
                if (this.playlistData.isCancelled() ||
                    this.playlistData.persistState == PersistState.FAILED) {

                    if (this.playlistData.persistState == PersistState.FAILED) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                long timestamp = this.playlistData.timestamp;

                if (maxAgeMillisecs > 0) {

                    long difference = timeNow - timestamp;

                    // A negative difference means the timestamp is in the future, which is also
                    // treated as stale.
                    if (difference < 0 || difference > maxAgeMillisecs) {

                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                }

                playlist = new Playlist(this.playlistData, Audio538173_PlaylistManager.this);


                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before the caller's cancellation check
                // and broadcast.
                AudioService.onPlaylistLoaded(playlist);


            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;
    }

    /**
     * Writes the playlist to a private app file named filename, replacing earlier contents, then
     * broadcasts SAVED or an error. persistState moves from IN_PROGRESS to COMPLETED or FAILED so
     * the rest of the service can see how far the write got.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistData makes a later cancel or onDestroy act on this save's data.
        this.playlistData = new PlaylistData(playlist);

        if (playlistData == null) {
            return;
        }

        try {
            playlistData.persistState = PersistState.IN_PROGRESS;

            DataOutputStream dataOutputStream = null;

            try {
                dataOutputStream =
                    new DataOutputStream(
                    new BufferedOutputStream(
                    openFileOutput(filename, MODE_PRIVATE)));

                playlistData.write(dataOutputStream);

                playlistData.persistState = PersistState.COMPLETED;

            } catch (IOException ex) {
                playlistData.persistState = PersistState.FAILED;
                // The failure is rethrown after FAILED is recorded, so the outer catch reports
                // ERROR_SAVING.
                throw (ex);

            } finally {
                if (dataOutputStream != null) {
                    // The inner finally closes the stream even if flush throws, and either
                    // exception reaches the outer catch.
                    try {
                        try {
                            dataOutputStream.flush();
                        } finally {
                            dataOutputStream.close();
                        }

                    } catch (IOException ex) {
                        throw (ex);
                    }

                }
            }

            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(Audio538173_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(Audio538173_PlaylistManager.EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
            return;

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns;
     * broadcasts report the in-memory field.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;

        SharedPreferences prefs =
            this.getSharedPreferences(
            PREFS_NAME,
            MODE_PRIVATE
            );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_KEY, value.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast carries the current status name, so callers set the failure status
     * first. Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(
            Audio538173_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(Audio538173_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(Audio538173_PlaylistManager.EXTRA_FILENAME, filename);

        }

        if (playlistId != null) {
            broadcast.putExtra(Audio538173_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }
}
