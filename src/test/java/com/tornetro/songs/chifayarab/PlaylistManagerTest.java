/*
 * Tests the playlist manager by starting its intents as the app does and reading the local
 * broadcasts it sends back. @Before clears the static current playlist and registers a receiver
 * that collects every manager broadcast into a list; send starts intents, lets Host run the main
 * thread and the started services until enough broadcasts have arrived, and reduces the last one
 * to "ACTION STATUS". Helpers build load intents with another action swapped in, a small album
 * playlist, and a one-line description of a playlist so two playlists can be compared as strings.
 * Saved files and the stored status in shared preferences carry state from one intent to the next
 * within a test.
 */
package com.tornetro.songs.chifayarab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.tornetro.songs.chifayarab.Playlist.PlaylistData;
import com.tornetro.songs.chifayarab.Playlist.PlaylistExpander;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/** The playlist manager's jobs, asked for by intent as the app does, answered by local broadcast. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of both actions and broadcasts; a broadcast's action is this followed by "broadcast."
     * and a name.
     */
    private static final String M = "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.";
    private static final String EXTRA = "com.tornetro.songs.chifayarab.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        // The current playlist is static, so it would otherwise carry over from the previous test.
        Audio538173_PlaylistManager.setCurrentPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"}) {
            filter.addAction(M + "broadcast.PLAYLIST_" + name);
        }
        filter.addAction(M + "broadcast.ERROR");
        // An intent filter matches only when it lists every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT); // the broadcasts carry it
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the intents and returns the last of the next count broadcasts, as "ACTION STATUS". */
    private String send(int count, Intent... intents) {
        // Taken before anything is started, so count is relative to the broadcasts already
        // collected: with 2 stored and count 2 it waits for 4 and returns the one at index 3.
        int end = broadcasts.size() + count;
        for (Intent intent : intents) {
            app.startService(intent);
        }
        host.await("broadcasts", () -> broadcasts.size() >= end);
        Intent last = broadcasts.get(end - 1);
        // Skips the prefix plus the 10 characters of "broadcast.", so M +
        // "broadcast.PLAYLIST_SAVED" with no status extra reads "PLAYLIST_SAVED null".
        return last.getAction().substring(M.length() + 10) + " " + last.getStringExtra(EXTRA + "STATUS");
    }

    private Intent intent(String action, String filename) {
        Intent intent = Audio538173_PlaylistManager.createLoadIntent(app, filename);
        // Only the action is replaced; the filename and other extras of the load intent are kept.
        return action == null ? intent : intent.setAction(M + "action." + action);
    }

    private static Playlist album(String... files) {
        PlaylistExpander expander = new PlaylistExpander("album-7", "Songs of the Valley");
        expander.baseUrl = "http://127.0.0.1:9/audio/";
        expander.artworkUrl = "http://127.0.0.1:9/cover.jpg";
        expander.description = "Eleven songs recorded live";
        expander.metadata = "year=2019";
        // The same array serves as files, titles, descriptions and track types, so each track's
        // four fields all equal its file name.
        return expander.expand(files, files, files, files).build();
    }

    private static String describe(Playlist p) {
        // Joins the playlist's fields and then each track's fields with "|", so a prefix match
        // checks the playlist fields while ignoring the tracks.
        StringBuilder s = new StringBuilder(p.playlistId + "|" + p.name + "|" + p.baseUrl + "|"
                + p.artworkUrl + "|" + p.description + "|" + p.metadata);
        for (AudioItem t : p.tracks) {
            s.append("|").append(t.file).append(",").append(t.title).append(",")
                    .append(t.description).append(",").append(t.trackType);
        }
        return s.toString();
    }

    @Test
    public void savedPlaylistIsLoadedBackFresh() {
        Playlist saved = album("a.mp3", "b.mp3");
        Audio538173_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("PLAYLIST_SAVED null", send(1, intent("SAVE", "list.dat")));

        Audio538173_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", send(1, intent(null, "list.dat")));
        // A successful load leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, Audio538173_PlaylistManager.readStatus(app));
        assertEquals(describe(saved), describe(Audio538173_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadWithoutFileOrFilenameFails() {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", send(1, intent(null, "absent.dat")));
        // An empty filename is reported as a loading error, not as a missing file.
        assertEquals("ERROR ERROR_LOADING", send(1, intent(null, "")));
    }

    @Test
    public void expandRebuildsCurrentPlaylistFromArraysAndSavesIt() {
        // With no files the album has no tracks, so every track after expanding comes from the
        // resource arrays.
        Playlist base = album();
        assertTrue(base.tracks.isEmpty());
        Audio538173_PlaylistManager.setCurrentPlaylist(base);
        Intent expand = intent(null, "album.dat").setAction(Audio538173_PlaylistManager.ACTION_EXPAND)
                .putExtra(Audio538173_PlaylistManager.EXTRA_SAVING, true)
                .putExtra(Audio538173_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio538173_files)
                .putExtra(Audio538173_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio538173_titles)
                .putExtra(Audio538173_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
                        R.array.Audio538173_descriptions)
                .putExtra(Audio538173_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
                        R.array.Audio538173_track_types);
        // Expanding with EXTRA_SAVING sends two broadcasts, EXPANDED then SAVED; send returns the
        // second, and the list is new for each test so the first sits at index 0.
        assertEquals("PLAYLIST_SAVED null", send(2, expand));
        assertEquals(M + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());

        Playlist expanded = Audio538173_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.Audio538173_titles);
        assertEquals(titles.length, expanded.tracks.size());
        AudioItem last = expanded.tracks.get(titles.length - 1);
        assertEquals(titles[titles.length - 1], last.title);
        assertEquals("track3.mp3 remote", last.file + " " + last.trackType);
        // the playlist's own fields are those of the playlist before
        assertTrue(describe(expanded).startsWith(describe(base) + "|"));

        Audio538173_PlaylistManager.setCurrentPlaylist(null);
        // Loading album.dat back shows that the save wrote the expanded playlist under the
        // intent's filename.
        assertEquals("PLAYLIST_LOADED null", send(1, intent(null, "album.dat")));
        assertEquals(describe(expanded), describe(Audio538173_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void expandFailsWithoutPlaylistAndExpanderStopsWhenCancelled() {
        // @Before left no current playlist, so there is nothing to expand.
        assertEquals("ERROR ERROR_EXPANDING",
                send(1, intent(null, "x").setAction(Audio538173_PlaylistManager.ACTION_EXPAND)));

        String[] one = {"a.mp3"};
        PlaylistExpander expander = new PlaylistExpander("id", "name");
        expander.cancel();
        assertNull(expander.expand(one, one, one, one).build());
        // A track-types array shorter than the others also makes build return null.
        assertNull(new PlaylistExpander("id", "name").expand(one, one, one, new String[0]).build());
    }

    @Test
    public void cancelStopsRunningLoad() throws Exception {
        Audio538173_PlaylistManager.setCurrentPlaylist(album("a.mp3"));
        send(1, intent("SAVE", "list.dat"));
        // Load and cancel are started together and delivered in one pass; the one broadcast
        // awaited is the load's cancellation error.
        assertEquals("ERROR CANCELLED_LOADING",
                send(1, intent(null, "list.dat"), intent("CANCEL", "list.dat")));

        PlaylistData data = new PlaylistData();
        // With the state already CANCELLED, load returns without reading any track.
        data.persistState = PlaylistData.PersistState.CANCELLED;
        data.load(app, "list.dat");
        assertTrue(data.isCancelled() && data.tracks.isEmpty());
    }

    @Test
    public void oldOrFutureFileIsStale() throws Exception {
        Audio538173_PlaylistManager.setCurrentPlaylist(album("a.mp3"));
        send(1, intent("SAVE", "list.dat"));
        long hour = 3600 * 1000;
        // One hour old loads; 25 hours is past the one-day default and a time one hour ahead is
        // rejected too, both as STALE.
        for (long age : new long[] {hour, 25 * hour, -hour}) {
            // the file starts with the time it was written
            try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("list.dat"), "rw")) {
                // Overwrites only the first 8 bytes, the stored time, leaving the saved playlist
                // after it intact.
                file.writeLong(System.currentTimeMillis() - age);
            }
            Intent load = intent(null, "list.dat");
            load.removeExtra(EXTRA + "MAX_AGE_MILLISECS"); // the default: one day
            assertEquals(age == hour ? "PLAYLIST_LOADED null" : "PLAYLIST_NOT_LOADED STALE",
                    send(1, load));
        }
    }

    @Test
    public void saveFailsWithoutPlaylistOrWritableFile() {
        // No current playlist is set, so there is nothing to save.
        assertEquals("ERROR ERROR_SAVING", send(1, intent("SAVE", "list.dat")));
        Audio538173_PlaylistManager.setCurrentPlaylist(album("a.mp3"));
        // A directory at the file's path makes writing it fail; mkdirs must return true, or the
        // file was already there.
        assertTrue(app.getFileStreamPath("list.dat").mkdirs());
        assertEquals("ERROR ERROR_SAVING", send(1, intent("SAVE", "list.dat")));
    }

    @Test
    public void statusQueriesReportStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, Audio538173_PlaylistManager.readStatus(app));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // The status lives in preferences named after M without its final dot, under the key
            // "STATUS" as the enum constant's name; mode 0 is private.
            app.getSharedPreferences(M.substring(0, M.length() - 1), 0).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status, Audio538173_PlaylistManager.readStatus(app));
            String name = status.name();
            // Each query is checked against every status: the loading query holds only for LOADING
            // and EXPANDING, the saving query only for SAVING and EXPANDING, and isExpanding only
            // for EXPANDING.
            assertEquals(name.equals("LOADING") || name.equals("EXPANDING"),
                    Audio538173_PlaylistManager.isLoadingOrExpanding(app));
            assertEquals(name.equals("SAVING") || name.equals("EXPANDING"),
                    Audio538173_PlaylistManager.isSavingOrExpanding(app));
            assertEquals(name.equals("EXPANDING"),
                    Audio538173_PlaylistManager.isExpanding(app));
        }
    }
}
