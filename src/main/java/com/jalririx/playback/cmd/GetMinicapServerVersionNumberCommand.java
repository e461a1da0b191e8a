/*
 * Request named get_version_number with no fields beyond the command name.
 */
package com.jalririx.playback.cmd;

public class GetMinicapServerVersionNumberCommand extends CommonCommand {
    public GetMinicapServerVersionNumberCommand() {
        super("get_version_number");
    }    
}
