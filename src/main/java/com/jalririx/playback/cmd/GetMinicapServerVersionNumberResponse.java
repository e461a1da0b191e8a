/*
 * Reply adding an integer version, which is 0 when the JSON lacks it.
 */
package com.jalririx.playback.cmd;

public class GetMinicapServerVersionNumberResponse extends CommonResponse {
    private int version;

    public int getVersion() {
        return version;
    }
}
