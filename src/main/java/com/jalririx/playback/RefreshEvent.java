/*
 * Carries a refresh request: the no-argument form asks for a silent refresh; the other names a
 * script and whether it is downloading.
 */
package com.jalririx.playback;

public class RefreshEvent {
    public final boolean silentlyRefresh;
    public final boolean downloading;
    public final String scriptName;

    public RefreshEvent() {
        silentlyRefresh = true;
        downloading = false;
        scriptName = null;
    }

    public RefreshEvent(boolean downloading, String scriptName) {
        silentlyRefresh = false;
        this.downloading = downloading;
        this.scriptName = scriptName;
    }
}
