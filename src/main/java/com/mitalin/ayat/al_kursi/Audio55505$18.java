package com.mitalin.ayat.al_kursi;

final class Audio55505$18 implements Runnable {
    final Audio55505 activity;
    final AudioItem item;

    Audio55505$18(final Audio55505 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description; the other fields are cleared. The
     * event is logged under an AssetFileDescriptor error label.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio55505.access$5300(this.activity);
        // Unlike Audio55505$17, access$5500 runs here before the fields are filled, not after.
        Audio55505.access$5500(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio55505.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
