/*
 * Shows the detail screen for one server script and drives a floating button that either downloads
 * that script or cancels a download already running. onCreate reads the workspace, project, script
 * and parent folder from the launching intent. It builds a ScriptDetailFragment from the same
 * values and sets the button state once. After that, updateFloatingActionButton runs again after
 * each button click and whenever a downloading RefreshEvent arrives on the Otto bus. The bus
 * receiver is registered at the end of onCreate and unregistered in onDestroy. A successful
 * download returns RESULT_OK with an installation-refresh flag to the caller and closes the
 * screen.
 */
package com.jalririx.playback.server;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.Gson;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.R;
import com.jalririx.playback.RefreshEvent;
import com.jalririx.playback.dao.Company;
import com.jalririx.playback.json.ResponseBase;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.ToastUtil;
import com.squareup.otto.Subscribe;

/**
 * An activity representing a single ProjectItem detail screen.
 */
public class ScriptDetailActivity extends AppCompatActivity {

    private static Gson gson = new Gson();
    /**
     * Slash-separated path whose first two segments become the project name and asset name passed
     * to the download call.
     */
    private String parentFolder;
    /**
     * Script shown here, read from the intent extra and passed both to the fragment and to the
     * download and cancel helpers.
     */
    private AzureFile serverFile;
    private Company company;
    private String projectId;
    private View busy_overlay;

    private Object ottoBusEventReceiver = new Object() {
        @Subscribe
        public void processRefreshEvent(RefreshEvent event) {
            // Only download-related refreshes change the button; every other RefreshEvent is
            // ignored.
            if (event.downloading) {
                // Otto delivers an event on the thread that posted it, so the view work is moved
                // to the UI thread.
                runOnUiThread(new Runnable() {
                    public void run() {
                        PlaybackInfoUtil.refreshPlaybackInfo();
                        // Reloads installation info first, so the lookup reflects the latest state
                        // rather than a stale cache.
                        boolean isDownloaded = (PlaybackInfoUtil.getInstallationInfo(serverFile) != null);
                        // Writes the new state back into the intent so that later reads of
                        // ALREADY_DOWNLOADED see it.
                        getIntent().putExtra(ScriptDetailFragment.ALREADY_DOWNLOADED, isDownloaded);
                        updateFloatingActionButton(isDownloaded);
                    }
                });
            }
        }
    };

    /**
     * Picks one of three button states. The button is hidden when the script is downloaded or the
     * user lacks the given permission in WorkspaceInfo's current company. It becomes a cancel
     * button when a transfer for this file is in progress, and a download button otherwise. Each
     * call replaces the click listener, so calling it again after any action is how the button
     * follows the new state.
     */
    private void updateFloatingActionButton(final boolean isDownloaded) {
        final FloatingActionButton fab = findViewById(R.id.fab);
        if (isDownloaded ||
                !WorkspaceInfo.currentUserHasPermssion(WorkspaceInfo.getCompanyId(), "f97914e1-ed3d-404b-90fe-12744f42fdd1")) {
            fab.setVisibility(View.GONE);
        } else {
            // A non-null id means a transfer for this file is active; the id is captured so the
            // cancel listener targets that transfer.
            final Integer downloadId = AzureBlobUtil.downloadInProgress(serverFile);
            if (downloadId != null) {
                fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.cancelButtonColor)));
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancels the captured transfer, then redraws the button from whatever
                        // transfer state AzureBlobUtil now reports.
                        AzureBlobUtil.cancelUploadOrDownload(downloadId, true);
                        updateFloatingActionButton(false);
                    }
                });
            } else {
                fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.downloadButtonColor)));
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // parentFolder needs at least one slash; for example "ProjA/Login/x" gives
                        // projectName "ProjA" and assetName "Login".
                        String[] folders = parentFolder.split("/");
                        String projectName = folders[0];
                        String assetName = folders[1];
                        AzureBlobUtil.downloadPlaybackFile(ScriptDetailActivity.this, serverFile, projectName, assetName, new ServerUtil.OnActionDoneIntf() {
                            @Override
                            public void onSuccess(ResponseBase responseBase) {
                                // On success the caller is told to refresh installation info, and
                                // this screen closes.
                                Intent intent = new Intent();
                                intent.putExtra(ScriptServerDirectoryListingActivity.NEEDS_INSTALLATION_REFRESH_KEY, Boolean.TRUE);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void onFailure(ResponseBase responseBase) {
                                // On failure the button is shown again and the server message
                                // appears as a long toast.
                                fab.setVisibility(View.VISIBLE);
                                ToastUtil.longMessage(ScriptDetailActivity.this, responseBase.getMessage());
                            }

                            @Override
                            public void onException(Exception ex) {
                                // On an exception the button is likewise shown again and the
                                // exception text is toasted.
                                fab.setVisibility(View.VISIBLE);
                                ToastUtil.longMessage(ScriptDetailActivity.this, "EXCEPTION:" + ex);
                            }
                        }, null);
                        // Redraws right away, so the button turns into a cancel button if the
                        // transfer is already registered. It then posts a downloading
                        // RefreshEvent, which makes this screen's receiver and any other
                        // subscribers refresh.
                        updateFloatingActionButton(false);
                        PlaybackApplication.postToOttoBus(new RefreshEvent(true, serverFile.getMetadata().getTestName()));
                    }
                });
            }
        }
    }

    /**
     * The intent extras are read before the button is set up, because updateFloatingActionButton
     * and its listeners use serverFile and parentFolder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);
        Intent intent = getIntent();
        String workspaceId = intent.getStringExtra("workspace_extra");
        // Looks up the company by workspace id; its rid is then passed to the fragment as
        // workspace_extra, so the lookup must find a company.
        company = Company.findByRid(workspaceId);
        projectId = intent.getStringExtra("project_extra");

        Toolbar toolbar = findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);
        busy_overlay = findViewById(R.id.busy_overlay);

        parentFolder = getIntent().getStringExtra(ScriptDetailFragment.PARENT_FOLDER);
        serverFile = (AzureFile) getIntent().getSerializableExtra(ScriptDetailFragment.SCRIPT);
        boolean isDownloaded = getIntent().getBooleanExtra(ScriptDetailFragment.ALREADY_DOWNLOADED, false);
        // Uses the caller's ALREADY_DOWNLOADED flag, which defaults to false when it is absent.
        updateFloatingActionButton(isDownloaded);

        // Show the Up button in the action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("workspace_extra", company.getRid());
            arguments.putString("project_extra", projectId);
            arguments.putSerializable(ScriptDetailFragment.SCRIPT, serverFile);
            arguments.putString(ScriptDetailFragment.PARENT_FOLDER, parentFolder);
            arguments.putBoolean(ScriptDetailFragment.ALREADY_DOWNLOADED, isDownloaded);

            ScriptDetailFragment fragment = new ScriptDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }
        // Subscribes only after serverFile is set, because the receiver reads it.
        PlaybackApplication.subscribeToEvents(ottoBusEventReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes the same receiver object so the bus stops calling into the destroyed
        // activity.
        PlaybackApplication.unsubscribeFromEvents(ottoBusEventReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button; it behaves like Back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
