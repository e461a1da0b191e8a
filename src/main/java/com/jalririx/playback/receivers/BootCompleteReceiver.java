/*
 * On any broadcast it receives, starts a background thread that installs minicap files into the
 * folder given by PlaybackStorage, keeping that work off the receiver's calling thread. A non-null
 * result from installMinicapIfNecessary is logged as an installation error, and any exception is
 * logged and printed, so nothing escapes the thread.
 */
package com.jalririx.playback.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalririx.playback.PlaybackStorage;
import com.jalririx.playback.json.MinicapServerUtil;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // install minicap in the background
        Thread thr = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    String LOG_TAG = "BootCompleteReceiver";
                    Log.d(LOG_TAG, "BootCompleteReceiver:received signal");

                    String strInstallPath = PlaybackStorage.getInstance().getMinicapFolder();
                    Log.d(LOG_TAG, "BootCompleteReceiver:copying files to "+ strInstallPath);

                    String strResult = MinicapServerUtil.installMinicapIfNecessary(strInstallPath);
                    if (strResult != null) {
                        Log.d(LOG_TAG, "BootCompleteReceiver:installation error:" + strResult);
                    }
                }
                catch(Exception ex){
                    String LOG_TAG = "BootCompleteReceiver";
                    Log.d(LOG_TAG, "BootCompleteReceiver:exception:" + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        });
        // onReceive returns right after starting the thread and does not wait for the install.
        thr.start();


    }
}
