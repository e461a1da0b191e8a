/*
 * Request named filter carrying input, output and parameters strings as given; Gson omits any that
 * are null.
 */
package com.jalririx.playback.cmd;

public class FilterCommand extends CommonCommand {
    private String input;
    private String output;
    private String parameters;

    public FilterCommand(String input, String output, String parameters) {
        super("filter");
        this.input = input;
        this.output = output;
        this.parameters = parameters;
    }	
}
