/*
 * Video capture settings: the sizes, file name and timeout of ScreenCommand plus a frame rate. It
 * has no command name of its own; CommonCommand's record_video constructor wraps it.
 */
package com.jalririx.playback.cmd;

public class RecordVideoCommand extends ScreenCommand {
    private double framesPerSecond;

    public RecordVideoCommand(int realWidth, int realHeight, int desiredWidth, int desiredHeight, String fileName,
                              int timeoutMs, double framesPerSecond) {
        // autoResize is fixed to true, which is stored as 1.
        super(realWidth, realHeight, desiredWidth, desiredHeight, true, fileName, timeoutMs);
        this.framesPerSecond = framesPerSecond;
    }

    @Override
    public String toString() {
        return gson.toJson(this);
    }
}
