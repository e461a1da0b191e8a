package com.jalririx.playback;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part of a start under Robolectric: what a device and its owner do (a touchscreen, the
 * overlay and runtime permissions granted), then the launcher activity from the manifest, run
 * until the activity it hands over to is up. Everything else is the app's own code.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Starts, once per JVM, the stand-ins from stubs/ that the app talks to on this machine. */
    public static synchronized void startStandIns() throws Exception {
    }

    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the app from its launcher intent and returns the home screen once the splash hands over. */
    public static PlaybackActivity start() throws Exception {
        startStandIns();
        prepareDevice();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = launch(launch);
        Intent next = waitForStartedActivity(10000);
        if (next == null || !splash.isFinishing())
            throw new IllegalStateException("the splash did not hand over");
        return (PlaybackActivity) launch(next);
    }

    /** Creates, starts and resumes the activity an intent names, as the system does. */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> clz = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(clz, intent).setup().get();
        idle();
        return a;
    }

    /** The next activity the app started, waiting up to timeoutMs while the main looper runs. */
    public static Intent waitForStartedActivity(long timeoutMs) {
        long end = SystemClock.uptimeMillis() + timeoutMs;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && SystemClock.uptimeMillis() < end) {
            pause(50);
        }
        return next;
    }

    /** Runs the main looper for ms milliseconds of wall time, so worker threads can post back. */
    public static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
