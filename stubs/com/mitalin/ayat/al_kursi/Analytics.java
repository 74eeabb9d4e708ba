/*
 * Stand-in for the analytics backend: records each call to the log under the tag "Analytics" and
 * sends nothing anywhere.
 */
package com.mitalin.ayat.al_kursi;

import android.util.Log;

final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + " | " + action + " | " + label);
    }

    static void trackDetail(String category, String name, String value) {
        Log.i(TAG, "detail " + category + " | " + name + " | " + value);
    }

    static void send() {
        Log.i(TAG, "send");
    }

    static void finishEvent(String category) {
        Log.i(TAG, "finish " + category);
    }

    static void flush() {
        Log.i(TAG, "flush");
    }
}
