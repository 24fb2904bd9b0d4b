/*
 * Reads display and resource values for sizing the grid's columns: a width that stays the same
 * when the screen rotates, and the adaptive-layout flag.
 */
package com.torvalin.djslowseberkassinar;

import android.content.Context;
import android.util.DisplayMetrics;

public final class ScreenMetrics {

    /**
     * The width that the columns were laid out for: the screen's width in portrait, in pixels.
     */
    public static int getReferenceWidth(Context context) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // Taking the smaller side gives the same value in either orientation, for example 1080 for
        // a 1600 by 1080 screen.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * The app's setting whether the grid adapts its column count to the width of its view.
     */
    public static boolean isAdaptiveLayout(Context context) {

        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }
}
