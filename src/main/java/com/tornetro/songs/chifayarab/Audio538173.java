/*
 * Lists the current playlist's track titles and drives playback, offline downloads and a
 * track-info dialog. On its first creation in a process, it builds the playlist from resources and
 * the base-URL setting, then starts the playlist manager's load and expand services. A local
 * broadcast repaints the list when expansion finishes. A tap goes through TrackLoader to
 * AudioService, and a failure reaches a status line that statusUpdater redraws each second while
 * the screen is resumed. An info request shows progress dialog 3; then either the callback or a
 * 10-second timeout fills the info fields and shows dialog 2.
 */
package com.tornetro.songs.chifayarab;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tornetro.songs.chifayarab.Playlist.PlaylistExpander;

/**
 * The audio player screen, the app's home: the playlist's tracks in a list. A tap plays a track,
 * a long press offers its info, a download into the offline cache and the deletion of that
 * download.
 */
public class Audio538173 extends AndromoActivity {
    /**
     * The name handed to the playlist manager's load intent.
     */
    static final String PLAYLIST_FILE = "Audio538173_playlist";
    /**
     * The cache file opened on the bound AudioCacheService as soon as the connection comes up.
     */
    static final String CACHE_FILE = "Audio538173_audio_cache";
    /** The setting (default shared preferences) that overrides the base URL of the resources. */
    static final String BASE_URL_SETTING = "Audio538173_base_url";
    /**
     * How long the info request may run before InfoTimeout shows the dialog with only the item's
     * own title and description.
     */
    private static final long INFO_TIMEOUT_MILLIS = 10000;
    /**
     * The status line is redrawn once a second, and only while the screen is resumed.
     */
    private static final long STATUS_INTERVAL_MILLIS = 1000;

    /**
     * Set by ItemTrackListener for failure codes -3 and -1, and cleared on each new tap; while
     * non-null it replaces the playing title on the status line.
     */
    String trackLoadError;
    /**
     * The info fields are written by ItemInfoCallback or InfoTimeout and then joined by
     * fillInfoText() into infoText.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoExtra;
    String infoDescription;
    /**
     * Set true whenever infoText changes; the kept info dialog's show listener reloads its message
     * and clears the flag.
     */
    boolean refreshInfoDialog;
    /**
     * Starts empty because dialog 2's builder reads it when the dialog is first created.
     */
    private String infoText = "";
    /**
     * The title of the last track handed to AudioService, shown when there is no error.
     */
    private String nowPlaying = "";

    /**
     * Created on the main thread with the activity; it runs the status updater, the info timeout
     * and the unavailable toast.
     */
    private final Handler handler = new Handler();
    /**
     * The pending InfoTimeout, kept so stopInfoTimer() can remove it when the callback arrives
     * first or the screen is destroyed.
     */
    private Runnable infoTimer;
    /**
     * The outstanding info load; dropInfoRequest() cancels it after a result, after a timeout or
     * in onDestroy.
     */
    private TrackLoader.InfoRequest infoRequest;
    /**
     * Null until the service connects and again after it disconnects; download and delete do
     * nothing in those gaps.
     */
    private AudioCacheService audioCache;
    private ArrayAdapter<String> trackAdapter;
    private TextView statusView;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs after the playlist manager broadcasts that expansion finished, and replaces the
            // list with the expanded tracks.
            showTracks();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Only a ServiceBinder is taken, and its service is cast to AudioCacheService.
            if (binder instanceof ServiceBinder) {
                audioCache = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
                audioCache.openCache(CACHE_FILE, false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCache = null;
        }
    };

