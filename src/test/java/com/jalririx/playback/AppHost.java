package com.jalririx.playback;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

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
        stubs.server.MetadataServer.start();
        stubs.agent.DeviceAgent.start(stubs.agent.DeviceAgent.COMMAND_PORT, stubs.agent.DeviceAgent.UDP_PORT);
        System.setProperty("playback.ntp", "127.0.0.1"); // chronyd -x -f .ci/chrony.conf serves time here
        // as on a device (API 26+): the agent's implicit broadcast reaches the receiver the app registers in
        // code, not the manifest's; Robolectric delivers to both, restarting the UDP listener twice at once
        Application app = RuntimeEnvironment.getApplication();
        Object own = ReflectionHelpers.getField(app, "mMinicapBroadcastReceiver");
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
            if (w.broadcastReceiver instanceof com.jalririx.playback.receivers.MinicapBroadcastReceiver && w.broadcastReceiver != own)
                app.unregisterReceiver(w.broadcastReceiver);
        // as on a device when the agent starts: it announces its ports
        app.sendBroadcast(new Intent("datum.minicapserver.started")
                .putExtra("COMMAND_PORT", stubs.agent.DeviceAgent.COMMAND_PORT).putExtra("UDP_PORT", stubs.agent.DeviceAgent.UDP_PORT));
        idle();
    }

    public static void prepareDevice() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // GPS off: Robolectric refuses the GpsStatus API at SDK 35 even to a targetSdk 30 app, which a device allows
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** Starts the app from its launcher intent and returns the home screen once the splash hands over. */
    public static PlaybackActivity start() throws Exception {
        freshProcess();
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

    /**
     * As in a new process: the app's event bus and automator are not those of an earlier test in this
     * JVM, whose screens stay subscribed to them (the automator's worker is stopped), nor its folders.
     */
    private static void freshProcess() {
        PlaybackAutomator automator = ReflectionHelpers.getStaticField(PlaybackAutomator.class, "instance");
        if (automator != null)
            ReflectionHelpers.setField(automator, "stopped", true);
        ReflectionHelpers.setStaticField(PlaybackAutomator.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaybackApplication.class, "ottoBus", new Bus(ThreadEnforcer.ANY));
        // the storage folders, database, cached preferences and KPI tracker are this test's
        ReflectionHelpers.setStaticField(com.jalririx.playback.dao.Dao.class, "SINGLETON", null);
        ReflectionHelpers.setStaticField(com.jalririx.playback.dao.Dao.class, "activeDbName", "playback.db");
        ReflectionHelpers.setStaticField(com.jalririx.playback.rttm.RealtimeKpiTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(PlaybackStorage.class, "instance", null);
        PlaybackStorage.getInstance().setFilesFolder(RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath());
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(com.jalririx.playback.utils.PreferencesUtil.class, "loggingLevels")).clear();
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(com.jalririx.playback.utils.PreferencesUtil.class, "keyValueMap")).clear();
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
        long end = System.currentTimeMillis() + timeoutMs; // wall time: background SystemClock.sleep moves the looper clock
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && System.currentTimeMillis() < end) {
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
