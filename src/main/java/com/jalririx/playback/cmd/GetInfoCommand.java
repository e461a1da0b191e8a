/*
 * Request named get_info with no fields beyond the command name.
 */
package com.jalririx.playback.cmd;

public class GetInfoCommand extends CommonCommand {
    public GetInfoCommand() {
        super("get_info");
    }
}
