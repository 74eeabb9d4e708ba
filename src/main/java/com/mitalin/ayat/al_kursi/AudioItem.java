/*
 * One immutable playlist track: where it is, its title and description, and how to read it.
 */
package com.mitalin.ayat.al_kursi;

/**
 * One track of a playlist.
 */
final class AudioItem {
    /** Track types as the playlist's track-type string-array gives them. */
    static final String TYPE_ASSET = "asset";
    static final String TYPE_FILE = "file";
    static final String TYPE_STREAM = "stream";

    /** An asset path for TYPE_ASSET, a local path for TYPE_FILE, a URL for TYPE_STREAM. */
    final String file;
    final String title;
    final String description;
    /**
     * Compared with equals: "stream" and "asset" each get their own path, and any other value is
     * read as a local file path.
     */
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
