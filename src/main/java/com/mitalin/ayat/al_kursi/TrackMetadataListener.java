/*
 * Turns the tags read from a local or asset track into the activity's track-info fields, then
 * opens dialog 2 and logs the event under the MediaMetadata label.
 */
package com.mitalin.ayat.al_kursi;

final class TrackMetadataListener implements MetadataListener {
    final Audio55505 activity;
    final AudioItem item;

    TrackMetadataListener(final Audio55505 activity, final AudioItem item) {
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

        this.activity.clearTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata clears artist, album and year, so values from an earlier track never carry
        // over.
        if (metadata != null) {
            // A metadata object can still hold null tags, and those are copied as null, not as "".
            this.activity.trackInfoArtist = metadata.artist;
            this.activity.trackInfoAlbum = metadata.album;
            this.activity.trackInfoYear = metadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Local tracks have no stream data, so the stream field is always emptied.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        // The flag is set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.forgetTrackInfoDialog();
        this.activity.showDialog(2);
        // The label tells this path apart from PlainTrackInfoRunnable's.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
