/*
 * Drives the audio screen the way a user would, under Robolectric. setUp serves two of the three
 * track files from a local HTTP server and points the base URL preference at it. It also clears
 * the in-memory playlist and binds the cache service. Each test then calls open(), which builds
 * the activity and waits until the list is saved. Helpers stand in for the user: tap clicks a row,
 * and longPressChoose hands a context-menu choice straight to the activity. awaitPlaying and
 * infoDialogText wait for what the screen produces and read it, using the MediaPlayer creation
 * hook that keeps the latest player in a field.
 */
package com.tornetro.songs.chifayarab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

/** The audio player screen as a user runs it, against tracks on a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Body served for every present track; the download test compares the cached file with it byte
     * for byte.
     */
    private static final byte[] SONG = "ID3 a song's bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private LoopbackServer server;
    /**
     * Set by open() and destroyed in tearDown; it stays null in a test that never opens the audio
     * screen.
     */
    private ActivityController<Audio538173> controller;
    /**
     * The most recently created MediaPlayer, filled in by the create listener set in setUp.
     */
    private MediaPlayer player;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer().put("/audio/track1.mp3", "audio/mpeg", SONG)
                .put("/audio/track2.mp3", "audio/mpeg", SONG); // track3.mp3 is missing
        // Track URLs are built from this base, so row 0 maps to /audio/track1.mp3 on the server
        // and row 2 to the missing track3.mp3.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Audio538173.BASE_URL_SETTING, server.url("/audio/")).commit();
        Audio538173_PlaylistManager.setCurrentPlaylist(null); // a new process
        AudioCacheService.registerCache(Audio538173.CACHE_FILE, null);
        // Every data source reports a 1000 ms duration and no preparation delay, so a player can
        // reach STARTED without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Lets the tests reach players that the activity creates itself; each new one replaces the
        // last.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        host.destroyAll();
        server.close();
    }

    private Audio538173 open() {
        // setup() runs create, start and resume, so the list view exists before the wait below.
        controller = Robolectric.buildActivity(Audio538173.class).setup();
        ListView list = controller.get().findViewById(R.id.track_list);
        // Waiting for SAVED as well as three rows means the playlist has been written before any
        // test acts, which the first test checks.
        host.await("the saved track list", () -> list.getCount() == 3
                && Audio538173_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        return controller.get();
    }

    private void tap(int position) {
        ListView list = controller.get().findViewById(R.id.track_list);
        // No row view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);
    }

    private void longPressChoose(int position, int itemId) {
        // A menu item selected this way has no menu info of its own, so this one supplies an
        // AdapterContextMenuInfo whose position tells the activity which row was pressed. In the
        // tests, id 1 asks for track info, 2 downloads and 3 deletes the cached file.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
        controller.get().onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    private void awaitPlaying(String source) {
        // Checks only the newest player, so an earlier player counts only while no later one has
        // been created.
        host.await("playback", () -> player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        // The expected source is the server URL for a streamed track and the cached file's
        // absolute path once it is downloaded.
        assertEquals(DataSource.toDataSource(source), shadowOf(player).getDataSource());
    }

    /** The text of the info dialog once it shows, which the user then closes. */
    private String infoDialogText() {
        // The dialog counts as ready only when the activity's refreshInfoDialog flag is false as
        // well.
        host.await("the info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() && !controller.get().refreshInfoDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Once closed, this dialog no longer shows, so a later call cannot return before a new one
        // appears.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    @Test
    public void opensOnTheTracksOfTheArraysThenLoadsThemSaved() {
        Audio538173 screen = open();
        ListView list = screen.findViewById(R.id.track_list);
        String[] titles = app.getResources().getStringArray(R.array.Audio538173_titles);
        // Each row's text must equal the title at the same index of the titles array.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getItemAtPosition(i));
        }
        // The first open has written the playlist to app storage.
        assertTrue(app.getFileStreamPath(Audio538173.PLAYLIST_FILE).isFile());

        controller.destroy();
        // Clearing the in-memory playlist again makes the second open load the saved file, which
        // the receiver below must catch.
        Audio538173_PlaylistManager.setCurrentPlaylist(null);
        boolean[] loaded = new boolean[1];
        IntentFilter filter = new IntentFilter(
                "com.tornetro.songs.chifayarab.Audio538173.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before reopening, so a loaded broadcast sent during open() is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        }, filter);
        open();
        assertTrue(loaded[0]);
    }

    @Test
    public void tapPlaysTheTrackOrShowsWhyNot() {
        Audio538173 screen = open();
        tap(0);
        awaitPlaying(server.url("/audio/track1.mp3"));

        // Row 2 maps to track3.mp3, which the server does not hold.
        tap(2);
        host.await("the error", () -> screen.trackLoadError != null);
        // Advances the main looper clock by one second, so main-thread work posted with a delay
        // runs before the status text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(app.getString(R.string.track_not_found),
                ((TextView) screen.findViewById(R.id.audio_status)).getText().toString());
    }

    @Test
    public void downloadPlaysFromTheCacheUntilDeleted() throws Exception {
        open();
        String url = server.url("/audio/track2.mp3");
        // Returns the running cache service itself, so the test can ask it what is cached.
        AudioCacheService cache = host.service(new Intent(app, AudioCacheService.class));
        longPressChoose(1, 2);
        host.await("the download", () -> cache.isCached(url));
        // getItemPath gives the place where the cache stored the URL's file.
        File file = new File(cache.getItemPath(url));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));

        tap(1);
        // Playback from the local file rather than the URL shows that the cache took over.
        awaitPlaying(file.getAbsolutePath());

        longPressChoose(1, 3);
        host.await("the deletion", () -> !cache.isCached(url));
        assertFalse(file.exists());
    }

    @Test
    public void trackInfoShowsTheTagsOrEmptyFieldsOrTheReasonItCannot() {
        Audio538173 screen = open();
        String url = server.url("/audio/track1.mp3");
        // Metadata is keyed by URL with empty headers, so only track 1 has tags and track 2 has
        // none.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ensemble Al-Shifa");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_GENRE, "Nasheed");
        String[] descriptions = app.getResources().getStringArray(R.array.Audio538173_descriptions);

        longPressChoose(0, 1);
        // A progress dialog shows at once while the tags are fetched.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The format arguments are title, artist, an untagged field, genre and description, so any
        // tag that is not set comes through as an empty string.
        assertEquals(app.getString(R.string.track_info_text, "Dawn Over the Valley", "Ensemble Al-Shifa",
                "", "Nasheed", descriptions[0]), infoDialogText());

        longPressChoose(1, 1);
        // Track 2 has no tags, so only its title and description are filled in.
        assertEquals(app.getString(R.string.track_info_text, "Healing Rain", "", "", "", descriptions[1]),
                infoDialogText());

        // With no active network, the info request for the third track ends in a toast instead of
        // a dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        longPressChoose(2, 1);
        host.await("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // The failure must leave the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void upFromTheGalleryReturnsToTheAudioScreen() {
        Gallery203557 gallery = Robolectric.buildActivity(Gallery203557.class).setup().get();
        // Home stands for the Up button; handling it returns true and starts the audio activity.
        assertTrue(gallery.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(Audio538173.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }
}
