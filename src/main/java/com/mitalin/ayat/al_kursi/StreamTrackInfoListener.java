/*
 * Links one RemoteTrackInfoTask result to the activity and its item. Status messages arrive on the
 * main thread before onTrackReady, so a recorded message is already in fileStatusMessage when
 * showStreamTrackInfo runs.
 */
package com.mitalin.ayat.al_kursi;

/**
 * Receives the result of a remote track-info load for the one item it was created with.
 */
final class StreamTrackInfoListener implements RemoteTrackInfoTask.LoadListener {
    final Audio55505 activity;
    final AudioItem item;

    StreamTrackInfoListener(final Audio55505 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackReady(final StreamMetadata metadata) {
        // Passes the metadata on together with this listener's item.
        this.activity.showStreamTrackInfo(this.item, metadata);
    }

    @Override
    public final void onFileStatus(final String message, final int status) {
        // Only statuses -3 and -1 are recorded
        if (status != -3 && status != -1) {
            return;
        }
        // A recorded status replaces any earlier message. Other statuses keep the previous one.
        this.activity.fileStatusMessage = message;
    }
}
