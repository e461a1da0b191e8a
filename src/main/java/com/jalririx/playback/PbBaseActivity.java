/*
 * Base for the app's activities that decides at creation whether it runs unattended, gates the
 * screen-overlay permission and probes the playback agent before work starts.
 * isPlaybackAgentRunning delegates to isAgentRunning, which queries the agent on a short-lived
 * thread, checks its version and adopts the agent's UDP port into MinicapServerUtil, restarting
 * the application-wide listener when the port changes. A null message from the probe means
 * success, and any text is the reason shown to the user.
 */
package com.jalririx.playback;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;

import com.jalririx.playback.cmd.CommonResponse;
import com.jalririx.playback.cmd.CommonServer;
import com.jalririx.playback.cmd.GetInfoCommand;
import com.jalririx.playback.cmd.GetInfoResponse;
import com.jalririx.playback.event.UpdateDevicePrimedMessageEvent;
import com.jalririx.playback.json.MinicapServerUtil;
import com.jalririx.playback.utils.FileUtils;

import java.util.concurrent.atomic.AtomicReference;

public abstract class PbBaseActivity extends AppCompatActivity {
    /**
     * The version the agent reports must equal this value exactly, so both older and newer agents
     * are rejected by isAgentRunning.
     */
    public final static int REQUIRED_MINICAP_SERVER_VERSION = 0x0C;

    private final int OVERLAY_PERMISSION_REQUEST = 0x1C8;
    private boolean unmannedMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getStringExtra yields null when the extra is absent, and equalsIgnoreCase(null) is
        // false, so a missing running mode leaves the activity attended.
        if (PrefSettings.RM_UNMANNED.equalsIgnoreCase(super.getIntent().getStringExtra(PrefSettings.KEY_RUNNING_MODE)))
            unmannedMode = true;

        // GUIDE_ENABLED is a static on ShowcaseHelper, so the activity created last sets it for
        // every screen.
        ShowcaseHelper.GUIDE_ENABLED = !unmannedMode && PlaybackHelper.isTouchscreenEnabled(this);
    }

    protected boolean isUnmannedMode() {
        return unmannedMode;
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected boolean isOverlayPermissionGranted(boolean fromUser) {
        // The API level comes from FileUtils.readOverrideAPILevelFile rather than
        // Build.VERSION.SDK_INT, and in unmanned mode the check is skipped entirely, so the method
        // falls through and reports true.
        if (!unmannedMode && FileUtils.readOverrideAPILevelFile() >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                // The dialog only launches the settings screen; false is returned before the user
                // answers, so callers must check again after returning.
                if (fromUser) {
                    new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                            .setTitle(R.string.playback_activity_name)
                            .setMessage(R.string.msg_overlay_permission)
                            .setPositiveButton(R.string.btn_enable, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The package: URI opens the settings screen directly on this
                                    // app's overlay toggle.
                                    String uri = "package:" + PbBaseActivity.this.getPackageName();
                                    Intent permIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse(uri));
                                    startActivityForResult(permIntent, OVERLAY_PERMISSION_REQUEST);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setNegativeButton(android.R.string.cancel, null)
                            .show();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if Playback Agent server is running
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected boolean isPlaybackAgentRunning(boolean askForExplanation) {
        String strMesg = isAgentRunning(false);
        // With askForExplanation false, failure is reported only through the return value, with no
        // dialog and no bus event.
        if (strMesg != null && askForExplanation) {
            new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                    .setTitle(R.string.pretest_x_mesg_neg)
                    .setMessage("" + strMesg)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // Posted on the application's shared Otto bus so subscribers can refresh their
            // device-primed state after a failed check.
            PlaybackApplication.postToOttoBus(new UpdateDevicePrimedMessageEvent());
        }
        return strMesg == null;
    }



    /**
     * Synchronized on the activity so checks do not overlap; the AtomicReference carries the
     * worker thread's message back to this thread.
     */
    private synchronized String isAgentRunning(boolean immediate) {
        final AtomicReference<String> errorMessage = new AtomicReference<String>();
        Thread itemThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    GetInfoCommand cmd = new GetInfoCommand();
                    // The caller below waits at most 2000 ms for the whole worker, and that budget
                    // also covers the 500 ms pause after a port change.
                    CommonResponse res = CommonServer.send(cmd, 1000, GetInfoResponse.class, null);

                    if (res instanceof GetInfoResponse && res.getReturnCode() == 0) {
                        // valid response, so check version and UDP port number
                        GetInfoResponse resInfo = (GetInfoResponse) res;
                        if (resInfo.getVersion() != REQUIRED_MINICAP_SERVER_VERSION) {
                            errorMessage.set("Please reboot and reprime the device.  Playback Agent agent is out of date.");
                        } else {
                            int udpPort = resInfo.getUDPPort();
                            // Example: a reported port of 0 is an error; the same port as stored
                            // changes nothing; a new positive port is stored and the listener
                            // restarted.
                            if (udpPort > 0) {
                                if (udpPort != MinicapServerUtil.getUDPBroadcastPort()) {
                                    MinicapServerUtil.setUPDBroadcastPort(udpPort);
                                    // restart UDP listening thread to use new Port number
                                    PlaybackApplication.restartUDPListeningThread();
                                    // wait half second to allow old port to close
                                    SystemClock.sleep(500);
                                }
                            } else {
                                errorMessage.set("Playback Agent returned invalid UDP port:" + udpPort);
                            }
                        }
                    } else {
                        errorMessage.set("Unable to detect Playback Agent version number.  Please reboot and reprime the device.");
                    }
                } catch (Exception e) {
                    errorMessage.set("ERROR checking server status:" + e.getMessage());
                }
            }
        });
        itemThread.start();
        try {
            // join returns as soon as the worker ends, so a quick answer costs only its own time.
            itemThread.join(2000);
        } catch (InterruptedException ex) {
            errorMessage.set("Timed out while checking server status");
        }
        // A still-running worker means no verdict yet; compareAndSet keeps any message the worker
        // already set and only fills an empty one. Later writes by the worker are no longer read.
        if (itemThread.isAlive())
            errorMessage.compareAndSet(null, "Timed out while checking server status");
        return errorMessage.get();
    }
}