    /** Shows the last track's error, or what plays. */
    private final Runnable statusUpdater = new Runnable() {
        @Override
        public void run() {
            statusView.setText(trackLoadError != null ? trackLoadError : nowPlaying);
            // Reposts itself, so only the removal in onPause ends the loop.
            handler.postDelayed(this, STATUS_INTERVAL_MILLIS);
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio538173_activity_title);
        statusView = (TextView) findViewById(R.id.audio_status);
        ListView trackList = (ListView) findViewById(R.id.track_list);
        // Holds titles only; a list position maps back to the playlist's tracks through track().
        trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        trackList.setAdapter(trackAdapter);
        trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                loadTrack(track(position));
            }
        });
        // A long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(trackList);
        IntentFilter filter = new IntentFilter(Audio538173_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the services start, so an early expansion broadcast is not missed; it
        // is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // BIND_AUTO_CREATE creates the cache service if needed; the connection callbacks then set
        // audioCache.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // A null current playlist means none has been built yet in this process; a recreated
        // screen reuses the existing one and starts no services.
        if (Audio538173_PlaylistManager.getCurrentPlaylist() == null) {
            PlaylistExpander base = new PlaylistExpander(getString(R.string.Audio538173_playlist_id),
                    getString(R.string.Audio538173_playlist_name));
            // A base URL saved under BASE_URL_SETTING overrides the one in resources.
            base.baseUrl = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(BASE_URL_SETTING, getString(R.string.Audio538173_base_url));
            // Set synchronously, so that showTracks() below and track() already have a playlist
            // before the services finish.
            Audio538173_PlaylistManager.setCurrentPlaylist(base.build());
            Intent load = Audio538173_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
            startService(load);
            // Copies the load intent's component and extras, switches the action to expand, turns
            // saving on and adds the resource arrays of files, titles, descriptions and track
            // types.
            startService(new Intent(load)
                    .setAction(Audio538173_PlaylistManager.ACTION_EXPAND)
                    .putExtra(Audio538173_PlaylistManager.EXTRA_SAVING, true)
                    .putExtra(Audio538173_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio538173_files)
                    .putExtra(Audio538173_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio538173_titles)
                    .putExtra(Audio538173_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio538173_descriptions)
                    .putExtra(Audio538173_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio538173_track_types));
        }
        // Shows whatever tracks the playlist holds now; the expansion broadcast refreshes the list
        // later.
        showTracks();
    }

    @Override
    public void onDestroy() {
        // The pending timeout is removed and the info request cancelled before the receiver and
        // the service binding are released.
        stopInfoTimer();
        dropInfoRequest();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting rather than running directly starts the once-a-second loop just after resume.
        handler.post(statusUpdater);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(statusUpdater);
        super.onPause();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Ids 1, 2 and 3 are the ones matched in onContextItemSelected.
        menu.add(0, 1, 0, R.string.track_info);
        menu.add(0, 2, 0, R.string.download);
        menu.add(0, 3, 0, R.string.delete_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu position indexes the playlist's tracks, because showTracks() adds titles in the
        // same order.
        AudioItem item = track(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        switch (menuItem.getItemId()) {
            case 1:
                showTrackInfo(item);
                return true;
            case 2:
                if (audioCache != null) {
                    // Downloads and deletions are keyed by trackUrl(), and both are skipped while
                    // the cache service is not bound.
                    audioCache.startDownload(trackUrl(item));
                }
                return true;
            case 3:
                if (audioCache != null) {
                    audioCache.deleteItem(trackUrl(item));
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 holds the info text; dialog 3 is the progress dialog shown while the info
        // loads.
        switch (id) {
            case 2:
                // Built with the infoText present at first creation; later text reaches it through
                // the show listener.
                final AlertDialog info = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                        .setMessage(infoText).setPositiveButton(android.R.string.ok, null).create();
                // The dialog is kept between showings; each showing takes up the latest fields.
                info.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        if (refreshInfoDialog) {
                            info.setMessage(infoText);
                            refreshInfoDialog = false;
                        }
                    }
                });
                return info;
            case 3:
                // Each info outcome removes this dialog rather than dismissing it, so the next
                // request builds a fresh one.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.loading_track_info));
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    private AudioItem track(int position) {
        // Throws if there is no playlist or the position is out of range.
        return Audio538173_PlaylistManager.getCurrentPlaylist().tracks.get(position);
    }

    /** The url the cache keeps the track under, as TrackLoader asks for it. */
    private String trackUrl(AudioItem item) {
        // Plain concatenation with no separator added: base "b/" and file "a.mp3" give "b/a.mp3".
        return Audio538173_PlaylistManager.getCurrentPlaylist().baseUrl + item.file;
    }

    private TrackLoader trackLoader() {
        // A new loader on each call picks up the current audioCache, which is still null before
        // the service binds.
        return new TrackLoader(this, Audio538173_PlaylistManager.getCurrentPlaylist(), audioCache);
    }

    private void showTracks() {
        // Clearing first keeps the list from doubling when the broadcast arrives after onCreate
        // has already filled it.
        trackAdapter.clear();
        for (AudioItem item : Audio538173_PlaylistManager.getCurrentPlaylist().tracks) {
            trackAdapter.add(item.title);
        }
    }

    private void loadTrack(AudioItem item) {
        // Clears the last error so the status line can return to the playing title.
        trackLoadError = null;
        trackLoader().load(item, new ItemTrackListener(this, item));
    }

    private void playTrack(AudioItem item, TrackInfo trackInfo) {
        nowPlaying = item.title;
        // nowPlaying is set before the start request, so the next status tick names this track.
        AudioService.play(this, trackInfo);
    }

    private void showTrackInfo(AudioItem item) {
        // Shown first so that every outcome below can remove it.
        showDialog(3);
        infoRequest = trackLoader().loadInfo(item, new ItemInfoCallback(this, item));
        // A null request means no info can be fetched: the toast runs on the next handler pass and
        // no timeout is set.
        if (infoRequest == null) {
            handler.post(new InfoUnavailable(this));
            return;
        }
        infoTimer = new InfoTimeout(this, item);
        // Whichever of the callback and this timeout comes first stops the other, through
        // stopInfoTimer() and dropInfoRequest().
        handler.postDelayed(infoTimer, INFO_TIMEOUT_MILLIS);
    }

    private void fillInfoText() {
        // The format resource receives title, artist, album, genre and description in that order;
        // infoExtra is appended after formatting.
        infoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre,
                infoDescription) + infoExtra;
    }

    private void stopInfoTimer() {
        if (infoTimer != null) {
            handler.removeCallbacks(infoTimer);
            // Nulling the field makes further calls do nothing.
            infoTimer = null;
        }
    }

    private void dropInfoRequest() {
        if (infoRequest != null) {
            infoRequest.cancel();
            // Nulling the field makes a second call skip cancel().
            infoRequest = null;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio538173_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // A fixed type label returned to the base class.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Empty, so NavigationHelper resolves no parent and Up falls through to the platform.
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // False hides the Up arrow in the base onCreate.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The base onCreate calls this before this class's onCreate looks up its views, so
        // findViewById finds audio_main's views.
        setContentView(R.layout.audio_main);
    }

    /**
     * Listener bound to one item. A successful load is passed to the owner together with that
     * item.
     */
    private static final class ItemTrackListener implements TrackLoader.TrackLoadListener {
        /**
         * The owner is held explicitly, and the item is fixed at the tap that created the
         * listener.
         */
        final Audio538173 owner;
        final AudioItem item;

        ItemTrackListener(Audio538173 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackLoaded(TrackInfo trackInfo) {
            // Plays the item this listener was made for, even if another track was tapped in the
            // meantime.
            owner.playTrack(item, trackInfo);
        }

        @Override
        public final void onTrackLoadFailed(String message, int code) {
            // Only codes -3 and -1 store the message on the owner. Any other failure code is
            // ignored.
            if (code != -3 && code != -1) {
                return;
            }

            // The message appears on the next status tick in place of the title.
            owner.trackLoadError = message;
        }
    }

    /**
     * Fills the owner's info fields for one item, then shows dialog 2 after removing dialog 3.
     */
    private static final class ItemInfoCallback implements PlaylistCallback {
        final Audio538173 owner;
        final AudioItem item;

        ItemInfoCallback(Audio538173 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onPlaylistInfo(PlaylistInfo info) {
            // The progress dialog and the timeout go first, so the timeout cannot fill the fields
            // a second time.
            owner.removeDialog(3);
            owner.stopInfoTimer();
            owner.infoTitle = item.title;
            // A null info gives empty strings, not nulls. Title and description always come from
            // the item.
            if (info != null) {
                owner.infoArtist = info.artist;
                owner.infoAlbum = info.album;
                owner.infoGenre = info.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }

            owner.infoExtra = "";
            owner.infoDescription = item.description;
            owner.fillInfoText();
            // Set before showDialog(2) so the flag is already in place when the dialog is shown.
            owner.refreshInfoDialog = true;
            // The request has delivered its result, so it is cancelled and forgotten before the
            // dialog opens.
            owner.dropInfoRequest();
            owner.showDialog(2);
        }
    }

    /**
     * Gives the same info fields as ItemInfoCallback receiving null info. Here every field except
     * title and description is empty.
     */
    private static final class InfoTimeout implements Runnable {
        final Audio538173 owner;
        final AudioItem item;

        InfoTimeout(Audio538173 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.stopInfoTimer();
            // Cancels the request still pending at the timeout, so it is not left running.
            owner.dropInfoRequest();
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
            owner.infoExtra = "";
            owner.infoDescription = item.description;
            owner.fillInfoText();
            owner.refreshInfoDialog = true;
            // refreshInfoDialog is already true here, so the kept dialog takes up this text.
            owner.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast.
     */
    private static final class InfoUnavailable implements Runnable {
        final Audio538173 owner;

        InfoUnavailable(Audio538173 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            // Only the progress dialog goes; the info fields and dialog 2 stay as they were.
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
