/*
 * Reports a failed track-info lookup by dropping dialog 3 and showing the unable_to_get_track_info
 * message; it opens no track-info dialog and sets no fields.
 */
package com.mitalin.ayat.al_kursi;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio55505 activity;

    TrackInfoErrorRunnable(final Audio55505 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
