/*
 * Reads the target_width dimension resource, already converted to pixels for the current display,
 * and reports whether it is positive.
 */
package com.garsatro.music.GusttavoLima;

import android.content.Context;

/**
 * Screen measurement helpers.
 */
public final class ScreenUtils
{
    private ScreenUtils() {
    }

    /**
     * Check if a target width is defined.
     * @param context Context to read resources from.
     * @return true if the target width is greater than zero, otherwise false.
     */
    public static boolean hasTargetWidth(Context context) {
        // A value of zero or less counts as no target width.
        return getTargetWidth(context) > 0;
    }

    /**
     * Get the target width, the width that the default number of grid columns share.
     * @param context Context to read resources from.
     * @return The target width in pixels.
     */
    public static float getTargetWidth(Context context) {
        return context.getResources().getDimension(R.dimen.target_width);
    }
}
