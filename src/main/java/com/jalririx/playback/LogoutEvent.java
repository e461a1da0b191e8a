/*
 * Logout event whose flag tells whether releasing all licenses may have succeeded.
 */
package com.jalririx.playback;

public class LogoutEvent {
    public final boolean successfullyReleasedLicenses;

    public LogoutEvent(boolean releaseAllLicensesMightbeSuccessfully) {
        successfullyReleasedLicenses = releaseAllLicensesMightbeSuccessfully;
    }
}
