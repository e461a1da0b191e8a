/*
 * Reports whether the installed version name ends in ".dev", caching the name after the first
 * successful package lookup. A failed lookup leaves it null, so the check returns false and is
 * retried on the next call.
 */
package com.jalririx.playback.utils;

import com.jalririx.playback.PlaybackApplication;

public class AppVersionUtil {
    private static String versionName;

    public static boolean usingDevOrDebugBuild() {
        if (versionName == null){
            try {
                versionName = PlaybackApplication.getInstance().getPackageManager().getPackageInfo(PlaybackApplication.getInstance().getPackageName(), 0).versionName;
            } catch (Throwable e) {}
        }
        return versionName != null && versionName.endsWith(".dev");
    }

    public static boolean isResultUploadingEnabled() {
        return false;
    }
}
