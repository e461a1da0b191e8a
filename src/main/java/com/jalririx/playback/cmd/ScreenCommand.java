/*
 * Shared capture settings for screenshot, scan and video requests: device screen size, wanted
 * image size, a resize flag, output file name and timeout. It is not a CommonCommand, so it
 * carries no command name and is sent wrapped inside one.
 */
package com.jalririx.playback.cmd;

import com.google.gson.Gson;

public class ScreenCommand {
    protected static Gson gson = new Gson();
    private int realWidth; // actual screen size (realWidth*realHeight) of the DUT 
    private int realHeight;
    private int desiredWidth; // desired image size
    private int desiredHeight;
    private int autoResize;
    private String fileName;
    private int timeoutMs;

    protected ScreenCommand(int realWidth, int realHeight, int desiredWidth, int desiredHeight, boolean autoResize,
                            String fileName, int timeoutMs) {
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
        this.fileName = fileName;
        this.timeoutMs = timeoutMs;
        // Stored as 0 or 1, so the JSON carries an integer rather than a boolean.
        this.autoResize = autoResize ? 1 : 0;

    }
}
