/*
 * Gets the running Application without a Context by calling ActivityThread.currentApplication
 * through reflection.
 */
package com.mitalin.ayat.al_kursi;

import android.app.Application;

/**
 * The running application, for code that is handed no Context (AudioCacheMap, NetworkChecker).
 */
final class CurrentApplication {
    private CurrentApplication() {
    }

    /** ActivityThread.currentApplication() is hidden API, so it is reached by reflection. */
    static Application get() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown unchecked, so callers need not declare them.
            throw new IllegalStateException(e);
        }
    }
}
