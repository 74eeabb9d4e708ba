/*
 * Answers one yes-or-no question from the active network's info; a network that is absent or still
 * connecting counts as unavailable.
 */
package com.mitalin.ayat.al_kursi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, from the system's connectivity state.
 */
final class NetworkChecker {
    private NetworkChecker() {
    }

    static boolean isAvailable() {
        ConnectivityManager cm = (ConnectivityManager) CurrentApplication.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo works from API 21 (the minimum); null means no default network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // isConnected is false while a network is only connecting.
        return info != null && info.isConnected();
    }
}
