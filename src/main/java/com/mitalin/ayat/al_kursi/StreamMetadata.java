/*
 * Carries four text fields that each start as "", so isEmpty needs no null checks;
 * RemoteTrackInfoTask only ever assigns non-null strings to them.
 */
package com.mitalin.ayat.al_kursi;

/**
 * What a Shoutcast/Icecast stream tells of itself: its icy- headers and the StreamTitle of its
 * first metadata block. An empty string stands for what the server did not send.
 */
final class StreamMetadata {
    /** icy-name, icy-genre and icy-br (kbit/s). */
    String name = "";
    String genre = "";
    String bitrate = "";
    /** StreamTitle of the first metadata block, often "Artist - Title". */
    String title = "";

    /** True when the stream sent none of these. */
    boolean isEmpty() {
        return name.isEmpty() && genre.isEmpty() && bitrate.isEmpty() && title.isEmpty();
    }
}
