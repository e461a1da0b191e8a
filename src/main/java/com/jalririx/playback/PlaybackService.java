package com.jalririx.playback;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalririx.playback.UPDevents.ReplayEvent;
import com.jalririx.playback.cmd.CommandLineCommand;
import com.jalririx.playback.cmd.CommonCommand;
import com.jalririx.playback.cmd.CommonResponse;
import com.jalririx.playback.cmd.CommonServer;
import com.jalririx.playback.cmd.FilterCommand;
import com.jalririx.playback.cmd.PlaybackCommand;
import com.jalririx.playback.cmd.RecordCommand;
import com.jalririx.playback.cmd.RecordVideoCommand;
import com.jalririx.playback.cmd.ScanGroup;
import com.jalririx.playback.cmd.ScanGroupResponse;
import com.jalririx.playback.cmd.ScanMatch;
import com.jalririx.playback.cmd.ScreenScanCommand;
import com.jalririx.playback.cmd.ScreenshotCommand;
import com.jalririx.playback.cmd.StopMinicapScanOrVideoCaptureCommand;
import com.jalririx.playback.cmd.StopPlaybackCommand;
import com.jalririx.playback.cmd.StopScriptRecordingCommand;
import com.jalririx.playback.cmd.StopVideoRecordingCommand;
import com.jalririx.playback.cmd.UpdateRecordingDimensionsCommand;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.materialshowcaseview.IShowcaseListener;
import com.jalririx.playback.materialshowcaseview.MaterialShowcaseView;
import com.jalririx.playback.pattern.PatternUtils;
import com.jalririx.playback.rttm.RealtimeKpiTracker;
import com.jalririx.playback.uimatch.UIElementMatcher;
import com.jalririx.playback.uimatch.UIElementNode;
import com.jalririx.playback.utils.MathUtil;
import com.jalririx.playback.utils.NotificationUtil;
import com.jalririx.playback.utils.NtpUtils;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works only as a started service; onBind returns null, so every request arrives as an intent
 * whose KEY_SCRIPT_X_EVENT extra selects a branch in onStartCommand. The Runnable side is the
 * playback thread started by _startPlaybackNow, and the showcase listener releases that thread
 * once the training wizard is dismissed.
 */
public class PlaybackService extends Service implements Runnable, IShowcaseListener {
    private final String TAG = PlaybackService.class.getSimpleName();

    /**
     * Intent extra holding a caller-supplied tag for a playback run; it is stored in hashTag and
     * echoed back unchanged in the final EVENT_SCRIPT_X_PLAY_STOPPED broadcast so the receiver can
     * match results to its request.
     */
    public static final String KEY_SCRIPT_X_TAG = "com.jalririx.scriptx.running.tag";

    /**
     * event
     */
    public static final String
            EVENT_WAKEUP_DEVICE = "com.jalririx.scriptx.wakeup",
            EVENT_CAPTURE_SCREENSHOT = "com.jalririx.scriptx.event.capture.screenshot";

    /**
     * The reboot event makes onStartCommand hand the "reboot" shell command to the executor.
     * KEY_SCRIPT_X_EVENT is the extra that every intent reaching onStartCommand, and every
     * outgoing broadcast, uses to name its event.
     */
    public static final String
            EVENT_SCRIPT_X_REBOOT = "com.jalririx.scriptx.event.reboot",
            KEY_SCRIPT_X_EVENT = "com.jalririx.scriptx.event";

    /**
     * The record event starts a recording session; KEY_SCRIPT_X_MATERIALS carries the recorded
     * materials list in the record-stopped broadcast and the training result material in the
     * play-stopped broadcast.
     */
    public static final String
            EVENT_SCRIPT_X_RECORD = "com.jalririx.scriptx.event.record",
            KEY_SCRIPT_X_MATERIALS = "com.jalririx.scriptx.materials";

    /**
     * Broadcast from run just before frames are encoded into a video, which can take a while after
     * the playback itself has ended.
     */
    public static final String EVENT_SCRIPT_X_START_VIDEO_ENCODING = "com.jalririx.scriptx.event.start.encoding";

    /**
     * Keys of the record-stopped and play-stopped broadcasts. KEY_SCRIPT_X_RESULT holds a numeric
     * result code, and the two EXTRA keys are reused: on input EXTRA names a material rid and
     * EXTRA2 the record type, while on output EXTRA holds the video flag bits and EXTRA2 the stop
     * comment.
     */
    public static final String
            EVENT_SCRIPT_X_RECORD_STOPPED = "com.jalririx.scriptx.event.record.stopped",
            KEY_SCRIPT_X_RESULT = "com.jalririx.scriptx.result",
            KEY_SCRIPT_X_EXTRA = "com.jalririx.scriptx.extra",
            KEY_SCRIPT_X_EXTRA2 = "com.jalririx.scriptx.extra2",
            KEY_SCRIPT_X_PLAYBACK = "com.jalririx.scriptx.playback";

    /**
     * The playback event starts a run. The running mode extra defaults to RM_PLAY, and the logging
     * level extra is read only in that mode, defaulting to 2.
     */
    public static final String
            EVENT_SCRIPT_X_PLAYBACK = "com.jalririx.scriptx.event.playback",
            KEY_SCRIPT_X_RUNNING_MODE = "com.jalririx.scriptx.running.mode",
            KEY_SCRIPT_X_LOGGING_LEVEL = "com.jalririx.scriptx.logging.level";

    /**
     * PLAY_STOPPED is sent once at the end of every run, and in RM_PLAY mode a second time earlier
     * carrying the result duration under KEY_SCRIPT_X_DURATION.
     */
    public static final String
            EVENT_SCRIPT_X_PROGRESS = "com.jalririx.scriptx.event.progress",
            EVENT_SCRIPT_X_PLAY_STOPPED = "com.jalririx.scriptx.event.play.stopped",
            KEY_SCRIPT_X_DURATION = "com.jalririx.scriptx.log.duration";

    /**
     * Both events come back from notification taps; the recorder event toggles between starting
     * and stopping according to the current state of button slot 0.
     */
    public static final String
            EVENT_START_STOP_RECORDER = "com.jalririx.scriptx.event.recorder",
            EVENT_STOP_PLAYBACK = "com.jalririx.scriptx.event.stop.playback";

    /**
     * Handshake event: run broadcasts it and waits up to six seconds for the UI to send it back
     * through onStartCommand, which sets uiReady.
     */
    public static final String EVENT_SYNC = "com.jalririx.scriptx.event.sync";

    /**
     * Action of every local broadcast sent from this service, so one receiver registered for it
     * gets all events and tells them apart by KEY_SCRIPT_X_EVENT.
     */
    public static final String FILTER_SCRIPT_X = "filter_script_x";

    /**
     * Values of runningMode. Preview forces loggingLevel to -1 and training forces 1; only RM_PLAY
     * syncs with the UI, completes the result files and encodes video at the end of a run.
     */
    public static final int
            RM_RECORD_ = 10,
            RM_PLAY = 11,
            RM_PREVIEW = 12,
            RM_TRAINING = 13;

    /**
     * Notification ids, also used as PendingIntent request codes so the intent of each
     * notification, and of the wake-up alarm, stays distinct and FLAG_UPDATE_CURRENT replaces only
     * its own extras.
     */
    private static final int
            NID_CAPTURE_SCREENSHOT = 1001,
            NID_START_RECORDER = 1002,
            NID_STOP_RECORDER = 1003,
            NID_STOP_PLAYBACK = 1004,
            NID_FOREGROUND_SERVICE = 2000,
            NID_ALARM = 6000;

    private static final boolean BLOCK_EVENTS_WHILE_TAKING_SCREEN_SHOT = false;

    /*
     * variables
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Tells translate and onCaptureScreenshot whether an action came from the overlay button or a
     * notification, which decides the extra delay and which trailing touches are cut from a
     * recorded script.
     */
    private final int EVENT_SRC_BUTTON = 0;
    private final int EVENT_SRC_NOTIFICATION = 1;

    /**
     * Holds one of SR_NONE, SR_STOP or SR_MARK_FAIL. Every onStartCommand resets it to SR_NONE;
     * stop threads and the event bus set it, and runScript and its wait loops poll it to end
     * early.
     */
    private int stopRequestReceived;
    /**
     * Recording segment counter: onStartRecording resets it to 0 and each startRecorder_ call
     * increments it, so segment 1 uses "~1.raw" and "1.replay", segment 2 the next pair, and each
     * screenshot sits between two segments.
     */
    private int sequence;
    private Playback playback;
    private PlaybackRuntime pbRuntime;
    private ScriptXRuntime scriptRuntime;
    private int runningMode;
    /**
     * Rid from KEY_SCRIPT_X_EXTRA. In training a failed match at this material ends the run, and
     * in preview the run stops after executing it.
     */
    private String stopAfterMaterialRid;
    private int loggingLevel;
    /**
     * Set only after the record command returned 0 and cleared after a successful stop;
     * stopRecorder_ does nothing while it is false, so no translation is attempted for a segment
     * that never started.
     */
    private boolean recording;
    /**
     * Recorded scripts (type 0) and screenshots (type 1) in capture order; replaced by a new list
     * at each recording start and sent whole in the record-stopped broadcast.
     */
    private ArrayList<Material> mRecordedMaterials;
    /**
     * Material describing the failed node and its screenshot in a training run; null unless a
     * scan, OCR or UI match failed with no onward flow.
     */
    private Material trainingResult;
    /**
     * Orientation last sent to the video recorder; onConfigurationChanged compares against it so
     * that only real orientation changes resend the dimensions.
     */
    private int videoRecorderOrientation;
    private int videoOrientation;
    private int videoWidth, videoHeight;
    private boolean recordingVideo;
    /**
     * Set by the EVENT_SYNC intent; run clears it, broadcasts EVENT_SYNC and polls it for up to 60
     * × 100 ms.
     */
    private boolean uiReady;
    /**
     * Counts nodes run by runScript, including the one that ended the run; handed to
     * pbRuntime.stop.
     */
    private int playbackNodesExecuted;
    /**
     * Written on the query_ worker thread and read after join, which makes the value visible to
     * the caller.
     */
    private String queryResult;
    private PlaybackOcr playbackOcr;
    /**
     * Length in whole seconds of the last translated segment, from translate's millisecond total
     * divided by 1000.
     */
    private int scriptDuration;
    /**
     * Factor that scales the real screen size down so its longer side is at most 1280 px;
     * coordinates found in scaled images are divided by it to get screen pixels.
     */
    private double screenScaleFactor;
    /**
     * run sleeps in 400 ms steps while this is true; set when the training showcase is shown and
     * cleared by onShowcaseDismissed.
     */
    private boolean waitForWizard;
    private String hashTag;
    private int recordForType;
    /**
     * Read once in onCreate; translate uses it to decide whether the trailing unfinished action is
     * kept and whether the last action is dropped as the stop tap.
     */
    private boolean mTouchscreenEnabled;

    private WindowManager windowManager;
    private PlaybackButton stopButton;
    private WindowManager.LayoutParams stopButtonParams;
    private View blockingView;
    /**
     * 8 dp in pixels, used as the drag threshold for the overlay button and as the height of the
     * top screen band where translate looks for a notification tap.
     */
    private int sensitive;

    /**
     * Real display size, screen bars included; adjustScreenDimension swaps width and height in
     * place to fit the orientation being handled, so their order follows the last orientation
     * applied.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Screen size times screenScaleFactor; the size requested for screenshots, scans and video,
     * and the space crop rectangles are expressed in.
     */
    private int desiredWidth;
    private int desiredHeight;

    private SpellChecker spellChecker;

    /*
     * consts
     */
    public static final String
        KEY_SCRIPT_X_SCREEN_SCALE_FACTOR = "com.jalririx.scriptx.screen.scale.factor",
        KEY_SCRIPT_X_CTR_POS = "com.jalririx.scriptx.ctr",
        FOLDER_FRAMES = "frames";

    /**
     * Parses one raw event line: group 1 the timestamp in seconds, group 2 the device, group 3 the
     * decimal type, groups 4 and 5 hex code and value. For "[ 12.500000] /dev/input/event1: 3 0035
     * 000001a4" that gives type 3, code 53 and value 420.
     */
    private final Pattern recordedEventPattern = Pattern.compile("\\[\\s*?(\\d+[.]\\d+)\\]\\s+?([\\w/]+):\\s+?(\\d+)\\s+?(\\d?\\w+)\\s+?(\\d?\\w+)");

    private final int SR_NONE = 0, SR_STOP = 1, SR_MARK_FAIL = 2;

    /**
     * Buffer reused on each touch for the button's screen position, so no array is allocated per
     * motion event.
     */
    private int[] coordinatesOnScreen = new int[2];

    /**
     * Created in onCreate on the main thread; worker threads post toasts, the RTTM tracker start
     * and overlay changes through it.
     */
    private Handler handler = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("Deprecation")
    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any worker thread starts, since showToast, startRecorder_ and the
        // playback loop post through it.
        handler=new Handler();
        mTouchscreenEnabled = PlaybackHelper.isTouchscreenEnabled(this);
        // For example a density of 2.75 gives (int)(8 × 2.75) = 22 px.
        sensitive = dp2px(8);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        stopButton = new PlaybackButton(this);

        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getRealSize includes the system bars, so these are the full panel pixels the recorder
        // and touch commands use.
        display.getRealSize(size);
        screenWidth = size.x;
        screenHeight = size.y;

        // Computes screenScaleFactor and the desired size from the screen size just read; the
        // playback argument is not read.
        setupAgent(null);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The last position saved by onStartRecording; with nothing saved the button starts at the
        // left edge, halfway down.
        int xPos = settings.getInt("Playback.xPos", 0);
        int yPos = settings.getInt("Playback.yPos", screenHeight/2);

