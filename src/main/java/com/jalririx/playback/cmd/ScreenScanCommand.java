/*
 * Request to look for a template image within part of the screen, built on ScreenCommand's size,
 * file and timeout settings. It adds codes for the matching method and template shape, a scan
 * rectangle given by its upper-left corner and size, a frame rate and a long id. It is sent alone
 * through CommonCommand's screenscan constructor or as one entry of a ScanGroup.
 */
package com.jalririx.playback.cmd;

/**
 * Tell minicap-server to scan the screen for a template image
 */
public class ScreenScanCommand extends ScreenCommand {
    private int matchingMethod;
    private int templateShape;
    private int upperLeftCornerX;
    private int upperLeftCornerY;
    private int scanWidth;
    private int scanHeight;
    private int frameRate;
    private long uniqueId;

    /**
     * Each field is written under a JSON key equal to its name, so renaming a field changes what
     * the server receives.
     */
    public ScreenScanCommand(int matchingMethod, int templateShape, int realWidth, int realHeight, int desiredWidth, int desiredHeight,
                             boolean autoResize, String fileName, int upperLeftCornerX, int upperLeftCornerY, int scanWidth, int scanHeight,
                             int frameRate, int timeoutMs, long uniqueId) {
        super(realWidth, realHeight, desiredWidth, desiredHeight, autoResize, fileName, timeoutMs);
        this.matchingMethod = matchingMethod;
        this.templateShape = templateShape;
        this.upperLeftCornerX = upperLeftCornerX;
        this.upperLeftCornerY = upperLeftCornerY;
        this.scanWidth = scanWidth;
        this.scanHeight = scanHeight;
        this.frameRate = frameRate;
        this.uniqueId = uniqueId;
    }

    @Override
    public String toString() {
        return gson.toJson(this);
    }
}
