package com.jalririx.playback;

/**
 * Declares no fields or methods; only its type can carry meaning.
 */
public class RefreshPrimingStatus {
}
