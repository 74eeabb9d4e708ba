/*
 * Checks FileDownloader against a loopback HTTP server. Each request goes through onStartCommand,
 * so the IntentService does the work on its own thread while the test waits, idling the main
 * looper, for the local broadcasts it sends. Every reply is kept in order in replies, and the
 * tests read the action sequence, the extras echoed back and the file left on disk.
 */
package com.mitalin.ayat.al_kursi;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "com.mitalin.ayat.al_kursi.extra.";
    /**
     * Prefix of every reply action; actions() strips it.
     */
    private static final String B = "com.mitalin.ayat.al_kursi.FileDownloader.broadcast.";
    private final LoopbackServer server = new LoopbackServer();
    private final List<Intent> replies = new ArrayList<>();
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * One created service for all requests of a test; its context is also where listen registers
     * the receiver.
     */
    private final FileDownloader service = Robolectric.buildIntentService(FileDownloader.class).create().get();
    /**
     * Fifteen bytes, so the PROGRESS total checked below is 15.
     */
    private final byte[] audio = "ID3 audio bytes".getBytes();

    public FileDownloaderTest() throws Exception {
        Host.listen(service, B, "DOWNLOADING PROGRESS DOWNLOADED ERROR CANCELLED", replies::add);
    }

    @After
    public void stop() {
        server.close();
    }

    private Intent request(String from, File to) {
        // An arbitrary extra, tag 7, that the first test expects every reply to carry back.
        Intent intent = new Intent(service, FileDownloader.class).putExtra(X + "FROM_URI", from).putExtra("tag", 7);
        return intent.putExtra(X + "TO_PATH", to.getPath());
    }

    private Intent run(Intent intent) throws InterruptedException {
        // onStartCommand hands the intent to the IntentService's worker thread, so the result has
        // to be awaited.
        service.onStartCommand(intent, 0, 1);
        return awaitLast();
    }

    /** Waits for the reply that ends the request. */
    private Intent awaitLast() throws InterruptedException {
        Host.await(() -> last() != null);
        return last();
    }

    private Intent last() {
        for (Intent reply : replies) {
            // matches needs the whole action to fit the pattern, so B + "PROGRESS" is skipped,
            // while B + "DOWNLOADED" is taken as final because it does not end in DOWNLOADING.
            if (!reply.getAction().matches(".*(DOWNLOADING|PROGRESS)")) {
                return reply;
            }
        }
        return null;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent reply : replies) {
            actions.add(reply.getAction().substring(B.length()));
        }
        return actions;
    }

    @Test
    public void downloadsAndBroadcastsWithRequestExtras() throws Exception {
        File to = new File(dir, "a.mp3");
        Intent done = run(request(server.serve("/a.mp3", 200, "audio/mpeg", audio), to));
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        for (Intent reply : replies) {
            assertEquals(7, reply.getIntExtra("tag", 0));
        }
        // replies.get(1) is the PROGRESS reply, whose TOTAL_BYTES equals the declared length of
        // 15.
        assertEquals(audio.length, replies.get(1).getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(to.getPath(), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void failedStatusUnacceptableTypeAndMissingUriGiveErrorAndNoFile() throws Exception {
        File to = new File(dir, "b.mp3");
        // A 404 status ends in ERROR.
        assertEquals(B + "ERROR", run(request(server.serve("/missing", 404, "audio/mpeg", audio), to)).getAction());
        replies.clear();
        ArrayList<String> bad = new ArrayList<>(List.of("text/html"));
        Intent page = request(server.serve("/page", 200, "text/html; charset=utf-8", audio), to);
        // The served type carries a charset parameter, yet the bare text/html in the list still
        // rejects it.
        assertEquals(B + "ERROR", run(page.putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", bad)).getAction());
        // Neither failure leaves a file at the target.
        assertFalse(to.exists());
        replies.clear();
        // A null FROM_URI fails with the invalid-parameters message.
        Intent error = run(request(null, to));
        assertEquals(service.getString(R.string.error_invalid_parameters), error.getStringExtra(X + "ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        String uri = server.serve("/slow.mp3", exchange -> {
            // Declares twice the body length but sends only the first half until cancelled is
            // released, so the download is held mid-file.
            exchange.sendResponseHeaders(200, 2 * audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
                out.flush();
                cancelled.await();
                out.write(audio);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        File to = new File(dir, "slow.mp3");
        service.onStartCommand(request(uri, to), 0, 1);
        // A PROGRESS reply shows the first half arrived and the download is running.
        Host.await(() -> actions().contains("PROGRESS"));
        // CANCEL names the running download by its FROM_URI.
        service.onStartCommand(new Intent("com.mitalin.ayat.al_kursi.FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", uri), 0, 2);
        // Releasing the handler only after CANCEL lets the rest of the body arrive, so the
        // cancelled download could still reach its end.
        cancelled.countDown();
        assertEquals(B + "CANCELLED", awaitLast().getAction());
        // Leaves time for any late DOWNLOADED to show up before checking there is none.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(actions().contains("DOWNLOADED"));
        // The partial file is removed.
        assertFalse(to.exists());
    }

    @Test
    public void keepsAnExistingFileWithoutOverwrite() throws Exception {
        File to = new File(dir, "kept.mp3");
        Files.write(to.toPath(), "old".getBytes());
        Intent intent = request(server.serve("/kept.mp3", 200, "audio/mpeg", audio), to).putExtra(X + "OVERWRITE", false);
        // With OVERWRITE false, an existing file counts as downloaded and keeps its old content.
        assertEquals(B + "DOWNLOADED", run(intent).getAction());
        assertEquals("old", new String(Files.readAllBytes(to.toPath())));
    }

    @Test
    public void directoryTargetTakesTheFileNameFromTheUri() throws Exception {
        File folder = new File(dir, "tracks");
        folder.mkdirs();
        // A directory as TO_PATH gets the last path segment of the URI as the file name, and the
        // reply gives the full path.
        Intent done = run(request(server.serve("/audio/track.mp3", 200, "audio/mpeg", audio), folder));
        File to = new File(folder, "track.mp3");
        assertEquals(to.getPath(), done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(audio, Files.readAllBytes(to.toPath()));
    }
}
