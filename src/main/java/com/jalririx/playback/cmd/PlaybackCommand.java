/*
 * Adds a file path to the play command, so toString emits command and file together as JSON,
 * leaving out any payload fields that are null.
 */
package com.jalririx.playback.cmd;

/**
 * Tell minicap-server to play a file.
 */
public class PlaybackCommand extends CommonCommand {
    private String file;

    public PlaybackCommand(String file) {
        super("play");
        this.file = file;
    }

    @Override
    public String toString() {
        return gson.toJson(this);
    }
}
