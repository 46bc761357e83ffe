package com.tornetro.songs.chifayarab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads over HTTP into a file, telling a listener how far it has come.
 */
final class DownloadUtils {

    interface ProgressListener {
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        int getChunkSize();
    }

    private DownloadUtils() {
    }

    /**
     * Downloads uri into to. A content type listed in unacceptableMimeTypes, an HTTP error or a
     * broken transfer throws an IOException. The listener hears of each chunk and of the end;
     * when it answers true the download stops. The file is removed unless it is complete.
     */
    static void download(String uri, File to, String acceptMimeType, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        if (acceptMimeType != null) connection.setRequestProperty("Accept", acceptMimeType);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + uri);
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Content type " + mimeType + " is not accepted for " + uri);
            }
            listener.setTotalBytes(connection.getContentLengthLong());
            int chunkSize = listener.getChunkSize();
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[65536];
                long done = 0;
                long next = chunkSize;
                int n;
                // Reads stop at each chunk boundary, so progress is told at exact multiples.
                while ((n = in.read(buffer, 0, (int) Math.min(buffer.length, next - done))) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (done == next) {
                        if (listener.onProgress(done)) return;
                        next += chunkSize;
                    }
                }
                complete = !listener.onProgress(done);
            } finally {
                if (!complete) to.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
