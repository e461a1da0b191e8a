package com.jalririx.playback.event;

/**
 * Update UI with the device primed message
 */
public class UpdateDevicePrimedMessageEvent {
}
