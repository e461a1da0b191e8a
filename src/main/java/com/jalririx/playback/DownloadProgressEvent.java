/*
 * Progress event for one download, keyed by path. The three-argument constructor reports current
 * of total with done false, and the path-only one marks completion as 1 of 1 with done true.
 */
package com.jalririx.playback;

public class DownloadProgressEvent {
    public final String id;
    public final int current;
    public final int total;
    public final boolean done;

    public DownloadProgressEvent(String path, int current, int total) {
        this.id = path;
        this.current = current;
        this.total = total;
        this.done = false;
    }

    public DownloadProgressEvent(String path) {
        this.id = path;
        this.current = 1;
        this.total = 1;
        this.done = true;
    }
}
