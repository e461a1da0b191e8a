/*
 * Batch of screen-scan requests sent together under the scangroup command. Callers add
 * ScreenScanCommand objects, which keep their insertion order, and may set paths for saving the
 * matched and unmatched screenshots. Gson writes the list under the key scangroup, each entry with
 * its own fields, and leaves out any path that was never set.
 */
package com.jalririx.playback.cmd;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ScanGroup {
    private static Gson gson = new Gson();

    private String locationToStoreScreenShot_Matched;
    private String locationToStoreScreenShot_UnMatched;
    private long scanTimeoutPerImageInMs;
    private ArrayList<ScreenScanCommand> scangroup = new ArrayList<ScreenScanCommand>();

    /**
     * The per-image timeout is fixed here; nothing in the class changes it later.
     */
    public ScanGroup(long scanTimeoutPerImageInMs) {
        this.scanTimeoutPerImageInMs = scanTimeoutPerImageInMs;
    }

    public void addScanCommand(ScreenScanCommand scanCommand) {
        this.scangroup.add(scanCommand);
    }

    public void setLocationToStoreScreenShot_Matched(
            String locationToStoreScreenShot_Matched) {
        this.locationToStoreScreenShot_Matched = locationToStoreScreenShot_Matched;
    }

    public void setLocationToStoreScreenShot_UnMatched(
            String locationToStoreScreenShot_UnMatched) {
        this.locationToStoreScreenShot_UnMatched = locationToStoreScreenShot_UnMatched;
    }
    
    @Override
    public String toString() {
    	return gson.toJson(this);
    }
}
