/*
 * Replays one recorded test result. Startup finds the log, video, output and CSV files in the
 * result folder, parses the comma-separated log lines into RawLog entries, and indexes extracted
 * video frames by millisecond offset. Logs of 875 or more nodes load as a sliding window of 700
 * entries. Playback runs on a worker thread through run(), which steps idxPlaying every 800 ms in
 * event mode or follows the VideoView position once a second in video mode. Each step goes through
 * showEntry, which decodes bitmaps off the main thread and posts view changes with runOnUiThread.
 * The flags ready, inProgress, paused, stopped and shutdown are shared by the loader, the playback
 * loop and the UI, and onDestroy waits for inProgress to clear before it releases any bitmap.
 */
package com.jalririx.playback;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.jalririx.playback.dao.ActiveRecord;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.PlaybackLog;
import com.jalririx.playback.img.CropImageView;
import com.jalririx.playback.uimatch.UIElementView;
import com.jalririx.playback.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PlaybackReplayActivity extends AppCompatActivity
    implements Runnable, PlaybackEditView.SelectionListener, SeekBar.OnSeekBarChangeListener,
        NavigationView.OnNavigationItemSelectedListener {
  /**
   * Intent extra keys. onCreate reads the serialized PlaybackLog under KEY_PLAYBACK_LOG, and
   * exit2Editor puts the playback rid under KEY_PLAYBACK_RID in the result intent.
   */
  public final static String KEY_PLAYBACK_RID = "playback_rid";
  public final static String KEY_PLAYBACK_LOG = "playback_log";

  private final String TAG = "REPLAY";
  /**
   * The two replay modes that toggleReplayMode switches between; the video mode can only be
   * entered when a .mp4 file was found.
   */
  private final int REPLAY_MODE_EVENT = 0;
  private final int REPLAY_MODE_VIDEO = REPLAY_MODE_EVENT+1;
  /**
   * Page size of the node window. Paging starts only at 875 nodes (700 + 175), so logs a little
   * over one page are still loaded whole.
   */
  private final int REVIEW_RESULT_NODES = 700;

  private PlaybackLog log;
  private String logFolder;
  private String screenshotFolder;
  private String logFileName;
  private String videoFileName;
  private String outFileName;
  private String mergedResultFileName;
  private String rttmLogFileName;
  private Playback playback;
  /**
   * True only once the current page produced at least one action. Every button handler returns
   * early while it is false, so controls stay inert during loading and when the log is empty.
   */
  private boolean ready;
  /**
   * Set for the whole life of the run() loop. onDestroy polls it and pauseIf and btnPlayTouched
   * use it to tell whether a loop exists.
   */
  private boolean inProgress;
  /**
   * paused keeps the run() loop alive but stops it from advancing. stopped makes the loop exit.
   * shutdown also aborts log parsing, frame scanning and the showcase wait.
   */
  private boolean paused;
  private boolean stopped;
  private boolean shutdown;
  private MenuItem playMenuItem;
  private MenuItem playModeMenuItem;
  private PlaybackEditView editView;
  private CropImageView imageViewLeft;
  private CropImageView imageViewRight;
  private UIElementView uiElementView;
  private TextView textViewTime;
  private TextView textViewResult;
  private TextView textViewLeft;
  private VideoView videoView;
  private ProgressDialog progressDialog;
  private int totalNodes;
  /**
   * Path of the image shown in the right panel, or null when there is none. Copy and update are
   * refused while it is null.
   */
  private String imgDisplaying;
  private RawLog entryDisplaying;
  /**
   * In paged mode only absolute node indices in [pageStartIdx, pageEndIdx) are held in actions.
   * getEntry moves this window when an index falls outside it.
   */
  private boolean paged;
  private int pageStartIdx;
  private int pageEndIdx;
  /**
   * idxPlaying is an absolute node index. idxVideoFrame indexes frames and keeps its value between
   * calls, so matchVideoFrame walks from the last matched frame instead of from the start.
   */
  private int idxPlaying;
  private int idxVideoFrame;
  private int replayMode;
  private SeekBar seekBar;
  /**
   * actions keeps the log line order. After parsePlaybackFrames finishes, frames is sorted by
   * ascending timestamp.
   */
  private ArrayList<RawLog> actions;
  private ArrayList<RawFrame> frames;
  /**
   * Taken from a "#v1a" header line of the log and passed along with copied or updated images. It
   * stays null when the header holds no value.
   */
  private String appliedAssetGroupRid;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    super.setContentView(R.layout.layout_playback_replay_navigation_root);

    Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    // The toggle refreshes the drawer's mode icons once per opening. The first slide event after a
    // close calls refreshDrawer and sets updated, so later slide events skip the refresh until
    // onDrawerClosed resets it.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
        this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
      private boolean closed = true;
      private boolean updated = false;
      @Override
      public void onDrawerSlide(View drawerView, float slideOffset) {
        if (closed && !updated) {
          refreshDrawer();
          updated = true;
        }
        super.onDrawerSlide(drawerView, slideOffset);
      }

      @Override
      public void onDrawerClosed(View drawerView) {
        closed = true;
        updated = false;
        super.onDrawerClosed(drawerView);
      }
    };
    drawer.addDrawerListener(toggle);
    toggle.syncState();

    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);

    replayMode = REPLAY_MODE_EVENT;
    editView = ((PlaybackEditView)super.findViewById(R.id.playbackEditView));
    editView.setListener(this);
    imageViewLeft = (CropImageView)super.findViewById(R.id.imageViewLeft);
    imageViewRight = (CropImageView)super.findViewById(R.id.imageViewRight);
    uiElementView = (UIElementView)super.findViewById(R.id.uiElementView);
    textViewResult = (TextView)super.findViewById(R.id.textViewResult);
    textViewTime = (TextView)super.findViewById(R.id.textViewTime);
    textViewLeft = (TextView)super.findViewById(R.id.textViewLeft);
    videoView = (VideoView)super.findViewById(R.id.videoView);
    videoView.setVisibility(View.GONE);
    textViewLeft.setVisibility(View.GONE);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    editView.setLayoutOrientationVertical(prefs.getBoolean(PrefSettings.KEY_LAYOUT_ORIENTATION_VERTICAL, false));

    // The intent must carry a PlaybackLog, and its path is the folder scanned below for result
    // files.
    log = (PlaybackLog)super.getIntent().getSerializableExtra(KEY_PLAYBACK_LOG);
    logFolder = log.getPath();
    playback = Playback.findByRid(log.getPbRid());
    if (playback != null) {
      screenshotFolder = playback.getPath();
      editView.setPlaybackInf(playback, 0);
      // A null build counts as an empty string, so null and "" compare equal. A mismatch is only
      // logged and does not stop the replay.
      String build = (playback.getBuild() == null) ? "" : playback.getBuild();
      String pbBuild = (log.getPbBuild() == null) ? "" : log.getPbBuild();
      if (!build.equals(pbBuild)) {
        Log.e(TAG, "Playback and result build numbers do not match: playback build " + playback.getBuild() + ", result build " + log.getPbBuild());
      }
    }

    String logBaseName;
    mergedResultFileName = null;
    rttmLogFileName = null;
    videoFileName = null;
    logFileName = null;
    // When result.inf is missing or empty, every file in the folder is classified by suffix, and a
    // later file with the same suffix overwrites an earlier one. Otherwise the "logname" entry
    // gives the base name, and each derived path is kept only if that file exists.
    String str = FileUtils.loadFile(log.getPath()+File.separator+"result.inf");
    if (TextUtils.isEmpty(str)) {
      for (File f : (new File(logFolder)).listFiles()) {
        if (f.getName().endsWith(".log")) {
          logFileName = logFolder + File.separator + f.getName();
        } else if (f.getName().endsWith(".mp4")) {
          videoFileName = logFolder + File.separator+f.getName();
        } else if (f.getName().endsWith(".out")) {
          outFileName = logFolder + File.separator+f.getName();
        } else if (f.getName().endsWith("_results.csv")) {
          mergedResultFileName = logFolder + File.separator + f.getName();
        } else if (f.getName().endsWith("-RTTM.csv")) {
          rttmLogFileName = logFolder + File.separator + f.getName();
        }
      }
    } else {
      logBaseName = log.decodeContext(str.trim()).get("logname");
      logFileName = logFolder + File.separator + logBaseName + ".log";
      videoFileName = logFolder + File.separator + logBaseName + ".mp4";
      outFileName = logFolder + File.separator + logBaseName + ".out";
      mergedResultFileName = logFolder + File.separator + logBaseName + "_results.csv";
      rttmLogFileName = logFolder + File.separator + logBaseName + "-RTTM.csv";

      if (!((new File(logFileName)).exists())) {
        logFileName = null;
      }
      if (!((new File(videoFileName)).exists())) {
        videoFileName = null;
      }
      if (!((new File(outFileName)).exists())) {
        outFileName = null;
      }
      if (!((new File(mergedResultFileName)).exists())) {
        mergedResultFileName = null;
      }
      if (!((new File(rttmLogFileName)).exists())) {
        rttmLogFileName = null;
      }
    }
    if (videoFileName != null) {
      // Seeking to 0 once the video is prepared shows its first frame rather than an empty view.
      videoView.setVideoPath(videoFileName);
      videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          videoView.seekTo(0);
        }
      });
    }

    View headerLayout = navigationView.getHeaderView(0);
    ((TextView)headerLayout.findViewById(R.id.navigation_header_title)).setText(playback.getTestName());
    // The subtitle shows the user's comment if there is one, and otherwise the message for the
    // result code.
    String result = TextUtils.isEmpty(log.getComment()) ? PlaybackCtx.getInstance().getResultCodeMsg(log.getResultCode()) : log.getComment();
    TextView textView = (TextView)headerLayout.findViewById(R.id.navigation_header_subtitle);
    textView.setVisibility(View.VISIBLE);
    textView.setText(result);
    textView = (TextView)headerLayout.findViewById(R.id.navigation_header_info1);
    textView.setVisibility(View.VISIBLE);
    textView.setText(PlaybackUtils.formatDateTimeUTC(log.getCreatedAt()));
    String[] levels = getResources().getStringArray(R.array.logging_levels);
    textView = (TextView)headerLayout.findViewById(R.id.navigation_header_info2);
    textView.setVisibility(View.VISIBLE);
    // The stored logging level is used directly as an index into the logging_levels string array.
    textView.setText(levels[log.getLoggingLevel()]);

    getSupportActionBar().setTitle(playback.getTestName());
    findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Toast toast = Toast.makeText(getApplicationContext(), playback.getTestName(), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
      }
    });

    actions = new ArrayList<>();
    frames = new ArrayList<>();

    // In event mode the seek bar spans node indices 0..totalNodes-1. toggleReplayMode switches it
    // to milliseconds for video mode.
    totalNodes = log.getNodes();
    seekBar = (SeekBar)super.findViewById(R.id.seekBar);
    seekBar.setOnSeekBarChangeListener(this);
    seekBar.setMax(totalNodes-1);
    seekBar.getProgressDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    // With 1000 nodes the log is paged: the first window is [300, 1000), the last 700 nodes, and
    // playback starts at node 300. With 800 nodes the whole log is one window starting at 0. With
    // an unknown count (0), pageEndIdx is Integer.MAX_VALUE, so parsing reads every line and then
    // sets totalNodes from the line count.
    if (totalNodes >= REVIEW_RESULT_NODES+175) {
      paged = true;
      pageEndIdx = totalNodes;
      pageStartIdx = pageEndIdx - REVIEW_RESULT_NODES;
    } else {
      paged = false;
      pageStartIdx = 0;
      pageEndIdx = totalNodes > 0 ? totalNodes : Integer.MAX_VALUE;
    }
    idxPlaying = pageStartIdx;
    seekBar.setProgress(idxPlaying);
    if (totalNodes <= 0) {
      seekBar.setVisibility(View.GONE);
    }
    // Only the paged case shows a dialog here. initialize dismisses it on the loader thread once
    // parsing ends.
    if (paged) {
      showProgressBar();
    }
    // Skip loading when there are no nodes and the recording lasts an hour or longer.
    if (totalNodes > 0 || log.getDuration() < 3600000) {
      (new Thread(new Runnable() {
        @Override
        public void run() {
          initialize();
        }
      })).start();
    }

    // The tutorial overlay waits for the play menu item to be laid out. It polls every 200 ms for
    // at most 20 tries, about 4 seconds, and then shows on the UI thread unless the activity is
    // shutting down.
    final ShowcaseHelper help = new ShowcaseHelper(this, 106);
    if (!help.hasFired()) {
      (new Thread(new Runnable() {
        @Override
        public void run() {
          int count = 0;
          while (!shutdown && count < 20 && PlaybackReplayActivity.this.findViewById(R.id.miPlay)==null) {
            ++count;
            SystemClock.sleep(200);
          }
          if (shutdown) return;

          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              help.show();
            }
          });
        }
      })).start();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean result = super.onPrepareOptionsMenu(menu);
    if (result) {
      // Copy needs a displayed image. Update also needs the displayed entry to be of material type
      // 1.
      menu.findItem(R.id.miCopy).setEnabled(imgDisplaying != null);
      menu.findItem(R.id.miUpdate).setEnabled(imgDisplaying != null && entryDisplaying != null && entryDisplaying.materialType == 1);
    }
    return result;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.miRewind:
        btnBackTouched(null);
        break;
      case R.id.miPlay:
        btnPlayTouched(null);
        break;
      case R.id.miForward:
        btnForwardTouched(null);
        break;
      case R.id.miCopy:
        btnCopyTouched();
        break;
      case R.id.miUpdate:
        btnUpdateTouched();
        break;
      case R.id.miPlayMode:
        toggleReplayMode();
        // The icon shows the mode that the next tap switches to, not the current mode.
        item.setIcon(replayMode == REPLAY_MODE_EVENT ? R.drawable.ic_video : R.drawable.ic_event);
        break;
      case R.id.miEditScript:
        exit2Editor(null, null);
        break;
      case R.id.miComment:
        btnCommentTouched(null);
        break;
      case R.id.miEmail:
        btnEmailTouched(null);
        break;
    }
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.getMenuInflater().inflate(R.menu.menu_playback_replay, menu);
    // onCreateOptionsMenu runs after onCreate has set videoFileName, so the mode toggle is hidden
    // whenever no video was found.
    if (videoFileName == null) {
      menu.findItem(R.id.miPlayMode).setVisible(false);
    }
    // Kept so that updateBtnStatus and the navigation handler can change these icons later.
    playMenuItem = menu.findItem(R.id.miPlay);
    playModeMenuItem = menu.findItem(R.id.miPlayMode);
    return true;
  }

  @Override
  public boolean onNavigationItemSelected(final MenuItem menuItem) {
    int id = menuItem.getItemId();
    switch (id) {
      case R.id.nav_screenshot:
        // A drawer item switches mode only when that mode is not already active, because
        // toggleReplayMode always flips between the two.
        if (replayMode != REPLAY_MODE_EVENT) {
          toggleReplayMode();
          playModeMenuItem.setIcon(replayMode == REPLAY_MODE_EVENT ? R.drawable.ic_video : R.drawable.ic_event);
        }
        break;
      case R.id.nav_video:
        if (replayMode != REPLAY_MODE_VIDEO) {
          toggleReplayMode();
          playModeMenuItem.setIcon(replayMode == REPLAY_MODE_EVENT ? R.drawable.ic_video : R.drawable.ic_event);
        }
        break;
      case R.id.nav_exit:
        btnDoneTouched(null);
        break;
    }

    DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  private void refreshDrawer() {
    // Called from the drawer slide listener so the check marks match the current mode. The video
    // item is disabled when no video exists.
    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
    Menu menu = navigationView.getMenu();
    menu.findItem(R.id.nav_screenshot).setIcon(replayMode == REPLAY_MODE_EVENT ? R.drawable.ic_menu_checked : R.drawable.ic_menu_transparent);
    MenuItem miVideo = menu.findItem(R.id.nav_video);
    miVideo.setIcon(replayMode == REPLAY_MODE_VIDEO ? R.drawable.ic_menu_checked : R.drawable.ic_menu_transparent);
    miVideo.setEnabled(videoFileName != null);
  }

  private void showProgressBar() {
    // A ProgressDialog has to be created on the main thread, so calls from worker threads post the
    // creation. The dialog cannot be cancelled.
    if(Looper.myLooper() == Looper.getMainLooper()) {
      progressDialog = ProgressDialog.show(this, "", super.getString(R.string.msg_loading), true, false);
    } else {
      super.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressDialog = ProgressDialog.show(PlaybackReplayActivity.this, "", getString(R.string.msg_loading), true, false);
        }
      });
    }
  }

  private void dismissProgressBar() {
    // Always posted, so when an earlier show was also posted from a worker thread, this dismissal
    // runs after it in the main queue.
    super.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (progressDialog != null) {
          progressDialog.dismiss();
          progressDialog = null;
        }
      }
    });
  }

  /**
   * Moves the window one page of 700 at a time until idx fits, clamping at either end so the
   * window keeps its length. With 1000 nodes and window [300, 1000), idx 250 gives start -400,
   * which clamps to [0, 700). From [0, 700), idx 800 gives end 1400, which clamps to [300, 1000).
   * A change pauses playback and reloads synchronously on the calling thread.
   */
  private void loadPage(int idx) {
    boolean changed = false;
    if (idx < pageStartIdx) {
      while (idx < pageStartIdx && pageStartIdx > 0) {
        pageEndIdx = pageStartIdx;
        pageStartIdx = pageEndIdx - REVIEW_RESULT_NODES;
        if (pageStartIdx < 0) {
          pageStartIdx = 0;
          pageEndIdx = pageStartIdx + REVIEW_RESULT_NODES;
        }
        changed = true;
      }
    } else if (idx >= pageEndIdx) {
      while (idx >= pageEndIdx && pageEndIdx < totalNodes) {
        pageStartIdx = pageEndIdx;
        pageEndIdx = pageStartIdx + REVIEW_RESULT_NODES;
        if (pageEndIdx > totalNodes) {
          pageEndIdx = totalNodes;
          pageStartIdx = pageEndIdx - REVIEW_RESULT_NODES;
        }
        changed = true;
      }
    }
    if (changed) {
      pauseIf();
      showProgressBar();
      initialize();
    }
  }

  private void initialize() {
    // ready is false during a reload so input is ignored meanwhile. Frames are parsed after
    // actions because their time range comes from the first and last loaded action.
    ready = false;
    parsePlaybackLogs();
    parsePlaybackFrames();
    dismissProgressBar();
    ready = !actions.isEmpty();
    if (ready && !shutdown) {
      showEntry(idxPlaying, true);
    }
  }

  private void parsePlaybackLogs() {
    if (logFileName == null) {
      return;
    }

    // Each data line is one node, split on commas with limit -1 so trailing empty fields survive.
    // Lines with too few fields, or whose field 5 contains "***", are skipped without using an
    // index. A "#v1a" line yields the asset group from its fourth '@' part, taking the text after
    // the first space. Any other line starting with '#' ends parsing.
    actions.clear();
    FileInputStream inputStream = null;
    try {
      inputStream = new FileInputStream(logFileName);
      if (inputStream != null) {
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        String cachedString = reader.readLine();
        int mark = 0;
        while (cachedString != null && !shutdown) {
          if (cachedString.startsWith("#")) {
            if (cachedString.startsWith("#v1a")) {
              String[] lines = cachedString.split("@");
              if (lines.length>=4) {
                appliedAssetGroupRid = lines[3];
                int idx = appliedAssetGroupRid.indexOf(" ");
                if (idx > 0) {
                  appliedAssetGroupRid = appliedAssetGroupRid.substring(idx+1);
                }
                if (TextUtils.isEmpty(appliedAssetGroupRid)) {
                  appliedAssetGroupRid = null;
                }
              }
              cachedString = reader.readLine();
              continue;
            }
            break;
          }
          RawLog action = new RawLog();
          String[] lineData = cachedString.split(Pattern.quote(","),-1);
          if (lineData.length < PlaybackLogEntry.getNumOfHeading()) {
            cachedString = reader.readLine();
            continue;
          }
          if (lineData[5].indexOf("***") >= 0) {
            cachedString = reader.readLine();
            continue;
          }

          // mark counts only accepted lines, so idx is the absolute node number. The check comes
          // after the increment: the first line past the window stops reading, and lines before
          // the window are skipped.
          action.idx = mark;
          action.offsetMs = toLong(lineData[0]);
          action.startTimestamp = lineData[1];
          ++mark;
          if (action.idx >= pageEndIdx) {
            break;
          }
          if (action.idx < pageStartIdx) {
            cachedString = reader.readLine();
            continue;
          }

          // Field 5 is split on '@'. Its second part is the material type and an optional third
          // part is the subtype.
          String[] fields = lineData[5].split("@");
          int materialType = Integer.parseInt(fields[1]);
          int subType;
          if (fields.length >= 3) {
            subType = Integer.parseInt(fields[2]);
          } else {
            subType = -1;
          }
          // A missing or negative subtype is derived from the result prefix in field 8: "1:" or
          // "0:" gives 0 and anything else gives 1. Subtype 2 becomes 0 only for "0:" and 1
          // otherwise.
          if (subType < 0) {
            subType = (lineData[8].startsWith("1:") || lineData[8].startsWith("0:")) ? 0 : 1;
          } else if (subType == 2) {
            subType = lineData[8].startsWith("0:") ? 0 : 1;
          }

          action.duration = toLong(lineData[3]);
          action.materialRid = lineData[4];
          action.materialType = materialType;
          action.subType = subType;
          action.info = lineData[7];
          // An entry counts as matched when field 8 starts with "1:", "v:" or "V:". An empty
          // screenshot field becomes null so that later checks only test for null.
          action.matched = lineData[8].startsWith("1:") || lineData[8].startsWith("v:") || lineData[8].startsWith("V:");
          action.screenshot = lineData[9];
          action.assetRid = lineData[10];
          if ("".equals(action.screenshot)) {
            action.screenshot = null;
          }

          if (materialType == 1) {
            switch (subType) {
              case 3: {
                // For subtype 3, the text after the two-character prefix is "n@img@txt". The local
                // subType is reused for n, which picks the text: the image, the text, "img&txt" or
                // "img||txt". action.subType was already stored as 3 and does not change.
                String[] parts = lineData[8].substring(2).split("@", -1);
                subType = Integer.parseInt(parts[0]);
                String img = parts[1];
                String txt = parts[2];
                switch (subType) {
                  case 0:
                    action.imgNameOrTxt = img;
                    break;
                  case 1:
                    action.imgNameOrTxt = txt;
                    break;
                  case 2:
                    action.imgNameOrTxt = img + "&" + txt;
                    break;
                  case 3:
                    action.imgNameOrTxt = img + "||" + txt;
                    break;
                }
                break;
              }
              case 1: {
                String sceneInf = lineData[8].substring(2);
                int idx;
                String rect;
                if (lineData[8].startsWith("V:") || lineData[8].startsWith("F:")) {
                  // area is given as "(left x top x right x bottom)" in front of the text
                  idx = sceneInf.indexOf(")");
                  rect = sceneInf.substring(1, idx);
                  sceneInf = sceneInf.substring(idx + 1);
                  // rcArea is set only when the area splits into exactly four numbers, and it
                  // stays null otherwise.
                  String[] subparts = rect.split("x");
                  if (subparts.length == 4) {
                    action.rcArea = new Rect(Integer.parseInt(subparts[0]), Integer.parseInt(subparts[1]), Integer.parseInt(subparts[2]), Integer.parseInt(subparts[3]));
                  }
                }
                action.imgNameOrTxt = sceneInf;
                break;
              }
              case 0: {
                if (action.matched) {
                  // Everything before the first ':' of the detail is the matched image name. A ':'
                  // at position 0 fails the idx > 0 test, so the whole detail is kept.
                  String info = lineData[8].substring(2);
                  int idx = info.indexOf(":");
                  if (idx > 0) {
                    action.imgNameOrTxt = info.substring(0, idx);
                  } else {
                    action.imgNameOrTxt = info;
                  }
                }
                break;
              }
              default:
                break;
            }
          }

          actions.add(action);
          cachedString = reader.readLine();
        }

        // This only happens when the count was unknown. pageEndIdx was then Integer.MAX_VALUE, so
        // the whole log was read and mark equals the number of nodes.
        if (totalNodes <= 0) {
          totalNodes = mark;
          if (pageEndIdx > totalNodes) {
            pageEndIdx = totalNodes;
          }
        }
        inputStream.close();
      }
    } catch (Exception e) {
      // Any exception, such as a non-numeric type field, drops the whole page, and initialize then
      // leaves ready false.
      actions.clear();
      Log.e(TAG, Log.getStackTraceString(e));
    } finally {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Exception e) {
        }
      }
    }
  }

  private void parsePlaybackFrames() {
    if (videoFileName == null || actions.isEmpty()) {
      return;
    }

    // Only frames inside the time span of the loaded actions are kept, so a page reload also
    // reloads the matching frames.
    long firstTimestamp = actions.get(0).offsetMs;
    long lastTimestamp = actions.get(actions.size()-1).offsetMs;

    frames.clear();
    // Reset because the list is rebuilt, and matchVideoFrame starts its walk from this index.
    idxVideoFrame = 0;
    try {
      String framesFolder = logFolder+File.separator+"frames";
      if ((new File(framesFolder)).exists()) {
        for (File imgFrame : (new File(framesFolder)).listFiles()) {
          if (PlaybackUtils.isSupportedScreenshotImage(imgFrame.getName())) {
            int idx = imgFrame.getName().indexOf(".");
            // The file name before the first '.' is the offset in milliseconds. toLong turns a
            // name that does not parse into 0.
            long ms = toLong(imgFrame.getName().substring(0, idx));
            if (ms >= firstTimestamp && ms <= lastTimestamp) {
              frames.add(new RawFrame(ms, imgFrame.getAbsolutePath()));
            }
          }
          if (shutdown) {
            break;
          }
        }
      }
    } catch (Exception e) {
      frames.clear();
      Log.e(TAG, Log.getStackTraceString(e));
    }

    // Repeated passes swap adjacent frames that are out of order until a pass changes nothing. For
    // timestamps 300, 100, 200, the first pass gives 100, 200, 300 and the second pass confirms
    // it.
    boolean changed = frames.size() > 1;
    while (changed && !shutdown) {
      changed = false;
      int idx = 0;
      while (idx < frames.size()-1) {
        RawFrame f1 = frames.get(idx);
        RawFrame f2 = frames.get(idx+1);
        if (f1.timestamp > f2.timestamp) {
          frames.remove(idx+1);
          frames.add(idx, f2);
          changed = true;
        }
        ++idx;
      }
    }
  }

  private boolean isVideoMode() {
    return replayMode == REPLAY_MODE_VIDEO;
  }

  private boolean isEventMode() {
    return replayMode == REPLAY_MODE_EVENT;
  }

  /**
   * Synchronized on the activity, like showEntry. Setting stopped makes any running playback loop
   * exit before the mode changes.
   */
  private synchronized void toggleReplayMode() {
    if (videoFileName == null) return;

    stopped = true;
    if (replayMode == REPLAY_MODE_EVENT) {
      replayMode = REPLAY_MODE_VIDEO;
    } else {
      replayMode = REPLAY_MODE_EVENT;
    }

    int gone1 = isVideoMode() ? View.GONE : View.VISIBLE;
    int gone2 = isVideoMode() ? View.VISIBLE : View.GONE;
    imageViewRight.setVisibility(gone1);
    uiElementView.setVisibility(gone1);
    videoView.setVisibility(gone2);

    // The seek bar switches to milliseconds of the recording in video mode and back to node
    // indices in event mode. In video mode the redraw runs on a new thread after a 600 ms sleep,
    // with seek true so the video jumps to the current node's offset.
    if (isVideoMode()) {
      seekBar.setMax(log.getDuration());
      (new Thread(new Runnable() {
        @Override
        public void run() {
          SystemClock.sleep(600);
          showEntry(idxPlaying, true);
        }
      })).start();
    } else {
      seekBar.setMax(totalNodes-1);
      showEntry(idxPlaying, false);
    }
  }

  private long toLong(String ms) {
    // Returns 0 instead of throwing for null or malformed input. Offsets and durations parsed this
    // way default to 0.
    long val = 0;
    try {
      val = Long.parseLong(ms);
    } catch (Throwable e) {
    }
    return val;
  }

  @Override
  public void onDestroy() {
    // Runs on the main thread and sleeps until the playback loop sees stopped and clears
    // inProgress. That can take up to a second, because of the loop's sleep. Bitmaps are released
    // only after this wait.
    shutdown = true;
    stopped = true;
    while (inProgress) {
      SystemClock.sleep(200);
    }
    for (Material material : playback.getMaterials()) {
      if (material.isScreenshot()) {
        material.releaseBitmap();
      }
    }
    imageViewLeft.releaseBitmapIf();
    imageViewRight.releaseBitmapIf();
    uiElementView.releaseBitmapIf();
    super.onDestroy();
  }

  @SuppressWarnings("unused")
  public void btnDoneTouched(View view) {
    super.finish();
  }

  @SuppressWarnings("unused")
  public void btnPlayTouched(View view) {
    // When a loop is already running, a tap toggles pause and also pauses or resumes the video.
    // Otherwise a new thread runs this activity's run().
    if (!ready) return;
    if (inProgress) {
      paused = !paused;
      updateBtnStatus();
      if (isVideoMode()) {
        if (paused) {
          videoView.pause();
        } else {
          videoView.start();
        }
      }
    } else {
      stopped = false;
      paused = false;
      (new Thread(this)).start();
    }
  }

  @SuppressWarnings("unused")
  public void btnBackTouched(View view) {
    if (!ready) return;
    // Stepping wraps around: back from node 0 goes to the last node. In paged mode the new index
    // may lie outside the window, and getEntry then loads the page that holds it.
    pauseIf();
    --idxPlaying;
    if (idxPlaying < 0) {
      idxPlaying = totalNodes - 1;
    }
    showEntry(idxPlaying, true);
  }

  @SuppressWarnings("unused")
  public void btnForwardTouched(View view) {
    // Forward from the last node wraps to node 0.
    if (!ready) return;
    pauseIf();
    ++idxPlaying;
    if (idxPlaying >= totalNodes) {
      idxPlaying = 0;
    }
    showEntry(idxPlaying, true);
  }

  public void btnCopyTouched() {
    // Refused while playback is advancing. The node id is the entry's asset rid, then its material
    // rid, or "_" when no entry is shown. The copied material is type 1 and holds the image path.
    if (inProgress && !paused) return;
    if (imgDisplaying == null) return;

    String nodeId = "_";
    if (entryDisplaying != null) {
      nodeId = entryDisplaying.assetRid;
      if (TextUtils.isEmpty(nodeId)) {
        nodeId = entryDisplaying.materialRid;
      }
    }
    Material material = new Material();
    material.setRid(nodeId);
    material.setMaterialType(1);
    material.setContent(imgDisplaying);
    material.setExtra(appliedAssetGroupRid);
    ClipboardUtils.copy2Clipboard(this, material, "datum/playback/img");
    exit2Editor("copy_", nodeId);
  }

  public void btnUpdateTouched() {
    // Builds "materialRid|assetRid|assetGroupRid|imagePath" for the editor. Null parts appear as
    // "null" because of string concatenation.
    if (inProgress && !paused) return;
    if (imgDisplaying == null) return;

    if (entryDisplaying != null) {
      if (entryDisplaying.materialType == 1) {
        String nodeInf = entryDisplaying.materialRid + "|" + entryDisplaying.assetRid + "|" + appliedAssetGroupRid + "|" + imgDisplaying;
        exit2Editor("update_", nodeInf);
      }
    }
  }

  private void exit2Editor(String action, String nodeRid) {
    // Returns to the caller with RESULT_OK. The node and action extras are added only when they
    // are non-null, so miEditScript returns only the playback rid.
    Intent data = new Intent();
    data.putExtra(KEY_PLAYBACK_RID, log.getPbRid());
    if (nodeRid != null) {
      data.putExtra("node_", nodeRid);
    }
    if (action != null) {
      data.putExtra("extract_act", action);
    }
    super.setResult(RESULT_OK, data);
    super.finish();
  }

  /**
   * Exports the chart as playback.svg into the screenshot folder, then zips it and whichever
   * result files exist into one cache file and shares it. Nothing happens when no file exists.
   */
  @SuppressWarnings("unused")
  public void btnEmailTouched(View view) {
    ArrayList<String> files = new ArrayList<>();
    if (logFileName != null) {
      files.add(logFileName);
    }
    if (rttmLogFileName != null) {
      files.add(rttmLogFileName);
    }
    if (mergedResultFileName != null) {
      files.add(mergedResultFileName);
    }
    if (outFileName != null) {
      files.add(outFileName);
    }
    // The chart is exported into the screenshot folder first, and it is only attached if the file
    // really exists afterwards.
    String reportFile = screenshotFolder + File.separator + "playback.svg";
    editView.export(reportFile);
    if ((new File(reportFile)).exists()) {
      files.add(reportFile);
    }
    if (files.isEmpty()) return;

    // All found files go into one zip in the cache, named after the playback, and are shared
    // through a FileProvider URI.
    String fullFilePath = PlaybackStorage.getInstance().getCacheFile(playback.recommendedFileName()+".zip");
    PlaybackUtils.zipFiles(files, fullFilePath);

    ArrayList<Uri> fileUris = new ArrayList<>();
    fileUris.add(PlaybackHelper.getFileProviderUri(this, fullFilePath));

    String body = "Script: " + playback.getTestName();
    body += "\nDate: " + PlaybackUtils.formatDateTimeUTC(log.getCreatedAt());
    body += "\nScript version: " + playback.getVersion();
    body += "\nResult version: " + log.getPbVersion();
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, "Playback Results");
    intent.putExtra(Intent.EXTRA_TEXT, body);
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
    super.startActivity(intent);
  }

  @SuppressWarnings("unused")
  public void btnCommentTouched(View view) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
    final EditText input = new EditText(this);
    input.setText(log.getComment());
    builder.setTitle(R.string.title_comment);
    builder.setView(input);
    builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String cmt = input.getText().toString();
        log.setComment(cmt);
        log.update();
      }
    });
    builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    builder.show();
  }

  private void pauseIf() {
    // Sets paused only when a loop is running and advancing. The video is paused separately
    // whenever it is playing, even without a loop.
    if (inProgress && !paused) {
      paused = true;
      updateBtnStatus();
    }
    if (videoView.isPlaying()) {
      videoView.pause();
    }
  }

  private void updateBtnStatus() {
    // Posted because workers call it. The icon shows pause only while a loop runs unpaused.
    super.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        playMenuItem.setIcon(inProgress && !paused ? R.drawable.ic_pause : R.drawable.ic_play);
      }
    });
  }

  @Override
  public void run() {
    inProgress = true;
    updateBtnStatus();
    if (isEventMode()) {
      if (idxPlaying >= totalNodes) {
        idxPlaying = idxVideoFrame = 0;
      }
      while (!stopped && idxPlaying < totalNodes) {
        if (!paused) {
          showEntry(idxPlaying++, false);
        }
        SystemClock.sleep(800);
      }
    } else if (isVideoMode()) {
      if (videoView.getCurrentPosition() >= videoView.getDuration()-1000) {
        videoView.seekTo(0);
      }
      videoView.start();
      while (!stopped) {
        if (!paused) {
          int offset = videoView.getCurrentPosition();
          matchMaterialNode(offset);
          showEntry(idxPlaying, false);
          if (offset > videoView.getDuration()-800) {
            stopped = true;
          }
        }
        SystemClock.sleep(1000);
      }
      if (videoView.isPlaying()) {
        videoView.pause();
      }
    }
    inProgress = false;
    updateBtnStatus();
  }

  private RawLog getEntry(int idx) {
    // Turns an absolute index into a page position, first moving the window if it is paged. It
    // returns null outside the loaded actions, for example when parsing failed.
    if (paged) {
      loadPage(idx);
    }
    idx -= pageStartIdx;
    return idx>=0 && idx<actions.size() ? actions.get(idx) : null;
  }

  /**
   * When called on the main thread, the work moves to a new thread so bitmap decoding does not
   * block the UI, and that thread runs showEntry_ without the lock. Callers on other threads run
   * it inline while holding the lock.
   */
  private synchronized void showEntry(final int idx, final boolean seek) {
    if(Looper.myLooper() == Looper.getMainLooper()) {
      (new Thread(new Runnable() {
        @Override
        public void run() {
          showEntry_(idx, seek);
        }
      })).start();
    } else {
      showEntry_(idx, seek);
    }
  }

  private void showEntry_(int idx, boolean seek) {
    String rid = null;
    Bitmap imgLeft = null;
    Bitmap imgRight = null;
    String xmlLeft = null;
    String matchResult = null;
    String textRightPanel = null;

    // Cleared first so that an index without an entry leaves nothing for copy or update.
    imgDisplaying = null;
    entryDisplaying = null;
    RawLog action = getEntry(idx);
    if (action == null) {
      return;
    }

    entryDisplaying = action;
    rid = action.materialRid;
    Material material = null;
    // The material is found by a linear scan of the playback's materials. A missing one shows a
    // frowning face instead of images.
    for (Material elem : playback.getMaterials()) {
      if (elem.getRid().equals(rid)) {
        material = elem;
        break;
      }
    }
    if (material == null) {
      matchResult = "\u2639";
    } else {
      if (material.isScreenshot()) {
        switch (action.subType) {
          case 0: {
            matchResult = action.matched ? "\u2713" : "\u2717";
            // info names the reference image. Several names separated by ';' are merged into one
            // grid, with the matched image outlined.
            String imgName = action.info;
            if (imgName.indexOf(";") > 0) {
              imgLeft = mergeScreenshots(imgName, action.imgNameOrTxt);
            } else {
              imgLeft = BitmapFactory.decodeFile(screenshotFolder + File.separator + imgName);
            }
            if (isEventMode()) {
              // The right panel shows the logged screenshot if there is one. Otherwise it shows
              // the extracted video frame chosen by offset, decoded with a translucent overlay.
              imgDisplaying = (action.screenshot == null) ? matchVideoFrame(action.offsetMs) : logFolder + File.separator + action.screenshot;
              imgRight = (action.screenshot == null) ? decodeVideoFrame(imgDisplaying) : PlaybackHelper.decodeScreenshot(imgDisplaying);
            }
            break;
          }
          case 1: {
            textRightPanel = action.imgNameOrTxt==null ? "" : action.imgNameOrTxt;
            if (isEventMode()) {
              imgDisplaying = (action.screenshot == null) ? matchVideoFrame(action.offsetMs) : logFolder + File.separator + action.screenshot;
              imgRight = (action.screenshot == null) ? decodeVideoFrame(imgDisplaying) : markScreenshots(imgDisplaying, action.rcArea);
            }
            break;
          }
          case 3: {
            matchResult = action.matched ? "\u2713" : "\u2717";
            textRightPanel = action.imgNameOrTxt;
            if (isEventMode()) {
              if (action.screenshot == null) {
                imgDisplaying = matchVideoFrame(action.offsetMs);
                imgRight = decodeVideoFrame(imgDisplaying);
              } else {
                imgDisplaying = logFolder + File.separator + action.screenshot;
                // The XML file next to the screenshot, with the same base name, is passed to the
                // UI element view together with the image.
                xmlLeft = PlaybackHelper.changeFileExtName(imgDisplaying, ".xml");
                imgRight = PlaybackHelper.decodeScreenshot(imgDisplaying);
              }
            }
            break;
          }
        }
      } else if (material.isCmd() && action.subType == 1) {
        // For command materials of subtype 1, the logged screenshot is shown and its file name is
        // used as the panel text.
        if (!TextUtils.isEmpty(action.screenshot)) {
          imgDisplaying = logFolder + File.separator + action.screenshot;
          imgRight = PlaybackHelper.decodeScreenshot(imgDisplaying);
          textRightPanel = action.screenshot;
        }
      } else if (isEventMode()) {
        imgDisplaying = matchVideoFrame(action.offsetMs);
        imgRight = decodeVideoFrame(imgDisplaying);
      }
    }
    setScreenScanResult(action.materialType, action.subType, imgLeft, imgRight, xmlLeft);
    updateTimestamp(idx, (int)action.offsetMs, action.startTimestamp, matchResult, textRightPanel, action.materialType, action.subType);
    // Highlights the node in the script view and scrolls it into view when a rectangle comes back.
    Rect rect = editView.highlight(rid);
    if (rect != null) {
      ensureVisible(rect);
    }
    // The video seeks only when asked to. The playback loop passes false so it does not fight the
    // running video.
    if (isVideoMode() && seek) {
      videoView.seekTo((int)action.offsetMs);
    }
  }

  private Bitmap mergeScreenshots(String imgNames, String imgHighlighted) {
    // Each ';'-separated name may be "file@extra", and only the file part is used. The first pass
    // reads only image bounds to find the largest width and height.
    ArrayList<String> fullFilePaths = new ArrayList<>();
    String[] filenames = imgNames.split(";");
    for (String filename : filenames) {
      String[] parts = filename.split("@");
      if (parts.length == 2) {
        fullFilePaths.add(screenshotFolder + File.separator + parts[0]);
      } else {
        fullFilePaths.add(screenshotFolder + File.separator + filename);
      }
    }
    int maxWidth = 0;
    int maxHeight = 0;
    for (String filename : fullFilePaths) {
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(filename, opt);
      if (opt.outWidth > maxWidth) {
        maxWidth = opt.outWidth;
      }
      if (opt.outHeight > maxHeight) {
        maxHeight = opt.outHeight;
      }
    }
    // lay the screenshots out in a grid with no more columns than rows
    int rows = 1;
    int cols = fullFilePaths.size();
    while (rows < cols) {
      ++rows;
      cols = (fullFilePaths.size() + rows - 1) / rows;
    }
    int w = maxWidth * cols;
    int h = maxHeight * rows;
    // The larger side, width raised to at least the height, is halved through inSampleSize until
    // it is at most 1920. For five 1080x1920 images, w = 2160 and h = 5760, so w becomes 5760 and
    // fold goes 2, then 4, giving 1440.
    if (w <= h) {
      w = h;
    }
    int fold = 1;
    while (w/fold > 1920) {
      fold *= 2;
    }
    // Each cell adds a 6-pixel gap, and the canvas size is the scaled-down cell size times the
    // grid.
    int dx = maxWidth + 6;
    int dy = maxHeight + 6;

    BitmapFactory.Options opts = new BitmapFactory.Options();
    opts.inSampleSize = fold;
    Bitmap merge = Bitmap.createBitmap(dx*cols/fold, dy*rows/fold, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(merge);
    Paint paint = new Paint();

    for (int i = 0; i < fullFilePaths.size(); ++i) {
      int row = i / cols;
      int col = i % cols;

      Bitmap bitmap = BitmapFactory.decodeFile(fullFilePaths.get(i), opts);
      if (bitmap == null) {
        continue;
      }
      float x = col * dx / fold;
      float y = row * dy / fold;
      canvas.drawBitmap(bitmap, x, y, paint);
      if (imgHighlighted != null) {
        // The highlighted image is matched by file name and gets a red 3-pixel border with a white
        // border inside it.
        if (imgHighlighted.equals((new File(fullFilePaths.get(i))).getName())) {
          paint.setColor(Color.RED);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(3);
          canvas.drawRect(x, y, x + bitmap.getWidth(), y + bitmap.getHeight(), paint);
          paint.setColor(Color.WHITE);
          canvas.drawRect(x + 3, y + 3, x + bitmap.getWidth() - 3, y + bitmap.getHeight() - 3, paint);
        }
      }
      // Each source bitmap is recycled right after drawing, so only one is held at a time besides
      // the grid.
      bitmap.recycle();
    }
    return merge;
  }

  private Bitmap markScreenshots(String filename, Rect rc) {
    // Without a usable rectangle the screenshot is returned as decoded. Otherwise it is copied
    // into a new bitmap, outlined in red, and framed in white 2 pixels outside the area.
    if (rc == null || rc.isEmpty()) {
      return PlaybackHelper.decodeScreenshot(filename);
    }

    Bitmap bitmap = PlaybackHelper.decodeScreenshot(filename);
    if (bitmap == null) {
      return null;
    }
    Bitmap merge = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(merge);
    float x = 0;
    float y = 0;
    canvas.drawBitmap(bitmap, x, y, null);
    bitmap.recycle();
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(2);
    paint.setColor(Color.RED);
    canvas.drawRect(rc, paint);
    paint.setColor(Color.WHITE);
    canvas.drawRect(new Rect(rc.left-2, rc.top-2, rc.right+2, rc.bottom+2), paint);
    return merge;
  }

  private void matchMaterialNode(int offset) {
    // Moves idxPlaying to the node that fits a video offset, after clamping it into range.
    // Forward, it advances while the next node's offset is at most the position. Backward, it
    // retreats while the previous offset is at least the position. For offsets 0, 500 and 1200,
    // position 900 from node 0 ends at node 1, and position 300 from node 2 also ends at node 1.
    // Each getEntry call may load another page.
    RawLog action;
    if (idxPlaying < 0) {
      idxPlaying = 0;
    } else if (idxPlaying >= totalNodes) {
      idxPlaying = totalNodes - 1;
    }

    long ms0 = getEntry(idxPlaying).offsetMs;
    long ms = offset;
    if (ms == ms0) return;
    if (ms > ms0) {
      int last = totalNodes - 1;
      action = idxPlaying < last ? getEntry(idxPlaying+1) : null;
      while (action != null && action.offsetMs <= ms) {
        ++idxPlaying;
        action = idxPlaying < last ? getEntry(idxPlaying+1) : null;
      }
      return;
    }

    action = idxPlaying > 0 ? getEntry(idxPlaying-1) : null;
    while (action != null && action.offsetMs >= ms) {
      --idxPlaying;
      action = idxPlaying > 0 ? getEntry(idxPlaying-1) : null;
    }
  }

  private String matchVideoFrame(long offset) {
    // The walk starts from the last matched frame. Going forward it returns the latest frame at or
    // before the offset. Going backward it returns the earliest frame not before it. It returns
    // null when there are no frames.
    if (frames.isEmpty()) return null;

    RawFrame frame = null;
    frame = frames.get(idxVideoFrame);
    long ms = offset;
    if (ms == frame.timestamp) {
      return frame.imgFullPath;
    }

    RawFrame frame2;
    if (ms > frame.timestamp) {
      frame2 = idxVideoFrame < frames.size()-1 ? frames.get(idxVideoFrame+1) : null;
      while (frame2 != null && frame2.timestamp <= ms) {
        ++idxVideoFrame;
        frame = frame2;
        frame2 = idxVideoFrame < frames.size()-1 ? frames.get(idxVideoFrame+1) : null;
      }
    } else {
      frame2 = idxVideoFrame > 0 ? frames.get(idxVideoFrame-1) : null;
      while (frame2 != null && frame2.timestamp >= ms) {
        --idxVideoFrame;
        frame = frame2;
        frame2 = idxVideoFrame > 0 ? frames.get(idxVideoFrame-1) : null;
      }
    }
    if (frame == null) return null;
    return frame.imgFullPath;
  }

  private Bitmap decodeVideoFrame(String filePath) {
    // Copies the frame and paints a translucent white triangle, at alpha 100, with corners at
    // (w/4, 0), (w, 0) and (w, 3h/4). It returns null for a missing path or an image that cannot
    // be decoded.
    if (filePath == null) {
      return null;
    }
    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
    if (bitmap != null) {
      int w = bitmap.getWidth();
      int h = bitmap.getHeight();
      Bitmap merge = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(merge);
      Paint paint = new Paint();
      canvas.drawBitmap(bitmap, 0, 0, paint);
      paint.setColor(Color.argb(100, 255, 255, 255));
      paint.setStyle(Paint.Style.FILL);
      Path path = new Path();
      path.moveTo(w/4, 0);
      path.lineTo(w, 0);
      path.lineTo(w, h*3/4);
      path.close();
      canvas.drawPath(path, paint);
      bitmap.recycle();
      bitmap = merge;
    }
    return bitmap;
  }

  private void ensureVisible(Rect rect) {
    // Scrolls the script view so the highlighted node's rectangle is visible.
    if (rect == null) return;

    editView.scrollTo(rect);
  }

  private void setScreenScanResult(int materialType, int subType, Bitmap imgLeft, Bitmap imgRight, String xmlLeft) {
    // Sends the decoded images to the views that updateTimestamp makes visible for the same type
    // and subtype. Type 1 subtype 3 goes to the UI element view with its XML. Unknown kinds clear
    // the left image and release the element view's bitmap.
    if (materialType == 1) {
      switch (subType) {
        case 0:
        case 1:
          imageViewLeft.setBitmap(imgLeft, null, null);
          imageViewRight.setBitmap(imgRight, null, null);
          break;
        case 3:
          uiElementView.setElements(false, imgRight, xmlLeft, null);
          break;
      }
    } else if (materialType == 4 && subType == 1) {
      imageViewLeft.setBitmap(imgLeft, null, null);
      imageViewRight.setBitmap(imgRight, null, null);
    } else {
      imageViewLeft.setBitmap(null, null, null);
      imageViewRight.setBitmap(imgRight, null, null);
      uiElementView.releaseBitmapIf();
    }
  }

  private void updateTimestamp(final int idx, final int offset, final String tm, final String matchResult,
                               final String lpText, final int materialType, final int subType) {
    // Posted to the UI thread because showEntry_ runs on workers. Node 4 of 120 at 3500 ms reads
    // "[0005/0120 3500ms] <start> UTC". The seek bar gets the offset in video mode and the index
    // otherwise.
    super.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        String msg = String.format("[%1$04d/%2$04d %3$04dms]", idx + 1, totalNodes, offset);
        msg += " " + tm + " UTC";
        PlaybackReplayActivity.this.textViewTime.setText(msg);
        PlaybackReplayActivity.this.seekBar.setProgress(isVideoMode() ? offset : idx);
        if (materialType == 1) {
          switch (subType) {
            case 0:
              updateVisibility(PlaybackReplayActivity.this.imageViewLeft, View.VISIBLE);
              updateVisibility(PlaybackReplayActivity.this.imageViewRight, View.VISIBLE);
              updateVisibility(PlaybackReplayActivity.this.textViewLeft, View.GONE);
              updateVisibility(PlaybackReplayActivity.this.uiElementView, View.GONE);
              PlaybackReplayActivity.this.textViewResult.setText(matchResult);
              break;
            case 1:
              updateVisibility(PlaybackReplayActivity.this.imageViewLeft, View.GONE);
              updateVisibility(PlaybackReplayActivity.this.imageViewRight, View.VISIBLE);
              updateVisibility(PlaybackReplayActivity.this.textViewLeft, View.VISIBLE);
              updateVisibility(PlaybackReplayActivity.this.uiElementView, View.GONE);
              // Only the subtype 1 text goes through PlaybackLogEntry.unescape before it is shown.
              PlaybackReplayActivity.this.textViewLeft.setText(PlaybackLogEntry.unescape(lpText));
              PlaybackReplayActivity.this.textViewResult.setText("");
              break;
            case 3:
              updateVisibility(PlaybackReplayActivity.this.imageViewLeft, View.GONE);
              updateVisibility(PlaybackReplayActivity.this.imageViewRight, View.GONE);
              updateVisibility(PlaybackReplayActivity.this.textViewLeft, View.VISIBLE);
              updateVisibility(PlaybackReplayActivity.this.uiElementView, View.VISIBLE);
              PlaybackReplayActivity.this.textViewLeft.setText(lpText);
              PlaybackReplayActivity.this.textViewResult.setText(matchResult);
              break;
          }
        } else if (materialType == 4 && subType == 1) {
          updateVisibility(PlaybackReplayActivity.this.imageViewRight, View.VISIBLE);
          updateVisibility(PlaybackReplayActivity.this.imageViewLeft, View.GONE);
          updateVisibility(PlaybackReplayActivity.this.textViewLeft, View.VISIBLE);
          updateVisibility(PlaybackReplayActivity.this.uiElementView, View.GONE);
          PlaybackReplayActivity.this.textViewLeft.setText(lpText);
          PlaybackReplayActivity.this.textViewResult.setText(matchResult);
        } else {
          updateVisibility(PlaybackReplayActivity.this.textViewLeft, View.VISIBLE);
          updateVisibility(PlaybackReplayActivity.this.uiElementView, View.GONE);
          updateVisibility(PlaybackReplayActivity.this.imageViewRight, View.VISIBLE);
          PlaybackReplayActivity.this.textViewLeft.setText("");
          PlaybackReplayActivity.this.textViewResult.setText("");
        }
      }
    });
  }

  private void updateVisibility(final View view , final int visibility) {
    // Visibility is set only when it differs, which avoids needless layout passes on each step.
    if (view.getVisibility() != visibility) {
      view.setVisibility(visibility);
    }
  }

  @Override
  public void onElementSelected(ActiveRecord record, int type) {
    // Only Material records are handled. The search covers just the loaded page and starts right
    // after the current node, wrapping around, so repeated taps on one node cycle through its
    // occurrences. With 5 entries and the current node last, the search starts at 0.
    if (!ready) return;
    if (!(record instanceof Material)) return;

    pauseIf();
    int elementIdx = -1;
    int total = actions.size();
    int idx = idxPlaying - pageStartIdx;
    int mark = (idx < total-1) ? (idx+1) : 0;
    for (int i = 0; i < total; ++i) {
      RawLog action = actions.get(mark);
      if (action.materialRid.equals(record.getRid())) {
        elementIdx = mark;
        break;
      }
      ++mark;
      if (mark >= total) {
        mark=0;
      }
    }

    if (elementIdx >= 0) {
      idxPlaying = elementIdx+pageStartIdx;
      showEntry(idxPlaying, true);
    }
  }

  @Override
  public void onDoubleTap(ActiveRecord record) {
    // deliberately leave blank
  }

  @Override
  public void onLongTap(ActiveRecord record, Rect rect) {
    // deliberately leave blank
  }


  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // deliberately leave blank
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
    // deliberately leave blank
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
    pauseIf();
    final int progress = seekBar.getProgress();
    (new Thread(new Runnable() {
      @Override
      public void run() {
        if (isEventMode()) {
          idxPlaying = progress;
          showEntry(idxPlaying, false);
        } else {
          matchMaterialNode(progress);
          showEntry(idxPlaying, true);
        }
      }
    })).start();
  }

  /**
   * One parsed log line. idx is the absolute node number, and the fields come from columns 0, 1,
   * 3, 4, 7, 8, 9 and 10. rcArea is set only for type 1 subtype 1 results with a "V:" or "F:"
   * prefix.
   */
  private static class RawLog {
    private int idx;
    public long offsetMs;
    public String startTimestamp;
    public long duration;
    public String materialRid;
    public int materialType;
    public int subType;
    public String info;
    public String imgNameOrTxt;
    public boolean matched;
    public String screenshot;
    public String assetRid;
    public Rect rcArea;
  }

  /**
   * One extracted video frame: the image path and the offset in milliseconds taken from its file
   * name.
   */
  private static class RawFrame {
    public long timestamp;
    public String imgFullPath;

    public RawFrame(long timestamp, String filePath) {
      this.timestamp = timestamp;
      this.imgFullPath = filePath;
    }
  }
}
