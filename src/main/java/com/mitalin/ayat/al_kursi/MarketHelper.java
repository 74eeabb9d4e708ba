/*
 * Checks the device maker by Build.MANUFACTURER, pulls the package id out of a store link, builds
 * a store-specific page link from that id, and starts a view intent that falls back to a second
 * link.
 */
package com.mitalin.ayat.al_kursi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Tells which store the device has and opens store links.
 */
final class MarketHelper {
    private MarketHelper() {
    }

    /**
     * The manufacturer name is compared ignoring case, so any capitalisation matches.
     */
    static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The value of the link's id parameter, as in "details?id=com.example.app"; "" when it names none.
     */
    static String getPackageName(String link) {
        if (link == null) {
            return "";
        }
        // Prefixing a scheme makes the link an absolute URI whose query can be read; for example
        // "details?id=com.example.app" gives "com.example.app", and a link with no id gives "".
        String id = Uri.parse("market://" + link).getQueryParameter("id");
        return id == null ? "" : id.trim();
    }

    /**
     * The Samsung Apps page of the linked package, or "" when the link names none.
     */
    static String getSamsungAppsUrl(Context ctx, String link) {
        String pkg = getPackageName(link);
        // An empty package gives "" rather than a link that ends in a bare slash.
        return pkg.length() > 0 ? "samsungapps://ProductDetail/" + pkg : "";
    }

    /**
     * Opens url, or fallbackUrl when no installed app takes url.
     */
    static void openLink(Context ctx, String url, String fallbackUrl) {
        try {
            ctx.startActivity(viewIntent(url));
        } catch (ActivityNotFoundException e) {
            // If no app handles the fallback either, ActivityNotFoundException is thrown out of
            // this method.
            ctx.startActivity(viewIntent(fallbackUrl));
        }
    }

    private static Intent viewIntent(String url) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application,
        // start the view.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
