/*
 * Static helpers that read the current orientation and the display width in pixels from a
 * context's resources; the private constructor keeps the class from being instantiated.
 */
package com.qualato.jordandev;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts read from a context's resources.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
