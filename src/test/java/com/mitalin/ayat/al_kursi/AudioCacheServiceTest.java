/*
 * Drives AudioCacheService in Robolectric by calling onStartCommand directly, then running by hand
 * each service start it records, so the downloader, saver and loader it hands work to run one at a
 * time on the test thread. Every local broadcast from the cache lands in events as a short string.
 * Each test checks the exact order of those strings, along with the files on disk, the
 * notification and the service's item state. The static cacheMaps field is reset before each test,
 * and again wherever a test needs the service to read its map back from the saved file.
 */
package com.mitalin.ayat.al_kursi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import com.mitalin.ayat.al_kursi.CacheItem.ItemStatus;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the action, extra and broadcast names built below.
     */
    private static final String X = "com.mitalin.ayat.al_kursi.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver set up in setUp. A STATUS_CHANGE gives just its status, such as
     * "QUEUED". Any other broadcast gives its last action word plus TO_PATH, or else FILENAME,
     * such as "SAVED a".
     */
    private final List<String> events = new ArrayList<>();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        // Nulls the static singleton, so LocalBroadcastManager.getInstance builds a new manager
        // for this test's application instead of one still holding receivers from earlier tests.
        clear(LocalBroadcastManager.class, "mInstance");
        // Leaves no map from an earlier test in the static cacheMaps field.
        clear(AudioCacheService.class, "cacheMaps");
        Host.listen(app, X + "AudioCache.broadcast.", "ALREADY_IN_CACHE DELETED DOWNLOADED LOADED SAVED STATUS_CHANGE", i -> {
            String a = i.getAction(), s = i.getStringExtra(e("STATUS")), p = i.getStringExtra(e("TO_PATH"));
            events.add(s != null ? s : a.substring(a.lastIndexOf('.') + 1) + " " + (p != null ? p : i.getStringExtra(e("FILENAME"))));
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadThroughBoundController() throws Exception {
        // Created but not started; the test feeds it commands itself.
        AudioCacheService svc = service().get();
        ComponentName cn = new ComponentName(app, AudioCacheService.class);
        // Makes the bindService call below connect to this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(cn, svc.onBind(new Intent()));
        AudioCacheController[] bound = new AudioCacheController[1];
        app.bindService(new Intent().setComponent(cn), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName n, IBinder b) {
                bound[0] = ((ServiceBinder<AudioCacheService>) b).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName n) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, so bound[0] stays null until the looper
        // idles.
        ShadowLooper.idleMainLooper();
        // Robolectric records bindService as a started service too; dropping that record keeps
        // next() and pump() to the starts the service itself makes.
        shadowOf(app).clearStartedServices();
        AudioCacheController c = bound[0];
        // The binder's service is the same object, so the controller calls below reach svc
        // directly.
        assertSame(svc, c);
        List<String> heard = new ArrayList<>();
        c.setStatusListener((k, s) -> heard.add(s.name()));
        current(svc, "a");
        AtomicInteger hits = new AtomicInteger();
        // Each request gets a one-byte body holding the hit count, so the first download writes
        // {1} and the later overwrite writes {2}.
        String url = server.serve("/a.mp3", x -> {
            x.getResponseHeaders().set("Content-Type", "audio/mpeg");
            x.sendResponseHeaders(200, 1);
            x.getResponseBody().write(hits.incrementAndGet());
            x.close();
        });
        // AUTOPLAY with a PendingIntent that broadcasts PLAY; the test expects that broadcast once
        // the download ends.
        svc.onStartCommand(cmd("DOWNLOAD", url).putExtra(e("AUTOPLAY"), true).putExtra(e("AUTOPLAY_INTENT"),
                PendingIntent.getBroadcast(app, 0, new Intent("PLAY"), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // The download notification is already up once the item is queued, before any worker has
        // run.
        assertNotNull(notification());
        // Runs the download and then the save of map file a that follows it.
        pump();
        String path = c.getItemPath(url);
        // The STATUS_CHANGE broadcasts come first, then the downloader's DOWNLOADED with the
        // target path, then the saver's reply naming current file a.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED " + path, "SAVED a"), events);
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        assertTrue(path.startsWith(svc.cacheMap.cacheDirectory() + "/") && c.isCached(url) && c.isDownloaded(url));
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(Paths.get(path)));
        assertNull(notification());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "PLAY".equals(i.getAction())));

        events.clear();
        // Without OVERWRITE, a cached item is only marked READY and announced as ALREADY_IN_CACHE,
        // with nothing started and no notification.
        svc.onStartCommand(cmd("DOWNLOAD", url), 0, 2);
        // Delivers the broadcasts the command posted.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("READY", "ALREADY_IN_CACHE " + path), events);
        assertNull(next());
        assertNull(notification());

        // OVERWRITE fetches again into the same path; the server's second hit makes the byte 2.
        svc.onStartCommand(cmd("DOWNLOAD", url).putExtra(e("OVERWRITE"), true), 0, 3);
        pump();
        assertArrayEquals(new byte[] {2}, Files.readAllBytes(Paths.get(path)));

        // With no active network, download refuses at once: it returns false, starts nothing and
        // leaves the item DOWNLOADED.
        offline();
        assertFalse(c.download(url, true, false, null));
        assertNull(next());
        assertEquals(ItemStatus.DOWNLOADED, c.getItem(url).status);
        assertNull(notification());
    }

    @Test
    public void deleteWithAndWithoutNetwork() throws Exception {
        ServiceController<AudioCacheService> sc = service();
        AudioCacheService svc = sc.get();
        // Three cached items with empty files at the paths the map would make. The third loses its
        // file before deletion, to cover a missing file.
        String[] keys = {"http://h/1.mp3", "http://h/2.mp3", "http://h/3.mp3"};
        for (String k : keys) {
            File f = new File(svc.cacheMap.createPath(k));
            f.getParentFile().mkdirs();
            f.createNewFile();
            svc.cacheMap.setPath(k, f.getPath());
            svc.setItemFlag(k, true);
        }
        String p0 = svc.getItemPath(keys[0]), p1 = svc.getItemPath(keys[1]);
        new File(svc.getItemPath(keys[2])).delete();
        // The DELETED broadcasts arrive later from other threads, so the test waits for them below
        // instead of checking here.
        assertTrue(svc.deleteItem(keys[0]));
        // Deleting still goes ahead offline, unlike downloading.
        offline();
        svc.onStartCommand(cmd("DELETE", keys[1]), 0, 1);
        svc.onStartCommand(cmd("DELETE", keys[2]), 0, 2);
        // Waits on the last expected reply; key 2, whose file was already gone, gives no DELETED
        // broadcast at all.
        Host.await(() -> events.contains("DELETED " + p1));
        // Only the two files that existed are reported, in the order their deletes were asked for.
        assertEquals(List.of("DELETED " + p0, "DELETED " + p1), events.stream().filter(s -> s.startsWith("DELETED")).toList());
        assertFalse(new File(p0).exists() || new File(p1).exists());
        // All three keys end up uncached, including the one whose file was already gone.
        for (String k : keys) {
            assertFalse(svc.isCached(k));
        }
        // A delete that ends after the service is gone still clears the item in its map.
        AudioCacheMap map = svc.cacheMap;
        // Kept so the map can still be checked after the service is destroyed.
        new File(p0).createNewFile();
        svc.setItemFlag(keys[0], true);
        assertTrue(svc.deleteItem(keys[0]));
        // Destroyed right after deleteItem, before the delete has finished.
        sc.destroy();
        Host.await(() -> !map.isCached(keys[0]));
    }

    @Test
    public void saveOnlyIfChangedAndLoadAfterSave() throws Exception {
        ServiceController<AudioCacheService> sc = service();
        AudioCacheService svc = sc.get();
        current(svc, "s");
        String k = "http://h/s.mp3";
        // No file needs to exist at this path; the checks after the reload below expect the path
        // and the cached flag to survive a save and load.
        svc.cacheMap.setPath(k, "/p/s.mp3");
        svc.setItemFlag(k, true);
        svc.setItemStatus(k, ItemStatus.DOWNLOADED);
        // A full save of current file s; pump runs the saver and delivers its SAVED reply.
        svc.onStartCommand(cmd("SAVE_CACHE", null), 0, 1);
        pump();
        assertTrue(events.contains("SAVED s"));
        // Nothing has changed since that save, so no saver is started.
        svc.onStartCommand(cmd("SAVE_CACHE", null).putExtra(e("ONLY_IF_CHANGED"), true), 0, 2);
        assertNull(next());

        events.clear();
        // Keeps the change below apart in time from the previous save.
        Thread.sleep(10);
        svc.setItemStatus(k, ItemStatus.READY);
        // The changed map queues one saver. The LOAD_CACHE right after it queues nothing of its
        // own while that save is pending.
        svc.onStartCommand(cmd("SAVE_CACHE", null).putExtra(e("ONLY_IF_CHANGED"), true), 0, 3);
        svc.onStartCommand(cmd("LOAD_CACHE", null), 0, 4);
        Intent saver = next();
        assertNull(next());
        // Delivering the save lets the waiting load start, which pump then runs, so SAVED comes
        // before LOADED.
        deliver(saver);
        pump();
        assertEquals(List.of("READY", "SAVED s", "LOADED s"), events);
        // A change made while the SAVED reply is on its way is saved by the next ONLY_IF_CHANGED.
        Thread.sleep(10);
        svc.setItemStatus(k, ItemStatus.CANCELLED);
        svc.onStartCommand(cmd("SAVE_CACHE", null).putExtra(e("ONLY_IF_CHANGED"), true), 0, 5);
        // Runs the saver's work without idling the looper, so its SAVED reply stays queued until
        // the change to READY has been made.
        Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(next());
        Thread.sleep(10);
        svc.setItemStatus(k, ItemStatus.READY);
        ShadowLooper.idleMainLooper();
        // READY came after the saved snapshot, so this ONLY_IF_CHANGED still starts a saver, even
        // though a SAVED reply arrived after the change.
        svc.onStartCommand(cmd("SAVE_CACHE", null).putExtra(e("ONLY_IF_CHANGED"), true), 0, 6);
        assertNotNull(next());

        // pump runs any starts the destroy left, so the READY state reaches file s before a new
        // service reads it.
        sc.destroy();
        pump();
        // Forces the new service to build its map from saved file s rather than reuse the old one.
        clear(AudioCacheService.class, "cacheMaps");
        svc = service().get();
        current(svc, "s");
        assertEquals("/p/s.mp3", svc.getItemPath(k));
        assertTrue(svc.isCached(k));
        assertEquals(ItemStatus.READY, svc.getItem(k).status);
        // A load of a file that is not current ends too, so a later load of that file runs.
        current(svc, "t");
        // An explicit load of file s while t is current.
        Intent load = new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(e("FILENAME"), "s");
        svc.onStartCommand(load, 0, 1);
        pump();
        svc.onStartCommand(load, 0, 2);
        assertNotNull(next());
    }

    @Test
    public void loaderMergeAndDelete() throws Exception {
        AudioCacheService svc = service().get();
        current(svc, "old");
        svc.setItemFlag("http://h/old", true);
        // Not pumped here; current() below runs this save of file old before switching to cur.
        svc.onStartCommand(cmd("SAVE_CACHE", null), 0, 1);
        current(svc, "cur");
        svc.setItemFlag("http://h/cur", true);
        // gone has no saved file at all, covering the missing-file case.
        for (String f : new String[] {"old", "gone"}) {
            // MERGE_AND_DELETE is expected to copy the loaded items into the current map and then
            // remove the file it read.
            deliver(new Intent(app, AudioCacheLoader.class).putExtra(e("FILENAME"), f).putExtra(e("MERGE_AND_DELETE"), true));
        }
        assertTrue(events.contains("LOADED old"));
        assertTrue(svc.isCached("http://h/old") && svc.isCached("http://h/cur"));
        // The file removal ends on another thread, so the test waits for it.
        Host.await(() -> !app.getFileStreamPath("old").exists());
        // Both names count as not found afterwards: the deleted file and the one that never
        // existed.
        assertTrue(AudioCacheService.isNotFound(app, "old") && AudioCacheService.isNotFound(app, "gone"));
    }

    @Test
    public void updaterWritesDownloadIntoItsOwnFile() throws Exception {
        AudioCacheService svc = service().get();
        current(svc, "a");
        String url = server.serve("/u.mp3", 200, "audio/mpeg", new byte[] {7});
        // Queued while a is current; the switch below pumps the download to its end while b is
        // current.
        assertTrue(svc.enqueueDownload(url));
        current(svc, "b");
        // The path depends only on the URL here, so it can be worked out again after the switch.
        String path = svc.cacheMap.createPath(url);
        assertTrue(events.contains("DOWNLOADED " + path));
        // The finished item did not go into b's map.
        assertFalse(svc.isCached(url));
        assertNull(notification());
        // Reloading a from its saved file shows the item there, with that path.
        clear(AudioCacheService.class, "cacheMaps");
        current(svc, "a");
        assertTrue(svc.isCached(url));
        assertEquals(path, svc.getItemPath(url));
    }

    private void current(AudioCacheService svc, String file) throws Exception {
        // pump runs the load or save the switch starts, so the map of file is in place when this
        // returns.
        svc.switchCurrentFile(file, false);
        pump();
    }

    private ServiceController<AudioCacheService> service() {
        // Created only; each test calls onStartCommand itself.
        return Robolectric.buildService(AudioCacheService.class).create();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    private void offline() {
        // A null active network is how these tests make the service see no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    private static String e(String name) {
        return X + "extra." + name;
    }

    private static Intent cmd(String action, String uri) {
        return new Intent(X + "AudioCache.action." + action).putExtra(e("FROM_URI"), uri);
    }

    private Notification notification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    /** Runs each recorded service start, as Android would, until none is left. */
    private void pump() throws Exception {
        // Each delivered service may start more, so the loop runs until no start is left.
        for (Intent i; (i = next()) != null; ) {
            deliver(i);
        }
    }

    private void deliver(Intent i) throws Exception {
        // A fresh IntentService per intent, its class taken from the intent's component, handled
        // on the test thread and then destroyed, like a worker run that ends.
        Robolectric.buildIntentService(Class.forName(i.getComponent().getClassName()).asSubclass(IntentService.class), i)
                .create().handleIntent().destroy();
        // Delivers the local broadcasts the handled intent posted.
        ShadowLooper.idleMainLooper();
    }

    private static void clear(Class<?> c, String field) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        // Works only on static fields, since the object argument is null.
        f.set(null, null);
    }
}
