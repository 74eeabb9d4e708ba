/*
 * Fills the activity's track-info fields from the item alone, leaves the tag and stream fields
 * empty, and opens the track-info dialog.
 */
package com.mitalin.ayat.al_kursi;

final class PlainTrackInfoRunnable implements Runnable {
    final Audio55505 activity;
    final AudioItem item;

    PlainTrackInfoRunnable(final Audio55505 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; the other fields are cleared. The
     * event is logged under an AssetFileDescriptor error label.
     */
    @Override
    public final void run() {
        // Dialog 3 is removed first, so it is gone before dialog 2 appears.
        this.activity.removeDialog(3);
        this.activity.clearTrackInfo();
        // Unlike TrackMetadataListener, forgetTrackInfoDialog runs here before the fields are
        // filled, not after.
        this.activity.forgetTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        // Empty strings, not null, mark the fields this path has no data for.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoText();
        // The flag is set before showDialog, as in TrackMetadataListener.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
