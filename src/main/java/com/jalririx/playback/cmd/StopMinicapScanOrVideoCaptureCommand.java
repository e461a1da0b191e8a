/*
 * Request named stop_minicap_request carrying nothing beyond the command name.
 */
package com.jalririx.playback.cmd;

public class StopMinicapScanOrVideoCaptureCommand extends CommonCommand {
    public StopMinicapScanOrVideoCaptureCommand() {
        super( "stop_minicap_request");
    }
}
