/*
 * Request named stop_recording with no fields beyond the command name.
 */
package com.jalririx.playback.cmd;

public class StopScriptRecordingCommand extends CommonCommand {
    public StopScriptRecordingCommand() {
        super("stop_recording");
    }
}
