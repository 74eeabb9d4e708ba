/*
 * Streams one HTTP(S) response body into a file. The status and content type are checked first.
 * The callback is then told the expected length and each running total. In the end either the
 * whole body is in the file or the file is deleted.
 */
package com.mitalin.ayat.al_kursi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP(S), reporting progress to a callback that can stop it.
 */
final class NetworkFetcher {

    interface Callback {
        void setTotalBytes(long totalBytes);

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        int getBufferSize();
    }

    private NetworkFetcher() {
    }

    /**
     * Refuses a failed status and a listed content type before anything is written. A download
     * that fails or is stopped leaves no partial file behind.
     */
    static void fetch(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        // openConnection does not connect yet; the request goes out at getResponseCode, so the
        // Accept header must be set before that call.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails, so a 304 or a 404 throws before the file is
            // opened.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off, so "audio/mpeg; charset=x" is compared as "audio/mpeg",
                // ignoring case.
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            callback.setTotalBytes(connection.getContentLengthLong());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[callback.getBufferSize()];
                long progress = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    progress += n;
                    if (callback.onProgress(progress)) {
                        // Stopping returns while complete is still false, so the finally below
                        // deletes what was written.
                        return;
                    }
                }
                complete = true;
            } finally {
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
