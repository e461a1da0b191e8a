/*
 * Holds the name of the custom PLAYBACK_AUTO permission as a string constant.
 */
package com.jalririx.playback;

public final class Manifest {
    public static final class permission {
        public static final String PLAYBACK_AUTO = "com.jalririx.permission.PLAYBACK_AUTO";
    }
}
