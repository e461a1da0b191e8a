/*
 * Handles two kinds of broadcast: the server-started signal, which carries the command and UDP
 * ports, and result broadcasts carrying a request id, status and exit code. On the started signal
 * it stores both ports in MinicapServerUtil, restarts the UDP listening thread after the new
 * values are set, posts a notification showing the ports, marks the server ready and posts
 * RefreshPrimingStatus on the Otto bus. Any other intent that has extras is shown as a short
 * toast.
 */
package com.jalririx.playback.receivers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.RefreshPrimingStatus;
import com.jalririx.playback.json.MinicapServerUtil;
import com.jalririx.playback.utils.NotificationUtil;

public class MinicapBroadcastReceiver extends BroadcastReceiver {

    public static final String SCREEN_CAPTURE = "screen_capture:";
    public static final String SCREEN_SCAN = "screen_scan";

    /**
     * The extra keys are read in the result branch; the action itself is not checked there, so any
     * non-started intent with extras is treated as a result.
     */
    public static final String BROADCAST_ACTION = "com.jalririx.playback.minicap.RESULT";
    public static final String EXTRA_REQUEST_ID = "requestId";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_EXIT_CODE = "exitCode";

    private static final String DATUM_MINICAP_SERVER_STARTED = "datum.minicapserver.started";

    @Override
    public void onReceive(Context context, Intent intent) {
        String LOG_TAG = "DATUM";

        String strAction = null;
        strAction = intent.getAction();
        // Calling equals on the constant keeps a null action from throwing.
        if (DATUM_MINICAP_SERVER_STARTED.equals(strAction)) {
            Log.d(LOG_TAG, "DATUM_MINICAP_SERVER_STARTED:received signal");
            // Without extras the ports are unknown, so no setting is changed and the server is not
            // marked ready.
            if (intent != null && intent.getExtras() != null) {
                // Each port falls back to the value currently stored, so a missing key keeps the
                // old port.
                int nCommandPort = intent.getExtras().getInt("COMMAND_PORT", MinicapServerUtil.getCommandPort());
                int nUDPBroadcastPort = intent.getExtras().getInt("UDP_PORT", MinicapServerUtil.getUDPBroadcastPort());

                MinicapServerUtil.setCommandPort(nCommandPort);
                MinicapServerUtil.setUPDBroadcastPort(nUDPBroadcastPort);

                PlaybackApplication.restartUDPListeningThread();

                NotificationManager mNotificationManager = (NotificationManager) PlaybackApplication.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(PlaybackApplication.getInstance());

                // On Android 8.0 and later a notification must name a channel, so the channel is
                // registered before the builder uses its id.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    CharSequence name = "Playback Agent General Notifications";
                    String description = "Playback Agent general status notifications";
                    String notificationChannelId = "playback_agent";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(notificationChannelId, name, importance);
                    mChannel.setDescription(description);
                    mNotificationManager.createNotificationChannel(mChannel);

                    // The id of the channel.
                    mBuilder.setChannelId(notificationChannelId);
                }

                mBuilder.setContentTitle("Playback Agent started");
                mBuilder.setContentText("Command Port: " + nCommandPort + ", UDP Port: " + nUDPBroadcastPort);
                NotificationUtil.setNotificationSmallIcon(mBuilder);
                // The fixed id 1 means a later start signal replaces the earlier notification
                // instead of adding another.
                mNotificationManager.notify(1, mBuilder.build());

                // Ready is set only after the ports are stored and the listener restarted.
                MinicapServerUtil.setReady(true);

                Log.d(LOG_TAG, "DATUM_MINICAP_SERVER_STARTED:Command Port:"+ nCommandPort+":UDP Port:"+nUDPBroadcastPort);
                PlaybackApplication.postToOttoBus(new RefreshPrimingStatus());
            }
            else{
                Log.d(LOG_TAG, "DATUM_MINICAP_SERVER_STARTED:UNKNOWN PORTS");
            }
        }
        else if (intent.getExtras() != null) {
            String status = intent.getExtras().getString(EXTRA_STATUS);
            String requestId = intent.getExtras().getString(EXTRA_REQUEST_ID);
            // The exit code shows as -1 when the extra is absent.
            int exitCode = intent.getExtras().getInt(EXTRA_EXIT_CODE, -1);

            Toast.makeText(context, "Minicap Result:" + requestId + ":" + status + ":" + exitCode, Toast.LENGTH_SHORT).show();
        }
    }
}
