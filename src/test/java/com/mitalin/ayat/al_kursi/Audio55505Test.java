/*
 * Runs the main activity under Robolectric and checks the playlist and the download cache. It also
 * checks track info from asset tags and from an ICY stream, the failure messages, and the store
 * menu item. Streams and downloads are served by a LoopbackServer inside the test. Shared state,
 * such as the current playlist and the registered cache map, is reset by hand wherever a test
 * restarts the app.
 */
package com.mitalin.ayat.al_kursi;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio55505Test {
    private final Host host = new Host();

    /**
     * Runs after every test, including tests that close the host themselves.
     */
    @After
    public void close() {
        host.close();
    }

    private Audio55505 start() throws Exception {
        return (Audio55505) host.launch().get();
    }

    /**
     * Builds "title / description;" for each row from its first two text views, so the expected
     * strings depend on that row layout.
     */
    private static String tracks(Audio55505 activity) {
        ViewGroup list = activity.findViewById(R.id.track_list);
        String s = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            s += ((TextView) row.getChildAt(0)).getText() + " / " + ((TextView) row.getChildAt(1)).getText() + ";";
        }
        return s;
    }

    /** Waits for dialog 2; gives its title and text. */
    private static String trackInfo(Audio55505 activity) throws Exception {
        // showingTrackInfo turns true once dialog 2 is shown; the wait covers work that finishes
        // on another thread.
        Host.await(() -> activity.showingTrackInfo);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String info = shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
        dialog.dismiss();
        // Waiting for the flag to drop makes a later trackInfo call wait for a fresh dialog, not
        // this one.
        Host.await(() -> !activity.showingTrackInfo);
        return info;
    }

    @Test
    public void firstStartExpandsThePlaylistAndTheNextLoadsTheSavedFile() throws Exception {
        String expected = "Ayat al-Kursi (recitation) / A short silent placeholder recording;"
                + "Live recitation stream / A stream served from this machine;";
        assertEquals(expected, tracks(start()));
        // The first start registers the cache map for CACHE_FILE.
        assertTrue(AudioCacheService.getMap(Audio55505.CACHE_FILE) != null);
        host.close();

        // Clearing the current playlist makes the second start read the file the first start
        // saved, which is reported as FRESH.
        Audio55505_PlaylistManager.setCurrentPlaylist(null);
        Audio55505 second = start();
        assertEquals(expected, tracks(second));
        assertEquals(LoadStatus.FRESH, Audio55505_PlaylistManager.getStatus(second));
    }

    @Test
    public void downloadedTrackIsStillCachedAfterARestart() throws Exception {
        Audio55505 activity = start();
        boolean[] saved = {false};
        // Sets saved when the cache service broadcasts SAVED.
        Host.listen(activity, "com.mitalin.ayat.al_kursi.AudioCache.broadcast.", "SAVED", intent -> saved[0] = true);
        String url, path;
        try (LoopbackServer server = new LoopbackServer()) {
            url = server.serve("/t.mp3", 200, "audio/mpeg", new byte[] {5});
            activity.startService(new Intent("com.mitalin.ayat.al_kursi.AudioCache.action.DOWNLOAD", null, activity,
                    AudioCacheService.class).putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", url));
            // The download and its broadcast must be done once pump returns, because the next
            // assert needs saved.
            host.pump();
            assertTrue(saved[0]);
            path = AudioCacheService.getMap(Audio55505.CACHE_FILE).getItemPath(url);
        }
        host.close();
        // Unregistering the map makes the next start build it again from disk, so the asserts
        // below check what was saved.
        AudioCacheService.registerMap(Audio55505.CACHE_FILE, null);

        start();
        AudioCacheMap map = AudioCacheService.getMap(Audio55505.CACHE_FILE);
        assertTrue(map.isCached(url) && map.isDownloaded(url));
        assertEquals(path, map.getItemPath(url));
        assertTrue(new File(path).isFile());
    }

    @Test
    public void assetTrackInfoComesFromTheRetriever() throws Exception {
        Audio55505 activity = start();
        String source;
        try (AssetFileDescriptor fd = activity.getAssets().openFd("silence.wav")) {
            // The retriever's shadow keys an asset by its start offset, and the transform below
            // maps the descriptor to the same key.
            source = "asset@" + fd.getStartOffset();
        }
        DataSource.setFileDescriptorTransform((fd, at) -> "asset@" + at);
        addMetadata(source, METADATA_KEY_ARTIST, "A reciter");
        addMetadata(source, METADATA_KEY_ALBUM, "Recitations");
        addMetadata(source, METADATA_KEY_YEAR, "2020");
        ((ViewGroup) activity.findViewById(R.id.track_list)).getChildAt(0).performClick();
        // A dialog is showing at once, before trackInfo waits for dialog 2.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The artist, album and year lines come before the item's description.
        assertEquals("Ayat al-Kursi (recitation)|Artist: A reciter\nAlbum: Recitations\nYear: 2020\n"
                + "A short silent placeholder recording", trackInfo(activity));
    }

    @Test
    public void streamTrackInfoComesFromTheIcyHeadersAndStreamTitle() throws Exception {
        Audio55505 activity = start();
        try (LoopbackServer server = new LoopbackServer()) {
            String url = server.serve("/stream", exchange -> {
                var headers = exchange.getResponseHeaders();
                headers.set("icy-name", "Recitations");
                headers.set("icy-genre", "Spoken");
                headers.set("icy-br", "128");
                // Metadata only for a client asking for it.
                boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
                if (icy) {
                    headers.set("icy-metaint", "16");
                }
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = exchange.getResponseBody()) {
                    // Sixteen zero bytes match icy-metaint 16, and the reader skips them.
                    out.write(new byte[16]);
                    if (icy) {
                        // A length byte of 3 means a 3 × 16 = 48-byte block, and copyOf pads the
                        // title text with zeros to 48 bytes.
                        out.write(3);
                        out.write(Arrays.copyOf("StreamTitle='A reciter - Al-Baqarah 255';".getBytes(), 48));
                    }
                }
            });
            activity.showTrackInfo(new AudioItem(url, "Live", "On air", "stream"));
            // The station, genre, bitrate and now-playing lines come from icy-name, icy-genre,
            // icy-br and StreamTitle, followed by the description.
            assertEquals("Live|Station: Recitations\nGenre: Spoken\nBitrate: 128 kbit/s\n"
                    + "Now playing: A reciter - Al-Baqarah 255\nOn air", trackInfo(activity));
        }
    }

    @Test
    public void failedStreamShowsTheRecordedStatus() throws Exception {
        Audio55505 activity = start();
        try (LoopbackServer server = new LoopbackServer()) {
            // A 404 gives status -3, whose message the listener records and the dialog shows
            // before the description.
            String url = server.serve("/gone", 404, "text/plain", "gone".getBytes());
            activity.showTrackInfo(new AudioItem(url, "Gone", "Off air", "stream"));
            assertEquals("Gone|The stream server answered 404 Not Found\nOff air", trackInfo(activity));
        }
        int port;
        // Opening and closing a socket on port 0 yields a port with nothing listening on it, so
        // the connection fails with status -1.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        activity.showTrackInfo(new AudioItem("http://127.0.0.1:" + port + "/", "Closed", "No server", "stream"));
        // Only the prefix is compared, because the rest is the exception's message.
        assertTrue(trackInfo(activity).startsWith("Closed|Unable to read the stream: "));
    }

    @Test
    public void menuItemOpensTheStoreLink() throws Exception {
        Audio55505 activity = start();
        // Selecting menu_market must start a view activity carrying the store link for this app's
        // package.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_market, 0));
        assertEquals("market://details?id=com.mitalin.ayat.al_kursi",
                shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
    }
}
