package com.mitalin.ayat.al_kursi;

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

/**
 * Runs each download request on the IntentService worker thread, one at a time, and reports
 * through local broadcasts. CANCEL requests are handled in onStartCommand on the main thread, so
 * they act on the download in progress; that is why the shared fields are volatile.
 */
public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    private volatile String sourceUri;
    private volatile long timestamp;
    DownloadProgressListener listener;

    private final class DownloadProgressListener implements NetworkFetcher.Callback {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            // Once cancelled, no more progress is broadcast, and the flag is handed back to the
            // fetcher.
            return cancelled;
        }

        /**
         * Worked numbers: a 100 MB total gives a 5 MB buffer. Anything under 40 MB, or a total of
         * 0 or -1, gets the 2 MB floor.
         */
        @Override
        public final int getBufferSize() {
            // Calculate a 5% increment as the buffer size.  Minimum size is 2MB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the passed intent's extras, if any, so anything it contains is passed along.
        if (intent != null) {
            progressIntent.putExtras(intent.getExtras());
        }

        // Add our extras.
        progressIntent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);
        // These keys are written after the copied caller extras, so they replace any same-named
        // keys the caller sent.
        progressIntent.putExtra("com.mitalin.ayat.al_kursi.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.mitalin.ayat.al_kursi.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(progressIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the passed intent's extras, if any, so anything it contains is passed along.
        if (intent != null) {
            downloadedIntent.putExtras(intent.getExtras());
        }

        // Add our extras.
        downloadedIntent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.DOWNLOADING");
        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the passed intent's extras, if any, so anything it contains is passed along.
        if (intent != null) {
            downloadingIntent.putExtras(intent.getExtras());
        }

        // Add our extras.
        downloadingIntent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);
        downloadingIntent.putExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(downloadingIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the passed intent's extras, if any, so anything it contains is passed along.
        if (intent != null) {
            errorIntent.putExtras(intent.getExtras());
        }

        // add our extras
        errorIntent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mitalin.ayat.al_kursi.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(errorIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mitalin.ayat.al_kursi.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Add the passed intent's extras, if any, so anything it contains is passed along.
        if (intent != null) {
            cancelledIntent.putExtras(intent.getExtras());
        }

        // Add our extras.
        cancelledIntent.putExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Returns null if fromUri or toPath is null, or after an IOException that has already been
     * broadcast as ERROR. Returns an existing file untouched when overwrite is false. Throws
     * IllegalArgumentException when no filename can be derived for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        // Verify parameters are non-null.
        if (fromUri == null || toPath == null) {
            return null;
        }

        // Determine if the toPath points to a directory or file.
        File downloadToFile = new File(toPath);
        if (downloadToFile.isDirectory()) {
            // Assume the directory we've been given.  Generate a filename.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                // The local filename will be the one generated by guessFileName().
                downloadToFile = new File(downloadToFile, filename);
            }
        }

        // If overwriting is not allowed, keep an existing file as it is.
        if (!overwrite && downloadToFile.exists()) {
            // This path sends no DOWNLOADING broadcast, yet the caller still reports DOWNLOADED
            // for the existing file.
            return downloadToFile;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            // Since we are downloading from the internet, we will acquire a Wifi lock.
            WifiManager wm = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String filePath = downloadToFile.getAbsolutePath();
            broadcastDownloading(fromUri, filePath, intent);

            // The listener keeps its own copy of the request intent for its progress broadcasts.
            listener = new DownloadProgressListener(fromUri, new Intent(intent));

            // Retrieve the file.
            NetworkFetcher.fetch(fromUri, downloadToFile, acceptHeader, unacceptableMimeTypes, listener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Release WifiLock if held.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return downloadToFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both this service and any running fetch, so the download stops if the service is
        // torn down mid-transfer.
        cancelled = true;

        // If we're downloading a file, we need to tell downloadFile to terminate.
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was acted on in onStartCommand and is no download request.
        if ("com.mitalin.ayat.al_kursi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // Get options from intent.
        sourceUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI");
        // 0 means no timestamp, and it turns off the age check on cancel requests.
        timestamp = intent.getLongExtra("com.mitalin.ayat.al_kursi.extra.TIMESTAMP", 0);

        String downloadToPath = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mitalin.ayat.al_kursi.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwriteExisting = intent.getBooleanExtra("com.mitalin.ayat.al_kursi.extra.OVERWRITE", true);

        if (sourceUri == null || downloadToPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile = downloadFile(sourceUri, downloadToPath, acceptHeader, unacceptableMimeTypes, overwriteExisting, intent);

        // Cancellation is checked before success, so a cancelled download is reported as
        // CANCELLED, never DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
        } else {
            // Null means an error that was already broadcast, so nothing more is sent.
            if (downloadedFile != null) {
                broadcastDownloaded(sourceUri, downloadedFile.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // A CANCEL must be acted on here rather than in onHandleIntent, or it would wait
            // behind the download it is meant to stop.
            if (action != null && action.equals("com.mitalin.ayat.al_kursi.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mitalin.ayat.al_kursi.extra.FROM_URI");

                long thisTimestamp = intent.getLongExtra("com.mitalin.ayat.al_kursi.extra.TIMESTAMP", 0);
                boolean timeMatch = true;

                // A cancel request older than the current download does not apply to it.
                if (thisTimestamp != 0 && timestamp != 0 && thisTimestamp < timestamp) {
                    timeMatch = false;
                }

                // A null FROM_URI cancels whatever is current. An empty one matches nothing.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri) && timeMatch)) {
                    cancelled = true;

                    // If we're downloading a file, we need to tell downloadFile to terminate.
                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    broadcastCancelled(sourceUri, intent);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
