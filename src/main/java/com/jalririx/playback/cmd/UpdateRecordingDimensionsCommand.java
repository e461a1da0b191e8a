/*
 * Request named update_recording_dimensions carrying the real and desired width and height as
 * top-level JSON fields, unlike ScreenCommand subclasses, which travel nested inside a
 * CommonCommand.
 */
package com.jalririx.playback.cmd;

public class UpdateRecordingDimensionsCommand extends CommonCommand {
    private int realWidth;
    private int realHeight;
    private int desiredWidth;
    private int desiredHeight;

    public UpdateRecordingDimensionsCommand(int realWidth, int realHeight, int desiredWidth, int desiredHeight) {
        super( "update_recording_dimensions");
        this.realWidth = realWidth;
        this.realHeight = realHeight;
        this.desiredWidth = desiredWidth;
        this.desiredHeight = desiredHeight;
    }
}
