/*
 * Keeps the latest playlist the manager hands over on load or expand; the two calls differ only in
 * their log text.
 */
package com.mitalin.ayat.al_kursi;

import android.util.Log;

/**
 * Keeps the playlist that playback would use. No playback engine is in scope: the playlist
 * manager hands over each playlist it loads or expands, and the newest one is kept.
 */
final class AudioService {
    private static final String TAG = "AudioService";

    /**
     * volatile, so a reader on another thread sees the newest assignment.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        Log.d(TAG, "Playlist loaded: " + playlist.id + ", " + playlist.tracks.size() + " tracks");
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        Log.d(TAG, "Playlist expanded: " + playlist.id + ", " + playlist.tracks.size() + " tracks");
        AudioService.playlist = playlist;
    }
}
