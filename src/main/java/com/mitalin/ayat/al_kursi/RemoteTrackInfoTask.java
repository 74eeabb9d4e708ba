/*
 * Runs one ICY metadata probe on its own thread and posts the outcome to the main looper through a
 * Handler. A status message, when there is one, is always posted before onTrackReady. Both go
 * through the same handler, so the listener sees them in that order. The result is null on an HTTP
 * error or when the connection cannot be opened at all. It holds only the headers when the stream
 * has no metadata interval, and the headers plus the title otherwise.
 */
package com.mitalin.ayat.al_kursi;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream's own metadata off the main thread: asks the server for ICY metadata
 * (Icy-MetaData: 1), reads the icy- headers and the StreamTitle of the first metadata block, then
 * closes the connection. The listener hears back on the main thread.
 */
final class RemoteTrackInfoTask implements Runnable {
    private static final String TAG = "RemoteTrackInfoTask";

    interface LoadListener {
        /** Called last, with null when the server gave no answer to read. */
        void onTrackReady(StreamMetadata metadata);

        /**
         * -1: no connection or a failed read; -2: the stream sends no metadata blocks; -3: the
         * server answered with an HTTP error.
         */
        void onFileStatus(String message, int status);
    }

    private final String url;
    private final LoadListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    RemoteTrackInfoTask(String url, LoadListener listener) {
        this.url = url;
        this.listener = listener;
    }

    void execute() {
        // Each call starts a new thread, and the task keeps no state between runs, so two calls
        // make two separate probes.
        new Thread(this, TAG).start();
    }

    @Override
    public void run() {
        StreamMetadata metadata = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten-second limits on connecting and on each read keep the thread from hanging on a
            // silent server.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Icy-MetaData", "1");
            int code = connection.getResponseCode();
            // Here metadata stays null, so onTrackReady gets null after the -3 status.
            if (code < 200 || code > 299) {
                status("The stream server answered " + code + " " + connection.getResponseMessage(), -3);
            } else {
                metadata = new StreamMetadata();
                metadata.name = header(connection, "icy-name");
                metadata.genre = header(connection, "icy-genre");
                metadata.bitrate = header(connection, "icy-br");
                // icy-metaint: the number of audio bytes between two metadata blocks.
                int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
                // A missing or unparsable icy-metaint reads as the default 0 and is treated as
                // having no metadata blocks.
                if (metaInt > 0) {
                    metadata.title = readStreamTitle(new DataInputStream(connection.getInputStream()), metaInt);
                } else {
                    status("The stream sends no titles", -2);
                }
            }
        } catch (IOException e) {
            // Headers already read are kept.
            Log.w(TAG, "Unable to read " + url, e);
            status("Unable to read the stream: " + e.getMessage(), -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        final StreamMetadata result = metadata;
        handler.post(() -> listener.onTrackReady(result));
    }

    private void status(final String message, final int status) {
        handler.post(() -> listener.onFileStatus(message, status));
    }

    private static String header(HttpURLConnection connection, String name) {
        String value = connection.getHeaderField(name);
        return value == null ? "" : value.trim();
    }

    /**
     * Skips metaInt audio bytes, then reads one metadata block: a length byte (in 16-byte units)
     * and text such as "StreamTitle='Artist - Title';StreamUrl='';" padded with zeros.
     */
    private static String readStreamTitle(DataInputStream in, int metaInt) throws IOException {
        // Example: with icy-metaint 16, sixteen audio bytes are skipped, and a following length
        // byte of 3 gives a 48-byte block.
        in.readFully(new byte[metaInt]);
        byte[] block = new byte[in.readUnsignedByte() * 16];
        // A stream that ends early makes readFully throw EOFException, which is reported as status
        // -1.
        in.readFully(block);
        String text = new String(block, StandardCharsets.UTF_8);
        int start = text.indexOf("StreamTitle='");
        if (start < 0) {
            // A zero length byte gives an empty block and so an empty title.
            return "";
        }
        start += "StreamTitle='".length();
        int end = text.indexOf("';", start);
        // Without a closing "'; the rest of the block is taken; trim then drops the zero padding,
        // because it removes every character up to space.
        return text.substring(start, end < 0 ? text.length() : end).trim();
    }
}
