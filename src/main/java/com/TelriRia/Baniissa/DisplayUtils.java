/*
 * Static helpers that read the context's resources: whether the current orientation is landscape,
 * and the screen's height in pixels.
 */
package com.TelriRia.Baniissa;

import android.content.Context;
import android.content.res.Configuration;

final class DisplayUtils {

    static boolean isLandscape(Context cxt) {
        return cxt.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return the screen's height in pixels
     */
    static int getScreenHeight(Context cxt) {
        return cxt.getResources().getDisplayMetrics().heightPixels;
    }
}
