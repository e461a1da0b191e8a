/*
 * Queues automation commands that arrive as broadcasts and hands them to registered delegates one
 * at a time, in arrival order, from a polling worker thread. The receiver appends each intent's
 * extras to actions and tags untagged ones; run looks at the head about once a second and removes
 * it once a delegate consumes it, or after repeated passes in which none accepts it. Delegates
 * report progress through actionStarted, actionCompleted and actionDiscarded, which write lines
 * such as "#login123|Started" to logcat. installReceiver starts the worker, and stopIf ends it
 * only when no delegates remain.
 */
package com.jalririx.playback;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public class PlaybackAutomator implements Runnable {
    // action keys
    public static final String KEY_ACTION = "act";
    public static final String KEY_SCRIPT = "script";
    public static final String KEY_TAG = "tag";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_NAME = "name";

    // action values
    public static final String ACT_LOGIN = "login";
    public static final String ACT_SWITCH_PROJECT = "project";
    public static final String ACT_SWITCH_WORKSPACE = "workspace";
    public static final String ACT_QUERY = "query";
    public static final String ACT_DOWNLOAD_SCRIPT = "download";
    public static final String ACT_RUN_SCRIPT = "run";
    public static final String ACT_STOP = "stop";
    public static final String ACT_BACK = "back";

    // logcat
    private final String LOGCAT_TAG = "PlaybackAuto";
    private final String delimiter = "|";

    public static final String FILTER_AUTOMATION_ACTION = "com.jalririx.playback.AUTO";

    public static final int RESULT_COMPLETED_SUCCESSFULLY = 0;
    public static final int RESULT_FAILED = 1;

    public interface Delegate {
        public static final int RESULT_CONSUMED = 0;
        public static final int RESULT_NOT_SUPPORTED = 1;
        public static final int RESULT_NOT_READY_YET = 2;

        public int onAutomation(String action, Bundle data);
    }

    // singleton
    private static PlaybackAutomator instance;

    public static PlaybackAutomator getInstance() {
        if (instance == null)
            instance = new PlaybackAutomator();
        return instance;
    }

    private boolean registered;
    private volatile boolean paused, stopped;
    private volatile Thread worker;
    private ArrayList<Delegate> delegates;
    private ArrayList<Bundle> actions;
    /**
     * Runs on the main thread and only appends, while only the worker removes, so index 0 is still
     * the same bundle when the worker removes it.
     */
    private BroadcastReceiver mAutomationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (actions) {
                Bundle data = intent.getExtras();
                if (data == null)
                    return;
                String tag = data.getString(KEY_TAG);
                // An untagged action gets its action name plus elapsed milliseconds since boot,
                // e.g. act "login" at 123456 gives "login123456"; with no act the tag is just the
                // number.
                if (TextUtils.isEmpty(tag)) {
                    String act = data.getString(KEY_ACTION);
                    data.putString(KEY_TAG, (act == null ? "" : act) + SystemClock.elapsedRealtime());
                }
                actions.add(data);
            }
        }
    };

    public PlaybackAutomator() {
        delegates = new ArrayList<>();
        actions = new ArrayList<>();
        stopped = true;
    }

    /**
     * The receiver is registered once per instance, but the worker is started again whenever
     * stopped is set, so calling this after stopIf revives it.
     */
    public void installReceiver() {
        if (!registered) {
            registered = true;
            // Only senders holding DUMP are heard: the adb shell has it, other apps are not granted it.
            PlaybackApplication.getInstance().getApplicationContext().registerReceiver(mAutomationReceiver, new IntentFilter(FILTER_AUTOMATION_ACTION),
                    Manifest.permission.DUMP, null);
        }
        if (stopped) {
            stopped = false;
            // worker is reassigned before start, so an older thread still asleep sees it is no
            // longer the worker and exits instead of running alongside.
            worker = new Thread(this);
            worker.start();
        }
    }

    public void addDelegate(Delegate item) {
        synchronized (delegates) {
            if (!delegates.contains(item))
                delegates.add(item);
        }
    }

    public void removeDelegate(Delegate item) {
        synchronized (delegates) {
            delegates.remove(item);
        }
    }

    public void pause() {
        // Pausing only skips dispatch; broadcasts keep queuing and are handled after resume.
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void stopIf() {
        // While any delegate is registered the worker keeps running; otherwise it exits at its
        // next loop check, within about a second, and queued actions are kept.
        if (delegates.isEmpty())
            stopped = true;
    }

    private String encloseTag(String tag) {
        return "#" + tag;
    }

    public void actionStarted(String tag) {
        if (TextUtils.isEmpty(tag))
            return;
        Log.d(LOGCAT_TAG, encloseTag(tag) + delimiter + "Started");
    }

    public void actionCompleted(String tag, int result, String info) {
        if (TextUtils.isEmpty(tag))
            return;
        if (info == null)
            info = "";
        // Example: tag "t1", result 0 and info null give "#t1|Completed|0|". As in the other two
        // reporters, an empty tag writes nothing.
        Log.d(LOGCAT_TAG, encloseTag(tag) + delimiter + "Completed" + delimiter + result + delimiter + info);
    }

    public void actionDiscarded(String tag) {
        if (TextUtils.isEmpty(tag))
            return;
        Log.d(LOGCAT_TAG, encloseTag(tag) + delimiter + "Discarded");
    }

    @Override
    public void run() {
        int retry = 0;
        // The identity check ends this thread once installReceiver has started a replacement.
        while (!stopped && Thread.currentThread() == worker) {
            if (!paused) {
                Bundle data;
                synchronized (actions) {
                    data = actions.isEmpty() ? null : actions.get(0);
                }
                if (data != null) {
                    boolean consumed = false;
                    int notReady = 0;
                    synchronized (delegates) {
                        // Delegates are asked newest-first, so the last one added gets first
                        // claim, and the first RESULT_CONSUMED ends the search. Callbacks run on
                        // this worker thread while the delegates lock is held.
                        for (int i = delegates.size() - 1; i >= 0; i--) {
                            int result = delegates.get(i).onAutomation(data.getString(PlaybackAutomator.KEY_ACTION), data);
                            if (result == Delegate.RESULT_NOT_SUPPORTED) {
                                consumed = false;
                            } else if (result == Delegate.RESULT_CONSUMED) {
                                consumed = true;
                                break;
                            } else if (result == Delegate.RESULT_NOT_READY_YET) {
                                ++notReady;
                                consumed = false;
                            }
                        }
                    }
                    // Consumed actions are removed. If any delegate was not ready, the action
                    // stays with retry reset, so it can wait indefinitely and hold back later
                    // actions. Otherwise retry counts passes and the action is discarded on the
                    // fourth, about four seconds in, which also happens when no delegates are
                    // registered.
                    if (consumed) {
                        retry = 0;
                        synchronized (actions) {
                            actions.remove(0);
                        }
                    } else if (notReady > 0) {
                        retry = 0;
                    } else if (++retry > 3) {
                        actionDiscarded(data.getString(KEY_TAG));
                        retry = 0;
                        synchronized (actions) {
                            actions.remove(0);
                        }
                    }
                }
            }
            // This one-second sleep paces polling and retries, and bounds how long a stop or pause
            // takes to take effect.
            SystemClock.sleep(1000);
        }
    }
}
