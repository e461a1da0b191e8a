/*
 * Converts dp to pixels by the display density, truncating the result: 10dp at density 1.5 gives
 * 15, and 3dp gives 4, not 4.5.
 */
package com.jalririx.playback.utils;

import com.jalririx.playback.PlaybackApplication;

public class PixelUtil {
    public static int dp2px(int dp) {
        float scale = PlaybackApplication.getInstance().getResources().getDisplayMetrics().density;
        int px = (int) (dp * scale);

        return px;
    }
}
