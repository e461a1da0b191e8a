package com.jalririx.playback;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host part: Robolectric's SystemClock.sleep returns at once and moves its clock on, so a worker
 * thread's sleep loop (the overlay button blinks every 500 ms) races the clock ahead by hours and
 * burns a core; on a device the thread sleeps. This one sleeps for real, then moves the clock on to
 * where the sleep began plus its length, unless another thread's sleep has taken it there already,
 * so threads that sleep at once don't add up and the clock keeps no faster than wall time.
 */
@Implements(SystemClock.class)
public class DeviceClockShadow extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        long end = uptimeMillis() + millis;
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (DeviceClockShadow.class) {
            long behind = end - uptimeMillis();
            if (behind > 0)
                ShadowPausedSystemClock.sleep(behind);
        }
    }
}
