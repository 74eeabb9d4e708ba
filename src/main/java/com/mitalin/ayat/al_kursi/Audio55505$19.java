package com.mitalin.ayat.al_kursi;

import android.widget.Toast;

final class Audio55505$19 implements Runnable {

    final Audio55505 activity;

    Audio55505$19(final Audio55505 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Closes dialog 3 and shows a toast of duration 1, which is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
