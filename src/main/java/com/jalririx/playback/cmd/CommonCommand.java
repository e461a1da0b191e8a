/*
 * Base JSON message for the command server. command names the request, and each typed constructor
 * also fills its one matching payload field. toString serializes the runtime object, so fields
 * declared in subclasses are emitted too, and by Gson's default the payload fields left null are
 * omitted.
 */
package com.jalririx.playback.cmd;

import com.google.gson.Gson;

public class CommonCommand {
    protected static Gson gson = new Gson();
    private String command;
    private ScanGroup scangroup;
    private ScreenScanCommand screenscan;
    private ScreenshotCommand screenshot;
    private RecordVideoCommand record_video;

    public CommonCommand(ScreenScanCommand screenScanCommand) {
        this.command = "screenscan";
        screenscan = screenScanCommand;

    }

    public CommonCommand(ScreenshotCommand screenshotCommand) {
        this.command = "screenshot";
        screenshot = screenshotCommand;

    }

    public CommonCommand(ScanGroup scanGroup) {
        this.command = "scangroup";
        this.scangroup = scanGroup;
    }

    public CommonCommand(RecordVideoCommand recordVideoCommand) {
        this.command = "record_video";
        this.record_video = recordVideoCommand;
    }

    /**
     * Used by subclasses that add their own fields; all four payload fields stay null here.
     */
    public CommonCommand(String command) {
        this.command = command;
    }

    @Override
    public String toString() {
        return gson.toJson(this);
    }

}
