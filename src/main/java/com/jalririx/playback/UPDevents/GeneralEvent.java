/*
 * Holds one replay progress event in a public field, null until assigned.
 */
package com.jalririx.playback.UPDevents;

public class GeneralEvent {
    public ReplayEvent replayEvent;

    public GeneralEvent() {
    }
}
