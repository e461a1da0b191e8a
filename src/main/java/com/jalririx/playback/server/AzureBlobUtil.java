/*
 * Moves script zip archives between the device and a metadata server, and shows each transfer as
 * an Android notification with a progress bar and a Cancel action. An upload packs a Playback into
 * a temporary zip, compares its version with the server's copy, then sends it through a counting
 * input stream. A download streams the server response through a counting output stream into a
 * temporary zip, then unpacks it. Static concurrent maps keyed by notification id track the
 * transfers; cancelUploadOrDownload marks an id cancelled, and the counting stream notices this on
 * its next read or write. Progress, completion and errors go out on the application event bus as
 * well as through toasts and notifications.
 */
package com.jalririx.playback.server;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v4.app.NotificationCompat;

import com.microsoft.azure.storage.StorageException;
import com.jalririx.playback.CancelUploadOrDownloadService;
import com.jalririx.playback.DownloadProgressEvent;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.PlaybackStorage;
import com.jalririx.playback.PlaybackUtils;
import com.jalririx.playback.R;
import com.jalririx.playback.RefreshEvent;
import com.jalririx.playback.RefreshProjectsEvent;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dialogs.WouldOverwriteNewerScriptsDialog;
import com.jalririx.playback.event.BusyIndicatorEvent;
import com.jalririx.playback.event.InstallingScriptEvent;
import com.jalririx.playback.json.CreateFileWithPlaybackMetadataRequest;
import com.jalririx.playback.json.ResponseBase;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.NotificationUtil;
import com.jalririx.playback.utils.ServerErrorUtil;
import com.jalririx.playback.utils.ToastUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.apache.commons.io.IOUtils;

import retrofit2.Response;

/**
 * All members are static, so the tracking maps and sets below are shared by every transfer thread
 * and by the cancel path. A start*Notification method must register the id before a counting
 * stream is built for it.
 */
public class AzureBlobUtil {

  private static final String			TAG	= "AzureBlobUtil";
  /**
   * Channel id used for both upload and download notifications on Android O and later.
   */
  private static final String PLAYBACK_AGENT_UPLOAD_AND_DOWNLOAD = "playback_agent_upload_and_download";
  /**
   * Downloads in flight, keyed by notification id. startNotificationForDownload adds an entry;
   * completion, cancel, errorNotification and the finally blocks of downloadPlaybackFileSync
   * remove it. If the entry disappears while bytes are still arriving, the counting stream treats
   * the download as cancelled.
   */
  private static ConcurrentHashMap<Integer, FileNameStreamPair> activeDownloadsMap = new ConcurrentHashMap<Integer, AzureBlobUtil.FileNameStreamPair>();
  /**
   * Download ids whose cancel was requested but not yet seen by the counting output stream. It is
   * backed by a concurrent map so the cancel path and the download thread can use it at the same
   * time.
   */
  private static Set<Integer> cancelledDownloadsSet = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
  /**
   * Uploads in flight, keyed by notification id, with the script rid as fileId. The same rules
   * apply as for downloads: a missing entry during streaming counts as a cancel.
   */
  private static ConcurrentHashMap<Integer, FileNameStreamPair> activeUploadsMap = new ConcurrentHashMap<Integer, AzureBlobUtil.FileNameStreamPair>();
  /**
   * Upload ids with a pending cancel request, consumed by the counting input stream's cancel
   * check.
   */
  private static Set<Integer> cancelledUploadsSet = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

