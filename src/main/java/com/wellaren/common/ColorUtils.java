package com.wellaren.common;

import android.graphics.Color;

public final class ColorUtils {
    private ColorUtils() {
    }

    /** The colour that reads on the given background: black on a light one, white on a dark one. */
    public static int getContrastColor(int color) {
        // Weighted luminance from 0 to 255. For example, pure red gives 299 * 255 / 1000 = 76, so
        // it gets white text.
        int brightness = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }
}
