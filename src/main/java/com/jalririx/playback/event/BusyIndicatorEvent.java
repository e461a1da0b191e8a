/*
 * Carries one flag telling a busy indicator to start or stop; the no-argument constructor leaves
 * it stopped.
 */
package com.jalririx.playback.event;

public class BusyIndicatorEvent {

    private boolean start;

    public BusyIndicatorEvent() {}

    public BusyIndicatorEvent(boolean start) {
        this.start = start;
    }

    public boolean shouldStart() {
        return start;
    }

    public boolean shouldStop() {
        return !start;
    }
}
