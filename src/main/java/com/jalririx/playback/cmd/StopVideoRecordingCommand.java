/*
 * Request named stop_video_recording; no payload beyond the command name.
 */
package com.jalririx.playback.cmd;

public class StopVideoRecordingCommand extends CommonCommand {
    public StopVideoRecordingCommand() {
        super( "stop_video_recording");
    }
}
