package com.elsavia.dj_aisyah_istri_rasulullah_remixplaystore;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Reads the screen's size class from the context's configuration.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return true when the screen layout size is large or extra large.
     */
    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits; the rest of screenLayout holds other flags.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Relies on the size constants rising from small to extra large; undefined (0) counts as
        // not large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
