/*
 * Returns the display's width or height in pixels as the given context's resources report them
 * through their DisplayMetrics, read fresh on each call.
 */
package com.dorsazo.player.core.util;

import android.content.Context;

/**
 * The display's size in pixels.
 */
public class ScreenSizeUtil {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
