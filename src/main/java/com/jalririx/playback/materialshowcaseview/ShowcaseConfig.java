package com.jalririx.playback.materialshowcaseview;

/**
 * Settings a sequence applies to each of its items.
 */
public class ShowcaseConfig {

    int delay;

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
