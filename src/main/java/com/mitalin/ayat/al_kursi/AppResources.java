package com.mitalin.ayat.al_kursi;

/**
 * The app's resource tables under the names its views read them by.
 */
final class AppResources {
    static final class Styleable {
        /** Indices: 0 adjust flags, 1 height ratio, 2 reference ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
