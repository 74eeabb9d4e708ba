/*
 * Reads the artist, album and year once from a prepared retriever into final fields, so listeners
 * can use the strings after the retriever is gone.
 */
package com.mitalin.ayat.al_kursi;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track as MediaMetadataRetriever reads them; null for a tag the file does not have.
 */
final class MediaMetadata {
    final String artist;
    final String album;
    final String year;

    /** The retriever must have its data source set. */
    MediaMetadata(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
