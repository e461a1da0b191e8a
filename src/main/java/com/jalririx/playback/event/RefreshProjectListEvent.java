package com.jalririx.playback.event;

/**
 * Project list should be refreshed
 */
public class RefreshProjectListEvent {
}
