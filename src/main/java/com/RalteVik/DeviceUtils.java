/*
 * Static helpers that read the screen size class and the screen width from a context's resources.
 */
package com.RalteVik;

import android.content.Context;
import android.content.res.Configuration;

final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * True for screens of layout size large or xlarge.
     */
    static boolean isLargeScreen(Context context) {
        int screenLayoutSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // This works because the size constants rise from small to xlarge, and an undefined size
        // (0) is never counted as large.
        return screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
