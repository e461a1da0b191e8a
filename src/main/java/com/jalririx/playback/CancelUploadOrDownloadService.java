/*
 * Started service that cancels one running transfer. The intent carries an int id under
 * CANCELLED_DOWNLOAD or CANCELLED_UPLOAD, and AzureBlobUtil.cancelUploadOrDownload cancels it with
 * true for a download and false for an upload. A RefreshEvent with that direction and the canceled
 * file name, or null when no pair comes back, is then posted to the Otto bus. If both extras are
 * present, the download one is used. START_STICKY asks the system to restart the service, and a
 * restart with a null intent is ignored.
 */
package com.jalririx.playback;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.jalririx.playback.server.AzureBlobUtil;

public class CancelUploadOrDownloadService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int splitId) {
        if (null == intent) {
            return START_STICKY; // nothing to do for NULL intent
        }
        if (intent.hasExtra("CANCELLED_DOWNLOAD")) {
            AzureBlobUtil.FileNameStreamPair pair = AzureBlobUtil.cancelUploadOrDownload(intent.getIntExtra("CANCELLED_DOWNLOAD", -1), true);
            PlaybackApplication.postToOttoBus(new RefreshEvent(true, null != pair ? pair.file_name : null));
        }
        else if (intent.hasExtra("CANCELLED_UPLOAD")) {
            AzureBlobUtil.FileNameStreamPair pair = AzureBlobUtil.cancelUploadOrDownload(intent.getIntExtra("CANCELLED_UPLOAD", -1), false);
            PlaybackApplication.postToOttoBus(new RefreshEvent(false, null != pair ? pair.file_name : null));
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
