/*
 * Tests the FileDownloader service by starting it with intents against a local HTTP server and
 * recording the local broadcasts it sends. The field initializer registers a receiver for the five
 * broadcast actions before each test, so got holds every broadcast in arrival order. actions()
 * strips the shared prefix so that sequences compare as short names. The tests cover a chunked
 * download with progress, a folder as target, three failing requests, and a cancel while the
 * transfer is stalled.
 */
package com.tornetro.songs.chifayarab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * X prefixes every extra key and D every action of the downloader; a broadcast's action is D +
     * "broadcast." + its name.
     */
    static final String X = "com.tornetro.songs.chifayarab.extra.", D = "com.tornetro.songs.chifayarab.FileDownloader.";
    final Application app = RuntimeEnvironment.getApplication();
    final Host host = new Host();
    final List<Intent> got = listen(D + "broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
    final File to = new File(app.getFilesDir(), "song.mp3");
    LoopbackServer server;

    /** Collects the local broadcasts of the actions named (prefix + name), in order. */
    static List<Intent> listen(String prefix, String... names) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String name : names) filter.addAction(prefix + name);
        // Only intents that carry the default category match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    @Before
    public void serve() throws IOException {
        server = new LoopbackServer();
    }

    @After
    public void close() {
        server.close();
    }

    private Intent fetch(String path) {
        // FROM_URI is the server's absolute URL for the path, and TO_PATH is the fixed target
        // file.
        return new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", server.url(path)).putExtra(X + "TO_PATH", to.getPath());
    }

    private List<String> actions() {
        // D.length() + 10 skips D and the ten characters of "broadcast.", so D +
        // "broadcast.PROGRESS" becomes "PROGRESS".
        return got.stream().map(i -> i.getAction().substring(D.length() + 10)).collect(Collectors.toList());
    }

    @Test
    public void downloadsTellingProgressEachChunk() throws Exception {
        byte[] body = new byte[5_000_000];
        // A fixed seed makes the five million bytes repeatable, and they are large enough to span
        // several chunks.
        new Random(1).nextBytes(body);
        server.put("/song.mp3", "audio/mpeg", body);
        app.startService(fetch("/song.mp3"));
        host.await("DOWNLOADED", () -> actions().contains("DOWNLOADED"));
        // There are three PROGRESS broadcasts because 5,000,000 bytes hold two full chunks of
        // 2,097,152 bytes and a last one of 805,696.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        // chunks of 2 MiB (5% of the total is less), then the end
        assertEquals(List.of(2097152L, 4194304L, 5000000L), got.subList(1, 4).stream()
                .map(i -> i.getLongExtra(X + "PROGRESS_BYTES", 0)).collect(Collectors.toList()));
        // The last PROGRESS also carries the total, which equals the body length.
        assertEquals(5000000L, got.get(3).getLongExtra(X + "TOTAL_BYTES", 0));
        // DOWNLOADED carries the path the file was written to.
        assertEquals(to.getPath(), got.get(4).getStringExtra(X + "TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void aFolderTargetTakesTheFileNameOfTheUrl() {
        server.put("/tune.mp3", "audio/mpeg", "tune".getBytes());
        // With TO_PATH set to the files directory, the downloader adds the URL's last segment,
        // tune.mp3.
        app.startService(fetch("/tune.mp3").putExtra(X + "TO_PATH", app.getFilesDir().getPath()));
        host.await("DOWNLOADED", () -> actions().contains("DOWNLOADED"));
        assertEquals(new File(app.getFilesDir(), "tune.mp3").getPath(), got.get(got.size() - 1).getStringExtra(X + "TO_PATH"));
    }

    @Test
    public void refusedTypeServerErrorAndMissingPathEndInError() {
        server.put("/page", "text/html; charset=utf-8", "<html></html>".getBytes());
        ArrayList<String> refused = new ArrayList<>(List.of("text/html"));
        // The refused list holds "text/html", which must match the served type even though that
        // type carries a charset parameter.
        app.startService(fetch("/page").putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", refused));
        app.startService(fetch("/absent"));
        // This intent has no TO_PATH, so it fails before any download starts.
        app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", server.url("/page")));
        // Five broadcasts are expected: DOWNLOADING then ERROR for each of the first two intents,
        // and a lone ERROR for the third; the expected order assumes that the intents are handled
        // one at a time, in the order they were started.
        host.await("three errors", () -> got.size() == 5);
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions());
        List<String> messages = got.stream().map(i -> i.getStringExtra(X + "ERROR_MESSAGE")).collect(Collectors.toList());
        // Passing the message as the assertion text shows it if the check fails.
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        // The 404 comes from the server's reply for the absent path.
        assertTrue(messages.get(3), messages.get(3).contains("404"));
        assertEquals(app.getString(R.string.error_invalid_parameters), messages.get(4));
        // None of the three failures leaves a file at the target.
        assertFalse(to.exists());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // 48 << 20 is 48 MiB, or 50,331,648 zero bytes, so the transfer cannot finish before the
        // cancel arrives.
        server.put("/big", "audio/mpeg", new byte[48 << 20]);
        URL url = new URL(server.url("/big"));
        // A client that never reads holds the server's only thread, so the download waits for
        // its first bytes until the cancel has arrived.
        try (Socket hog = new Socket(url.getHost(), url.getPort())) {
            hog.getOutputStream().write("GET /big HTTP/1.1\r\nHost: loopback\r\n\r\n".getBytes());
            // Once the server has logged the hog's request, its thread is busy, and the download's
            // request waits behind it.
            host.await("the server busy", () -> server.requests.containsKey("/big"));
            app.startService(fetch("/big"));
            host.await("DOWNLOADING", () -> actions().contains("DOWNLOADING"));
            // The cancel names the download by FROM_URI, the same URL that the running download
            // fetches.
            app.startService(new Intent(app, FileDownloader.class).setAction(D + "action.CANCEL").putExtra(X + "FROM_URI", url.toString()));
            host.await("CANCELLED", () -> actions().contains("CANCELLED"));
        }
        // the download itself reports CANCELLED (its broadcast carries its TO_PATH)
        host.await("the download's end", () -> got.stream().anyMatch(i -> i.getAction().endsWith("CANCELLED") && i.hasExtra(X + "TO_PATH")));
        // A cancelled download must neither report completion nor leave the target file behind.
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(to.exists());
    }
}
