package com.jalririx.playback;

/**
 * Event asking for the project list to be refreshed.
 */
public class RefreshProjectsEvent {
}
