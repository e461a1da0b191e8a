/*
 * Pairs a script id with one of three install states, START, DONE or ERROR; the no-argument
 * constructor leaves both fields null.
 */
package com.jalririx.playback.event;

// State of a script installation
public class InstallingScriptEvent {

    private String id;
    private INSTALL_STATE state;

    public InstallingScriptEvent() {}

    public InstallingScriptEvent(INSTALL_STATE state, String id) {
        this.id = id;
        this.state = state;
    }

    public String getId() {
        return id;
    }

    public INSTALL_STATE getState() {
        return state;
    }

    public static enum INSTALL_STATE {
        START,
        DONE,
        ERROR,
    }

}
