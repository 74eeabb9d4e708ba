/*
 * Runs deletions on one shared background thread and posts each result to the main looper. The
 * callback therefore always runs on the main thread, whichever thread called execute.
 */
package com.mitalin.ayat.al_kursi;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Deletes a file off the main thread, then reports on the main thread whether it was deleted.
 */
final class FileDeleter {
    /**
     * A single thread shared by all instances runs deletions one at a time, in the order they were
     * submitted.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    interface DeleteCallback {
        void onDeleted(boolean status);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        // Bound to the main looper, so execute may be called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // false when the file does not exist or could not be deleted.
                final boolean deleted = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleted(deleted);
                    }
                });
            }
        });
    }
}
