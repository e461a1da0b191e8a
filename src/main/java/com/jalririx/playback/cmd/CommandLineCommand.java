/*
 * Request named execute that adds one raw line field to the JSON.
 */
package com.jalririx.playback.cmd;

public class CommandLineCommand extends CommonCommand {
	private String line;
	
	public CommandLineCommand(String line) {
		super("execute");
		this.line = line;
	}	
}