  /**
   * Picks the map from the download flag and moves the id from active to cancelled. It closes the
   * attached stream if there is one, so a blocked copy fails on its next write. The notification
   * is cancelled even when no entry exists. The removed pair, or null, is returned so the caller
   * can tell what was stopped.
   */
  public static FileNameStreamPair cancelUploadOrDownload(int notificationId, boolean download) {
    FileNameStreamPair p = download ? activeDownloadsMap.get(notificationId) : activeUploadsMap.get(notificationId);
    if (p != null) {
      if (download) {
        activeDownloadsMap.remove(notificationId);
        cancelledDownloadsSet.add(notificationId);
      } else {
        activeUploadsMap.remove(notificationId);
        cancelledUploadsSet.add(notificationId);
      }
      // A failure to close is ignored because the id is already in the cancelled set, which the
      // counting stream checks on its own.
      if (p.stream != null) {
        try {
          p.stream.close();
        } catch (Exception e) {
        }
      }
    }
    // The notification manager comes from the application instance, so this works without an
    // activity; any exception is only logged.
    try {
      ((NotificationManager) PlaybackApplication.getInstance().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).cancel(notificationId);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    return p;
  }

  /**
   * @return null if not found, otherwise id
   */
  public static Integer downloadInProgress(AzureFile file) {
    // Linear scan over the ids. The cast to AbstractMap makes keySet resolve to the plain Set
    // method rather than ConcurrentHashMap's KeySetView overload, which older Android runtimes
    // lack.
    for (int i : ((AbstractMap<Integer, FileNameStreamPair>) activeDownloadsMap).keySet()) {
      FileNameStreamPair p = activeDownloadsMap.get(i);
      // Another thread may remove the entry between reading the key set and calling get, so a null
      // pair is skipped.
      if (p == null) continue;
      // Returns the first notification id whose pair carries the same file id;
      // startNotificationForDownload uses this to refuse a second download of one script.
      if (p.fileId.equals(file.getId())) return i;
    }
    return null;
  }

  /**
   * @return null if not found, otherwise id
   */
  public static Integer uploadInProgress(String fileId) {
    // Same scan as downloadInProgress, but over uploads and matched against the script rid.
    for (int i : ((AbstractMap<Integer, FileNameStreamPair>) activeUploadsMap).keySet()) {
      FileNameStreamPair p = activeUploadsMap.get(i);
      if (p == null) continue;
      if (p.fileId.equals(fileId)) return i;
    }
    return null;
  }

  /**
   * Fetches the script metadata from the server.
   *
   * @return the metadata, or null if the server did not return it or on error
   */
  public static AzureFile getMetadataForBlobFile(String company, String projectId, String scriptId) throws InvalidKeyException, StorageException,
      URISyntaxException, IOException {
    // Returns the body only for HTTP 200; any other status gives null. Every exception is caught
    // and logged, so callers see null rather than the declared checked exceptions.
    try {
      String licenseToken = WorkspaceInfo.getLicenseToken(company);
      Response<AzureFile> metadataResponse = MetadataServerUtil.getAPI().getScriptMetadata(licenseToken, company, projectId, scriptId).execute();
      if (metadataResponse.code() == HttpURLConnection.HTTP_OK) {
        AzureFile fileMetadata = metadataResponse.body();
        return fileMetadata;
      } else {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Sends the zip and its metadata as one multipart request. It first fetches the server's
   * metadata for rid. If the server version is above metadata's "version", it shows the overwrite
   * dialog and returns false without sending. If the server holds the script, it calls
   * updateScript and expects 200; otherwise it calls uploadScript and expects 201. It returns true
   * only on those codes.
   */
  public static boolean uploadScriptWithMetadata_DIRECT_TO_SERVER(final Activity activity, NotificationManagerAndBuilder nm,
                                                                  String localFilePath, final
                                                                  String account, final String company, final String
                                                                  rallyProjectId, String rid,
                                                                  final HashMap<String, String>
                                                                    metadata) throws
      InvalidKeyException,
      StorageException,
      URISyntaxException,
      IOException {

    // Shared with the counting input stream, which sets it when it detects a cancel, so the stream
    // can choose a cancel toast or an error notification.
    final AtomicBoolean cancelled = new AtomicBoolean(false);
    File f = new File(localFilePath);

    BufferedInputStream bufferedFileInputStream = null;
    try {
      // The counting stream is opened before the version check, so the file is opened even when
      // nothing is sent; the outer finally closes it on every path.
      bufferedFileInputStream = getProgressMonitoringBufferedInputStream(
          activity, CreateFileWithPlaybackMetadataRequest.getScriptNameFromMetadata(metadata),
          f, nm.id,
          nm.notificationManager,
          nm.notificationBuilder, f.length(), cancelled);
      try {
        // The part carries the length f.length() up front, so the counting stream's total matches
        // the bytes the HTTP client reads from the file.
        MultipartBody.Part multiPartFileRequest = MultipartBody.Part.createFormData("file", new File(localFilePath).getName(),
            FixedLengthStreamRequestBody.create(MediaType.parse("image/*"), bufferedFileInputStream, f.length()));

        HashMap<String, RequestBody> multiPartRequestParams = new HashMap<>();
        // Metadata keys with null values are left out of the request instead of being sent as
        // empty parts.
        for (String key : metadata.keySet()) {
          String value = metadata.get(key);
          if (value != null)
            multiPartRequestParams.put(key, MetadataServerUtil.createMultiPartRequestPartFromString(value));
        }
        Response<AzureFile> metadataResponse = MetadataServerUtil.getAPI()
            .getScriptMetadata(WorkspaceInfo.getLicenseToken(company), company, rallyProjectId, rid).execute();
        if (metadataResponse.code() == HttpURLConnection.HTTP_OK) {
          AzureFile scriptFileMetadataStoredInServer = metadataResponse.body();
          // Example: server version 3 and local "version" 2 leads to the dialog and false; server
          // 3 with local 3 or 4 goes to updateScript.
          final long serverVersion = scriptFileMetadataStoredInServer.getMetadata().getScriptVersion();
          // metadata must hold a numeric "version". A missing or non-numeric value makes parseLong
          // throw, which the catch below turns into false.
          final long localVersion = Long.parseLong(metadata.get("version"));
          if (serverVersion > localVersion) {
            final ArrayList<AzureFile> filesWithNewerVersionsOnServer = new ArrayList<>();
            filesWithNewerVersionsOnServer.add(metadataResponse.body());
            // The dialog must be shown on the UI thread and needs an AppCompatActivity for the
            // cast; a failure there is only logged, and the method has already chosen false.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  WouldOverwriteNewerScriptsDialog.show((AppCompatActivity) activity, account, company, rallyProjectId, filesWithNewerVersionsOnServer);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
            return false;
          } else {
            // Update the script that already exists on the server.
            Response updateResponse = MetadataServerUtil.getAPI()
                .updateScript(WorkspaceInfo.getLicenseToken(company), company, rallyProjectId, rid, multiPartRequestParams, multiPartFileRequest).execute();
            int code = updateResponse.code();
            if (code == HttpURLConnection.HTTP_OK) {
              return true;
            } else {
              // The toast text joins the HTTP status code with the message ServerErrorUtil
              // extracts from the response.
              ToastUtil.longMessage(activity,
                  "ERROR:" + code + ":" + ServerErrorUtil.getServerMessage(updateResponse));
              return false;
            }
          }
        } else {
          // Any non-200 metadata response, not only a missing script, leads to the create call.
          // Success for creation is 201 Created, not 200.
          Response uploadResponse = MetadataServerUtil.getAPI()
              .uploadScript(WorkspaceInfo.getLicenseToken(company), company, rallyProjectId, rid, multiPartRequestParams, multiPartFileRequest).execute();
          int code = uploadResponse.code();
          if (code == HttpURLConnection.HTTP_CREATED) {
            return true;
          } else {
            ToastUtil.longMessage(activity,
                "ERROR:" + code + ":" + ServerErrorUtil.getServerMessage(uploadResponse));
            return false;
          }
        }
      } catch (Exception e) {
        // Any failure while sending, including a cancel that closed the counting stream, makes the
        // method return false.
        e.printStackTrace();
        return false;
      }
    } finally {
      // Runs on every path, including the early return after the overwrite dialog, so the file
      // handle is never left open.
      if (bufferedFileInputStream != null) try {
        bufferedFileInputStream.close();
      } catch (Exception e) {
      }
    }

  }

  /**
   * Wraps a FileOutputStream so that every write advances progress. Notification updates and
   * DownloadProgressEvents are throttled. Cancels are detected through the shared set and map.
   * When totalBytes is reached, it clears the tracking entry and posts the install START event.
   * activeDownloadsMap must already hold id, because fileId is read from it here.
   */
  private static BufferedOutputStream getProgressMonitoringBufferedOutputStream(final Activity activity,
                                                                                File localFile, final int id,
                                                                                final String scriptName,
                                                                                final NotificationManager notificationManager,
                                                                                final NotificationCompat.Builder notificationBuilder,
                                                                                long totalBytes, final AtomicBoolean cancelled) throws FileNotFoundException {
    // Progress is counted in whole KB; for example, totalBytes 2,500,000 gives 2,441 KB as the
    // bar's maximum.
    final int totalNumberOfKbs = (int) (totalBytes / 1024);
    // This throws if id was not registered first, so startNotificationForDownload must run before
    // this call.
    final String downloadProgressId = activeDownloadsMap.get(id).fileId;
    return new BufferedOutputStream(new FileOutputStream(localFile)) {

      // count is the running byte total, held as a double so that count / 1024 truncates only when
      // cast. lastKB is the last whole KB that triggered the update check.
      double count = 0;
      int lastKB = 0;
      // Null until the first update, so the first KB boundary always refreshes the notification.
      private Long lastUpdateTime;

      // Consumes a pending cancel: it clears both tracking structures for id, sets the shared
      // flag, closes the file, and throws. progress catches that exception itself, so the writer
      // learns of the cancel only through the flag and the closed stream.
      private void checkForCancel() throws IOException {
        if (cancelledDownloadsSet.contains(id)) {
          cancelledDownloadsSet.remove(id);
          activeDownloadsMap.remove(id);
          cancelled.set(true);
          close();
          throw new RuntimeException("cancelled");
        }
      }

      // Every close posts the done event. close can run several times for one download (cancel
      // path, the copy's finally, the outer finally), so listeners may receive more than one done
      // event.
      public void close() throws IOException {
        AzureBlobUtil.sendDoneProgressEvent(downloadProgressId);
        super.close();
      }

      public synchronized void write(int oneByte) throws IOException {
        super.write(oneByte);
        progress(1);
      }

      public void write(byte[] buffer) throws IOException {
        super.write(buffer);
        progress(buffer.length);
      }

      // Chunked writes from a copy loop arrive here. progress runs after the bytes are buffered,
      // with the chunk's length.
      public synchronized void write(byte[] buffer, int offset,
                                     int length) throws IOException {
        super.write(buffer, offset, length);
        progress(length);
      }

      // Honours a pending cancel first, then adds the bytes. The UI updates only when the whole-KB
      // count grows and more than 500 ms have passed since the last update. Example: with 8 KB
      // chunks, lastKB rises by 8 on every write, but only writes landing after the 500 ms gap
      // change the notification and post a DownloadProgressEvent.
      private void progress(int lengthJustRead) {
        try {
          checkForCancel();
          count += lengthJustRead;
          if (((int) (count / 1024)) > lastKB) {
            lastKB = ((int) (count / 1024));
            // Adding it so no more than 1 update per half second is done:
            if (lastUpdateTime == null || System.currentTimeMillis() - lastUpdateTime > 500) {
              lastUpdateTime = System.currentTimeMillis();
              notificationBuilder.setProgress(totalNumberOfKbs, lastKB, false);
              notificationManager.notify(id, notificationBuilder.build());
              PlaybackApplication.postToOttoBus(new DownloadProgressEvent(downloadProgressId, lastKB, totalNumberOfKbs));
            }
          }
          // Completion is judged by count reaching the size passed in, so it fires inside the
          // write that crosses totalBytes. That is before the copy loop ends and before unpacking.
          // START tells listeners that installation is about to begin.
          if (count >= totalBytes) {
            // download is done
            activeDownloadsMap.remove(id);
            cancelledDownloadsSet.remove(id);
            notificationBuilder.setContentText("Download Complete: " + scriptName).setProgress(0, 0, false);
            notificationManager.cancel(id);
            PlaybackApplication.postToOttoBus(new InstallingScriptEvent(InstallingScriptEvent.INSTALL_STATE.START, downloadProgressId));
            sendDoneProgressEvent(downloadProgressId);
          } else if (activeDownloadsMap.get(id) == null) {
            // cancelled
            cancelled.set(true);
            cancelledDownloadsSet.remove(id);
            close();
            sendDoneProgressEvent(downloadProgressId);
            throw new RuntimeException("cancelled");
          }
        } catch (Exception e) {
          // Every exception from progress, including the deliberate cancel ones, ends here and is
          // never rethrown. The shared flag decides between a quiet cancel toast and a
          // max-priority error notification.
          if (cancelled.get()) {
            notificationManager.cancel(id);
            ToastUtil.shortMessage(activity, "Download Cancelled: " + scriptName);
          } else {
            ToastUtil.shortMessage(activity, "Download Error: " + scriptName);
            notificationBuilder.setContentText("Download Error: " + scriptName).setProgress(0, 0, false);
            Notification n = notificationBuilder.build();
            n.priority = Notification.PRIORITY_MAX;
            notificationManager.notify(id, n);
          }
          // Whatever the cause, listeners get the done marker, an install ERROR and a refresh, so
          // progress indicators stop.
          sendDoneProgressEvent(downloadProgressId);
          PlaybackApplication.postToOttoBus(new InstallingScriptEvent(InstallingScriptEvent.INSTALL_STATE.ERROR, downloadProgressId));
          PlaybackApplication.postToOttoBus(new RefreshEvent(true, scriptName));
        }
      }
    };
  }

  /**
   * Posts the DownloadProgressEvent built from the file id alone, which this class sends to mark
   * the end of a transfer.
   */
  private static void sendDoneProgressEvent(String downloadProgressId) {
    PlaybackApplication.postToOttoBus(new DownloadProgressEvent(downloadProgressId));
  }

  /**
   * Upload counterpart of the counting output stream. Bytes are counted as the request body reads
   * the file. It posts no per-KB bus events, and a completed flag stops all work once the total
   * has been read.
   */
  private static BufferedInputStream getProgressMonitoringBufferedInputStream(final Activity activity,
                                                                              final String scriptName, File localFile,
                                                                              final int id,
                                                                              final NotificationManager notificationManager,
                                                                              final NotificationCompat.Builder notificationBuilder,
                                                                              long totalBytes, final AtomicBoolean cancelled) throws FileNotFoundException {
    // Bar maximum in KB, for example 1,048,576 bytes gives 1,024. It replaces the placeholder
    // maximum of 100 set by startNotificationForUpload on the first update.
    final int totalNumberOfKbs = (int) (totalBytes / 1024);
    return new BufferedInputStream(new FileInputStream(localFile)) {

      double count = 0;
      int lastKB = 0;
      private Long lastUpdateTime;
      // Set once count reaches totalBytes, so later reads, such as the final end-of-stream read,
      // skip the cancel check and the UI work.
      private boolean completed = false;

      // Same consume-and-throw cancel handling as the download stream, against the upload set and
      // map.
      private void checkForCancel() throws IOException {
        if (cancelledUploadsSet.contains(id)) {
          cancelledUploadsSet.remove(id);
          activeUploadsMap.remove(id);
          cancelled.set(true);
          close();
          throw new RuntimeException("cancelled");
        }
      }

      public synchronized int read() throws IOException {
        int t = super.read();
        progress(1);
        return t;
      }

      public int read(byte[] buffer) throws IOException {
        int t = super.read(buffer);
        progress(t);
        return t;
      }

      // t is -1 at end of stream. It is still returned to the reader, and progress skips negative
      // values when counting.
      public synchronized int read(byte[] buffer, int byteOffset,
                                   int byteCount) throws IOException {
        int t = super.read(buffer, byteOffset, byteCount);
        progress(t);
        return t;
      }

      // Skips all work after completion, checks for a pending cancel, and adds only non-negative
      // read counts. It applies the same KB and 500 ms throttle as downloads, then checks for
      // completion or a vanished entry. It posts a refresh instead of progress events.
      private void progress(int lengthJustRead) {
        try {
          if (completed) return;
          checkForCancel();
          if (lengthJustRead >= 0) {
            count += lengthJustRead;
            if (((int) (count / 1024)) > lastKB) {
              lastKB = ((int) (count / 1024));
              // this notification stuff takes a lot of time...so we waste to much time just updating the notification (sometimes making the uploading
              // just stop and start over and over)
              // Adding it so no more than 1 update per half second is done:
              if (lastUpdateTime == null || System.currentTimeMillis() - lastUpdateTime > 500) {
                lastUpdateTime = System.currentTimeMillis();
                notificationBuilder.setProgress(totalNumberOfKbs, lastKB, false);
                notificationManager.notify(id, notificationBuilder.build());
              }
            }
          }
          // All bytes read does not mean the server has accepted the file. The notification is
          // removed and a refresh posted before the HTTP response arrives.
          if (count >= totalBytes) {
            // upload is done
            activeUploadsMap.remove(id);
            cancelledUploadsSet.remove(id);
            notificationBuilder.setContentText("Upload Complete: " + scriptName).setProgress(0, 0, false);
            notificationManager.cancel(id);
            completed = true;
            PlaybackApplication.postToOttoBus(new RefreshEvent(false, scriptName));
          } else if (activeUploadsMap.get(id) == null) {
            // cancelled
            cancelled.set(true);
            cancelledUploadsSet.remove(id);
            close();
            throw new RuntimeException("cancelled");
          }
        } catch (Exception e) {
          // Exceptions never escape progress, so the read that triggered it still returns its
          // value. An aborted upload shows up to the reader through the closed stream.
          e.printStackTrace();
          if (cancelled.get()) {
            notificationManager.cancel(id);
            ToastUtil.shortMessage(activity, "Upload Cancelled: " + scriptName);
          } else {
            ToastUtil.shortMessage(activity, "Upload Error: " + scriptName);
            notificationBuilder.setContentText("Upload Error").setProgress(0, 0, false);
            Notification n = notificationBuilder.build();
            n.priority = Notification.PRIORITY_MAX;
            notificationManager.notify(id, n);
          }
          PlaybackApplication.postToOttoBus(new RefreshEvent(false, scriptName));
        }
      }
    };
  }

  /**
   * Runs the synchronous download on a new plain thread. The boolean result is dropped, so callers
   * learn the outcome only through the two callbacks and bus events.
   */
  public static void downloadPlaybackFile(final Activity activity, final AzureFile script, final String company,
                                          final String projectId, final ServerUtil.OnActionDoneIntf onActionDoneIntf, final ServerUtil.OnActionDoneIntf onNotificationAddedIntf) {

    new Thread(new Runnable() {
      @Override
      public void run() {
        downloadPlaybackFileSync(activity, script, company, projectId, onActionDoneIntf, onNotificationAddedIntf);
      }
    }).start();

  }

  /**
   * @param onActionDoneIntf callback happens when the file was downloaded and unpacked, or failed
   * @param onNotificationAddedIntf will happen when the notification was added
   */
  public static boolean downloadPlaybackFileSync(final Activity activity, final AzureFile script, final String company,
                                                 String projectId, final ServerUtil.OnActionDoneIntf onActionDoneIntf,
                                                 final ServerUtil.OnActionDoneIntf onNotificationAddedIntf) {

    String id = script.getId();
    long scriptSize = script.getSize();
    // A null result means the same script is already downloading; the busy indicator is turned off
    // and nothing else is cleaned up.
    NotificationManagerAndBuilder nm = startNotificationForDownload(activity, script, "Script: " + script.getMetadata().getTestName(), scriptSize);
    if (nm == null) {
      PlaybackApplication.postToOttoBus(new BusyIndicatorEvent(false));
      return false;
    }
    File file = null;
    boolean success = false;
    try {
      // Paired with decOngoingTask in the outer finally, so the counter stays balanced even when
      // setup throws.
      ServerUtil.incOngoingTask();
      try {
        // The temp zip is named after the script id, so two downloads of different scripts do not
        // share a file.
        file = new File(PlaybackStorage.getInstance().getTmpFile(id + ".zip"));
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // The key is captured now because the entry is removed on completion, while the UI-thread
        // callbacks below still need it.
        final String ottoEventKey = activeDownloadsMap.get(nm.id).fileId;
        String scriptName = script.getMetadata().getTestName();
        BufferedOutputStream fileBufferedOutputStream = getProgressMonitoringBufferedOutputStream(
            activity, file, nm.id,
            scriptName,
            nm.notificationManager,
            nm.notificationBuilder, scriptSize, cancelled);
        try {
          if (onNotificationAddedIntf != null) {
            try {
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  onNotificationAddedIntf.onSuccess(null);
                }
              });
            } catch (Exception e1) {
              e1.printStackTrace();
            }
          }
          // Attaching the stream lets cancelUploadOrDownload close it from another thread and
          // abort IOUtils.copy. This happens after the notification callback has been queued.
          activeDownloadsMap.get(nm.id).stream = fileBufferedOutputStream;

          // Retrofit returns a null body for a non-success status, so byteStream() then throws,
          // and the catch below reports the error.
          InputStream is = MetadataServerUtil.getAPI().downloadScript(WorkspaceInfo.getLicenseToken(company), company, projectId, id).execute().body().byteStream();
          try {
            // Each chunk written here drives the progress notification; the completion branch of
            // the counting stream fires inside this call.
            IOUtils.copy(is, fileBufferedOutputStream);
          } finally {
            try {
              is.close();
            } catch (Exception e1) {
              e1.printStackTrace();
            }
            try {
              // Closing before unpacking flushes the last buffered bytes to disk. The finally
              // below closes again, which is harmless apart from a repeated done event.
              fileBufferedOutputStream.close();
            } catch (Exception e1) {
              e1.printStackTrace();
            }
          }
          // A null result is the only failure signal from unpacking, and the zip must be fully
          // written and closed before this call.
          Playback p = PlaybackUtils.unpackPlayback(file.getAbsolutePath(), false, true,
              projectId);
          if (p != null) {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // The DONE and refresh bus events are posted only when a completion callback was
                // supplied.
                if (onActionDoneIntf != null) {
                  onActionDoneIntf.onSuccess(new ResponseBase(0, "Success"));
                  PlaybackApplication.postToOttoBus(new InstallingScriptEvent(InstallingScriptEvent.INSTALL_STATE.DONE, ottoEventKey));
                  PlaybackApplication.postToOttoBus(new RefreshEvent(true, script.getMetadata().getTestName()));
                }
              }
            });
            success = true;
          } else {
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (onActionDoneIntf != null) {
                  // A user cancel suppresses the failure callback, but the ERROR event is still
                  // posted so listeners reset.
                  if (!cancelled.get()) onActionDoneIntf.onFailure(new ResponseBase(-1, "Failed to unpack file"));
                  PlaybackApplication.postToOttoBus(new InstallingScriptEvent(InstallingScriptEvent.INSTALL_STATE.ERROR, ottoEventKey));
                  PlaybackApplication.postToOttoBus(new RefreshEvent(true, script.getMetadata().getTestName()));
                }
              }
            });
            // Besides showing the error, this removes the tracking entry.
            errorNotification(script.getMetadata().getTestName(), "Failed to unpack file", nm, true);
          }
        } catch (final Exception e) {
          e.printStackTrace();
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (onActionDoneIntf != null) {
                if (!cancelled.get())
                  onActionDoneIntf.onFailure(new ResponseBase(-1, "ERROR while downloading file:" + e.getMessage()));
                PlaybackApplication.postToOttoBus(new InstallingScriptEvent(InstallingScriptEvent.INSTALL_STATE.ERROR, ottoEventKey));
                PlaybackApplication.postToOttoBus(new RefreshEvent(true, script.getMetadata().getTestName()));
              }
            }
          });
          // The error notification is skipped for a user cancel, whether it was seen through the
          // stream's flag or is still pending in the cancelled set.
          if (!cancelled.get() && !cancelledDownloadsSet.contains(nm.id))
            errorNotification(script.getMetadata().getTestName(), e.getMessage(), nm, true);
        } finally {
          try {
            fileBufferedOutputStream.close();
          } catch (Exception e1) {
            e1.printStackTrace();
          }
          // always clear the download state
          activeDownloadsMap.remove(nm.id);
          cancelledDownloadsSet.remove(nm.id);
          //make sure to delete the file
          file.delete();
          PlaybackApplication.postToOttoBus(new RefreshEvent(true, script.getMetadata().getTestName()));
        }
      } catch (final Exception e) {
        // Catches failures before the copy block starts, such as the temp path lookup or opening
        // the file, and removes the partial zip if one was created.
        errorNotification(script.getMetadata().getTestName(), e.getMessage(), nm, true);
        //make sure to delete the file
        if (file != null) file.delete();
      }
    } catch (Exception e) {
      // Last-resort catch for failures outside the inner blocks, such as errorNotification itself
      // throwing; it only toasts and logs.
      ToastUtil.longMessage(activity, "Exception:" + e);
      e.printStackTrace();
    } finally {
      ServerUtil.decOngoingTask();
      PlaybackApplication.postToOttoBus(new RefreshProjectsEvent());
      PlaybackApplication.postToOttoBus(new BusyIndicatorEvent(false));
      if (nm != null) {
        activeDownloadsMap.remove(nm.id);
        cancelledDownloadsSet.remove(nm.id);
      }
    }
    return success;
  }

  /**
   * 
   * @param title title of the notification
   * @param totalBytes size of the download, used for the progress bar
   * @return may return null
   */
  private static NotificationManagerAndBuilder startNotificationForDownload(Activity activity,
                                                                            AzureFile script, String title,
                                                                            long totalBytes) {
    if (downloadInProgress(script) != null) {
      ToastUtil.shortMessage(activity, "Download already in progress");
      return null;
    }

    ToastUtil.shortMessage(activity, "Starting Download");
    // The cast keeps the low 32 bits of the current millisecond time, so the id can be negative;
    // it is used only as an opaque key.
    final int id = (int) System.currentTimeMillis();
    // The entry must exist before getProgressMonitoringBufferedOutputStream is called, because
    // that method reads fileId from it.
    activeDownloadsMap.put(id, new FileNameStreamPair(script.getId(), script.getMetadata().getTestName()));
    String ns = android.content.Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(ns);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);
    // Android O and later require a channel. It is created on each call with low importance and
    // with sound and vibration off.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = "Playback Agent Upload/Download Notifications";
      String description = "Script download/upload status/progress notifications";
      int importance = NotificationManager.IMPORTANCE_LOW;
      NotificationChannel mChannel = new NotificationChannel(PLAYBACK_AGENT_UPLOAD_AND_DOWNLOAD, name, importance);
      mChannel.setDescription(description);
      mChannel.setSound(null, null);
      mChannel.setVibrationPattern(null);
      mNotificationManager.createNotificationChannel(mChannel);
      mBuilder.setChannelId(PLAYBACK_AGENT_UPLOAD_AND_DOWNLOAD);
    }
    NotificationCompat.Builder builder = mBuilder;
    builder.setContentTitle(title + "")
        .setContentText("Download in progress");
    NotificationUtil.setNotificationSmallIcon(builder);
    ///
    // Add cancel button
    ///
    // Create an Intent for the cancel service
    Intent buttonIntent = new Intent(activity, CancelUploadOrDownloadService.class);
    // CancelUploadOrDownloadService reads the id from this extra; upload notifications use
    // CANCELLED_UPLOAD instead.
    buttonIntent.putExtra("CANCELLED_DOWNLOAD", id);
    // Create the PendingIntent
    PendingIntent btPendingIntent = PendingIntent.getService(activity, id, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", btPendingIntent);
    // The bar maximum is in KB, which matches totalNumberOfKbs in the counting stream, for example
    // 2,048 for a 2 MiB script.
    builder.setProgress((int) (totalBytes / 1024), 0, false);
    builder.setPriority(Notification.PRIORITY_MAX);
    Notification n = builder.build();
    mNotificationManager.notify(id, n);
    NotificationManagerAndBuilder nm = new NotificationManagerAndBuilder();
    nm.notificationBuilder = builder;
    nm.notificationManager = mNotificationManager;
    nm.id = id;
    return nm;
  }

  /**
   * 
   * @param fileName title of the notification
   * @return may return null
   */
  private static NotificationManagerAndBuilder startNotificationForUpload(Activity activity,
                                                                          String fileId, String fileName) {
    if (uploadInProgress(fileId) != null) {
      ToastUtil.shortMessage(activity, "Upload already in progress");
      return null;
    }

    ToastUtil.shortMessage(activity, "Starting Upload");
    final int id = (int) System.currentTimeMillis();
    activeUploadsMap.put(id, new FileNameStreamPair(fileId, fileName));
    String ns = android.content.Context.NOTIFICATION_SERVICE;
    NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(ns);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = "Playback Agent Upload/Download Notifications";
      String description = "Playback Agent Upload/Download Notifications";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel mChannel = new NotificationChannel(PLAYBACK_AGENT_UPLOAD_AND_DOWNLOAD, name, importance);
      mChannel.setDescription(description);
      mChannel.setSound(null, null);
      mChannel.setVibrationPattern(null);
      mNotificationManager.createNotificationChannel(mChannel);
      mBuilder.setChannelId(PLAYBACK_AGENT_UPLOAD_AND_DOWNLOAD);
    }
    NotificationCompat.Builder builder = mBuilder;
    builder.setContentTitle(fileName + "")
        .setContentText("Upload in progress");
    NotificationUtil.setNotificationSmallIcon(builder);
    ///
    // Add cancel button
    ///
    // Create an Intent for the cancel service
    Intent buttonIntent = new Intent(activity, CancelUploadOrDownloadService.class);
    buttonIntent.putExtra("CANCELLED_UPLOAD", id);
    // Create the PendingIntent
    PendingIntent btPendingIntent = PendingIntent.getService(activity, id, buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", btPendingIntent);
    // Placeholder maximum; the first throttled update from the counting input stream resets the
    // maximum to the file size in KB.
    int value = 100;
    builder.setProgress(value, 0, false);
    builder.setPriority(Notification.PRIORITY_MAX);
    Notification n = builder.build();
    mNotificationManager.notify(id, n);
    NotificationManagerAndBuilder nm = new NotificationManagerAndBuilder();
    nm.notificationBuilder = builder;
    nm.notificationManager = mNotificationManager;
    nm.id = id;
    return nm;
  }

  /**
   * Uploads a Playback on a background thread. It snapshots status, version and server project so
   * the finally block can restore them if the upload does not succeed, then marks the script as
   * uploading. It stops early when the server holds a newer version (overwrite dialog) or the same
   * version of an unmodified script (toast). Otherwise it bumps the version when needed, saves,
   * checks for a build number, packs a temp zip, and sends it.
   */
  public static void uploadPlaybackFileToServer(final Activity activity,
                                                final String account,
                                                final String company,
                                                final String projectId,
                                                final Playback playback) {
    final int ORIGINAL_SCRIPT_STATUS = playback.getStatus();
    final int ORIGINAL_SCRIPT_VERSION = playback.getVersion();
    final String ORIGINAL_SCRIPT_PROJECT_ID = playback.getServerProject();
    final boolean scriptIsNewlyCreated = playback.getStatus() == 0 || playback.getVersion() == 0;
    final boolean scriptIsModified = playback.getStatus() == 2;
    // Immediately set script status to uploading to prevent double uploads
    playback.updateStatus(1);
    final NotificationManagerAndBuilder nm = startNotificationForUpload(activity, playback.getRid(), playback.getTestName
        ());
    if (nm == null) return;
    final AtomicReference<File> file_to_upload = new AtomicReference<File>();
    new Thread() {
      @Override
      public void run() {
        boolean upload_started_successfully = false;
        boolean localScriptStateModified = false;
        int statusBeforeUpload = playback.getStatus();
        try {
          ServerUtil.incOngoingTask();
          HashMap<String, String> metadata = CreateFileWithPlaybackMetadataRequest.getMetadata(playback);
          AzureFile scriptFileMetadataStoredInServer = null;
          try {
            // The server lookup uses the workspace company's rid rather than the company argument,
            // and a failed lookup is treated as a script that is not on the server.
            scriptFileMetadataStoredInServer = getMetadataForBlobFile(WorkspaceInfo.getCompany().getRid(), projectId, playback.getRid());
          } catch (Exception e1) {
            e1.printStackTrace();
          }
          // Example: server version 5 with local version 4 shows the dialog and returns.
          // upload_started_successfully stays false, so the finally restores the snapshot.
          if (scriptFileMetadataStoredInServer != null // scriptVersionExistsInServer
              && scriptFileMetadataStoredInServer.getMetadata().getScriptVersion() > playback.getVersion()) {
            try {
              activeUploadsMap.remove(nm.id);
              nm.notificationManager.cancel(nm.id);
            } catch (Exception e) {
            }
            final ArrayList<AzureFile> filesWithNewerVersionsOnServer = new ArrayList<>();
            filesWithNewerVersionsOnServer.add(scriptFileMetadataStoredInServer);
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  WouldOverwriteNewerScriptsDialog.show((AppCompatActivity) activity, account, company, projectId, filesWithNewerVersionsOnServer);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            });
            return;
          }
          boolean scriptVersionExistsInServer = scriptFileMetadataStoredInServer != null;
          // Example: server version 4, local version 4, status neither 0 nor 2 and version
          // non-zero means nothing changed; the upload is aborted with a toast.
          if (scriptVersionExistsInServer
              && !scriptIsNewlyCreated
              && !scriptIsModified
              && scriptFileMetadataStoredInServer.getMetadata().getScriptVersion() >= playback.getVersion()) {
            try {
              activeUploadsMap.remove(nm.id);
              nm.notificationManager.cancel(nm.id);
            } catch (Exception e) {
            }
            ToastUtil.longMessage(activity, activity.getResources().getString(R.string.aborting_uploading_script_has_not_been_modified));
            return;
          }
          // Examples: a new script at version 0 becomes 1. A modified script with server version 4
          // and local version 4 becomes 5, and so does one with server 3 and local 4, because a
          // modified script is bumped whenever the server has a copy.
          if (scriptIsNewlyCreated || //
              (scriptVersionExistsInServer && //
                  (scriptIsModified || // if the file was modified locally, then the new version number will be updated to be +1
                      scriptFileMetadataStoredInServer.getMetadata().getScriptVersion() >= playback.getVersion()
                  ))) {
            playback.setVersion(playback.getVersion() + 1);
          }
          playback.setStatus(1);
          // Use the project ID from the workspace, not from the script.
          metadata.put("project", WorkspaceInfo.getProjectId());
          metadata.put("version", playback.getVersion() + "");
          //
          // update script project field in local database to be the one in the workspace.
          //
          playback.setServerProject(WorkspaceInfo.getProjectId());
          // From here on the local record has been changed, so the catch below must roll back the
          // version and status.
          localScriptStateModified = true;
          playback.update();
          // The check runs after the local save, so a legacy script reaches the catch and its
          // changes are rolled back.
          if (metadata != null && metadata.get("build") == null) {
            // This is a legacy script that does not include the 'build' number.
            throw new RuntimeException("Legacy script. Missing build number.");
          }
          String filePathToBeUploaded = PlaybackStorage.getInstance
              ().getTmpFile(playback.getRid() + ".zip");
          file_to_upload.set(new File(filePathToBeUploaded));
          // A pack failure deletes any partial zip, shows an error, and returns with
          // upload_started_successfully false, so the finally restores the snapshot.
          if (!PlaybackUtils.packPlayback(playback, filePathToBeUploaded)) {
            try {
              file_to_upload.get().delete();
            } finally {
              errorNotification(playback.getTestName(), "Failed to pack playback file", nm, false);
            }
            return;
          }
          try {
            // A false result, such as the overwrite dialog or a non-success HTTP code, also leads
            // the finally to restore the original status, version and project.
            upload_started_successfully =
                uploadScriptWithMetadata_DIRECT_TO_SERVER(activity, nm, filePathToBeUploaded, account, company, projectId,
                    playback.getRid(), metadata);
          } catch (Exception e) {
            e.printStackTrace();
            errorNotification(playback.getTestName(), e.getMessage(), nm, false);
          } finally {
            // always delete the packed file
            file_to_upload.get().delete();
            file_to_upload.set(null);
          }
        } catch (Exception e) {
          // This rollback and the restore in the finally both rewrite the record; the finally's
          // snapshot values are what remain saved.
          upload_started_successfully = false;
          if (localScriptStateModified) {
            try {
              // reset local database changes (because upload failed)
              playback.setVersion(playback.getVersion() - 1);
              playback.setStatus(statusBeforeUpload);
              playback.update();
            } catch (Exception e1) {
              e.printStackTrace();
            }
          }
          e.printStackTrace();
          errorNotification(playback.getTestName(), e.getMessage(), nm, false);
          if (file_to_upload.get() != null) file_to_upload.get().delete();
        } finally {
          ServerUtil.decOngoingTask();
          // always clear the upload state
          if (nm != null) {
            cancelledUploadsSet.remove(nm.id);
            activeUploadsMap.remove(nm.id);
          }
          // Applies to every unsuccessful path, including the early returns for newer or unchanged
          // server versions, and posts a refresh so lists show the restored state.
          if (!upload_started_successfully) {
            try {
              playback.setStatus(ORIGINAL_SCRIPT_STATUS);
              playback.setVersion(ORIGINAL_SCRIPT_VERSION);
              playback.setServerProject(ORIGINAL_SCRIPT_PROJECT_ID);
              playback.update();
              PlaybackApplication.postToOttoBus(new RefreshEvent());
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }.start();
  }

  /**
   * Rewrites the transfer's notification as an error and removes the bar, since a maximum of 0
   * hides it. It also drops the tracking entry, so a counting stream still running treats its next
   * chunk as a cancel.
   */
  private static void errorNotification(String title, String error, NotificationManagerAndBuilder nm, boolean
      downloading) {
    nm.notificationBuilder.setContentTitle("ERROR " + (downloading ? " downloading" : "uploading") + " " + title);
    nm.notificationBuilder.setContentText(error + "");
    nm.notificationBuilder.setProgress(0, 100, false);
    nm.notificationManager.notify(nm.id, nm.notificationBuilder.build());
    if (downloading)
      activeDownloadsMap.remove(nm.id);
    else
      activeUploadsMap.remove(nm.id);
  }

  //
  // Used to know if the user cancelled the transfer
  //
  public static class FileNameStreamPair {
    public FileNameStreamPair(String rid, String file_name) {
      this.fileId = rid;
      this.file_name = file_name;
    }

    public final String fileId;
    public final String file_name;
    /**
     * Null until downloadPlaybackFileSync attaches its output stream; cancelUploadOrDownload
     * closes it when it is set.
     */
    Closeable stream;
  }

  /**
   * Holds one transfer's notification. The builder is changed and re-posted under the same id, so
   * the notification updates in place.
   */
  private static class NotificationManagerAndBuilder {

    public NotificationCompat.Builder notificationBuilder;
    public NotificationManager notificationManager;
    public int id;

  }

}
