/*
 * Tests the playlist service by calling its onHandleIntent on the test thread, so each request
 * finishes before run returns, and by turning the local broadcasts it sends into one
 * comma-separated string. A playlist is saved first and then loaded, expanded from resource arrays
 * or cancelled. The tests check both the broadcasts and the state left behind: the load status,
 * the current playlist and AudioService.playlist, which the tests expect to hold the same object
 * after a load or expand.
 */
package com.mitalin.ayat.al_kursi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of action and broadcast names, used as it stands.
     */
    private static final String P = "com.mitalin.ayat.al_kursi.Audio55505.PlaylistManager.";
    private static final String X = "com.mitalin.ayat.al_kursi.PlaylistManager.extra.";
    private final List<String> got = new ArrayList<>();
    private Context ctx;
    private Audio55505_PlaylistManager service;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        Host.listen(ctx, P + "broadcast.", "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR", intent -> {
            String status = intent.getStringExtra(X + "STATUS");
            // P.length() + 10 also drops the "broadcast." part, so a reply with a STATUS extra
            // reads, for example, "PLAYLIST_NOT_LOADED NOT_FOUND".
            got.add(intent.getAction().substring(P.length() + 10) + (status == null ? "" : " " + status));
        });
        // Both are static and would outlive a test, so they are cleared first.
        Audio55505_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        service = Robolectric.buildService(Audio55505_PlaylistManager.class).create().get();
    }

    private Intent intent(String action, String filename) {
        return new Intent(P + "action." + action, null, ctx, Audio55505_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    /** Handles an intent as the worker thread does; gives the broadcasts sent. */
    private String run(Intent intent) {
        got.clear();
        service.onHandleIntent(intent);
        // Local broadcasts are posted to the main looper, so got stays empty until it idles.
        ShadowLooper.idleMainLooper();
        return String.join(",", got);
    }

    private static String tracks(Playlist playlist) {
        StringBuilder s = new StringBuilder();
        for (AudioItem t : playlist.tracks) {
            // String.join writes a null field as "null", so the second saved track reads
            // "b.wav|B|null|file;".
            s.append(String.join("|", t.file, t.title, t.description, t.trackType)).append(';');
        }
        return s.toString();
    }

    private LoadStatus status() {
        return Audio55505_PlaylistManager.getStatus(service);
    }

    private Playlist saved(String filename) {
        Playlist.Builder builder = new Playlist.Builder("p1", "Title");
        builder.author = "Author";
        builder.version = 3;
        // The four arrays line up by index: file, title, description and track type of each track.
        Playlist playlist = builder.addTracks(new String[] {"a.wav", "b.wav"}, new String[] {"A", "B"}, new String[] {"dA", null}, new String[] {"asset", "file"}).build();
        Audio55505_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED", run(intent("SAVE", filename)));
        assertEquals(LoadStatus.SAVED, status());
        return playlist;
    }

    @Test
    public void loadGivesSavedPlaylistOrTellsWhyNot() throws Exception {
        Playlist playlist = saved("a.pls");
        // Cleared so the load has to build the playlist from the file.
        Audio55505_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED", run(Audio55505_PlaylistManager.newLoadIntent(ctx, "a.pls")));
        Playlist loaded = Audio55505_PlaylistManager.getCurrentPlaylist();
        assertEquals(tracks(playlist), tracks(loaded));
        // The version survives save and load, as the tracks do.
        assertEquals(3, loaded.version);
        assertEquals(LoadStatus.FRESH, status());
        // A successful load also hands the same object to AudioService.
        assertSame(loaded, AudioService.playlist);

        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(Audio55505_PlaylistManager.newLoadIntent(ctx, "none.pls")));
        // After 20 ms the file is older than the 10 ms MAX_AGE_MILLISECS below, so the load is
        // refused as STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", run(Audio55505_PlaylistManager.newLoadIntent(ctx, "a.pls").putExtra(X + "MAX_AGE_MILLISECS", 10L)));
        // An empty filename is reported as ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("ERROR ERROR_LOADING", run(Audio55505_PlaylistManager.newLoadIntent(ctx, "")));
        try (OutputStream out = ctx.openFileOutput("bad.pls", 0)) {
            out.write("not a playlist".getBytes());
        }
        // Unreadable content gives PLAYLIST_NOT_LOADED with ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(Audio55505_PlaylistManager.newLoadIntent(ctx, "bad.pls")));
        // None of the failed loads replaced the playlist loaded earlier.
        assertSame(loaded, Audio55505_PlaylistManager.getCurrentPlaylist());
    }

    private Intent expand(String filename) {
        // Names the four resource arrays by id; SAVE_AFTER_EXPANDING makes the expand also save to
        // filename.
        return intent("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void expandSavesTracksFromResourcesThatLoadGivesBack() {
        // With no current playlist there is nothing to expand.
        assertEquals("ERROR ERROR_EXPANDING", run(expand("x.pls")));
        assertEquals(LoadStatus.ERROR_EXPANDING, status());

        Playlist before = saved("x.pls");
        // Expand, then save, in that order, leaving status SAVED.
        assertEquals("PLAYLIST_EXPANDED,PLAYLIST_SAVED", run(expand("x.pls")));
        assertEquals(LoadStatus.SAVED, status());
        Playlist expanded = Audio55505_PlaylistManager.getCurrentPlaylist();
        // Expanding replaces the tracks but keeps the playlist's author.
        assertEquals("Author", expanded.author);
        assertEquals("silence.wav|Ayat al-Kursi (recitation)|A short silent placeholder recording|asset;"
                + "http://127.0.0.1:8000/stream|Live recitation stream|A stream served from this machine|stream;", tracks(expanded));
        assertSame(expanded, AudioService.playlist);

        // Puts the pre-expand playlist back, so the load below has to read the expanded one from
        // the file.
        Audio55505_PlaylistManager.setCurrentPlaylist(before);
        assertEquals("PLAYLIST_LOADED", run(Audio55505_PlaylistManager.newLoadIntent(ctx, "x.pls")));
        assertEquals(tracks(expanded), tracks(Audio55505_PlaylistManager.getCurrentPlaylist()));

        // A null filename fails the save.
        assertEquals("ERROR ERROR_SAVING", run(intent("SAVE", null)));
        assertEquals(LoadStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() {
        saved("c.pls");
        // CANCEL is given through onStartCommand, not the worker, and the load run after it
        // reports CANCELLED_LOADING.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("ERROR CANCELLED_LOADING", run(Audio55505_PlaylistManager.newLoadIntent(ctx, "c.pls")));
        // A CANCEL before the expander exists is then also reported as ERROR_EXPANDING.
        assertTrue(run(expand("c.pls")).startsWith("ERROR CANCELLED_EXPANDING"));
    }
}
