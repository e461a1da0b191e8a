/*
 * Application singleton that prepares shared state at start-up and hosts two background services.
 * It records the storage folder, device id and workspace state, then starts a thread that receives
 * UDP datagrams on the port held by MinicapServerUtil, parses each as JSON into a GeneralEvent and
 * posts its replayEvent on a static Otto bus, which the rest of the app reaches through
 * subscribeToEvents and postToOttoBus. It also automates a web sign-in: prepareAutoLogin stores
 * credentials and registers lifecycle callbacks, onActivityStarted captures the activity named by
 * adalActClz, and tryAutoLogin types into its WebView from a timer thread until onActivityStopped
 * calls finishAutoLogin.
 */
package com.jalririx.playback;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.jalririx.playback.UPDevents.GeneralEvent;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.json.MinicapServerUtil;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.receivers.MinicapBroadcastReceiver;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class PlaybackApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {
    private static final String LOGTAG = "PlaybackApplication";

    private final static int VOLLEY_CONNECTION_TIMEOUT_IN_MS = 30000;
    /**
     * Only one listening thread is tracked; both methods that replace it are static synchronized
     * on this class, so replacements do not interleave.
     */
    private static Thread UPD_ListeningThread;
    private static PlaybackApplication mInstance;
    private MinicapBroadcastReceiver mMinicapBroadcastReceiver;
    /**
     * ThreadEnforcer.ANY lets any thread post, and Otto runs handlers on the posting thread, so
     * events from the UDP thread reach subscribers off the main thread.
     */
    private static Bus ottoBus = new Bus(ThreadEnforcer.ANY);

    private String adalActClz = "com.microsoft.aad.adal.AuthenticationActivity";
    private boolean adalHookedUp = false;
    private String adalEmail;
    private String adalPassword;
    private Activity adalActivity;
    private boolean cancelIfFailed;

    static {
        // Enables runtime support for vector drawables (support lib)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static PlaybackApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because static helpers such as getAppVersionNumber and PlaybackAutomator
        // reach the context through getInstance.
        mInstance = this;

        PlaybackStorage.getInstance().setFilesFolder(getExternalFilesDir(null).getAbsolutePath());

        Playback.DEV_UUID = Settings.Secure.getString(super.getContentResolver(), Settings.Secure.ANDROID_ID);
        WorkspaceInfo.loadFromPreferences();

        // Together the two checks keep user id and login info consistent: if either is missing,
        // the other is cleared. Example: a stored login with no user id clears the login, and the
        // second check then finds it null as well.
        if (WorkspaceInfo.getCurrentUserId() == null)
            ServerUtil.setLoginInfo(null);

        if (ServerUtil.getLoginInfo() == null)
            WorkspaceInfo.setCurrentUserId(null);

        // From Android O on, manifest receivers no longer get most implicit broadcasts, so this
        // one is registered at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // listen for the minicap server start broadcast
            mMinicapBroadcastReceiver = new MinicapBroadcastReceiver();
            super.getApplicationContext().registerReceiver(mMinicapBroadcastReceiver, new IntentFilter("datum.minicapserver.started"));
        }
        listenForUDPPackets();
    }


    /**
     * stops UDP listening thread and starts a new one on the current broadcast port number
     */
    public synchronized static void restartUDPListeningThread() {
        // The listener overrides interrupt to close its socket, which ends its blocking receive; a
        // new thread then binds to the port currently held in MinicapServerUtil. The old socket
        // may release slightly later, which is why PbBaseActivity pauses after calling this.
        try {
            if (UPD_ListeningThread != null)
                UPD_ListeningThread.interrupt();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            listenForUDPPackets();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static synchronized void listenForUDPPackets() {
        UPD_ListeningThread = new Thread() {
            Gson gson = new Gson();
            // The socket is created inside run; interrupt closes it when present, which is how the
            // thread is stopped, since receive does not react to the interrupt flag alone.
            DatagramSocket socket = null;

            @Override
            public void interrupt() {
                super.interrupt();
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            public void run() {
                int port = MinicapServerUtil.getUDPBroadcastPort();
                try {
                    // Datagrams longer than this 1500-byte buffer are truncated to it.
                    byte[] message = new byte[1500];
                    DatagramPacket p = new DatagramPacket(message, message.length);
                    socket = new DatagramSocket(port);
                    Log.d(LOGTAG, "Listening on UDP Port:" + port);
                    // The loop ends only when the socket is closed; a close during receive makes
                    // it throw, so the exit usually goes through the catch below.
                    while (!socket.isClosed()) {
                        socket.receive(p);
                        // Only the received length is decoded, with the platform default charset,
                        // because the buffer is reused between packets.
                        String text = new String(message, 0, p.getLength());
                        Log.d(LOGTAG, "UDP_packet:" + text);
                        // Parse errors are caught per packet so one malformed datagram does not
                        // stop the listener; packets without a replayEvent are dropped.
                        try {
                            GeneralEvent genEvt = gson.fromJson(text, GeneralEvent.class);
                            if (genEvt != null && genEvt.replayEvent != null)
                                ottoBus.post(genEvt.replayEvent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.d(LOGTAG, "UDP Port closed:" + port);
                } catch (Exception e) {
                    Log.d(LOGTAG, "UDP Port closed:" + port + ":" + e.getMessage());
                    e.printStackTrace();
                    // Releases the port if the socket is still open after an unexpected error; the
                    // thread then ends and is replaced only by restartUDPListeningThread.
                    try {
                        if (socket != null && !socket.isClosed())
                            socket.close();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        UPD_ListeningThread.start();
    }

    public static void subscribeToEvents(Object objectThatWantsToListen) {
        try {
            ottoBus.register(objectThatWantsToListen);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Swallowing Otto's exception lets callers unregister an object that was never registered
     * without tracking its state.
     */
    public static void unsubscribeFromEvents(Object registeredObject) {
        try {
            ottoBus.unregister(registeredObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Exceptions from handlers are printed and swallowed, so a failing subscriber never breaks the
     * posting thread.
     */
    public static void postToOttoBus(Object obj) {
        try {
            ottoBus.post(obj);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 0 when the package lookup fails; getAppVersionName returns null in that case.
     */
    public static int getAppVersionNumber() {
        try {
            return PlaybackApplication.getInstance().getPackageManager().getPackageInfo(PlaybackApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return 0;
    }

    public static String getAppVersionName() {
        try {
            return PlaybackApplication.getInstance().getPackageManager().getPackageInfo(PlaybackApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return null;
    }


    /**
     * Credentials stay until finishAutoLogin, and adalHookedUp makes sure the callbacks are
     * registered at most once. The immediate tryAutoLogin acts only if the sign-in activity was
     * already captured.
     */
    public void prepareAutoLogin(String email, String password, boolean cancelIfFail) {
        adalEmail = email;
        adalPassword = password;
        cancelIfFailed = cancelIfFail;
        if (!adalHookedUp) {
            super.registerActivityLifecycleCallbacks(this);
            adalHookedUp = true;
        }
        tryAutoLogin();
    }

    /**
     * Besides unregistering, clearing the fields makes a running typing thread, which rereads
     * them, skip its remaining steps.
     */
    public void finishAutoLogin() {
        if (adalHookedUp) {
            super.unregisterActivityLifecycleCallbacks(this);
            adalHookedUp = false;
        }
        adalPassword = null;
        adalEmail = null;
        adalActivity = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The started activity is matched by its class name string, ignoring case.
        if (adalActClz.equalsIgnoreCase(activity.getClass().getName())) {
            adalActivity = activity;
            tryAutoLogin();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Stopping the sign-in activity, for any reason, ends the whole auto-login and drops the
        // credentials.
        if (adalActClz.equalsIgnoreCase(activity.getClass().getName()))
            finishAutoLogin();
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void tryAutoLogin() {
        // All three are required, so whichever of prepareAutoLogin and onActivityStarted comes
        // second triggers the attempt.
        if (adalEmail == null || adalPassword == null || adalActivity == null)
            return;

        final Activity activity = adalActivity;
        // Clearing the captured activity means each capture starts at most one typing thread.
        adalActivity = null;

        // The page must expose its WebView under R.id.webView1; otherwise nothing is typed and the
        // credentials remain until the activity stops.
        final WebView webView = (WebView) activity.findViewById(R.id.webView1);
        if (webView == null)
            return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // waitSecs holds milliseconds and is one budget shared by the focus wait and the
                // failure wait below. Example: focus appears after 3 s, leaving 17000, so the
                // failure wait lasts about 18 more seconds; if focus never appears, the loop runs
                // 21 times and ends at -1000.
                int waitSecs = 20000;
                while (webView.findFocus() == null && waitSecs >= 0) {
                    SystemClock.sleep(1000);
                    waitSecs -= 1000;
                }

                // Fixed 8-second pauses give the page time before each field is typed; email and
                // password are reread after the pause, so a finishAutoLogin in between cancels the
                // typing.
                SystemClock.sleep(8000);
                final String email = adalEmail;
                if (adalHookedUp && email != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Key events must be dispatched on the UI thread; the virtual keyboard
                            // map turns each character into key events, and the Enter down event
                            // submits the field.
                            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(email.toCharArray());
                            for (int i = 0; i < events.length; i++)
                                webView.dispatchKeyEvent(events[i]);

                            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                        }
                    });
                }

                SystemClock.sleep(8000);
                final String password = adalPassword;
                if (adalHookedUp && password != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(password.toCharArray());
                            for (int i = 0; i < events.length; i++)
                                webView.dispatchKeyEvent(events[i]);

                            webView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
                        }
                    });
                }

                // With cancelIfFailed, if the sign-in activity is still hooked once the remaining
                // budget runs out, history is cleared and back is pressed to abandon the page.
                if (cancelIfFailed) {
                    while (adalHookedUp && waitSecs >= 0) {
                        SystemClock.sleep(1000);
                        waitSecs -= 1000;
                    }
                    if (adalHookedUp && waitSecs < 0) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                                activity.onBackPressed();
                            }
                        });
                    }
                }
            }

        }).start();
    }
}
