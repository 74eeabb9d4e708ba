package com.mitalin.ayat.al_kursi;

final class Audio55505$17 implements MetadataListener {
    final Audio55505 activity;
    final AudioItem item;

    Audio55505$17(final Audio55505 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Closes dialog 3, fills every track-info field from the item and the metadata, and then shows
     * dialog 2.
     */
    @Override
    public final void onMetadata(final MediaMetadata metadata) {
        this.activity.removeDialog(3);

        Audio55505.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata clears artist, album and year, so values from an earlier track never carry
        // over.
        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio55505.access$5100(this.activity);
        // The flag is set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        Audio55505.access$5500(this.activity);
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
