/*
 * Downloads one URL per queued intent into a file or directory on the IntentService worker thread,
 * handing the transfer to DownloadUtils.download with an inner listener that reports progress and
 * is polled for cancellation. Each stage (downloading, progress, downloaded, cancelled, error)
 * goes out as a local broadcast carrying the request's extras plus FROM_URI and the stage's own
 * data. CANCEL intents are acted on in onStartCommand on the main thread while a download may be
 * running, so the two threads share the volatile cancelled, sourceUri and timestamp fields and the
 * current listener. onCreate must set broadcastManager before any notify method runs.
 */
package com.tornetro.songs.chifayarab;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    LocalBroadcastManager broadcastManager;
    /**
     * Set to true by a matching cancel request or by onDestroy, and read on the worker thread once
     * downloadFile returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download the worker is handling, written at the start of onHandleIntent and
     * matched against FROM_URI in cancel requests.
     */
    private volatile String sourceUri;
    /**
     * TIMESTAMP extra of the current request, 0 when the request has none; used to ignore cancel
     * requests older than this download.
     */
    private volatile long timestamp;
    /**
     * Listener of the latest download, kept so onStartCommand and onDestroy can raise its own
     * cancelled flag.
     */
    DownloadListener listener;

    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * One instance per download; onProgress returns its cancelled flag to DownloadUtils on every
     * call, and once the flag is set it stops sending progress broadcasts.
     */
    private final class DownloadListener implements DownloadUtils.ProgressListener
    {
        private String sourceUri;
        private Intent intent;
        volatile boolean cancelled;

        DownloadListener(String sourceUri, Intent intent)
        {
            this.sourceUri = sourceUri;
            this.intent = intent;
        }

        /**
         * Stays 0 until DownloadUtils calls setTotalBytes, so early progress broadcasts may report
         * a total of 0.
         */
        private long totalBytes;

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled) {
                FileDownloader.this.notifyProgress(sourceUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final int getChunkSize()
        {
            // Chunk size is 5% of the total with a floor of 2097152 bytes: 100000000 bytes gives
            // 5000000, while 10000000 bytes or an unknown total of 0 gives 2097152.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }
    }

    /**
     * Returns the target file after a download or, when overWrite is false, an existing file
     * untouched; returns null for null arguments or after an IOException, which is reported
     * through notifyError first.
     */
    private File downloadFile(String sourceUri, String filePath, String acceptMimeType, Collection<String> unacceptableMimeTypes, boolean overWrite, Intent intent)
    {
        if (sourceUri == null || filePath == null) {
            return null;
        }
        File downloadFile = new File(filePath);
        // For a directory target, a file name guessed from the source URL is appended and the file
        // is placed inside it.
        if (downloadFile.isDirectory()) {
            String guessFileName = URLUtil.guessFileName(sourceUri, null, null);
            if (guessFileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            downloadFile = new File(downloadFile, guessFileName);
        }
        // An existing file is returned without downloading and without a DOWNLOADING broadcast;
        // onHandleIntent then announces it as downloaded.
        if (!overWrite && downloadFile.exists()) {
            return downloadFile;
        }

        WifiManager.WifiLock wifiLock;
        // Keep wifi awake while downloading
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String downloadingFilePath = downloadFile.getAbsolutePath();
            notifyDownloading(sourceUri, downloadingFilePath, intent);
            // Stored in the field before the transfer starts so that a cancel arriving
            // mid-download can reach it; the listener gets a copy of the request intent.
            listener = new DownloadListener(sourceUri, new Intent(intent));
            // Unless an IOException is thrown, the file is returned even if the transfer stopped
            // early; onHandleIntent checks cancelled before announcing it.
            DownloadUtils.download(sourceUri, downloadFile, acceptMimeType, unacceptableMimeTypes, listener);
            return downloadFile;
        }
        catch (IOException e) {
            e.printStackTrace();
            notifyError(sourceUri, e.getMessage(), intent);
        }
        finally {
            // Runs on every path, including the IOException path and a successful return.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Raising both flags makes the running transfer see cancellation at its next progress
        // callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // cancelling is handled in onStartCommand
        if ("com.tornetro.songs.chifayarab.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Written before the download so that onStartCommand can compare cancel requests against
        // this URI and timestamp.
        sourceUri = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.tornetro.songs.chifayarab.extra.TIMESTAMP", 0);
        String filePath = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.TO_PATH");
        String acceptMimeType = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.tornetro.songs.chifayarab.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the request does not say otherwise.
        boolean overWrite = intent.getBooleanExtra("com.tornetro.songs.chifayarab.extra.OVERWRITE", true);

        if (sourceUri == null || filePath == null) {
            notifyError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(sourceUri, filePath, acceptMimeType, unacceptableMimeTypes, overWrite, intent);
        // Cancellation is checked before success, so a cancelled download is never reported as
        // downloaded; if onStartCommand already broadcast CANCELLED, receivers get a second
        // CANCELLED here.
        if (cancelled) {
            notifyCancelled(sourceUri, intent);
            return;
        }
        // A null result here means the error has already been broadcast inside downloadFile.
        if (downloadedFile != null) {
            notifyDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (action != null && action.equals("com.tornetro.songs.chifayarab.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.tornetro.songs.chifayarab.extra.FROM_URI");
                long ts = intent.getLongExtra("com.tornetro.songs.chifayarab.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored
                boolean doCancel = true;
                // The stale check only applies when both timestamps are set: a cancel with ts 1000
                // against a download with timestamp 2000 is ignored, while a zero on either side
                // lets it through.
                if (ts != 0 && timestamp != 0 && ts < timestamp) {
                    doCancel = false;
                }
                // A cancel without FROM_URI stops whatever is running and skips the timestamp
                // check; otherwise FROM_URI must be non-empty, equal the current sourceUri and not
                // be stale.
                if (fromUri == null || (fromUri.length() > 0 &&
                        fromUri.equals(sourceUri) && doCancel)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    notifyCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent then returns on
        // it without doing anything.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every notify method builds its broadcast the same way: it copies the request's extras first,
     * then puts FROM_URI and the stage's own extras, so these replace any values already in the
     * request under the same keys.
     */
    private void notifyDownloading(String sourceUri, String filePath, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.tornetro.songs.chifayarab.FileDownloader.broadcast.DOWNLOADING");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", sourceUri);
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void notifyDownloaded(String sourceUri, String filePath, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.tornetro.songs.chifayarab.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", sourceUri);
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void notifyProgress(String sourceUri, long progressBytes, long totalBytes, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.tornetro.songs.chifayarab.FileDownloader.broadcast.PROGRESS");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", sourceUri);
        // Sent once per progress callback with byte counts from DownloadUtils; the total is
        // whatever setTotalBytes last stored.
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.PROGRESS_BYTES", progressBytes);
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void notifyCancelled(String sourceUri, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.tornetro.songs.chifayarab.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", sourceUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void notifyError(String sourceUri, String message, Intent intent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.tornetro.songs.chifayarab.FileDownloader.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        if (intent != null) {
            localIntent.putExtras(intent.getExtras());
        }
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.FROM_URI", sourceUri);
        // The message may be null when the IOException carries none.
        localIntent.putExtra("com.tornetro.songs.chifayarab.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(localIntent);
    }
}
