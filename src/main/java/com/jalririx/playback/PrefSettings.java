/*
 * Holds preference key strings for the playback app, such as running mode, user email, sort order,
 * layout orientation, logging level, startup screen and rerun, plus dialog position keys;
 * RM_UNMANNED is a value for the running mode key, not a key.
 */
package com.jalririx.playback;

public class PrefSettings {

        // pref -> Running Mode
        public static String KEY_RUNNING_MODE = "Playback.Running.Mode";
        public static String RM_UNMANNED = "unmanned";

        public static String KEY_USER_EMAIL = "User.Email";
        public static String KEY_PLAYBACK_SORT_ORDER = "Playback.SortOrder";
        public static String KEY_LAYOUT_ORIENTATION_VERTICAL = "LayoutOrientationVertical";
        public static String KEY_LOGGING_LEVEL = "Playback.Logginglevel";
        public static String KEY_STARTUP_ACT = "Playback.Startup.Act";
        public static String KEY_PLAYBACK_RERUN = "Playback.ReRun";

        public static String KEY_PROPERTIES_DLG_X = "PropertiesDialogX";
        public static String KEY_PROPERTIES_DLG_Y = "PropertiesDialogY";
}
