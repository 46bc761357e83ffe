/*
 * Robolectric tests of the audio cache service. Before each test, start creates a LoopbackServer
 * and a service through host; after each test, stop destroys the service and closes the server.
 * Tests send intents whose actions begin with A + "action." and check the broadcasts collected in
 * got, the files in audio_cache, the service's cache answers and its foreground state. Instead of
 * sleeping, tests wait with host.await until a condition holds.
 */
package com.tornetro.songs.chifayarab;

import static com.tornetro.songs.chifayarab.FileDownloaderTest.X;
import static com.tornetro.songs.chifayarab.FileDownloaderTest.listen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * P is the package prefix; A, built from it, prefixes the action and broadcast names used
     * below.
     */
    static final String P = "com.tornetro.songs.chifayarab.", A = P + "AudioCache.";
    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    /**
     * got collects the broadcasts named here under A + "broadcast."; all and first pick them out
     * by name, in the order received.
     */
    final List<Intent> got = listen(A + "broadcast.", "STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED");
    LoopbackServer server;
    AudioCacheService s;

    @Before
    public void start() throws IOException {
        server = new LoopbackServer();
        // Started through host before each test; savedCacheIsLoadedByANewInstance replaces it with
        // a fresh instance, which stop then destroys.
        s = host.service(new Intent(app, AudioCacheService.class));
    }

    @After
    public void stop() {
        s.onDestroy();
        server.close();
    }

    private List<Intent> all(String name) {
        return got.stream().filter(i -> i.getAction().equals(A + "broadcast." + name)).collect(Collectors.toList());
    }

    private Intent first(String name) {
        List<Intent> all = all(name);
        // Null until a broadcast of that name has arrived, which is what the await conditions poll
        // for.
        return all.isEmpty() ? null : all.get(0);
    }

    private Intent act(String action, String url) {
        // Both DOWNLOAD and DELETE take the url in the extra X + "FROM_URI".
        return new Intent(app, AudioCacheService.class).setAction(A + "action." + action).putExtra(X + "FROM_URI", url);
    }

    private String track(String path) {
        // The body is the path's own bytes, so a downloaded file can be compared against them;
        // audio/mpeg is a type the service accepts, unlike the text/html refused in
        // aRefusedDownloadTellsWhyForItsUrl.
        server.put(path, "audio/mpeg", path.getBytes());
        return server.url(path);
    }

    /** Downloads through the DOWNLOAD action and returns the file's path. */
    private String download(String url) {
        app.startService(act("DOWNLOAD", url));
        // Waits for the first DOWNLOADED in got, so after got.clear it waits for the next one.
        host.await("DOWNLOADED", () -> first("DOWNLOADED") != null);
        return first("DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadFetchesIntoTheCacheFolderOnce() throws Exception {
        String url = track("/a.mp3");
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // AUTOPLAY with AUTOPLAY_INTENT asks for the pending intent to be sent when the file is
        // ready; the count of "play" broadcasts below expects exactly one.
        app.startService(act("DOWNLOAD", url).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
        host.await("DOWNLOADED", () -> first("DOWNLOADED") != null);
        // One download must send exactly these three statuses, in this order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"),
                all("STATUS_CHANGE").stream().map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList()));
        assertEquals(url, first("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        File file = new File(first("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals("/a.mp3".getBytes(), Files.readAllBytes(file.toPath()));
        // Once the download ends, the service must leave the foreground and no notification may
        // remain.
        assertTrue(shadowOf(s).isForegroundStopped());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());

        // A second DOWNLOAD of the same url must not fetch again: it answers ALREADY_IN_CACHE with
        // the same path, and the server counts only one request.
        app.startService(act("DOWNLOAD", url));
        host.await("ALREADY_IN_CACHE", () -> first("ALREADY_IN_CACHE") != null);
        assertEquals(file.getPath(), first("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertEquals(1, (int) server.requests.get("/a.mp3"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientSeesTheDownloadThenDeleteRemovesIt() {
        String url = track("/b.mp3");
        String path = download(url);
        host.bind(AudioCacheService.class);
        AudioCacheService[] api = {null};
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder holding the service object itself; the cast is
                // unchecked, hence the suppression.
                api[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.await("bound", () -> api[0] != null);
        assertTrue(api[0].isCached(url));
        assertEquals(path, api[0].getItemPath(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, api[0].getItem(url).status);

        online(false); // a delete needs no network
        // Deleting a url that was never cached must send neither DELETED nor ERROR; only the one
        // DELETED for url is expected.
        app.startService(act("DELETE", server.url("/never.mp3")));
        app.startService(act("DELETE", url));
        host.await("DELETED", () -> first("DELETED") != null);
        assertEquals(path, first("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(api[0].isCached(url));
        assertFalse(api[0].isLoaded(server.url("/never.mp3")));
        assertEquals(1, all("DELETED").size());
        assertNull(first("ERROR"));
    }

    @Test
    public void savedCacheIsLoadedByANewInstance() {
        // Opening a cache file that does not exist yet is expected to broadcast ERROR, yet the
        // cache stays usable, because the download afterwards is saved into it.
        s.openCache("saved.cache", false);
        host.await("ERROR for the file not there yet", () -> first("ERROR") != null);
        String url = track("/c.mp3");
        String path = download(url);
        host.await("SAVED once the download ends", () -> first("SAVED") != null);
        String queued = server.url("/queued.mp3");
        // A url marked QUEUED is saved as known but not cached, which the reload checks with
        // isLoaded and isCached.
        s.setItemStatus(queued, CacheItem.CacheStatus.QUEUED);
        app.startService(new Intent(app, AudioCacheService.class).setAction(A + "action.SAVE_CACHE"));
        host.await("SAVED again", () -> all("SAVED").size() == 2);

        s.onDestroy();
        AudioCacheService.registerCache("saved.cache", null); // as in a new process
        // Built without host; stop still destroys this instance after the test.
        s = Robolectric.buildService(AudioCacheService.class).create().get();
        s.openCache("saved.cache", false);
        host.await("LOADED", () -> first("LOADED") != null);
        assertTrue(s.isCached(url));
        assertEquals(path, s.getItemPath(url));
        assertTrue(s.isLoaded(queued));
        assertFalse(s.isCached(queued));
    }

    /**
     * Sets the shadow ConnectivityManager's active network to a connected Wi-Fi network, or to
     * none so that the service sees no network.
     */
    private void online(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void downloadThatQueuesNothingLeavesNoForegroundAndTheNextDownloadIsSaved() {
        s.openCache("refused.cache", false);
        String url = track("/e.mp3");
        download(url);
        host.await("SAVED", () -> first("SAVED") != null);
        app.startService(act("DOWNLOAD", url));
        host.await("ALREADY_IN_CACHE", () -> first("ALREADY_IN_CACHE") != null);
        online(false);
        // Offline, a download of a new url queues nothing and returns false; the service must
        // still be out of the foreground, and the next download must still be saved.
        assertFalse(s.download(server.url("/f.mp3"), false, false, null));
        assertTrue(shadowOf(s).isForegroundStopped());

        online(true);
        // Clearing got lets first, and with it download, see only the broadcasts of the next
        // download.
        got.clear();
        download(track("/f.mp3"));
        host.await("SAVED after the next download", () -> first("SAVED") != null);
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void aRefusedDownloadTellsWhyForItsUrl() {
        server.put("/page", "text/html", "<html></html>".getBytes());
        app.startService(act("DOWNLOAD", server.url("/page")));
        host.await("ERROR", () -> first("ERROR") != null);
        // The message must name the refused content type, and the FILE extra must name the url.
        assertTrue(first("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(server.url("/page"), first("ERROR").getStringExtra(X + "FILE"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        String url = track("/d.mp3");
        s.openCache("first.cache", false);
        app.startService(act("DOWNLOAD", url));
        // The queued start runs while first.cache is open; switching to second.cache afterwards
        // must not change where that download is recorded.
        host.runStartedServices(); // the download runs, tagged with first.cache
        s.openCache("second.cache", false);
        String path = download(url);
        // The download is expected in first.cache on disk, not in the map that is open now.
        AudioCacheMap recorded = AudioCacheMap.read(app, "first.cache");
        assertTrue(recorded.isCached(url));
        assertEquals(path, recorded.getPath(url));
        assertFalse(s.isLoaded(url));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIn() throws IOException {
        s.openCache("open.cache", false);
        // Here u1 is flagged with no path and u2 is only queued; other.cache has paths for all
        // three urls and flags only u2.
        s.setItemFlag("u1", true);
        s.setItemStatus("u2", CacheItem.CacheStatus.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("u1", "/other/u1");
        other.setPath("u2", "/other/u2");
        other.setFlag("u2", true);
        other.setPath("u3", "/other/u3");
        other.write(app, "other.cache");
        // AudioCacheLoader with MERGE_AND_DELETE folds other.cache into the open cache and removes
        // the file; the await waits for both.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "other.cache").putExtra(X + "MERGE_AND_DELETE", true));
        host.await("merged and deleted", () -> first("LOADED") != null && !app.getFileStreamPath("other.cache").exists());
        // for a url in both maps the downloaded entry wins
        assertTrue(s.isCached("u1"));
        // u1 keeps its empty path because it was already flagged here; u2, flagged only in other,
        // takes other's path; u3 is new and is taken as it is.
        assertEquals("", s.getItemPath("u1"));
        assertTrue(s.isCached("u2"));
        assertEquals("/other/u2", s.getItemPath("u2"));
        assertEquals("/other/u3", s.getItemPath("u3"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "other.cache"));
    }

    private int fetchesStarted() {
        int n = 0;
        while (shadowOf(app).getNextStartedService() != null) n++;
        return n;
    }

    private void downloaded(String url) {
        // Imitates the downloader's DOWNLOADED broadcast for url with an empty cache file name,
        // then idles the main looper so the service handles it before the next assertion.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(X + "FROM_URI", url).putExtra(X + "AUDIO_CACHE_FILENAME", ""));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foregroundLastsWhileAnyPendingDownloadRuns() {
        String a = server.url("/a"), b = server.url("/b");
        // Asking for a twice and b once starts two fetches, because a pending download is counted
        // once.
        assertTrue(s.download(a, false, false, null));
        assertTrue(s.download(a, false, false, null)); // pending: not fetched twice
        assertTrue(s.download(b, false, false, null));
        assertEquals(2, fetchesStarted());
        downloaded(a);
        // The foreground lasts while b is pending and ends when the count of pending downloads
        // reaches zero.
        assertFalse(shadowOf(s).isForegroundStopped());
        downloaded(b);
        assertTrue(shadowOf(s).isForegroundStopped());
        downloaded(a); // one end too many leaves the count at zero
        s.download(server.url("/c"), false, false, null);
        s.download(server.url("/d"), false, false, null);
        downloaded(server.url("/c"));
        // With c and d pending and c ended, d keeps the service in the foreground. This holds only
        // if the extra end left the count at zero: had it fallen to -1, ending c would bring it
        // back to zero and stop the foreground.
        assertFalse(shadowOf(s).isForegroundStopped());
    }
}
