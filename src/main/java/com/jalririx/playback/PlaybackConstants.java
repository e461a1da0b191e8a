/*
 * Destination host name and port kept as constants for playback code.
 */
package com.jalririx.playback;

public class PlaybackConstants {
    public static final String DST_HOST = "localhost";
    public static final int DST_PORT = 55155;
}