        final int buttonSizeInDp = 44;
        final int buttonSizeInPx = dp2px(buttonSizeInDp);
        // Overlay window type: TYPE_PHONE before Android O, TYPE_APPLICATION_OVERLAY from O on.
        // FLAG_NOT_FOCUSABLE leaves key input to the app beneath.
        int mode = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        stopButtonParams = new WindowManager.LayoutParams(buttonSizeInPx, buttonSizeInPx,
                mode,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        stopButtonParams.gravity = Gravity.LEFT | Gravity.TOP;
        stopButtonParams.x = xPos;
        stopButtonParams.y = yPos;

        // If the overlay can't be added the button is marked detached, and later code checks
        // isAttached before removeView or updateViewLayout.
        try {
            windowManager.addView(stopButton, stopButtonParams);
        } catch (Throwable ignored) {
            stopButton.setAttached(false);
        }

        stopButton.setOnTouchListener(new View.OnTouchListener()
        {
            private float xInit;
            private float yInit;
            private float initialXOffsetFromCorner;
            private float initialYOffsetFromCorner;

            // The window holds up to two circles of diameter width: slot 0 centred width/2 from
            // the top and slot 1 centred width/2 above the bottom. A slot is pressed while the
            // pointer lies within width/2 of its centre; for width 121 and height 302 the centres
            // are 60 and 242 px below the top.
            private void updatePressedState(MotionEvent event) {
                stopButton.getLocationOnScreen(coordinatesOnScreen);

                double fabDistance = MathUtil.distance(
                        event.getRawX(),
                        event.getRawY(),
                        coordinatesOnScreen[0] + stopButtonParams.width / 2,
                        coordinatesOnScreen[1] + stopButtonParams.width / 2);
                double buttonDistance = MathUtil.distance(
                        event.getRawX(),
                        event.getRawY(),
                        coordinatesOnScreen[0] + stopButtonParams.width / 2,
                        coordinatesOnScreen[1] + stopButtonParams.height - stopButtonParams.width/2
                );

                stopButton.setButtonPressed(0, fabDistance < stopButtonParams.width/2);
                // Slot 1 can count as pressed only while it shows a state other than STATE_NA.
                stopButton.setButtonPressed(1, stopButton.getButtonState(1) != PlaybackButton.STATE_NA && buttonDistance < stopButtonParams.width/2);
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Keeps the start point to tell a tap from a drag on release, and the
                    // pointer's offset from the window corner so a drag moves the window without a
                    // jump.
                    case MotionEvent.ACTION_DOWN:
                        xInit = event.getRawX();
                        yInit = event.getRawY();
                        initialXOffsetFromCorner = event.getRawX() - stopButtonParams.x;
                        initialYOffsetFromCorner = event.getRawY() - stopButtonParams.y;

                        updatePressedState(event);
                        break;

                    case MotionEvent.ACTION_UP:
                        try {
                            float xDiff = Math.abs(event.getRawX() - xInit);
                            float yDiff = Math.abs(event.getRawY() - yInit);
                            // A release more than sensitive px from the start point in either axis
                            // is a drag and fires no action.
                            boolean dragged = xDiff > sensitive|| yDiff > sensitive;
                            if (!dragged) { // m_button is NOT being dragged
                                updatePressedState(event);

                                long duration = event.getEventTime() - event.getDownTime();
                                // A press held over a second while in the waiting state also
                                // removes the overlay after starting the recording, so the
                                // recording is then stopped from the notification.
                                boolean bLongPressed = duration > 1000;
                                if (stopButton.isButtonPressed(0)) {
                                    switch (stopButton.getButtonState(0)) {
                                        case PlaybackButton.STATE_SCREENSHOT:
                                            onCaptureScreenshot(EVENT_SRC_BUTTON, true);
                                            break;
                                        case PlaybackButton.STATE_RECORDING:
                                            // A stop is ignored while slot 1 is still taking a
                                            // screenshot, because the screenshot thread restarts
                                            // the recorder when it finishes.
                                            if (stopButton.getButtonState(1) != PlaybackButton.STATE_TAKING_SCREENSHOT)
                                                onStopRecording(EVENT_SRC_BUTTON, false);
                                            break;
                                        case PlaybackButton.STATE_WAITING_RECORD: {
                                            setupButtons(PlaybackButton.STATE_RECORDING, PlaybackButton.STATE_SCREENSHOT);
                                            onStartRecording(false);
                                            if (bLongPressed) {
                                                windowManager.removeView(stopButton);
                                                showToast(getString(R.string.msg_recorder_started),Toast.LENGTH_SHORT);
                                            }
                                            break;
                                        }
                                        case PlaybackButton.STATE_PLAYING_BACK:
                                            // STOPPING is shown right away; the stop itself runs
                                            // on a background thread in onStopPlay.
                                            stopButton.setButtonState(0, PlaybackButton.STATE_STOPPING);
                                            stopButton.setButtonState(1, PlaybackButton.STATE_NA);
                                            onStopPlay(SR_STOP);
                                            break;
                                    }
                                } else if (stopButton.isButtonPressed(1) && stopButton.isButtonEnabled(1)) {
                                    switch (stopButton.getButtonState(1)) {
                                        case PlaybackButton.STATE_SCREENSHOT:
                                            onCaptureScreenshot(EVENT_SRC_BUTTON,false);
                                            break;
                                        case PlaybackButton.STATE_FAIL_BTN:
                                            stopButton.setButtonState(0, PlaybackButton.STATE_STOPPING);
                                            stopButton.setButtonState(1, PlaybackButton.STATE_NA);
                                            // SR_MARK_FAIL lets runScript finish the current
                                            // screenshot node and then end, keeping a 402 training
                                            // failure.
                                            onStopPlay(SR_MARK_FAIL);
                                            break;
                                    }
                                }
                            }
                        }
                        finally {
                            // Pressed flags are cleared even if a handler throws, so the button
                            // never stays drawn pressed.
                            stopButton.setButtonPressed(0,false);
                            stopButton.setButtonPressed(1,false);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:

                        updatePressedState(event);

                        // Dragging is allowed only while waiting to record or during playback; the
                        // new corner is clamped to keep the whole button on screen.
                        if ((stopButton.getButtonState(0) == PlaybackButton.STATE_WAITING_RECORD) ||
                                stopButton.getButtonState(0) == PlaybackButton.STATE_PLAYING_BACK) {
                            stopButtonParams.x = (int) MathUtil.clamp(
                                    event.getRawX() - this.initialXOffsetFromCorner,
                                    0,
                                    screenWidth - buttonSizeInPx);
                            stopButtonParams.y = (int) MathUtil.clamp(
                                    event.getRawY() - this.initialYOffsetFromCorner,
                                    0,
                                    screenHeight - buttonSizeInPx);
                            windowManager.updateViewLayout(stopButton, stopButtonParams);
                        }
                        break;
                }
                return true;
            }
        });

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalririx.playback.minicap.RESULT");
        PlaybackApplication.subscribeToEvents(this);
    }

