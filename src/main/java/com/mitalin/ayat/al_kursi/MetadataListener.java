/*
 * A single callback that hands a track's tags, as a MediaMetadata, to whoever asked for them.
 */
package com.mitalin.ayat.al_kursi;

/**
 * Hears the metadata read from a local or asset track, on the main thread.
 */
interface MetadataListener {
    void onMetadata(MediaMetadata metadata);
}
