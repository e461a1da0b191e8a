/*
 * Request named record that adds a single file field to the JSON.
 */
package com.jalririx.playback.cmd;

public class RecordCommand extends CommonCommand {
    private String file;

    public RecordCommand(String file) {
        super("record");
        this.file = file;
    }
}