    @Override
    public void onDestroy() {
        // runningMode 0 matches no mode value, so later checks for RM_PLAY, RM_PREVIEW or
        // RM_TRAINING all fail.
        runningMode = 0; // stop replay, if it's running.
        if (blockingView != null)
            windowManager.removeView(blockingView);
        // The button is told it is shutting down before its window is removed.
        stopButton.setShutdown(true);
        if (stopButton.isAttached())
            windowManager.removeView(stopButton);
        if (spellChecker != null)
            spellChecker.done();
        // Matches the subscription made in onCreate, so the event bus stops calling
        // processReplayEvent on this instance.
        PlaybackApplication.unsubscribeFromEvents(this);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only a running video recording needs new dimensions when the device rotates.
        if (!recordingVideo) return;

        int orientation = newConfig.orientation;
        if (orientation == videoRecorderOrientation)
            return;

        videoRecorderOrientation = orientation;

        int w = screenWidth;
        int h = screenHeight;
        int desiredW = desiredWidth;
        int desiredH = desiredHeight;
        // Swaps a copy of the sizes, not the fields, to fit the new orientation; for example
        // 1080×2340 with desired 720×1280 becomes 2340×1080 and 1280×720 in landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (w < h) {
                int tmp = w;
                w = h;
                h = tmp;
            }
            if (desiredW < desiredH) {
                int tmp = desiredW;
                desiredW = desiredH;
                desiredH = tmp;
            }
        }
        else {
            if (w > h) {
                int tmp = w;
                w = h;
                h = tmp;
            }
            if (desiredW > desiredH) {
                int tmp = desiredW;
                desiredW = desiredH;
                desiredH = tmp;
            }
        }

        final UpdateRecordingDimensionsCommand updateDimensions = new UpdateRecordingDimensionsCommand(w, h, desiredW, desiredH);
        // Sent on a new thread with a 1.5 s timeout so this main-thread callback never blocks on
        // the socket; a failure is only logged.
        Thread t = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CommonResponse response = CommonServer.send(updateDimensions, 1500);
                            if (response == null || response.getReturnCode() != 0) {
                                Log.e(TAG, "Update recording dimensions ret code=" + (response == null ? "failed" : response.getReturnCode()));
                            }
                        } catch (Exception e) {
                            // do nothing
                        }
                    }
                }
        );
        t.start();
    }

    /**
     * Truncates, so 44 dp at density 2.75 gives 121 px.
     */
    private int dp2px(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return (int) (dp * displayMetrics.density);
    }

    @SuppressWarnings("Deprecation")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any new request clears a stop left from an earlier run before it starts.
        stopRequestReceived = SR_NONE;

        // Switches on the event extra; an event string matching none of the cases falls through
        // and does nothing.
        switch (intent.getStringExtra(KEY_SCRIPT_X_EVENT)) {
            case EVENT_SCRIPT_X_RECORD: {

                runningMode = RM_RECORD_;
                playback = PlaybackUtils.loadPlayback(intent.getStringExtra(KEY_SCRIPT_X_PLAYBACK));
                // 0 records from scratch with the overlay waiting for a start tap; 1 takes
                // screenshots for the playback page without recording events.
                recordForType = intent.getIntExtra(KEY_SCRIPT_X_EXTRA2,0);

                setupAgent(playback);

                // Without an extra, HOME is sent twice so recording starts from the launcher.
                if (intent.getStringExtra(KEY_SCRIPT_X_EXTRA) == null)
                    goHome(2);

                if (recordForType == 0) {
                    setupButtons(PlaybackButton.STATE_WAITING_RECORD, PlaybackButton.STATE_NA);
                    postStartRecorderNotification();
                    // Showcase step 103 introduces the overlay button the first time recording
                    // starts.
                    ShowcaseHelper helper = new ShowcaseHelper(this, stopButton, 103);
                    helper.show();
                }
                else if (recordForType == 1) {
                    setupButtons(PlaybackButton.STATE_SCREENSHOT, PlaybackButton.STATE_NA);
                    onStartRecording(true);
                }
                break;
            }

            case EVENT_SCRIPT_X_PLAYBACK: {

                // The logging level is chosen from the mode: the intent value, default 2, in play,
                // -1 in preview and 1 in training.
                runningMode = intent.getIntExtra(KEY_SCRIPT_X_RUNNING_MODE, RM_PLAY);
                if (runningMode == RM_PLAY)
                    loggingLevel = intent.getIntExtra(KEY_SCRIPT_X_LOGGING_LEVEL, 2);
                else if (runningMode == RM_PREVIEW)
                    loggingLevel = -1;
                else if (runningMode == RM_TRAINING)
                    loggingLevel = 1;

                PlaybackCtx.getInstance().init(this);
                playback = PlaybackUtils.loadPlayback(intent.getStringExtra(KEY_SCRIPT_X_PLAYBACK));
                stopAfterMaterialRid = intent.getStringExtra(KEY_SCRIPT_X_EXTRA);
                // Deleted materials and flows are dropped before the run, so graph walks never
                // reach them.
                preProcess(playback);
                setupAgent(playback);
                hashTag = intent.getStringExtra(KEY_SCRIPT_X_TAG);

                // An optional "XxY" position from the caller, for example "1000x2300"; it is
                // pulled back so the button stays on screen, so with width 121 on a 1080 px wide
                // screen x becomes 959.
                String ctr = intent.getStringExtra(KEY_SCRIPT_X_CTR_POS);
                if (ctr != null) {
                    String[] ctrPos = ctr.split("x");
                    if (ctrPos.length == 2) {
                        stopButtonParams.x = Integer.parseInt(ctrPos[0]);
                        stopButtonParams.y = Integer.parseInt(ctrPos[1]);
                        if (stopButtonParams.x + stopButtonParams.width > screenWidth)
                            stopButtonParams.x = screenWidth - stopButtonParams.width;
                        if (stopButtonParams.y + stopButtonParams.height > screenHeight)
                            stopButtonParams.y = screenHeight - stopButtonParams.height;
                        if (stopButton.isAttached())
                            windowManager.updateViewLayout(stopButton, stopButtonParams);
                    }
                }

                // In training slot 1 becomes the fail button, shown disabled until image
                // recognition starts.
                setupButtons(PlaybackButton.STATE_PLAYING_BACK, (runningMode == RM_TRAINING) ? PlaybackButton.STATE_FAIL_BTN : PlaybackButton.STATE_NA);

                if (runningMode == RM_TRAINING) {
                    stopButton.setButtonEnabled(1, false);
                }

                waitForWizard = false;
                // Showcase step 104 is shown only the first time; while it is visible,
                // waitForWizard holds the playback thread until onShowcaseDismissed.
                if (runningMode == RM_TRAINING) {
                    ShowcaseHelper helper = new ShowcaseHelper(this, stopButton, 104);
                    if (!helper.hasFired()) {
                        MaterialShowcaseView view = helper.show();
                        if (view != null) {
                            waitForWizard = true;
                            view.addShowcaseListener(this);
                        }
                    }
                }

                // init spell checker, if needed
                boolean needSpellCheck = false;
                ArrayList<Material> materials = playback.getMaterials();
                for (Material material : materials) {
                    if (material.isScreenshot() && (material.isOcr() || material.isImgRecognitionOcr()) && material.isSpellCheck()) {
                        needSpellCheck = true;
                        break;
                    }
                }

                if (needSpellCheck && spellChecker == null) {
                    spellChecker = new SpellChecker(this, "eng");
                }

                // The run happens on a new thread so this main-thread callback returns at once.
                _startPlaybackNow();
                break;
            }

            case EVENT_SCRIPT_X_REBOOT: {
                send("reboot");
                break;
            }

            case EVENT_CAPTURE_SCREENSHOT: {
                // When taking screenshots for the playback page the screenshot state sits in slot
                // 0, otherwise in slot 1; the capture starts only when that slot currently offers
                // it.
                boolean fromPlaybackPage = (recordForType == 1);
                if (stopButton.getButtonState(fromPlaybackPage ? 0 : 1) == PlaybackButton.STATE_SCREENSHOT)
                    onCaptureScreenshot(EVENT_SRC_NOTIFICATION, fromPlaybackPage);
                break;
            }

            case EVENT_START_STOP_RECORDER: {
                // The same notification both starts and stops recording, choosing by the state of
                // slot 0.
                if (stopButton.getButtonState(0) == PlaybackButton.STATE_WAITING_RECORD) {
                    setupButtons(PlaybackButton.STATE_RECORDING, PlaybackButton.STATE_SCREENSHOT);
                    onStartRecording(false);
                    break;
                }

                if (stopButton.getButtonState(0) == PlaybackButton.STATE_RECORDING) {
                    onStopRecording(EVENT_SRC_NOTIFICATION, false);
                }
                break;
            }

            case EVENT_STOP_PLAYBACK: {
                if (stopButton.getButtonState(0) == PlaybackButton.STATE_PLAYING_BACK) {
                    stopButton.setButtonState(0, PlaybackButton.STATE_STOPPING);
                    stopButton.setButtonState(1, PlaybackButton.STATE_NA);
                    onStopPlay(SR_STOP);
                }
                break;
            }

            case EVENT_SYNC: {
                uiReady = true;
                break;
            }

            case EVENT_WAKEUP_DEVICE: {
                // Wake-up requests, including the alarm set by setupAlarm, run on the executor
                // because wakeUpDevice waits on a socket.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        wakeUpDevice();
                    }
                });
                break;
            }
        }

        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    private void _startPlaybackNow() {
        // The playback runs in this object's run method on a new thread; no handle is kept.
        Thread t = new Thread(this);
        t.start();
    }

    private String getRecordedFilePath() {
        // For sequence 2 this is the temporary file "~2.raw", which holds the raw events of that
        // segment.
        return PlaybackStorage.getInstance().getTmpFile("~" + sequence + ".raw");
    }

    private String getScriptFileName() {
        // For sequence 2 this is "2.replay", the script that translate writes from the raw file of
        // the same segment.
        return PlaybackStorage.getInstance().getTmpFile(sequence + ".replay");
    }

    private void preProcess(Playback playback) {
        ArrayList<Material> materials = playback.getMaterials();
        // Walks backwards so removing an item doesn't shift the ones still to be checked.
        for (int i = materials.size() - 1; i >= 0; i--) {
            if (materials.get(i).isDeleted())
                materials.remove(i);
        }

        ArrayList<Flow> flows = playback.getFlows();
        for (int i = flows.size() - 1; i >= 0; i--) {
            if (flows.get(i).isDeleted())
                flows.remove(i);
        }
    }

    /**
     * Limits the longer screen side to 1280 px: a 2560×1440 screen gets factor 0.5 and a desired
     * size of 1280×720, while a screen with both sides 1280 or less keeps factor 1.0.
     */
    private void setupAgent(Playback playback) {
        int maxLen = screenHeight > screenWidth ? screenHeight : screenWidth;
        final int limit = 1280;
        screenScaleFactor = 1.0;
        if (maxLen > limit)
            screenScaleFactor = limit * 1.0 / maxLen;
        desiredWidth = (int) (screenScaleFactor * screenWidth);
        desiredHeight = (int) (screenScaleFactor * screenHeight);
    }

    private void setupButtons(int stopBtnState, int startBtnState) {

        // Any nonzero second state makes the window 2.5 widths tall to hold two circles; width 121
        // gives 242 + 60 = 302 px.
        if (startBtnState != 0) {
            stopButtonParams.height = stopButtonParams.width * 2 + stopButtonParams.width/2;
            if (stopButton.isAttached())
                windowManager.updateViewLayout(stopButton, stopButtonParams);
        }

        stopButton.setButtonState(0, stopBtnState);
        stopButton.setButtonState(1, startBtnState);
    }

    @SuppressWarnings("Deprecation")
    private void onStartRecording(boolean fromPlaybackPage) {
        // From-scratch recordings save the button position for the next session and swap the start
        // notification for a stop one.
        if (!fromPlaybackPage) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("Playback.xPos", stopButtonParams.x);
            editor.putInt("Playback.yPos", stopButtonParams.y);
            editor.commit();
            cancelStartRecorderNotification();
            postStopRecorderNotification();
        }
        postCaptureScreenshotNotification();

        // Resets the segment numbering and the material list; on the playback page no event
        // recorder starts, so only screenshots are collected.
        sequence = 0;
        mRecordedMaterials = new ArrayList<>();
        if (!fromPlaybackPage)
            startRecorder_();
    }

    private void startRecorder_() {
        // Incremented before the path is built, so the first segment is 1 and this segment's raw
        // file differs from the previous one.
        ++sequence;
        Thread t = new Thread() {
            @Override
            public void run() {
                final CommonResponse response = CommonServer.send(new RecordCommand(getRecordedFilePath()), 3000);
                // recording is set only on success, so a failed start leaves stopRecorder_
                // skipping this segment.
                if (response.getReturnCode() == 0)
                    recording = true;
                else {
                    // The toast is posted to the main thread because this worker thread has no
                    // looper.
                    handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Toast.makeText(PlaybackService.this, "Failed to start recording:"
                                            + response.getStatus(),Toast.LENGTH_LONG).show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    );
                }
            }
        };
        t.start();
    }

    /**
     * Runs on a worker thread and blocks on the stop command, then translates the raw segment into
     * a script and queues deletion of the raw file.
     */
    private void stopRecorder_(int eventSrc) {
        if (!recording) return;

        final CommonResponse response = CommonServer.send(new StopScriptRecordingCommand(), 3000);
        if (response.getReturnCode() == 0)
            recording = false;
        else {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Toast.makeText(PlaybackService.this, "Failed to stop playback:"
                                        + response.getStatus(),Toast.LENGTH_LONG).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        }

        String recordedFilePath = getRecordedFilePath();
        String scriptFileName = getScriptFileName();

        // Translation runs whatever the stop reply was; translate returns the segment length in
        // milliseconds.
        int duration = translate(recordedFilePath, scriptFileName, eventSrc);
        send("rm " + recordedFilePath);

        scriptDuration = duration /1000;
        File file = new File(scriptFileName);
        // A segment whose script came out empty, for example nothing between two screenshots, adds
        // no material.
        if (file.length() > 0L) {
            Material material = new Material();
            material.setMaterialType(0);
            material.setDuration(scriptDuration);
            material.setExtra(scriptFileName);
            mRecordedMaterials.add(material);
        }
    }

    private void showToast(final String msg, final int length) {
        // handler is null only before onCreate, when no toast can be shown.
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(PlaybackService.this, msg, length).show();
                        }
                    }
            );
        }
    }

    /**
     * Synchronized with onCaptureScreenshot, so a stop and a screenshot can't start together;
     * refuses while the matching slot is taking a screenshot.
     */
    private synchronized void onStopRecording(final int eventSrc, final boolean fromPlaybackPage) {
        if (stopButton.getButtonState(!fromPlaybackPage ? 1 : 0) == PlaybackButton.STATE_TAKING_SCREENSHOT) {
            showToast("Screenshot in progress",Toast.LENGTH_SHORT);
            return;
        }

        if (fromPlaybackPage)
            stopButton.setButtonState(0, PlaybackButton.STATE_STOPPING);
        else {
            // A second stop request while STOPPING shows a toast instead of starting another save.
            if (stopButton.getButtonState(0) == PlaybackButton.STATE_STOPPING) {
                showToast("Stop in progress",Toast.LENGTH_SHORT);
                return;
            }

            stopButton.setButtonState(0, PlaybackButton.STATE_STOPPING);
            cancelStopRecorderNotification();
        }

        cancelCaptureScreenshotNotification();

        showToast("Saving Recording",Toast.LENGTH_LONG);

        // The save runs off the calling thread because stopRecorder_ blocks on the command server
        // and translation reads files.
        Thread t = new Thread() {
            @Override
            public void run() {
                if (!fromPlaybackPage)
                    stopRecorder_(eventSrc);
                Intent intent = new Intent(FILTER_SCRIPT_X);
                intent.putExtra(KEY_SCRIPT_X_EVENT, EVENT_SCRIPT_X_RECORD_STOPPED);
                intent.putExtra(KEY_SCRIPT_X_RESULT, 200);
                intent.putExtra(KEY_SCRIPT_X_MATERIALS, mRecordedMaterials);
                intent.putExtra(KEY_SCRIPT_X_SCREEN_SCALE_FACTOR, screenScaleFactor);
                // The button position goes back as "XxY" so the next playback can place its button
                // at the same spot.
                intent.putExtra(KEY_SCRIPT_X_CTR_POS, "" + stopButtonParams.x + "x" + stopButtonParams.y);

                // 401 replaces 200 when nothing was captured.
                if (mRecordedMaterials == null || mRecordedMaterials.isEmpty()) {
                    intent.putExtra(KEY_SCRIPT_X_RESULT, 401);
                }

                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
            }
        };
        t.start();
    }

    /**
     * Reports a cancelled recording with result 302 and clears slot 0, without stopping a
     * recorder.
     */
    private synchronized void onCancelRecording() {
        stopButton.setButtonState(0, PlaybackButton.STATE_NA);
        Intent intent = new Intent(FILTER_SCRIPT_X);
        intent.putExtra(KEY_SCRIPT_X_EVENT, EVENT_SCRIPT_X_RECORD_STOPPED);
        intent.putExtra(KEY_SCRIPT_X_RESULT, 302);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    private String getScreenshotFileName() {
        return getScreenshotFileName(null);
    }

    private String getScreenshotFileName(String filename) {
        // For a time of 1700000 on a 1080×2340 screen this gives "1700000_1080x2340_ss.png"; with
        // a hint "login3" it gives "login3_1080x2340_ss.png".
        return ((filename == null) ? "" + PlaybackUtils.getCurrentTime() : filename) + "_" +
                screenWidth + "x" + screenHeight + "_ss.png";
    }

    /**
     * Marks the slot busy at once so repeated taps are ignored until screenCaptureDone resets it.
     */
    private synchronized void onCaptureScreenshot(final int eventSrc, final boolean fromPlaybackPage) {
        if (stopButton.getButtonState(!fromPlaybackPage ? 1 : 0) == PlaybackButton.STATE_TAKING_SCREENSHOT)
            return;
        stopButton.setButtonState(!fromPlaybackPage ? 1 : 0, PlaybackButton.STATE_TAKING_SCREENSHOT);

        // The current orientation is applied first, so the screenshot command gets width and
        // height in the order the screen shows.
        final int orientation = getScreenOrientation();
        adjustScreenDimension(orientation);

        final String imgFileName = playback.getPlaybackFilePath(getScreenshotFileName());
        // The UI hierarchy is saved next to the image, with the same name and an .xml extension.
        final String uiHierarchyFileName = PlaybackHelper.changeFileExtName(imgFileName,".xml");
        if (blockingView != null)
            blockingView.setVisibility(View.VISIBLE);
        Thread t = new Thread() {
            @Override
            public void run() {

                // A capture started from the notification waits a second before shooting.
                if (eventSrc == EVENT_SRC_NOTIFICATION)
                    SystemClock.sleep(1000);

                try {
                    // In a from-scratch recording the current event segment is closed first, so
                    // the screenshot lies between two scripts in mRecordedMaterials.
                    if (!fromPlaybackPage)
                        stopRecorder_(eventSrc);
                    CommonResponse response = CommonServer.send(new CommonCommand(new ScreenshotCommand(screenWidth, screenHeight, desiredWidth, desiredHeight, true, imgFileName, 10000)), 0 , null);

                    if (response.getReturnCode() != 0) {
                        showToast("Failed to capture screen shot", Toast.LENGTH_SHORT);
                        screenCaptureDone(null,orientation, fromPlaybackPage);
                    } else {
                        dumpUIHierarchy(uiHierarchyFileName, 6);
                        screenCaptureDone(imgFileName,orientation, fromPlaybackPage);
                    }

                    // Recording resumes with a new segment after the screenshot; on the playback
                    // page one screenshot ends the session.
                    if (!fromPlaybackPage)
                        startRecorder_();
                    else
                        onStopRecording(eventSrc, fromPlaybackPage);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The catch resets slot 1 whatever source started the capture, then
                    // screenCaptureDone resets the slot in use.
                    stopButton.setButtonState(1, PlaybackButton.STATE_SCREENSHOT);
                    showToast("ERROR:" + e.getMessage(),Toast.LENGTH_LONG);
                    screenCaptureDone(null,orientation, fromPlaybackPage);
                }
            }
        };
        t.start();
    }

    /**
     * Synchronized because recording threads and the playback thread both swap the shared fields.
     * Calling it twice with one orientation changes nothing; a 1080×2340 screen becomes 2340×1080
     * in landscape and stays so until a portrait call.
     */
    private synchronized void adjustScreenDimension(int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (screenWidth < screenHeight) {
                int tmp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = tmp;
            }

            if (desiredWidth < desiredHeight) {
                int tmp = desiredWidth;
                desiredWidth = desiredHeight;
                desiredHeight = tmp;
            }
        }
        else {
            if (screenWidth > screenHeight) {
                int tmp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = tmp;
            }

            if (desiredWidth > desiredHeight) {
                int tmp = desiredWidth;
                desiredWidth = desiredHeight;
                desiredHeight = tmp;
            }
        }
    }

    private int getScreenOrientation() {
        return super.getResources().getConfiguration().orientation;
    }

    private void onStartPlay(String filePath) {
        send("replay "+filePath);
    }

    /**
     * Both stop commands are sent on a new thread; the stop code is stored only if either returns
     * 0, so runScript keeps going if the command server refused both.
     */
    private void onStopPlay(final int requestCode) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    CommonResponse response = CommonServer.send(new StopPlaybackCommand(), 3000);
                    if (response.getReturnCode() == 0)
                        stopRequestReceived = requestCode;
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }

                try {
                    CommonResponse response = CommonServer.send(new StopMinicapScanOrVideoCaptureCommand(), 3000);
                    if (response.getReturnCode() == 0)
                        stopRequestReceived = requestCode;
                } catch (Exception ignore) {
                    ignore.printStackTrace();
                }
            }
        };
        t.start();
    }

    private void screenCaptureDone(String filename, int orientation, boolean fromPlaybackPage) {
        // The slot is released before the material is added, and a material is added only if the
        // image file exists.
        stopButton.setButtonState(!fromPlaybackPage ? 1 : 0, PlaybackButton.STATE_SCREENSHOT);
        if (blockingView != null)
            blockingView.setVisibility(View.GONE);
        if (filename != null && new File(filename).exists()) {
            Material material = new Material();
            material.setMaterialType(1);
            material.setContent(filename);
            material.setScreenOrientation(orientation);
            mRecordedMaterials.add(material);
            showToast("Screenshot taken", Toast.LENGTH_SHORT);
        }
    }

    /**
     * HOME is queued count times, 300 ms apart; the commands themselves run later on the executor.
     */
    private void goHome(int count) {
        for (int i = 0; i < count; i++) {
            send("input keyevent HOME");
            SystemClock.sleep(300);
        }
    }

    /**
     * timeout is in seconds. Success needs a 0 reply and then an XML file whose size stops
     * changing; any failure is written as a warning to the script log.
     */
    private boolean dumpUIHierarchy(String filename, int timeout) {
        boolean bSucceeded = false;
        CommonResponse response = null;
        try {
            response = CommonServer.send(new CommandLineCommand("uiautomator dump " + filename), timeout * 1000);
        } catch (Exception ignore) {
            // ignore
        }

        if (response.getReturnCode() == 0) {
            bSucceeded = waitForHierarchy(filename);
        }

        if (!bSucceeded && scriptRuntime != null) {
            scriptRuntime.warning("Failed to dump ui hierarchy to " + filename);
        }

        return bSucceeded;
    }

    /**
     * Fire and forget: the command runs on the executor with a 3 s timeout and its reply is not
     * acted on.
     */
    private void send(final String command) {
        executor.execute(
            new Runnable() {
                @Override
                public void run() {
                    CommonResponse response = null;
                    try {
                        response = CommonServer.send(new CommandLineCommand(command), 3000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (response != null) {
                        response.getReturnCode();
                    }
                }
            }
        );
    }

    /**
     * True only when the filter command came back with code 0.
     */
    private boolean sendFilterCmd(String inFileName, String outFileName, String filterSetting) {
        CommonResponse response = null;
        try {
            response = CommonServer.send(new FilterCommand(
                    inFileName, outFileName, filterSetting), 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (response != null && response.getReturnCode() == 0);
    }

    /**
     * Blocks until the worker thread ends and returns the last line the server wrote, or null when
     * no line arrived.
     */
    private String query_(final String command) {
        queryResult = null;

        Thread t = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Socket minicap = new Socket("localhost", 55155);

                            PrintWriter out = new PrintWriter(minicap.getOutputStream(),true);

                            out.println(command);

                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(minicap.getInputStream()));
                            String s = null;
                            while ((s = in.readLine()) != null) {
                                queryResult = s;
                            }

                            minicap.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        t.start();

        try {
            t.join();
        } catch (InterruptedException ignore) {}

        return queryResult;
    }

    /**
     * One recorded gesture: the events up to and including the event that marks its end.
     */
    private class Action extends ArrayList<Event>
    {
        /**
         * Callers use it only on non-empty actions.
         */
        public Event last() { return get(size() - 1); }

        public void fabricateEndEvent()
        {
            // simulate releasing pointer/button
            Event lastEvent = last();
            // Appends a type 0, code 0, value 0 event on the last event's device unless the action
            // already ends with one, so the last replayed gesture is closed.
            if (lastEvent.type != 0 || lastEvent.code != 0 || lastEvent.value != 0) {
                Event endEvent = new Event();
                endEvent.device = lastEvent.device;
                endEvent.wait_time = 0;
                endEvent.type = 0;
                endEvent.code = 0;
                endEvent.value = 0;
                add(endEvent);
            }

        }
    }

    /**
     * One raw input event; wait_time is its delay in microseconds after the previous event.
     */
    private class Event
    {
        public Event() {}

        public Event(int type, int code, int value) {
            this.type = type;
            this.code = code;
            this.value = value;
            this.found = false;
        }

        /**
         * Wildcard for type, code or value in a pattern passed to same.
         */
        public static final int VALUE_NA = -99;
        double wait_time;
        String device;
        int type, code, value;
        boolean found;

        @Override
        public String toString() {
            // One script line: delay in whole microseconds, device, then decimal type, code and
            // value.
            return String.format("%d %s %d %d %d", (long)wait_time, device, type, code, value);
        }

        /**
         * Wildcards are read only from other, so other is the pattern and this is the recorded
         * event; new Event(1, VALUE_NA, 0) matches any key event with value 0.
         */
        public boolean same(Event other)
        {
            return (other.type == VALUE_NA || other.type == type) &&
                    (other.code == VALUE_NA || other.code == code) &&
                    (other.value == VALUE_NA || other.value == value);
        }

        /**
         * Readable "TYPE/code/value" form, for example "ABS/center_x/420"; unknown types print as
         * "***".
         */
        public String print()
        {
            String type = "***", code = null, value = null;
            switch (this.type) {
                case 0: // EV_SYN
                    type = "SYN";
                    switch (this.code) {
                        case 0: code = "Report"; break;
                        case 1: code = "Config"; break;
                        case 2: code = "MTReport"; break;
                        case 3: code = "Dropped"; break;

                    }
                    break;

                case 1: // EV_KEY
                    type = "KEY";
                    if (this.value == 0) value = "UP";
                    else if (this.value == 1) value = "DN";
                    break;

                case 2: // EV_REL
                    type = "REL";
                    break;

                case 3: // EV_ABS
                    type = "ABS";
                    switch (this.code) {
                        case 0: code = "x"; break;
                        case 1: code = "y"; break;
                        case 2: code = "z"; break;
                        case 48: code = "touch_major"; break;
                        case 52: code = "orientation"; break;
                        case 53: code = "center_x"; break;
                        case 54: code = "center_y"; break;
                        case 58: code = "pressure"; break;
                        case 57: code = "tracking_id";
                            if (this.value == -1) value = "-1(---------------------)";
                            break;
                    }
                    break;

                case 4: // EV_MSC
                    type = "MSC";
                    break;
            }

            return type +"/"+ (code==null?this.code:code) +"/"+ (value==null?this.value:value);
        }
    }

    /**
     * Turns a raw event log into a replay script and returns the summed delays in milliseconds.
     * prevEvents holds the patterns that end a gesture: by default a tracking id of -1 or any key
     * event with value 0.
     */
    private int translate(String fromFileName, String toFileName, int eventSrc) {
        int duration = 0;
        // last event
        Event[] prevEvents = new Event[2];
                prevEvents[0] = new Event(3, 57, -1);
                prevEvents[1] = new Event(1, Event.VALUE_NA, 0);

        HashMap<String, String> configs = PlaybackHelper.parsePlaybackConfiguration();

        String prevEventsStr = configs.get("event");
        // The "event" setting can disable the patterns with "btn", or replace them with one
        // "type/code/value" pattern where "?" is a wildcard, such as "3/57/-1".
        if (prevEventsStr != null) {
            if ("btn".equalsIgnoreCase(prevEventsStr)) {
                prevEvents = new Event[0];
            }
            else {
                String[] types = prevEventsStr.split("/");
                if (types != null && types.length == 3) {
                    prevEvents[0].type = ("?".equals(types[0])) ? Event.VALUE_NA : Integer.parseInt(types[0]);
                    prevEvents[0].code = ("?".equals(types[1])) ? Event.VALUE_NA : Integer.parseInt(types[1]);
                    prevEvents[0].value = ("?".equals(types[2])) ? Event.VALUE_NA : Integer.parseInt(types[2]);

                    // A custom pattern leaves only slot 0; the loops below skip null slots.
                    for (int i = 1; i < prevEvents.length; i++)
                        prevEvents[i] = null;
                }
            }
        }

        configs.clear();

        File scriptFile = new File(toFileName);
        // The old script is deleted first, so a failed translation can't leave the last segment's
        // output behind.
        scriptFile.delete();
        PrintWriter out = null;
        BufferedReader in = null;
        try {
        List<Action> actions = new ArrayList<>();
            FileOutputStream toFileStream = new FileOutputStream(new File(toFileName));
            out = new PrintWriter(toFileStream);

            in = new BufferedReader(new FileReader(fromFileName));
            String s;
            s = in.readLine();
            double initial = -1;
            Action action = new Action();
            ArrayList<Event> buffer = new ArrayList<>();
            while (s != null ) {
                Matcher matcher = recordedEventPattern.matcher(s);
                if (matcher.matches()) {
                    double trigger_time = Double.parseDouble(matcher.group(1));
                    // The first matched line sets the base time, so the first event gets a delay
                    // of 0.
                    if (initial == -1) initial = trigger_time;
                    Event event = new Event();
                    event.device = matcher.group(2);
                    event.type = Integer.parseInt(matcher.group(3));
                    event.code = Integer.parseInt(matcher.group(4), 16);
                    event.value = (int) Long.parseLong(matcher.group(5), 16);
                    // Delay since the previous event in microseconds: at 100.000000 then
                    // 100.016000 the second event waits 16000 µs.
                    event.wait_time = (trigger_time - initial) * 1000000;

                    buffer.add(event);

                    for (int i=0; i<prevEvents.length; i++) {
                        // Records which end patterns occur anywhere in the log; the first one
                        // found in array order is used to split gestures.
                        if (prevEvents[i] != null && !prevEvents[i].found && event.same(prevEvents[i])) {
                            prevEvents[i].found = true;
                        }
                    }

                    // The base only moves forward, so a line stamped earlier than the one before
                    // gets a negative delay and leaves the base where it is.
                    if (trigger_time > initial)
                        initial = trigger_time;
                }

                s = in.readLine();
            }

            Event marked = null;
            for (Event event : prevEvents) {
                if (event != null && event.found) {
                    marked = event;
                    break;
                }
            }

            // remove extra button clicks
            boolean where = false;
            // With no end pattern in the log every type 0, code 0, value 0 event ends an action,
            // and the touch that stopped the recording is searched for so it can be cut off.
            if (marked == null) {
                marked = new Event(0, 0, 0);
                int anchor = -1;
                // Button source: the first position whose center_x/center_y pair falls within
                // width/2 of the window centre. cr is the squared radius, 3600 for width 121, so
                // no square root is needed.
                if (eventSrc == EVENT_SRC_BUTTON) {
                    int cx = stopButtonParams.x + stopButtonParams.width/2;
                    int cy = stopButtonParams.y + stopButtonParams.height/2;
                    int cr = (stopButtonParams.width/2) * (stopButtonParams.width/2);
                    int cx1 = -1, cy1 = -1;
                    int x_index = 0, y_index = 0;
                    for (int i=0; i<buffer.size(); i++) {
                        Event e = buffer.get(i);
                        if (e.type == 3) {
                            if (e.code == 53) {
                                cx1 = e.value;
                                x_index = i;
                            }
                            else if (e.code == 54) {
                                cy1 = e.value;
                                y_index = i;
                            }
                        }
                        // A complete pair too far away is discarded, so only a fresh x and y pair
                        // is tested next.
                        if (cx1 >= 0 && cy1 >= 0) {
                            int d = ((cx-cx1)*(cx-cx1)) + ((cy-cy1)*(cy-cy1));
                            if (d <= cr) {
                                anchor = (x_index >= y_index) ? y_index : x_index;
                                break;
                            }
                            else {
                                cx1 = cy1 = -1;
                            }
                        }
                    }
                }
                else if (eventSrc == EVENT_SRC_NOTIFICATION) {
                    int sens = sensitive;
                    int cx1 = -1, cy1 = -1;
                    int x_index = 0, y_index = 0;
                    for (int i=0; i<buffer.size(); i++) {
                        Event e = buffer.get(i);
                        if (e.type == 3) {
                            if (e.code == 53) {
                                cx1 = e.value;
                                x_index = i;
                            }
                            else if (e.code == 54) {
                                cy1 = e.value;
                                y_index = i;
                            }
                        }
                        if (cx1 >= 0 && cy1 >= 0) {
                            if (cy1 <= sens) {
                                anchor = (x_index >= y_index) ? y_index : x_index;
                                break;
                            }
                            else {
                                cx1 = cy1 = -1;
                            }
                        }
                    }
                }

                // Everything from the earliest event of the matching pair on is dropped, and where
                // records that the stop touch has already been removed.
                if (anchor >= 0) {
                    for (int i=buffer.size()-1; i>=anchor; i--) {
                        buffer.remove(i);
                    }

                    where = true;  // from beginning
                }

            }

            // Splits the buffer into actions, each ending at an event that matches marked.
            for (Event e : buffer) {
                action.add(e);
                if (e.same(marked)) {
                    actions.add(action);
                    action = new Action();
                }
            }

            buffer.clear();

            // Events after the last end marker are kept as an action only when touchscreen input
            // is disabled.
            if (!mTouchscreenEnabled && !action.isEmpty()) {
                // it's not fabricated.
                actions.add(action);
            }

            // trim end events
            if (!where && mTouchscreenEnabled && !actions.isEmpty()) {
                actions.remove(actions.size() - 1); // remove the last action, which is a button click
                if (eventSrc == EVENT_SRC_NOTIFICATION) {
                    if (!actions.isEmpty()) {
                        actions.remove(actions.size() - 1); // remove the end action.
                    }
                }
            }

            if (!actions.isEmpty()) {
                // Only the last action gets a closing event.
                actions.get(actions.size() - 1).fabricateEndEvent(); // fabricate end event for last action
            }

            double total = 0.0;
            for (Action a : actions) {
                for (Event e : a) {
                    out.println(e);
                    total += e.wait_time;
                }
            }
            // Delays are in microseconds, so dividing by 1000 gives milliseconds; a failed
            // translation returns 0.
            duration = (int) (total / 1000.0);

            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null)
                out.close();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {}
            }
        }

        return duration;
    }

    /**
     * Follows the first flow out of material whose condition matches, with 7 accepting any
     * condition. refFlow, if given, is overwritten with that flow's rid, ends and measurement, or
     * all nulls when none matches, so the caller always knows which edge was taken.
     */
    private Material getReachableMaterial(Material material, int condition, Flow refFlow) {
        Flow reachableFlow = null;
        ArrayList<Flow> flows = playback.getFlows();
        for (Flow flow : flows) {
            if (flow.getFromMaterialRid().equals(material.getRid())) {
                if (condition == 7 || flow.getCondition() == condition) {
                    reachableFlow = flow;
                    break;
                }
            }
        }

        if (refFlow != null) {
            if (reachableFlow == null) {
                refFlow.setRid(null);
                refFlow.setFromMaterialRid(null);
                refFlow.setToMaterialRid(null);
                refFlow.setMeasurement(null);
            } else {
                refFlow.setRid(reachableFlow.getRid());
                refFlow.setFromMaterialRid(reachableFlow.getFromMaterialRid());
                refFlow.setToMaterialRid(reachableFlow.getToMaterialRid());
                refFlow.setMeasurement(reachableFlow.getMeasurement());
            }
        }

        // Null when no flow matches or its target rid names no material.
        return reachableFlow != null ? getMaterial(reachableFlow.getToMaterialRid()) : null;
    }

    /**
     * A linear search by rid; null for a null rid or no match.
     */
    private Material getMaterial(String rid) {
        if (rid == null)
            return null;

        Material material = null;
        for (Material mat : playback.getMaterials()) {
            if (mat.getRid().equals(rid)) {
                material = mat;
                break;
            }
        }

        return material;
    }

    private void prepareVideoRecording() {
        // Fixes the orientation and uses the current desired size as the video frame size.
        videoRecorderOrientation = getScreenOrientation();
        adjustScreenDimension(videoRecorderOrientation);
        videoWidth = desiredWidth;
        videoHeight = desiredHeight;
    }

    private void startVideoRecording(String framesLoc, int framesPerSecond, int timeout) {
        RecordVideoCommand command = new RecordVideoCommand(screenWidth, screenHeight, desiredWidth, desiredHeight, framesLoc, timeout, framesPerSecond);
        CommonServer.send(new CommonCommand(command), 3000);
        // Set right after the command is sent; stopVideoRecording and onConfigurationChanged read
        // it.
        recordingVideo = true;
    }

    private void stopVideoRecording() {
        // The flag is cleared before the stop command, so a second call sends nothing.
        if (recordingVideo) {
            recordingVideo = false;
            CommonServer.send(new StopVideoRecordingCommand(), 3000);
        }
    }

    private void startRTTMTracker() {
        // Tracking starts on the main thread; tracking is for a real run only in RM_PLAY, passed
        // as the last argument.
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        RealtimeKpiTracker.getInstance().startTracking(PlaybackService.this, playback == null ? null : playback.getRid(), runningMode==RM_PLAY);
                    }
                }
        );
    }

    private void stopRTTMTracker() {
        // The start is posted to the main thread: let it run first, or it would start tracking
        // after this stop and the next stop would wait for the sampler for ever.
        final CountDownLatch started = new CountDownLatch(1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                started.countDown();
            }
        });
        try {
            // Must be called off the main thread: the latch is counted down by a runnable queued
            // on the main looper, so waiting there would never return.
            started.await();
        } catch (InterruptedException ignore) {
        }
        RealtimeKpiTracker.getInstance().stopTracking();
        // The final samples are written while pbRuntime is still running; run stops pbRuntime only
        // afterwards.
        dumpRTTM();
    }

    private void dumpRTTM() {
        String rttmCsv = RealtimeKpiTracker.getInstance().getCsvFormattedResults();
        // An empty CSV writes nothing to the log.
        if (!rttmCsv.isEmpty()) {
            pbRuntime.logRttm(rttmCsv, false);
        }
    }

    /**
     * Walks every flow from the segment start and picks the first material of the same type whose
     * associated rid is materialToLocalize's rid. Any previous asset is cleared first, so with no
     * segment start or no match the material plays as recorded.
     */
    private String applyAsset(Material segStartPoint, Material materialToLocalize) {
        materialToLocalize.setAppliedAsset(null);

        String rid = null;

        if (segStartPoint == null) {
            return null;
        }

        Material matched = null;
        Material cur = getReachableMaterial(segStartPoint, 7, null);
        while (cur != null) {
            if (cur.getMaterialType() == materialToLocalize.getMaterialType()) {
                if (materialToLocalize.getRid().equals(cur.getAssociatedRid())) {
                    matched = cur;
                    break;
                }
            }
            cur = getReachableMaterial(cur, 7, null);
        }

        // A match with the material itself is not stored as an asset, but its rid is still
        // returned.
        if (matched != null && !matched.equals(materialToLocalize)) {
            materialToLocalize.setAppliedAsset(matched);
        }

        if (matched != null) {
            rid = matched.getRid();
        }

        return rid;
    }

    /**
     * Tags every material reachable from the segment start with "asset_<rid>", keeping tags
     * already set, so runScript applies assets only to materials with no segment or "main".
     */
    private void markAsAsset(Material materialInLocalizableSegment) {
        String markName = "asset_" + materialInLocalizableSegment.getRid();
        if (materialInLocalizableSegment.getSegment() == null) {
            materialInLocalizableSegment.setSegment(markName);
        }

        Material cur = getReachableMaterial(materialInLocalizableSegment, 7, null);
        while (cur != null) {
            if (cur.getSegment() == null) {
                cur.setSegment(markName);
            }
            cur = getReachableMaterial(cur, 7, null);
        }
    }

    private void beforeImageRecognition() {
        // In training the fail button is live only while image recognition runs.
        if (runningMode == RM_TRAINING) {
            stopButton.setButtonEnabled(1, true);
        }
    }

    private void afterImageRecognition() {
        if (runningMode == RM_TRAINING) {
            stopButton.setButtonEnabled(1, false);
        }
    }

    @Override
    public void run() {
        // Notifications come first, so a stop is possible while the run is still setting up.
        postStopPlaybackNotification();
        postStartForegroundServiceNotification();

        if (runningMode == RM_PLAY) {
            try {
                // The time sync is refreshed only for real runs; failures are ignored and the run
                // goes on.
                NtpUtils.getInstance().refreshSync();
            } catch (Exception e) {
            }
        }

        pbRuntime = new PlaybackRuntime(playback, runningMode, loggingLevel);
        scriptRuntime = new ScriptXRuntime(this);

        // HOME twice and a two-second pause put the device on the launcher before the first node.
        goHome(2);
        SystemClock.sleep(2000);

        while (waitForWizard) {
            SystemClock.sleep(400);
        }

        String framesPath = pbRuntime.getLogFolder() + File.separator + FOLDER_FRAMES;
        // The video size comes from the current screen, but the video orientation is set to
        // landscape whatever the screen shows.
        if (pbRuntime.isRecordingVideo()) {
            new File(framesPath).mkdir();
            prepareVideoRecording();
            videoOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        pbRuntime.start(videoWidth, videoHeight, videoOrientation);
        scriptRuntime.start(pbRuntime.getScriptXLogFilePath(), playback);
        startRTTMTracker();

        if (pbRuntime.isRecordingVideo()) {
            // The recording is capped at one hour and stopped in the RM_PLAY block below.
            final int timeout = 60 * 60 * 1000; // 1 hour
            startVideoRecording(framesPath, Constants.FRAMES_PER_SECOND, timeout);
        }

        trainingResult = null;
        int extra = 0;
        playbackNodesExecuted = 0;
        int rc = runScript();

        // Both slots go to STATE_NA so the button ignores taps while results are written.
        stopButton.setButtonState(0, PlaybackButton.STATE_NA);
        stopButton.setButtonState(1, PlaybackButton.STATE_NA);
        cancelStopPlaybackNotification();
        cancelForegroundServiceNotification();
        stopRTTMTracker();
        pbRuntime.stop(rc, playbackNodesExecuted);
        scriptRuntime.stop();

        if (playbackOcr != null) {
            playbackOcr.done();
            playbackOcr = null;
        }

        // Only real runs sync with the UI, send the duration, complete result files and encode
        // video.
        if (runningMode == RM_PLAY) {
            {
                uiReady = false;
                Intent intent = new Intent(FILTER_SCRIPT_X);
                intent.putExtra(KEY_SCRIPT_X_EVENT, EVENT_SYNC);
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                // Waits at most 60 × 100 ms for the UI to answer EVENT_SYNC, then carries on
                // either way.
                for (int i = 0; !uiReady && i < 60; i++) {
                    SystemClock.sleep(100);
                }
            }

            Intent intent = new Intent(FILTER_SCRIPT_X);
            intent.putExtra(KEY_SCRIPT_X_EVENT, EVENT_SCRIPT_X_PLAY_STOPPED);
            intent.putExtra(KEY_SCRIPT_X_DURATION, pbRuntime.getResultDuration());
            intent.putExtra(KEY_SCRIPT_X_RUNNING_MODE, runningMode);
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);

            // Result files are completed unless logging was turned off with -1.
            if (loggingLevel != -1) {
                PlaybackHelper helper = new PlaybackHelper();
                helper.completeResults(
                        pbRuntime.getResultFilePath(),
                        pbRuntime.getLogFilePath(),
                        pbRuntime.getRttmFilePath()
                        );
            }

            if (pbRuntime.isRecordingVideo()) {
                // Bit layout of extra: 0xff00 marks that video was recorded, bit 0x01 that the
                // video file was made.
                extra |= 0xff00;
            }

            if (pbRuntime.isRecordingVideo()) {
                stopVideoRecording();

                {
                    Intent i = new Intent(FILTER_SCRIPT_X);
                    i.putExtra(KEY_SCRIPT_X_EVENT, EVENT_SCRIPT_X_START_VIDEO_ENCODING);
                    LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(i);
                }

                PlaybackVideo pbv = new PlaybackVideo(framesPath, pbRuntime.getVideoFileName(), videoOrientation, videoWidth, videoHeight, 10);
                // Duration is rounded up to whole seconds: 12001 ms becomes 13.
                boolean ok = pbv.generateVideo(getBaseContext(), (pbRuntime.getResultDuration() + 999) / 1000, pbRuntime.isKeepVideoFrames());
                if (ok) {
                    extra |= 0x01;
                }
            }
        }


        {
            Intent intent = new Intent(FILTER_SCRIPT_X);
            intent.putExtra(KEY_SCRIPT_X_EVENT, EVENT_SCRIPT_X_PLAY_STOPPED);
            intent.putExtra(KEY_SCRIPT_X_RESULT, rc);
            intent.putExtra(KEY_SCRIPT_X_EXTRA, extra);
            // Every mode gets this broadcast with the result code, mode, tag and button position.
            intent.putExtra(KEY_SCRIPT_X_PLAYBACK, playback.getRid());
            intent.putExtra(KEY_SCRIPT_X_RUNNING_MODE, runningMode);
            intent.putExtra(KEY_SCRIPT_X_TAG, hashTag);
            if (stopButtonParams != null) {
                intent.putExtra(KEY_SCRIPT_X_CTR_POS, "" + stopButtonParams.x + "x" + stopButtonParams.y);
            }

            if (trainingResult != null)
                intent.putExtra(KEY_SCRIPT_X_MATERIALS, trainingResult);
            // A 304 stop passes the comment given to "!stop" on to the UI.
            if (rc == 304 && !TextUtils.isEmpty(pbRuntime.getResultComment()))
                intent.putExtra(KEY_SCRIPT_X_EXTRA2, pbRuntime.getResultComment());

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }

        // References are dropped so the next run starts fresh; playback, taken from this final
        // broadcast, must not be null here.
        pbRuntime = null;
        scriptRuntime = null;
        playback = null;
    }

    /**
     * Walks the material graph from the start point and returns a result code: 200 for a normal
     * end, 300 for a stop, and codes from 303 to 406 for the failures chosen below.
     */
    private int runScript() {

        Runtime info = Runtime.getRuntime();
        long availableMemory = info.maxMemory()/1024/1024 - (info.totalMemory() - info.freeMemory())/1024/1024;

        Log.d(TAG, "Running script: " + playback.getTestName() + ", mode: " + runningMode + ", available memory: " + availableMemory + "MB");

        // The node's own log entry first, followed by extra materials scanned with it, whose info
        // is folded into the first entry.
        ArrayList<PlaybackLogEntry> aggregatedLog = new ArrayList<>();

        // Holds the flow last taken; each getReachableMaterial call given refFlow updates it, and
        // the next iteration logs its measurement.
        Flow refFlow = new Flow();
        Material selected = null;
        Material segStartPoint = null;

        ArrayList<Material> materials = playback.getMaterials();
        for (Material material : materials) {
            // The first node is the one after the start point; with several start points the last
            // one in the list wins.
            if (material.isStartPoint()) {
                selected = getReachableMaterial(material, 7, refFlow);
            }
            else if (material.isAssetSegmentStartPoint()) {
                markAsAsset(material);
                if (segStartPoint == null) {
                    String ifTrue = material.getExtra();
                    // Of the asset segments, the first whose extra evaluates true becomes the
                    // active one; every segment is still tagged.
                    if (scriptRuntime.parseEvaluateBoolean(ifTrue)) {
                        segStartPoint = material;
                    }
                }
            }
            else if (material.isDecisionPoint()) {
                String decision = material.getExtendedName();
                // Each decision variable starts the run at 0.
                scriptRuntime.setVariable(decision, 0);
            }

            material.setAppliedAsset(null);
        }

        pbRuntime.outputLogHeadings(segStartPoint == null ? null : segStartPoint.getRid());

        // Enforce asset to materials in main script
        if (segStartPoint != null) {
            for (Material material : materials) {
                if (material.isLocalizable()) {
                    if (material.getSegment() == null || material.getSegment().equals("main")) {
                        applyAsset(segStartPoint, material);
                    }
                }
            }
        }

        long lastTimeRttmMeasured = pbRuntime.getPlaybackStartTimeMs();
        int rc = 200;
        Material prevSelected = null;
        // centre and size of the last located element, kept across nodes
        Point currentCtr = null;
        Point currentSize = null;
        do {
            // A mark-fail request ends the loop only after a screenshot node has run, so the scan
            // that was live when the fail button was pressed completes.
            if (selected == null
                    || stopRequestReceived == SR_STOP
                    || (stopRequestReceived == SR_MARK_FAIL && prevSelected != null && prevSelected.isScreenshot())) {
                break;
            }

            // The measurement of the flow just taken is logged with its variables resolved.
            String measurement = scriptRuntime.resolveVariables(refFlow.getMeasurement());
            if (measurement != null && !"".equals(measurement.trim())) {
                pbRuntime.logOutput(measurement, true);
            }

            PlaybackLogEntry logEntry = new PlaybackLogEntry();
            logEntry.importFrom(selected);
            logEntry.setStartTimeMs(getCurrentTimeMs());
            logEntry.setOffset(logEntry.getStartTimeMs() - pbRuntime.getPlaybackStartTimeMs());

            aggregatedLog.clear();
            aggregatedLog.add(logEntry);

            prevSelected = selected;

            int materialType = selected.getMaterialType();
            switch (materialType) {
                case 0: {
                    // Replays a recorded script. The read timeout is the script length plus 5 s,
                    // and on timeout the replay is stopped.
                    long timeout = selected.getDuration() * 1000;

                    String path = (selected.getAppliedAsset() == null) ? selected.getFileExtra() : selected.getAppliedAsset().getFileExtra();
                    CommonResponse response = CommonServer.send(new PlaybackCommand(path), (int)timeout + 5000, new CommonServer.SocketReadTimeoutHandler() {
                        @Override
                        public void socketReadTimedOut(int timeout) {
                            CommonServer.send(new StopPlaybackCommand(), 3000);
                        }
                    });

                    if (response.getReturnCode() == 0) {
                        selected = getReachableMaterial(selected, 7, refFlow);
                    } else if (response != null && response.getReturnCode() == 300) {
                        selected = null;
                        rc = 300;
                    } else {
                        selected = null;
                        rc = 401;
                    }

                    break;
                }

                case 1: {

                    // True for image recognition and UI match, false for plain OCR and
                    // image-with-OCR; passed to screenshot and scan commands and to
                    // resizeScreenshot.
                    boolean isImgNotUIMatch = selected.isImgRecognition() || selected.isUIMatch();
                    Point matchedOrigin = null;

                    String matchedMatImgPath = null;
                    Material reachable = null;

                    // img recognition
                    if (selected.isImgRecognition() || selected.isImgRecognitionOcr()) {
                        beforeImageRecognition();

                        ArrayList<Material> scanMaterials = new ArrayList<>();
                        scanMaterials.add(selected);
                        int orientation = selected.getScreenOrientation();
                        // Fields are swapped to the orientation the screenshot was recorded in,
                        // not the current one.
                        adjustScreenDimension(orientation);

                        // Following "not matched" flows gathers alternatives scanned together:
                        // screenshots allowing multi-image, with compatible orientation and the
                        // same OCR option, stopping at the first that doesn't qualify or repeats.
                        Material next = getReachableMaterial(selected, 1 /* img recognition not matched */, refFlow);
                        while (next != null) {
                            if (!next.isScreenshot() || !next.isAllowMultiImg() || scanMaterials.contains(next))
                                break;
                            if (!isCompatibleOrientation(orientation, next.getScreenOrientation()))
                                break;
                            if (next.getOptionImgRecognitionOcr() != selected.getOptionImgRecognitionOcr())
                                break;

                            scanMaterials.add(next);
                            PlaybackLogEntry logEntry1 = new PlaybackLogEntry();
                            logEntry1.importFrom(next);
                            aggregatedLog.add(logEntry1);
                            next = getReachableMaterial(next, 1, refFlow);
                        }


                        // The group waits as long as its longest timeout, 6 s when none is set.
                        int timeout = 0;
                        for (Material mat : scanMaterials) {
                            if (mat.getTimeout() > timeout)
                                timeout = mat.getTimeout();
                        }

                        if (timeout <= 0) timeout = 6;
                        timeout *= 1000;

                        ScanGroup scanGroup = new ScanGroup(1000);

                        // Scan ids are base plus list index, so a match maps back to its material
                        // by subtraction.
                        final int scanIdBase = scriptRuntime.getNextInt(65535);
                        for (int i = 0; i < scanMaterials.size(); i++) {
                            Material mat = scanMaterials.get(i);

                            // Each template is searched in its crop padded by 10 px, or the whole
                            // desired frame.
                            Rect crop = getCropArea(mat, 0, 10);
                            int millis = mat.getTimeout() * 1000;
                            if (millis <= 0) {
                                millis = timeout;
                            }

                            ScreenScanCommand cmd = new ScreenScanCommand(
                                    (mat.getAppliedAsset() == null) ? 0 : 1,
                                    isRoundShape(mat) ? 1 : 0,
                                    screenWidth, screenHeight, desiredWidth, desiredHeight, isImgNotUIMatch,
                                    getImagePath(mat), crop.left, crop.top, crop.width(), crop.height(),
                                    1, millis,
                                    scanIdBase + i);
                            scanGroup.addScanCommand(cmd);
                        }

                        String savePath = pbRuntime.getLogFolder() + File.separator + getScreenshotFileName();

                        // The matched screen is kept when success screenshots are saved or when
                        // OCR must read it afterwards.
                        if (!pbRuntime.isSavingSuccessScreenshots() && !selected.isImgRecognitionOcr()) {
                            matchedMatImgPath = null;
                        } else {
                            matchedMatImgPath = savePath;
                        }

                        scanGroup.setLocationToStoreScreenShot_Matched(matchedMatImgPath);

                        String mismatchedMatImgPath = pbRuntime.isSavingFailedScreenshots() ? savePath : null;
                        scanGroup.setLocationToStoreScreenShot_UnMatched(mismatchedMatImgPath);
                        CommonCommand scanCommand = new CommonCommand(scanGroup);

                        CommonResponse response = null;
                        try {
                            // The socket waits 2 s past the group timeout; the finally sends one
                            // more stop in any case so no scan is left running.
                            response = CommonServer.send(scanCommand, timeout + 2000, ScanGroupResponse.class, new CommonServer.SocketReadTimeoutHandler() {
                                @Override
                                public void socketReadTimedOut(int timeout) {
                                    CommonServer.send(new StopMinicapScanOrVideoCaptureCommand(), 3000);
                                }
                            });
                        } finally {
                            // cleanup, in case there is anything being left
                            CommonServer.send(new StopMinicapScanOrVideoCaptureCommand(), 3000);
                        }

                        ScanMatch match = null;
                        Material matchedMat = null;

                        if (response.getReturnCode() == 0) {
                            try {
                                ScanMatch[] matches = ((ScanGroupResponse) response).getMatches();
                                if (matches != null && matches.length > 0) {
                                    for (ScanMatch m : matches) {
                                        // The lowest id wins, which is the earliest material in
                                        // the chain: with base 500 and matches 502 and 501, index
                                        // 1 is chosen.
                                        if (match == null || m.getScanId() < match.getScanId()) match = m;
                                    }

                                    int index = match.getScanId() - scanIdBase;
                                    if (index >= 0 && index < scanMaterials.size()) {
                                        matchedMat = scanMaterials.get(index);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        if (matchedMat == null) {
                            logEntry.setResult("0:Not match");
                            if (pbRuntime.isSavingFailedScreenshots()) {
                                logEntry.setImage(new File(mismatchedMatImgPath).getName());
                                resizeScreenshot(mismatchedMatImgPath, isImgNotUIMatch);
                            }

                            // With no match the run goes on through the last alternative's "not
                            // matched" flow.
                            Material last = scanMaterials.get(scanMaterials.size()-1);
                            reachable = getReachableMaterial(last, 1, refFlow);

                            Material failed = selected;
                            // In training a failure at the requested material ends the run there,
                            // and that material, not the first, is reported.
                            if (reachable != null && runningMode == RM_TRAINING && stopAfterMaterialRid != null) {
                                for (Material m : scanMaterials) {
                                    if (stopAfterMaterialRid.equals(m.getRid())) {
                                        failed = m;
                                        reachable = null;
                                        break;
                                    }
                                }
                            }

                            // 402: no image matched and no onward flow; training also keeps the
                            // screen's UI dump and a training result.
                            if (null == reachable) {
                                rc = 402;
                                if (runningMode == RM_TRAINING) {
                                    dumpUIHierarchy(PlaybackHelper.changeFileExtName(mismatchedMatImgPath,".xml"), 6);
                                    trainingResult = setupTrainingResult(failed, mismatchedMatImgPath, segStartPoint);
                                }
                            }
                            currentCtr = null;
                            currentSize = null;

                        } else {
                            Rect crop = getCropArea(matchedMat, 0, 10);
                            // The match centre, offset by the crop and divided by the scale
                            // factor, gives screen pixels: crop left 100, centre 40 and factor 0.5
                            // give x = 280.
                            currentCtr = new Point(
                                    (int) ((crop.left + match.centerX()) / screenScaleFactor),
                                    (int) ((crop.top + match.centerY()) / screenScaleFactor)
                                    );
                            currentSize = new Point(
                                    (int) (match.width() / screenScaleFactor),
                                    (int) (match.height() / screenScaleFactor)
                            );

                            if (selected.isImgRecognition()) {
                                Material matchedAsset = resolveAsset(matchedMat);
                                logEntry.setResult("1:" + new File(matchedAsset.getContent()).getName() + ":Matched at " + match.getX() + "x" + match.getY());
                                if (pbRuntime.isSavingSuccessScreenshots()) {
                                    logEntry.setImage(new File(matchedMatImgPath).getName());
                                    resizeScreenshot(matchedMatImgPath, isImgNotUIMatch);
                                }

                                // Image recognition follows the matched material's "matched" flow.
                                reachable = getReachableMaterial(matchedMat, 0, refFlow);
                            }

                            // OCR on current
                            else if (selected.isImgRecognitionOcr()) {
                                // For image-with-OCR the template position in the scanned image is
                                // kept; the matched material then drives the OCR step, and no
                                // onward flow is chosen here.
                                matchedOrigin = new Point(match.getX() + crop.left, match.getY() + crop.top);
                                selected = matchedMat; // The search that takes place hereafter, starts upon this transient material object.
                                prevSelected = matchedMat;
                            }
                        }

                        // retore results
                        afterImageRecognition();
                    }

                    // OCR
                    if (selected.isOcr() || (selected.isImgRecognitionOcr() && matchedOrigin != null)) {
                        final int orientation = getScreenOrientation();
                        adjustScreenDimension(orientation);

                        int timeout = selected.getTimeout();
                        if (timeout <= 0) timeout = 6;

                        long timeoutMillis = timeout * 1000 + PlaybackUtils.getCurrentTime();
                        boolean success = false;
                        long currentTime = 0;
                        String text = null;

                        String filename = getScreenshotFileName();
                        String imgFileName = pbRuntime.getLogFolder() + File.separator + filename;

                        // For image-with-OCR, crop is the OCR region and crop2 the template's own
                        // area. Moving the OCR region by the template's offset from where it
                        // matched gives, for origin (300,500), region (120,40)-(220,80) and area
                        // left 100, top 20, the region (320,520)-(420,560).
                        Rect crop = getCropArea(selected, 1, 0);
                        Rect scaledCrop = new Rect();
                        if (selected.isImgRecognitionOcr()) {
                            Rect crop2 = getCropArea(selected, 2, 0);
                            Rect studioCrop = new Rect(
                                    matchedOrigin.x + crop.left - crop2.left,
                                    matchedOrigin.y + crop.top - crop2.top,
                                    matchedOrigin.x + crop.left - crop2.left + crop.width(),
                                    matchedOrigin.y + crop.top - crop2.top + crop.height()
                            );
                            scaledCrop.left = (int) (studioCrop.left / screenScaleFactor);
                            scaledCrop.top = (int) (studioCrop.top / screenScaleFactor);
                            scaledCrop.right = (int) (studioCrop.right / screenScaleFactor);
                            scaledCrop.bottom = (int) (studioCrop.bottom / screenScaleFactor);
                            crop = studioCrop;

                            // Image-with-OCR reads the screenshot saved by the scan instead of
                            // taking a new one, once it is fully written.
                            imgFileName = matchedMatImgPath;
                            filename = imgFileName.substring(imgFileName.lastIndexOf(File.separator) + 1);
                            waitForScreenshot(imgFileName);
                        }
                        else {
                            // Crop coordinates in the scaled frame are divided by the scale factor
                            // to get the region to decode from the screenshot.
                            scaledCrop.left = (int) (crop.left / screenScaleFactor);
                            scaledCrop.top = (int) (crop.top / screenScaleFactor);
                            scaledCrop.right = (int) (crop.right / screenScaleFactor);
                            scaledCrop.bottom = (int) (crop.bottom / screenScaleFactor);
                        }

                        int psm = selected.getPsm();
                        String expectedText = selected.getExpectedOcrText();
                        expectedText = TextUtils.isEmpty(expectedText) ? null : expectedText;

                        currentTime = PlaybackUtils.getCurrentTime();
                        if (playbackOcr == null)
                            playbackOcr = new PlaybackOcr(super.getApplicationContext(), PlaybackStorage.getInstance().getTessFolder());


                        // Image-with-OCR always makes exactly one pass, breaking below whatever
                        // the clock says.
                        while (currentTime < timeoutMillis || selected.isImgRecognitionOcr() /* "capture ends at the first update" */) {

                            boolean bBitmapBuilt = false;
                            if (selected.isOcr()) {
                                // Any earlier screenshot is deleted, so a failed capture can't be
                                // read again.
                                new File(imgFileName).delete();
                                CommonResponse response = CommonServer.send(new CommonCommand(new ScreenshotCommand(screenWidth, screenHeight, desiredWidth, desiredHeight, isImgNotUIMatch, imgFileName, 10000)), 0 , null);
                                bBitmapBuilt = (response != null && response.getReturnCode() == 0);
                            } else if (selected.isImgRecognitionOcr()) {
                                bBitmapBuilt = true;
                            }

                            Bitmap bmp = null;
                            if (bBitmapBuilt) {
                                try {
                                    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imgFileName, false);
                                    try {
                                        bmp = decoder.decodeRegion(scaledCrop, new BitmapFactory.Options());
                                    } finally {
                                        decoder.recycle();
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, Log.getStackTraceString(e));
                                    bmp = null;
                                }
                            }

                            // A stop ends the retries after the capture, before any OCR work.
                            if (stopRequestReceived != SR_NONE)
                                break;

                            if (bmp != null) {

                                String filterSetting = selected.getFilterSettings();
                                // The filter reads the crop from a temporary file and writes next
                                // to the screenshot; its result replaces the bitmap only when it
                                // decodes.
                                if (!TextUtils.isEmpty(filterSetting)) {
                                    String filterInFileName = PlaybackStorage.getInstance().getTmpFile("ocr_filter_in.png");
                                    String filterOutFileName = PlaybackHelper.changeFileExtName(imgFileName,"_filtered.png");
                                    dumpImage(bmp, filterInFileName);
                                    if (sendFilterCmd(filterInFileName, filterOutFileName, filterSetting)) {
                                        Bitmap bmp1 = BitmapFactory.decodeFile(filterOutFileName);
                                        if (bmp1 != null) {
                                            bmp.recycle();
                                            bmp = bmp1;
                                        }
                                    }
                                }

                                text = playbackOcr.extractText(bmp, psm);
                                bmp.recycle();
                            }

                            if (text != null && selected.isRemoveLnBreaks()) {
                                // Trims spaces and tabs around each line, then joins single line
                                // breaks with a space: "  Hello \nworld" becomes "Hello world",
                                // while a blank line between paragraphs stays.
                                text = text.replaceAll("(?<=\n|^)[\t ]+|[\t ]+(?=$|\n)", "").replaceAll("(?<=.)\n(?=.)", " ");
                            }

                            if (text != null && selected.isSpellCheck() && spellChecker != null) {
                                text = spellChecker.check(text);
                            }

                            // Any non-empty text passes when no expected text is set; otherwise it
                            // must fit the wildcard pattern.
                            success = !TextUtils.isEmpty(text) && (expectedText == null || PatternUtils.wildcardMatch(text, expectedText));

                            if (success || selected.isImgRecognitionOcr()) {
                                break;
                            }
                            long endTime = PlaybackUtils.getCurrentTime();
                            // Tries about once a second: an attempt taking 300 ms is followed by
                            // 700 ms of sleep.
                            long sleepTime = 1000 + currentTime - endTime;
                            if (sleepTime > 0) {
                                SystemClock.sleep(sleepTime);
                                currentTime = endTime + sleepTime;
                            } else {
                                currentTime = endTime;
                            }
                        }

                        String roi = "(" + crop.left + "x" + crop.top + "x" + crop.right + "x" + crop.bottom + ")";
                        // Logged as "V:" or "F:", the region "(left x top x right x bottom)", then
                        // the text read.
                        logEntry.setResult((success ? ("V:" + roi + text) : ("F:" + roi + ((text == null) ? "" : text))));

                        if (pbRuntime.isSavingSuccessScreenshots() || pbRuntime.isSavingFailedScreenshots()) {
                            logEntry.setImage(filename);
                            resizeScreenshot(imgFileName, isImgNotUIMatch);
                        } else {
                            new File(imgFileName).delete();
                        }

                        // Plain OCR locates the centre of its region on success; image-with-OCR
                        // keeps the centre from the image match.
                        currentCtr = selected.isOcr() ? (success ? new Point(scaledCrop.centerX(), scaledCrop.centerY()) : null) : currentCtr;

                        scriptRuntime.setVariable("ocrtext", TextUtils.isEmpty(text) ? "" : text);

                        // Without a working OCR engine no flow is followed, and the code becomes
                        // 404 instead of 403.
                        if (playbackOcr.isInitializedSuccessfully()) {
                            reachable = getReachableMaterial(selected, success ? 0 : 1, refFlow);
                        }

                        if (reachable != null && !success && runningMode == RM_TRAINING && selected.getRid().equals(stopAfterMaterialRid)) {
                            reachable = null;
                        }

                        if (reachable == null) {
                            if (!success) {
                                rc = playbackOcr.isInitializedSuccessfully() ? 403 : 404;
                            }
                            // Only a text mismatch (403) produces a training result here.
                            if (runningMode == RM_TRAINING && rc == 403) {
                                dumpUIHierarchy(PlaybackHelper.changeFileExtName(imgFileName, ".xml"), 6);
                                trainingResult = setupTrainingResult(selected, imgFileName, segStartPoint);
                            }
                        }
                    }

                    if (selected.isUIMatch()) {

                        int timeout = selected.getTimeout();
                        if (timeout <= 0) timeout = 6;

                        String filename = getScreenshotFileName();
                        String imgFileName = pbRuntime.getLogFolder() + File.separator + filename;
                        String xmlFileName = PlaybackHelper.changeFileExtName(imgFileName, ".xml");

                        long currentTime = PlaybackUtils.getCurrentTime();
                        // UI matching polls the UI dump every two seconds until the timeout, 6 s
                        // by default.
                        long timeoutMillis = currentTime + timeout * 1000;

                        Material asset = resolveAsset(selected);

                        UIElementMatcher matcher = new UIElementMatcher();
                        UIElementNode template = new UIElementNode(asset.getUIResourceId(), asset.getUIText(), selected.getUIMatchMethod());
                        matcher.addTemplate(template);

                        UIElementNode matchNode = null;
                        long endTime;

                        while (currentTime < timeoutMillis) {
                            new File(xmlFileName).delete();

                            // A failed dump is retried once after 100 ms before matching.
                            if (!dumpUIHierarchy(xmlFileName, timeout)) {
                                SystemClock.sleep(100);
                                dumpUIHierarchy(xmlFileName, timeout);
                            }

                            matchNode = matcher.match(xmlFileName);

                            if (null != matchNode)
                                break;
                            endTime = PlaybackUtils.getCurrentTime();
                            long sleepTime = 2000 + currentTime - endTime;
                            if (sleepTime > 0) {
                                SystemClock.sleep(sleepTime);
                                currentTime = endTime + sleepTime;
                            } else {
                                currentTime = endTime;
                            }
                        }

                        if (pbRuntime.isSavingSuccessScreenshots() || pbRuntime.isSavingFailedScreenshots()) {
                            logEntry.setImage(filename);
                            // The screenshot for the log is taken after matching ends, so it shows
                            // the screen as the loop left it.
                            CommonServer.send(new CommonCommand(new ScreenshotCommand(screenWidth, screenHeight, desiredWidth, desiredHeight, isImgNotUIMatch, imgFileName, 10000)), 0 , null);
                        } else {
                            new File(xmlFileName).delete();
                        }

                        boolean success = null != matchNode;
                        // Bounds come from the UI dump and are used as screen coordinates without
                        // scaling.
                        currentCtr = success ? new Point(matchNode.getRcBounds().centerX(), matchNode.getRcBounds().centerY()) : null;
                        currentSize = success ? new Point(matchNode.getRcBounds().width(), matchNode.getRcBounds().height()) : null;
                        scriptRuntime.setVariable("uitext", success && !TextUtils.isEmpty(matchNode.getText()) ? matchNode.getText() : "");
                        logEntry.setResult((success ? "1:" : "0:") + selected.getUIMatchMethod() + "@" + logEntry.emptyIfNull(asset.getUIResourceId(), true) + "@" + logEntry.emptyIfNull(asset.getUIText(), true));
                        reachable = getReachableMaterial(selected, success ? 0 : 1, refFlow);

                        if (reachable != null && !success && runningMode == RM_TRAINING && selected.getRid().equals(stopAfterMaterialRid)) {
                            reachable = null;
                        }

                        if (reachable == null) {
                            // 405: no UI element matched and no onward flow.
                            if (!success) rc = 405;
                            if (runningMode == RM_TRAINING) {
                                trainingResult = setupTrainingResult(selected, imgFileName, segStartPoint);
                            }
                        }
                    }

                    // Script variables xx, yy, ww, hh follow the latest location; they are removed
                    // when none is known so stale values can't be used.
                    if (currentCtr == null) {
                        scriptRuntime.removeVariable("xx");
                        scriptRuntime.removeVariable("yy");
                    } else {
                        scriptRuntime.setVariable("xx", currentCtr.x);
                        scriptRuntime.setVariable("yy", currentCtr.y);
                    }

                    if (currentSize == null) {
                        scriptRuntime.removeVariable("ww");
                        scriptRuntime.removeVariable("hh");
                    } else {
                        scriptRuntime.setVariable("ww", currentSize.x);
                        scriptRuntime.setVariable("hh", currentSize.y);
                    }

                    selected = reachable;
                    break;
                }

                case 2: {
                    // Waits the evaluated number of seconds, default 1; the message can use "self"
                    // for that number.
                    int seconds = scriptRuntime.parseEvaluateInt(selected.getTimeoutEx(), 1);

                    String msg = selected.getExtra();

                    if (!TextUtils.isEmpty(msg)) {
                        scriptRuntime.setVariable("self", seconds);
                        msg = scriptRuntime.resolveVariables(msg);
                        scriptRuntime.removeVariable("self");
                        logEntry.setResult(msg);
                        showToast(msg, Toast.LENGTH_SHORT);
                    }

                    // Waits over 10 s also set a wake-up alarm.
                    if (selected.isWakeupDevice()) {
                        setupAlarm(seconds * 1000, selected.getRid());
                    }

                    long endTime = SystemClock.elapsedRealtime() + seconds * 1000;
                    // Sleeps whole seconds, checking for a stop after each, and ends by the
                    // elapsed-time deadline even if sleeps run long.
                    for(int i = 0; i < seconds; i++) {
                        SystemClock.sleep(1000);

                        if (stopRequestReceived != SR_NONE)
                            break;

                        if (SystemClock.elapsedRealtime() >= endTime)
                            break;
                    }

                    if (selected.isWakeupDevice()) {
                        PowerManager pm = (PowerManager)super.getSystemService(Context.POWER_SERVICE);
                        // If the screen is off it is woken and the loop waits until it becomes
                        // interactive or a stop arrives.
                        if (!pm.isInteractive()) {
                            wakeUpDevice();
                            while (stopRequestReceived == SR_NONE && !pm.isInteractive()) {
                                SystemClock.sleep(1000);
                            }
                            // allow for UI rendering
                            SystemClock.sleep(1000);
                        }
                    }

                    selected = getReachableMaterial(selected, 7, refFlow);
                    break;
                }

                case 3: {
                    if (selected.getOption() == 0) {
                        // Option 0 taps the last located centre; without one the run ends with
                        // 401.
                        if (currentCtr == null) {
                            rc = 401;
                        } else {
                            int xTarget = currentCtr.x;
                            int yTarget = currentCtr.y;

                            if (selected.getTimeout() <= 0) {
                                send("input touchscreen tap " + xTarget + " " + yTarget);
                                logEntry.setResult("" + xTarget + "x" + yTarget);
                            } else {
                                int duration = selected.getTimeout();
                                // A timeout makes a long press: a swipe from a point to itself
                                // over that many milliseconds, then whole-second waits, two for
                                // 2500 ms.
                                send("input touchscreen swipe " + xTarget + " " + yTarget + " " + xTarget + " " + yTarget + " " + duration);
                                for (int i = 0, count = duration/1000; i < count; i++) {
                                    SystemClock.sleep(1000);
                                    if (stopRequestReceived != SR_NONE) {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Gestures use the current orientation's size. On 1080×2340, option 1
                        // swipes at x 540 from y 1638 to 702 (up), option 2 the reverse, option 3
                        // from 80% to 20% of the width, option 4 from 20% to 80%, and option 5
                        // taps the centre.
                        adjustScreenDimension(getScreenOrientation());
                        int xStart = -1, yStart = -1, xEnd = -1, yEnd = -1;
                        switch (selected.getOption()) {
                            case 1:
                                xStart = xEnd = screenWidth / 2;
                                yStart = screenHeight * 7 / 10;
                                yEnd = screenHeight - yStart;
                                break;

                            case 2:
                                xStart = xEnd = screenWidth / 2;
                                yStart = screenHeight * 3 / 10;
                                yEnd = screenHeight - yStart;
                                break;

                            case 3:
                                yStart = yEnd = screenHeight / 2;
                                xStart = screenWidth * 8 / 10;
                                xEnd = screenWidth - xStart;
                                break;

                            case 4:
                                yStart = yEnd = screenHeight / 2;
                                xStart = screenWidth * 2 / 10;
                                xEnd = screenWidth - xStart;
                                break;

                            case 5:
                                xStart = -1;
                                xEnd = screenWidth / 2;
                                yStart = 0;
                                yEnd = screenHeight / 2;
                                break;
                        }

                        // With xStart below 0 only the end point is tapped, as option 5 does.
                        if (xStart >= 0 && xEnd >= 0) {
                            send("input touchscreen swipe " + xStart + " " + yStart + " " + xEnd + " " + yEnd);
                        } else if (xEnd >= 0) {
                            send("input touchscreen tap " + xEnd + " " + yEnd);
                        }
                    }

                    if (rc != 401) {
                        selected = getReachableMaterial(selected, 7, refFlow);
                    } else {
                        selected = null;
                    }

                    break;
                }

                case 4: {

                    String txtEntry = selected.getContent();
                    logEntry.setResult(txtEntry);
                    if (!TextUtils.isEmpty(txtEntry)) {
                        // Entries are ";"-separated; each is decoded and trimmed before it is run.
                        String[] texts = txtEntry.split(";");
                        for (String txt: texts) {
                            String cmdLine = txt.trim();
                                try {
                                    cmdLine = scriptRuntime.decode(cmdLine,"utf-8");
                                } catch (Throwable ignore) {}
                            // Shorthand becomes a let: "$count = 3" runs as "!let $count = 3",
                            // with command "let" and args "$count = 3".
                            if (cmdLine.startsWith("$") || cmdLine.startsWith("#") || cmdLine.startsWith("++") || cmdLine.startsWith("--")) {
                                cmdLine = "!let " + cmdLine;
                            }

                            int p = cmdLine.indexOf(" ");
                            String args = (p > 0) ? cmdLine.substring(p + 1).trim() : null;
                            if (TextUtils.isEmpty(args)) args = null;
                            String cmdStr = (p > 0) ? cmdLine.substring(0, p) : cmdLine;
                            String cmd = cmdStr.toLowerCase();
                            // Lines starting with "!" are built-in commands; others go to the
                            // shell after variables are resolved.
                            if (cmdLine.startsWith("!")) {
                                cmd = cmd.substring(1);
                                switch (cmd) {
                                    case "output":
                                        if (args != null) {
                                            String txt1 = scriptRuntime.resolveVariables(args);
                                            pbRuntime.logOutput(txt1, true);
                                        }
                                        break;

                                    case "screenshot": {
                                        // The UI dump is on by default; "-noui" turns it off and a
                                        // word without a dash names the file, otherwise the node
                                        // name does.
                                        boolean wantUI = true;
                                        String filenameHint = null;
                                        if (TextUtils.isEmpty(args)) {
                                            filenameHint = selected.getName();
                                        }
                                        else {
                                            String[] pieces = args.split(" ");
                                            for (String piece : pieces) {
                                                if ("-ui".equalsIgnoreCase(piece)) {
                                                    wantUI = true;
                                                }
                                                else if ("-noui".equalsIgnoreCase(piece)) {
                                                    wantUI = false;
                                                }
                                                else if (!piece.startsWith("-")) {
                                                    filenameHint = piece;
                                                }
                                            }
                                        }

                                        String filenameHint0 = "ss";
                                        if (!TextUtils.isEmpty(filenameHint)) {
                                            filenameHint0 = pbRuntime.sanitizeFileName(filenameHint);
                                        }
                                        // A per-run sequence number is appended, so hint "login"
                                        // gives "login" plus that number in
                                        // "<hint>_<w>x<h>_ss.png".
                                        filenameHint0 = filenameHint0 + pbRuntime.getAndIncScreenshotSeq();
                                        String screenshotFileName0 = getScreenshotFileName(filenameHint0);
                                        String imgFileName0 = pbRuntime.getLogFolder() + File.separator + screenshotFileName0;
                                        String xmlFileName0 = PlaybackHelper.changeFileExtName(imgFileName0, ".xml");

                                        final int orientation0 = getScreenOrientation();
                                        adjustScreenDimension(orientation0);

                                        CommonResponse response = CommonServer.send(new CommonCommand(new ScreenshotCommand(screenWidth, screenHeight, desiredWidth, desiredHeight, true, imgFileName0, 6)), 0 , null);
                                        if (response.getReturnCode() == 0) {
                                            logEntry.setImage(screenshotFileName0);
                                            logEntry.setSubType(1);
                                        } else {
                                            scriptRuntime.warning("Failed to capture screenshot");
                                        }

                                        if (wantUI) {
                                            dumpUIHierarchy(xmlFileName0, 6);
                                        }

                                        break;
                                    }

                                    case "call":
                                        if (args != null) {
                                            args = scriptRuntime.resolveVariables(args);
                                            send("am start -a android.intent.action.CALL -d tel:" + args);
                                        }
                                        break;

                                    case "answercall":
                                        if ("ringing".equalsIgnoreCase(scriptRuntime.getCallState())) {
                                            send("input keyevent 79");
                                        }
                                        break;

                                    case "endcall":
                                        if ("offhook".equalsIgnoreCase(scriptRuntime.getCallState())) {
                                            send("input keyevent 6");
                                        }
                                        break;

                                    case "starttimer":
                                        if (args != null) {
                                            scriptRuntime.startTimer(args);
                                        }
                                        break;

                                    case "stoptimer":
                                        if (args != null) {
                                            scriptRuntime.stopTimer(args);
                                        }
                                        break;

                                    case "reset":
                                        scriptRuntime.resetVariables(args);
                                        break;

                                    case "reboot":
                                        // 303 ends the run once the remaining commands of this
                                        // node have run.
                                        rc = 303;
                                        break;

                                    case "let":
                                        if (args != null)
                                            scriptRuntime.parseEvaluate(args);
                                        break;

                                        // hiding/showing the stop button
                                    case "playback":
                                        if ("hidestopbutton".equalsIgnoreCase(args)) {
                                            if (stopButton.isAttached()) {
                                                // Removed directly; showing the button again is
                                                // posted to the main thread and, if the add fails,
                                                // the button is marked detached.
                                                windowManager.removeView(stopButton);
                                            }
                                        } else if ("showstopbutton".equalsIgnoreCase(args)) {
                                            if (!stopButton.isAttached()) {
                                                handler.post(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                try {
                                                                    windowManager.addView(stopButton, stopButtonParams);
                                                                } catch (Throwable ignore) {
                                                                    stopButton.setAttached(false);
                                                                }
                                                            }
                                                        }
                                                );
                                            }
                                        }
                                        else {
                                            scriptRuntime.err("Syntax error: " + args);
                                        }
                                        break;

                                    case "stop":
                                        if (args != null) {
                                            args = scriptRuntime.resolveVariables(args);
                                        }
                                        pbRuntime.setResultComment(args);
                                        // 304 ends the run after this node, passing the resolved
                                        // args as the result comment.
                                        rc = 304;
                                        break;

                                    default:
                                        scriptRuntime.err("Unknown command: " + cmd);
                                        break;
                                }
                            } else {
                                send(scriptRuntime.resolveVariables(cmdLine));
                            }
                        }
                    }

                    // A reboot or stop ends the loop; otherwise the next node is taken.
                    if (303 == rc || 304 == rc)
                        selected = null;
                    else
                        selected = getReachableMaterial(selected, 7, refFlow);

                    break;
                }

                case 6: {
                    logEntry.setResult("not supported");
                    selected = getReachableMaterial(selected, 7, refFlow);
                    break;
                }

                case 5: {

                    // Counts visits: a number as condition breaks while the count is below it, so
                    // with "3" visits 1 and 2 take flow 0 and visit 3 takes flow 1. Any other
                    // condition is evaluated with "self" bound to the count.
                    String counter = selected.getExtendedName();
                    int currentValue = scriptRuntime.incVariableValue(counter);
                    logEntry.setResult("" + currentValue);
                    String condition = selected.getContent();
                    boolean breaking = false;
                    if (!TextUtils.isEmpty(condition)) {
                        if (condition.matches("^\\d+$")) {
                            breaking = (currentValue < Material.toInteger(condition));
                        } else {
                            scriptRuntime.setVariable("self", currentValue);
                            breaking = scriptRuntime.parseEvaluateBoolean(condition);
                            scriptRuntime.removeVariable("self");
                        }
                    }

                    selected = getReachableMaterial(selected, breaking ? 0 : 1, refFlow);
                    break;
                }

                default:
                    // Unknown types log a script error, which also ends the loop below with 406.
                    scriptRuntime.err("Not supported node: " + selected.getExtendedName());
                    selected = null;
                    break;
            }

            long endTime = PlaybackUtils.getCurrentTime();

            logEntry.setEndTimeMs(endTime);
            for(int i = 1; i < aggregatedLog.size(); i++) {
                // Grouped scan materials are appended as ";info@rid" to the first entry, so one
                // log line covers the whole scan.
                logEntry.setMaterialInfo(logEntry.getMaterialInfo() + ";" + aggregatedLog.get(i).getMaterialInfo() + "@" + aggregatedLog.get(i).getMaterialRid());
            }
            pbRuntime.logLine(logEntry.toString(), true);
            ++playbackNodesExecuted;

            // RTTM results are written at most once every 10 s of run time.
            if (endTime > lastTimeRttmMeasured + 10000) {
                dumpRTTM();
                lastTimeRttmMeasured = endTime;
            }

            // Any script error ends the run with 406 right after the node is logged.
            if (scriptRuntime.getErrors() > 0) {
                rc = 406;
                break;
            }

            // preview stops after the requested node
            if (selected != null && runningMode == RM_PREVIEW && stopAfterMaterialRid != null && prevSelected.getRid().equals(stopAfterMaterialRid)) {
                selected = null;
            }

        } while (selected != null);

        // A stop reports 300, except a training mark-fail that ended in a 402 scan failure, which
        // keeps 402.
        if (stopRequestReceived == SR_STOP ||
                (stopRequestReceived == SR_MARK_FAIL && !(runningMode == RM_TRAINING && rc == 402))) {
            rc = 300;
        }

        if (rc == 200 && prevSelected != null) {
            // After a normal end a short settle time follows the last node: 2 s after a tap or
            // screenshot, 4 s after commands.
            int timeoutMs = prevSelected.isTap() ? 2000 : (prevSelected.isCmd() ? 4000 : (prevSelected.isScreenshot() ? 2000 : 0));
            if (timeoutMs > 0)
                SystemClock.sleep(timeoutMs);
        }

        return rc;
    }

    private boolean waitForScreenshot(String imgFileName) {
        return waitForFile(imgFileName);
    }

    private boolean waitForHierarchy(String xmlFileName) {
        return waitForFile(xmlFileName);
    }

    /**
     * Polls every 100 ms and succeeds once a non-empty file keeps the same size for two polls:
     * sizes 0, 0, 4096, 8192, 8192 succeed on the fifth poll. Only empty polls count toward the
     * limit of 21, so a file that keeps growing is waited for.
     */
    private boolean waitForFile(String filename) {
        boolean bSucceeded = false;
        long lastSize = 0;
        int count = 20;
        while (!bSucceeded && count >= 0) {
            final int decay = 100; // ms
            SystemClock.sleep(decay);
            File file = new File(filename);
            long curSize = file.length();

            if (curSize > 0) {
                if (curSize == lastSize) {
                    bSucceeded = true;
                } else if (curSize > lastSize) {
                    lastSize = curSize;
                }
            }
            else {
                count--;
            }
        }

        return bSucceeded;
    }

    private boolean resizeScreenshot(String filename, boolean round) {
        boolean ok = false;
        // With round true the file is left as it is and counted as done.
        if (round)
            return true;

        // wait for the 2nd time
        if (!waitForScreenshot(filename))
            return false;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        int sampleSize = 1;

        // Only the image bounds are read first, to choose a sample size without decoding pixels.
        BitmapFactory.decodeFile(filename, options);
        final int imgHeight = options.outHeight;
        final int imgWidth = options.outWidth;
        if (imgWidth == desiredWidth && imgHeight == desiredHeight) {
            return true;
        }

        if (imgHeight > desiredHeight || imgWidth > desiredWidth) {

            final int halfHeight = imgHeight / 2;
            final int halfWidth = imgWidth / 2;

            // Picks the largest power of two that keeps both sides at least the desired size:
            // 1440×2560 down to 720×1280 gives 2.
            while ((halfHeight / sampleSize) >= desiredHeight
                    && (halfWidth / sampleSize) >= desiredWidth) {
                sampleSize *= 2;
            }
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        Bitmap notCompressed = BitmapFactory.decodeFile(filename, options);
        // The sampled image is stretched onto a canvas of exactly the desired size, then written
        // back over the original as PNG.
        Bitmap template = Bitmap.createBitmap(desiredWidth, desiredHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(template);
        Rect srcRect = new Rect(0, 0, notCompressed.getWidth(), notCompressed.getHeight());
        Rect desRect = new Rect(0, 0, desiredWidth, desiredHeight);
        canvas.drawBitmap(notCompressed, srcRect, desRect, null);
        notCompressed.recycle();

        ok = dumpImage(template, filename);
        template.recycle();

        return ok;
    }

    /**
     * Returns true once the PNG has been written without an exception; PNG is lossless, so the
     * quality value has no effect.
     */
    private boolean dumpImage(Bitmap bitmap, String filename) {
        boolean ok = false;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filename);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            ok = true;
        } catch (Exception ignore) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {}
            }
        }

        return ok;
    }

    private Material setupTrainingResult(Material first, String screenShot, Material segStartPoint) {
        if (!waitForScreenshot(screenShot)) {
            showToast("Failed to capture screen shot", Toast.LENGTH_LONG);
            return null;
        }

        String hierarchy = PlaybackHelper.changeFileExtName(screenShot, ".xml");
        waitForHierarchy(hierarchy);
        String assembledName = PlaybackHelper.assembleScreenshotFileName("@training", screenShot);
        String finalName = PlaybackStorage.getInstance().getTmpFile(assembledName);
        PlaybackHelper.copyScreenshot(screenShot, finalName);

        Material result = new Material();
        result.setMaterialType(1);
        // A localized node reports its asset's rid, so the UI updates the material that was
        // actually matched; extra names the active segment.
        result.setRid(resolveAsset(first).getRid());
        result.setContent(finalName);
        result.setExtra(segStartPoint == null ? null : segStartPoint.getRid());

        return result;
    }

    /**
     * The applied asset stands in for the material whenever one is set.
     */
    private Material resolveAsset(Material materialToResolve) {
        return (materialToResolve.getAppliedAsset() != null) ? materialToResolve.getAppliedAsset() : materialToResolve;
    }

    private boolean isRoundShape(Material material) {
        boolean r = false;
        Material theAsset = resolveAsset(material);
        if (theAsset.isRoundShape()) {
            r = true;
        }

        return r;
    }

    /**
     * Preview mode scans against the asset's preview image instead of its content.
     */
    private String getImagePath(Material material) {
        String imagePath = "";
        Material theAsset = resolveAsset(material);
        if (theAsset.isPreviewMode())
            imagePath = theAsset.getPreviewImgPath();
        else
            imagePath = theAsset.getContent();

        return imagePath;
    }

    /**
     * Selector 0 pads the template crop by factor and clamps it to the desired frame, using the
     * whole frame for full-screen scans or no crop; (5,100,200,300) with factor 10 becomes
     * (0,90,210,310). Selector 1 gives the OCR region and selector 2 the unpadded template area,
     * both defaulting to the full frame.
     */
    private Rect getCropArea(Material material, int selector, int factor) {
        Material theAsset = resolveAsset(material);

        Rect r = theAsset.getCropArea();

        boolean adjust = (selector == 0);
        if (adjust) {
            if (material.isFullScreenScan() || r == null) {
                r = new Rect(0, 0, desiredWidth, desiredHeight);
            } else {
                r.left -= factor;
                if (r.left < 0)
                    r.left = 0;
                r.right += factor;
                if (r.right > desiredWidth)
                    r.right = desiredWidth;
                r.top -= factor;
                if (r.top < 0)
                    r.top = 0;
                r.bottom += factor;
                if (r.bottom > desiredHeight)
                    r.bottom = desiredHeight;
            }
        }
        else if (selector == 1) {
            if (theAsset.isImgRecognitionOcr()) {
                r = theAsset.getCropArea2();
            }
            if (r == null) {
                r = new Rect(0, 0, desiredWidth, desiredHeight);
            }
        }
        else if (selector == 2) {
            if (r == null) {
                r = new Rect(0, 0, desiredWidth, desiredHeight);
            }
        }

        return r;
    }

    private void wakeUpDevice() {
        boolean sent = false;
        try {
            // A shell key event is tried first; on failure or an error the UI is asked through a
            // broadcast to wake the device.
            CommonResponse response = CommonServer.send(new CommandLineCommand("input keyevent 224"), 3000);
            if (response.getReturnCode() == 0) {
                sent = true;
            }
        } catch (Exception e) {
            // ignore
        }

        if (!sent) {
            // try alternate way
            Intent intent = new Intent(FILTER_SCRIPT_X);
            intent.putExtra(KEY_SCRIPT_X_EVENT, EVENT_WAKEUP_DEVICE);
            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
        }
    }

    private void setupAlarm(long timeoutMillis, String stopAt) {
        long diff = 10000;
        // Waits of 10 s or less set no alarm.
        if (timeoutMillis <= diff)
            return;

        Intent intent = new Intent(PlaybackService.this, PlaybackService.class);
        intent.putExtra(KEY_SCRIPT_X_EVENT, EVENT_WAKEUP_DEVICE);
        intent.putExtra(KEY_SCRIPT_X_EXTRA, stopAt);
        // A fixed request code with FLAG_UPDATE_CURRENT means a later alarm reuses the same
        // PendingIntent, and AlarmManager replaces an earlier alarm set with it.
        PendingIntent pendingIntent = PendingIntent.getService(this, NID_ALARM, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeoutMillis, pendingIntent);
    }

    private long getCurrentTimeMs() {
        return PlaybackUtils.getCurrentTime();
    }

    private void postStartRecorderNotification() {
        postNotification(NID_START_RECORDER, EVENT_START_STOP_RECORDER, R.string.msg_start_recorder);
    }

    private void postStopRecorderNotification() {
        final int NOTIFICATION_ID = NID_STOP_RECORDER;
        final String EVENT_SRC = EVENT_START_STOP_RECORDER;
        final int TITLE_RESID = R.string.msg_stop_recorder;

        postNotification(NOTIFICATION_ID, EVENT_SRC, TITLE_RESID);
    }

    private void postCaptureScreenshotNotification() {
        final int NOTIFICATION_ID = NID_CAPTURE_SCREENSHOT;
        final String EVENT_SRC = EVENT_CAPTURE_SCREENSHOT;
        final int TITLE_RESID = R.string.msg_capture_screenshot;

        postNotification(NOTIFICATION_ID, EVENT_SRC, TITLE_RESID);
    }

    private void postStopPlaybackNotification() {
        final int NOTIFICATION_ID = NID_STOP_PLAYBACK;
        final String EVENT_SRC = EVENT_STOP_PLAYBACK;
        final int TITLE_RESID = R.string.msg_stop_playback;

        postNotification(NOTIFICATION_ID, EVENT_SRC, TITLE_RESID);
    }

    private void postStartForegroundServiceNotification() {
        // Foreground mode is used only from Android O on, so the cancel below skips older versions
        // too.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        final int NOTIFICATION_ID = NID_FOREGROUND_SERVICE;
        // This event matches no case in onStartCommand, so tapping the foreground notification
        // does nothing.
        final String EVENT_SRC = "com.jalririx.playback.NA";
        final int TITLE_RESID = R.string.msg_playback_service_running;

        postNotification(NOTIFICATION_ID, EVENT_SRC, TITLE_RESID);
    }

    private void cancelForegroundServiceNotification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        stopForeground(true);
    }

    private void cancelCaptureScreenshotNotification() {
        final int NOTIFICATION_ID = NID_CAPTURE_SCREENSHOT;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void cancelStartRecorderNotification() {
        final int NOTIFICATION_ID = NID_START_RECORDER;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void cancelStopRecorderNotification() {
        final int NOTIFICATION_ID = NID_STOP_RECORDER;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void cancelStopPlaybackNotification() {
        final int NOTIFICATION_ID = NID_STOP_PLAYBACK;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    @SuppressWarnings("Deprecation")
    private void postNotification(final int notificationId, String eventSrc, int titleResId) {
        // Builds a notification whose tap sends eventSrc back to onStartCommand; the id doubles as
        // the request code, so each notification keeps its own intent.
        NotificationManager notificationManager = (NotificationManager) super.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this);

        // From Android O a channel is needed; creating the same channel again updates it and
        // leaves one channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String id = "playback_service";
            NotificationChannel nc = new NotificationChannel(id,
                    "Playback Service Notifications",
                    NotificationManager.IMPORTANCE_LOW);
            nc.setDescription("Recording script and capturing screenshot actions");
            notificationManager.createNotificationChannel(nc);

            b.setChannelId(id);
        }

        b.setContentTitle(super.getString(R.string.title_playback_service))
                .setContentText(super.getString(titleResId));

        NotificationUtil.setNotificationSmallIcon(b);

        {
            Intent notificationIntent = new Intent(this, PlaybackService.class);
            notificationIntent.putExtra(KEY_SCRIPT_X_EVENT, eventSrc);
            PendingIntent contentIntent = PendingIntent.getService(this, notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            b.setContentIntent(contentIntent);
        }

        Notification notification = b.build();

        // The foreground notification goes through startForeground; the others are ongoing and
        // can't be cleared, staying until the code cancels them.
        if (notificationId == NID_FOREGROUND_SERVICE) {
            super.startForeground(notificationId, notification);
        }
        else {
            notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Anything other than landscape counts as portrait, so an undefined orientation matches
     * portrait but not landscape.
     */
    private boolean isCompatibleOrientation(int o1, int o2) {
        return (o1 != Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : o1) == (o2 != Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : o2);
    }

    /**
     * Called by the event bus this service joined in onCreate; a stopped event sets SR_STOP, which
     * runScript reads.
     */
    @Subscribe
    public void processReplayEvent(ReplayEvent event) {
        if (event.isStoppedEvent())
            stopRequestReceived = SR_STOP;
        else
            event.isProgressEvent();
    }

    @Override
    public void onShowcaseDisplayed(MaterialShowcaseView materialShowcaseView) {

    }

    @Override
    public void onShowcaseDismissed(MaterialShowcaseView materialShowcaseView) {
        // Releases the playback thread that waits in run while the training wizard is shown.
        waitForWizard = false;
    }
}
