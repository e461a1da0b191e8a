/*
 * Loads the scripts of one project from a server on a background thread, keeps them in the `files`
 * list, and shows them in a RecyclerView whose adapter draws each row's download and install
 * state. An event-bus subscriber records download progress and install-state events in two maps
 * keyed by file id, and redraws the list once `ready` is set. Row buttons start or cancel a
 * download, a tap opens the detail screen for a result, and a long press deletes the script on the
 * server and then reloads. The results from the detail and project-picker screens decide whether
 * to reload, just redraw, or relaunch with another project. Sorting comes either from the spinner
 * (`onSortItems`) or from the sort type stored in `ServerUtil` (`sortFiles`).
 */
package com.jalririx.playback.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalririx.playback.BusyIndicatorDialog;
import com.jalririx.playback.DownloadProgressEvent;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.R;
import com.jalririx.playback.RefreshEvent;
import com.jalririx.playback.dao.Company;
import com.jalririx.playback.event.InstallingScriptEvent;
import com.jalririx.playback.json.ResponseBase;
import com.jalririx.playback.json.ServerPermission;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.ServerErrorUtil;
import com.jalririx.playback.utils.ToastUtil;
import com.jalririx.playback.utils.UIUtil;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit2.Response;

/**
 * An activity listing the scripts of a project on the server. Touching an item
 * leads to a {@link ScriptDetailActivity} representing item details.
 */
public class ScriptServerDirectoryListingActivity extends AppCompatActivity implements ServerViewConstants {
    /**
     * Request code for the detail screen; onActivityResult only reads the refresh extras when this
     * code comes back with RESULT_OK.
     */
    public static int ITEM_DETAIL_ACTIVITY = 123;
    /**
     * Request code for the project picker; onActivityResult handles it whatever the result code
     * is.
     */
    public static int CHANGE_PROJECT_ACTIVITY = 456;
    /**
     * Boolean result extra from the detail screen; when true the whole list is fetched again from
     * the server.
     */
    public static String NEEDS_FULL_REFRESH_KEY = "needs_full_refresh";
    /**
     * Boolean result extra, read only when a full refresh is not requested; it re-reads local
     * install info and redraws without a network call.
     */
    public static String NEEDS_INSTALLATION_REFRESH_KEY = "needs_installation_refresh";
    /**
     * Bundle keys for the saved list and project; onCreate restores both only when the files key
     * is present.
     */
    private final static String FILES_KEY = "FILES";
    private final static String PROJECT_NAME_KEY = "PROJECT_NAME";
    /**
     * Spinner choices; the order must match R.array.script_sort_filters, because the listener maps
     * a spinner position to values()[position] and the initial selection uses ordinal().
     */
    protected enum SortType {
        BY_NAME_A_Z, // [0]
        BY_NAME_Z_A, // [1]
        BY_DATE_NEW_FIRST, // [2]
        BY_DATE_OLD_FIRST // [3]
    }
    /**
     * Stays null until the first load or restore; onCreate uses null to decide that a network load
     * is needed. refreshList replaces it with a new list, and the adapter wraps that same list
     * instance, so in-place sorts reorder the rows.
     */
    private ArrayList<AzureFile> files = null;
    private String projectId;
    private Company company;
    private com.jalririx.playback.dao.Project project;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Keeps the latest progress event per file id; entries are overwritten and never removed here,
     * so a row shows a bar only while its event is not marked done.
     */
    private HashMap<String, DownloadProgressEvent> fileToProgressMap = new HashMap<String, DownloadProgressEvent>();
    /**
     * Holds only unfinished install events per file id; ERROR and DONE remove the entry, so a
     * present entry means an install is under way or at another non-terminal state.
     */
    private HashMap<String, InstallingScriptEvent> fileToInstallStateMap = new HashMap<String, InstallingScriptEvent>();
    private SortType mSortType = SortType.BY_NAME_A_Z;
    private BusyIndicatorDialog progressDialog;
    private final String LOG_TAG = ScriptServerDirectoryListingActivity.class.getSimpleName();
    private static final String PLAYBACK_INFO_KEY = "PLAYBACK_INFO";

    /**
     * Set by setupRecyclerView once an adapter exists; the bus handlers and onResume check it
     * before calling getAdapter(), which returns null before the first load finishes.
     */
    private boolean ready;

    /**
     * Callback that lets updateAll ask its caller to redraw after each download step.
     */
    public interface Refresher {
        void refresh();
    }

    /**
     * Subscriber registered on the application bus in onCreate and unregistered in onDestroy;
     * every handler posts its redraw through runOnUiThread.
     */
    private Object ottoBusEventReceiver = new Object() {
        @Subscribe
        public void handleDownloadProgressEvent(final DownloadProgressEvent event) {
            // Recorded even when the list is not ready, so the first bind after loading already
            // shows the current progress.
            fileToProgressMap.put(event.id, event);
            if (!ready) return;
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }

        @Subscribe
        public void handleInstallingEvent(final InstallingScriptEvent event) {
            // Terminal states drop the entry, and the row then falls back to the installed or
            // not-installed state taken from PlaybackInfo.
            if ((event.getState() == InstallingScriptEvent.INSTALL_STATE.ERROR)||
                    (event.getState() == InstallingScriptEvent.INSTALL_STATE.DONE)) {
                fileToInstallStateMap.remove(event.getId());
            } else {
                fileToInstallStateMap.put(event.getId(), event);
            }
            if (!ready) return;
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            });
        }

        @Subscribe
        public void processRefreshEvent(RefreshEvent event) {
            // Only refresh events flagged as downloading matter; local install info is re-read
            // before the redraw so the labels match the files on disk.
            if (event.downloading && ready) {
                try {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackInfoUtil.refreshPlaybackInfo();
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The workspace id resolves the Company; the project comes from the saved state when it is
        // restored, otherwise it is looked up by the id passed in the intent.
        String companyId = getIntent().getStringExtra("workspace_extra");
        projectId = getIntent().getStringExtra("project_extra");
        company = Company.findByRid(companyId);
        setContentView(R.layout.server_directory_list_activity);
        // Restore path: the saved list and project are reused, so no database lookup or network
        // call is made for them.
        if ((savedInstanceState != null) && savedInstanceState.containsKey(FILES_KEY)) {
            files = (ArrayList<AzureFile>) savedInstanceState.getSerializable(FILES_KEY);
            project = (com.jalririx.playback.dao.Project) savedInstanceState.getSerializable(PROJECT_NAME_KEY);
        } else {
            project = com.jalririx.playback.dao.Project.findByRid(projectId);
        }
        // An unknown project closes the screen before any views are set up, and no result is set.
        if (project == null) {
            super.finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(company.getName() + " / " + project.getName());

        Spinner sortSpinner = (Spinner) findViewById(R.id.spinnerSortingOrder);
        ArrayAdapter sortingOrderSpinnerAdapter = new ArrayAdapter<String>(this,
                R.layout.sort_spinner, getResources().getStringArray(R.array.script_sort_filters));
        sortingOrderSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortingOrderSpinnerAdapter);
        // Starts from the default BY_NAME_A_Z, the spinner entry at position 0.
        sortSpinner.setSelection(mSortType.ordinal());
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A spinner position is an enum ordinal: position 2 selects BY_DATE_NEW_FIRST, and
                // the current list is then sorted again.
                mSortType = SortType.values()[position];
                onSortItems();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Kept in a field because the bus handlers, the sorts and the adapter callbacks all redraw
        // through it.
        RecyclerView view = (RecyclerView)findViewById(R.id.item_list);
        recyclerView = view;
        ServerUIUtil.addDividerToRecyclerView(this, recyclerView);

        SwipeRefreshLayout.OnRefreshListener listener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        };
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(listener);

        // A restored list is shown at once; otherwise refreshList fetches it and installs the
        // adapter when done.
        if (files != null) {
            setupRecyclerView(recyclerView);
        } else {
            refreshList();
        }
        PlaybackApplication.subscribeToEvents(ottoBusEventReceiver);
    }

    /**
     * Sorts `files` in place by the spinner choice, then redraws if an adapter exists. Names are
     * compared case-insensitively, with a null name treated as "", so nameless scripts come first
     * in A to Z. Z to A is that order reversed. The date comparator returns 1 when o2 is newer;
     * for example, times 100 and 200 give d = 100, so the older item goes after the newer one.
     * Old-first is that order reversed.
     */
    private void onSortItems() {
        if (files == null)
            return;
        if ((mSortType == SortType.BY_NAME_A_Z) || (mSortType == SortType.BY_NAME_Z_A)) {
            Collections.sort(files, new Comparator<AzureFile>() {
                @Override
                public int compare(AzureFile o1, AzureFile o2) {
                    String name1 = o1.getMetadata().getTestName();
                    String name2 = o2.getMetadata().getTestName();
                    if (name1 == null) {
                        name1 = "";
                    }
                    if (name2 == null) {
                        name2 = "";
                    }
                    return (name1.compareToIgnoreCase(name2));
                }
            });
            if (mSortType == SortType.BY_NAME_Z_A) {
                Collections.reverse(files);
            }
        } else if ((mSortType == SortType.BY_DATE_NEW_FIRST) || (mSortType == SortType.BY_DATE_OLD_FIRST)) {
            Collections.sort(files, new Comparator<AzureFile>() {
                @Override
                public int compare(AzureFile o1, AzureFile o2) {
                    long d = o2.getLastModified() - o1.getLastModified();
                    if (d == 0) {
                        return (0);
                    } else if (d > 0) {
                        return (1);
                    } else {
                        return (-1);
                    }
                }
            });
            if (mSortType == SortType.BY_DATE_OLD_FIRST) {
                Collections.reverse(files);
            }
        }
        // Before the first load finishes the list has no adapter, so only the in-place sort takes
        // effect.
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The adapter wraps `files` itself, so later in-place sorts appear after notifyDataSetChanged;
     * marking `ready` here lets the bus handlers start redrawing.
     */
    private synchronized void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(files));
        ready = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws on return so that install or download changes made while the screen was hidden
        // are shown.
        if (ready) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the subscription made in onCreate so the bus no longer calls into this finished
        // activity.
        PlaybackApplication.unsubscribeFromEvents(ottoBusEventReceiver);
    }

    @Override
    public void onBackPressed() {
        // Back reports RESULT_CANCELED, while the Up button reports RESULT_OK through finishNow.
        finishNow(RESULT_CANCELED);
    }

    private void finishNow(int resultCode) {
        super.setResult(resultCode);
        super.finish();
    }

    /**
     * Saves both the list and the project so that a recreated activity skips the network load and
     * the database lookup.
     */
    private void saveInfo(Bundle outState) {
        outState.putSerializable(FILES_KEY, files);
        outState.putSerializable(PROJECT_NAME_KEY, project);
    }

    /**
     * The persistable variant saves the same data into the ordinary bundle, which is the one
     * onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        saveInfo(outState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveInfo(outState);
    }

    /**
     * Shows the refresh spinner and fetches the script list on the thread pool. Only a 200
     * response body is used, and entries without metadata are dropped because binding and both
     * sorts read the metadata. On any other code the server message is shown and the list becomes
     * empty. On the UI thread the new list replaces `files`, is sorted by the stored sort type
     * (not the spinner), and gets a new adapter. An exception leaves the current list as it is.
     */
    protected void refreshList() {
        try {
            swipeRefreshLayout.setRefreshing(true);
            AsyncTask<Void, Void, Void> myTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Response<AzureFile[]> response = MetadataServerUtil.getAPI().getScripts(
                                WorkspaceInfo.getLicenseToken(company.getRid()), company.getRid(), project.getRid()).execute();
                        final ArrayList<AzureFile> loaded = new ArrayList<>();
                        if (response.code() == 200) {
                            for (AzureFile file : response.body()) {
                                if (file.getMetadata() != null) loaded.add(file);
                            }
                        } else {
                            String errorMessage = ServerErrorUtil.getServerMessage(response);
                            if (errorMessage != null) {
                                UIUtil.displaySnackBar(ScriptServerDirectoryListingActivity.this, errorMessage, 1);
                            }
                        }
                        // Runs whatever the response code, so the installed versions compared in
                        // each row are current before the new adapter binds.
                        PlaybackInfoUtil.refreshPlaybackInfo();
                        ServerUtil.updateAccessibleProjectsCache(company.getRid());
                        // `files` and the adapter are replaced together on the UI thread, so the
                        // RecyclerView never draws from a list being swapped.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                files = loaded;
                                sortFiles();
                                setupRecyclerView((RecyclerView) findViewById(R.id.item_list));
                            }
                        });
                    } catch (Exception ex) {
                        ToastUtil.longMessage(ScriptServerDirectoryListingActivity.this, "ERROR:" + ex.getMessage());
                        ex.printStackTrace();
                    }
                    return null;
                }

                // onPostExecute runs after doInBackground returns, so the spinner stops on
                // success, error and caught exceptions alike.
                @Override
                protected void onPostExecute(Void result) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                @Override
                protected void onCancelled() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            };
            // Runs on the shared thread pool, so a reload can proceed alongside other AsyncTasks
            // instead of queueing behind them.
            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } catch (Exception ex) {
            swipeRefreshLayout.setRefreshing(false);
            ToastUtil.longMessage(this, "ERROR:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Sorts `files` in place by the sort type stored in ServerUtil, read once when the comparator
     * is built; it does not redraw. BY_NAME sorts case-insensitively ascending, puts null names
     * after named ones, and treats two null names as equal. Any other type sorts by date, oldest
     * first: times 100 and 200 give dt = -100, and abs(dt)/dt = -1, so the older file comes first.
     */
    private void sortFiles() {
        if (files == null)
            return;
        Collections.sort(files, new Comparator<AzureFile>() {
            private ServerUtil.FileSortType sortType = ServerUtil.getFileSortType();
            @Override
            public int compare(AzureFile o1, AzureFile o2) {
                int value = 0;
                if (sortType == ServerUtil.FileSortType.BY_NAME) {
                    if ((o1.getMetadata().getTestName() != null) && (o2.getMetadata().getTestName() != null)) {
                        value = o1.getMetadata().getTestName().compareToIgnoreCase(o2.getMetadata().getTestName());
                    } else {
                        if ((o1.getMetadata().getTestName() == null) && (o2.getMetadata().getTestName() != null)) {
                            value = 1;
                        } else if (o1.getMetadata().getTestName() != null) {
                            value = -1;
                        }
                    }
                } else {
                    long time1 = o1.getLastModified();
                    long time2 = o2.getLastModified();
                    long  dt = time1 - time2;
                    if (dt == 0) {
                        value = 0;
                    } else {
                        value = (int) (Math.abs(dt) / dt);
                    }
                }
                return (value);
            }
        });
    }

    /**
     * Detail results act only on RESULT_OK with data, choosing a full reload over an install-only
     * redraw. Picker results act whenever a project id comes back: an unknown id closes the
     * screen, a different project relaunches it, and the same project changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == ITEM_DETAIL_ACTIVITY) && (resultCode == RESULT_OK)) {
            if (data != null) {
                if (data.getBooleanExtra(NEEDS_FULL_REFRESH_KEY, false)) {
                    refreshList();
                } else {
                    boolean needsInstallationRefresh = data.getBooleanExtra(NEEDS_INSTALLATION_REFRESH_KEY, false);
                    if (needsInstallationRefresh) {
                        PlaybackInfoUtil.refreshPlaybackInfo();
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        } else if (requestCode == CHANGE_PROJECT_ACTIVITY) {
            if ((data != null) && (data.getStringExtra("project_extra") != null)) {
                com.jalririx.playback.dao.Project p = com.jalririx.playback.dao.Project.findByRid(data.getStringExtra("project_extra"));
                if (p == null) {
                    finish();
                } else {
                    if ((project == null) || !p.getRid().equals(project.getRid())) {
                        // The original intent is reused with the new project id so the workspace
                        // extra carries over; finishing before starting replaces this instance
                        // rather than stacking a second one.
                        Intent intent = getIntent().putExtra("project_extra", p.getRid());
                        finish();
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Supplies the change-project, sort and update-all actions handled below.
        getMenuInflater().inflate(R.menu.menu_server_directory_listing, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();

        switch (item_id) {
            case android.R.id.home: {
                // Up reports RESULT_OK, unlike Back, which reports RESULT_CANCELED.
                finishNow(RESULT_OK);
                return true;
            }
            case R.id.action_change_group: {
                Intent changeIntent = new Intent(this, SelectServerProjectActivity.class);
                // The picker is seeded with the ids held by WorkspaceInfo, not with this screen's
                // intent extras.
                changeIntent.putExtra("workspace_extra", WorkspaceInfo.getCompanyId());
                changeIntent.putExtra("project_extra", WorkspaceInfo.getProjectId());
                startActivityForResult(changeIntent, CHANGE_PROJECT_ACTIVITY);
                return true;
            }
            case R.id.action_sort_by_name: {
                // Stores the choice in ServerUtil, so later reloads through refreshList also sort
                // by name.
                ServerUtil.setFileSortType(ServerUtil.FileSortType.BY_NAME);
                sortFiles();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                return true;
            }
            case R.id.action_sort_by_date: {
                // Stores date order in ServerUtil, which sortFiles applies oldest first.
                ServerUtil.setFileSortType(ServerUtil.FileSortType.BY_DATE);
                sortFiles();
                if (recyclerView.getAdapter() != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                return true;
            }
            case R.id.action_update_all: {
                // Starts updates for installed scripts that are out of date; each download
                // callback redraws the list.
                updateAll(this, company.getRid(), files, project.getRid(), new Refresher() {
                    @Override
                    public void refresh() {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Walks the list and starts a download only for scripts that are installed locally with a
     * version lower than the server's metadata version; scripts that are not installed are
     * skipped. On success the install info is re-read before the redraw, the other callback only
     * redraws, and a redraw also follows each start so the rows switch to Cancel. An exception
     * stops the loop and is only printed.
     */
    private static void updateAll(final Activity activity, final String companyId, final ArrayList<AzureFile> files, final String projectId, final Refresher refresher) {
        try {
            for (AzureFile file : files) {
                PlaybackInfo info = PlaybackInfoUtil.getInstallationInfo(file);
                if ((info != null) && (info.getVersion() < file.getMetadata().getScriptVersion())) {
                    AzureBlobUtil.downloadPlaybackFile(activity, file, companyId, projectId, new ServerUtil.BasicOnActionDoneIntf(activity) {
                                @Override
                                public void onSuccess(ResponseBase result) {
                                    PlaybackInfoUtil.refreshPlaybackInfo();
                                    if (refresher != null) refresher.refresh();
                                }
                            }, new ServerUtil.BasicOnActionDoneIntf(activity) {
                                @Override
                                public void onSuccess(ResponseBase result) {
                                    if (refresher != null) refresher.refresh();
                                }
                            }
                    );
                    if (refresher != null) refresher.refresh();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds each AzureFile to a row showing its name, date, version, download progress and an
     * action label that depends on its install and download state.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        /**
         * The same list object as `files`, not a copy, so sorting or changing `files` changes the
         * rows too.
         */
        private final List<AzureFile> mValues;

        public SimpleItemRecyclerViewAdapter(List<AzureFile> items) {
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Stored in the holder so the tap handler reads the item bound at click time.
            final AzureFile azureFile = mValues.get(position);
            holder.mItem = azureFile;
            holder.mNameView.setText(mValues.get(position).getMetadata().getTestName());
            // The bar shows only for a progress event that is not done; max and progress come from
            // the event's total and current.
            DownloadProgressEvent progressEvent = fileToProgressMap.get(azureFile.getId());
            if ((progressEvent != null) && !progressEvent.done) {
                holder.mProgressBar.setVisibility(View.VISIBLE);
                holder.mProgressBar.setMax(progressEvent.total);
                holder.mProgressBar.setProgress(progressEvent.current);
            } else {
                holder.mProgressBar.setVisibility(View.GONE);
            }
            final InstallingScriptEvent installEvent = fileToInstallStateMap.get(azureFile.getId());
            // A non-null install record means some version is on the device; its version is
            // compared with the server's to decide on an update.
            final PlaybackInfo alreadyInstallInfo = PlaybackInfoUtil.getInstallationInfo(azureFile);
            final boolean alreadyInstalled = alreadyInstallInfo != null;
            // True while a download for this file is in progress; an AtomicBoolean so the click
            // listener can switch it to true after starting a download.
            final AtomicBoolean canBeCancelled = new AtomicBoolean(AzureBlobUtil.downloadInProgress(azureFile) != null);
            // need to update if version on server is higher
            final boolean needsUpdate = (alreadyInstallInfo != null) ? (alreadyInstallInfo.getVersion() < mValues.get(position).getMetadata().getScriptVersion()) : false;
            // Only users with this permission see the action label; for everyone else it is
            // hidden.
            if (ServerPermission.currentUserHasPermssion(company.getRid(), "f97914e1-ed3d-404b-90fe-12744f42fdd1")) {
                // Label order: an active download shows Cancel; an installed, current script shows
                // Installed; an outdated one shows Installing during a START event, otherwise
                // Update; a script that is not installed shows Installing or Download the same
                // way.
                if (canBeCancelled.get()) {
                    holder.mInstallStatusView.setText("Cancel");
                    holder.mInstallStatusView.setBackgroundResource(R.drawable.script_cancel_download_background);
                } else {
                    if (alreadyInstalled) {
                        if (needsUpdate) {
                            if ((installEvent != null) && (installEvent.getState() == InstallingScriptEvent.INSTALL_STATE.START)) {
                                holder.mInstallStatusView.setText("Installing");
                                holder.mInstallStatusView.setBackgroundResource(R.drawable.script_cancel_download_background);
                            } else {
                                holder.mInstallStatusView.setText("Update");
                                holder.mInstallStatusView.setBackgroundResource(R.drawable.script_not_installed_background);
                            }
                        } else {
                            holder.mInstallStatusView.setText("Installed");
                            holder.mInstallStatusView.setBackgroundResource(R.drawable.script_installed_background);
                        }
                    } else {
                        if ((installEvent != null) && (installEvent.getState() == InstallingScriptEvent.INSTALL_STATE.START)) {
                            holder.mInstallStatusView.setText("Installing");
                            holder.mInstallStatusView.setBackgroundResource(R.drawable.script_cancel_download_background);
                        } else {
                            holder.mInstallStatusView.setText("Download");
                            holder.mInstallStatusView.setBackgroundResource(R.drawable.script_not_installed_background);
                        }
                    }
                }
                // A tap cancels an active download, does nothing for an up-to-date install or an
                // install in the START state, and otherwise starts a download.
                holder.mInstallStatusView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (canBeCancelled.get()) {
                            Integer id = AzureBlobUtil.downloadInProgress(azureFile);
                            if (id != null) {
                                AzureBlobUtil.cancelUploadOrDownload(id, true);
                            }
                            notifyDataSetChanged();
                            return;
                        }
                        if (alreadyInstalled && !needsUpdate) return;
                        try {
                            InstallingScriptEvent e = fileToInstallStateMap.get(azureFile.getId());
                            if ((e != null) && (e.getState() == InstallingScriptEvent.INSTALL_STATE.START)) return;
                        } catch (Exception ex) {
                            return;
                        }
                        // Set before the download starts, so a second tap before the row rebinds
                        // takes the cancel path instead of starting another download.
                        canBeCancelled.set(true);
                        AzureBlobUtil.downloadPlaybackFile(ScriptServerDirectoryListingActivity.this, azureFile, company.getRid(), project.getRid(), new ServerUtil.BasicOnActionDoneIntf(ScriptServerDirectoryListingActivity.this) {
                                    @Override
                                    public void onSuccess(ResponseBase result) {
                                        PlaybackInfoUtil.refreshPlaybackInfo();
                                        notifyDataSetChanged();
                                    }
                                }, new ServerUtil.BasicOnActionDoneIntf(ScriptServerDirectoryListingActivity.this) {
                                    @Override
                                    public void onSuccess(ResponseBase result) {
                                        notifyDataSetChanged();
                                    }
                                }
                        );
                        // Redraws so the row picks up the running download and shows Cancel.
                        notifyDataSetChanged();
                    }
                });
            } else {
                holder.mInstallStatusView.setVisibility(View.GONE);
            }
            // print metadata info (if any)
            if (mValues.get(position).getMetadata() != null) {
                // Shows the last-modified text and the version as "v. " followed by the number,
                // for example "v. 3".
                holder.mCreatedOnView.setText("" + mValues.get(position).getLastModifiedString());
                holder.mVersionTextView.setText("v. " + mValues.get(position).getMetadata().getScriptVersion());
            }

            // Opens the detail screen with the script, both ids, a parent folder of
            // "companyRid/projectRid" (for example "c1/p1"), and whether it is installed; the
            // result returns to onActivityResult as ITEM_DETAIL_ACTIVITY.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ScriptServerDirectoryListingActivity.this, ScriptDetailActivity.class);
                    intent.putExtra("script", holder.mItem);
                    intent.putExtra("workspace_extra", company.getRid());
                    intent.putExtra("project_extra", project.getRid());
                    intent.putExtra("parent_folder", company.getRid() + "/" + project.getRid());
                    intent.putExtra("already_downloaded", alreadyInstallInfo != null);
                    startActivityForResult(intent, ITEM_DETAIL_ACTIVITY);
                }
            });

            // set delete listener (if we are allowed)
            holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                // Always returns true, so the long press is consumed even when deleting is not
                // allowed.
                @Override
                public boolean onLongClick(View view) {
                    // Deleting is gated by its own permission; without it the press does nothing.
                    if (!ServerPermission.currentUserHasPermssion(company.getRid(), "c9a537d3-26d9-485d-ba57-1b6938f73611")) {
                        return (true);
                    }
                    new AlertDialog.Builder(new ContextThemeWrapper(ScriptServerDirectoryListingActivity.this,
                            android.R.style.Theme_Black)).
                            setIcon(android.R.drawable.ic_dialog_alert).
                            setTitle(R.string.title_warning).
                            setMessage("Delete " + "\"" + holder.mItem.getMetadata().getTestName() + "\" on server. Are you sure?").
                            setNegativeButton(R.string.btn_cancel, null).
                            setPositiveButton(R.string.btn_delete, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Kept in a field so the worker thread can dismiss it when the
                                    // request ends.
                                    progressDialog = BusyIndicatorDialog.show(ScriptServerDirectoryListingActivity.this, getString(R.string.msg_deleting));
                                    final Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Null means success; a non-200 code gives the
                                            // server's message or a default text, and an exception
                                            // gives its message.
                                            String resultMsg = null;
                                            try {
                                                Response<Void> resp = MetadataServerUtil.getAPI().deleteScript(
                                                        WorkspaceInfo.getLicenseToken(company.getRid()),
                                                        company.getRid(), projectId, holder.mItem.getId()
                                                ).execute();
                                                if (resp.code() != 200) {
                                                    resultMsg = ServerErrorUtil.getServerMessage(resp);
                                                    if (resultMsg == null) {
                                                        resultMsg = "Failed to delete the script";
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                resultMsg = ex.getLocalizedMessage();
                                            } finally {
                                                // Runs in finally so the busy dialog closes whether
                                                // the request succeeded, failed or threw.
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                    progressDialog = null;
                                                }
                                                final String finalResultMsg = resultMsg;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // On success the whole list is fetched again so the
                                                        // deleted script disappears; on failure the list
                                                        // stays as it is and an error toast is shown.
                                                        if (finalResultMsg == null) {
                                                            refreshList();
                                                        } else {
                                                            ToastUtil.longMessage(ScriptServerDirectoryListingActivity.this, "ERROR:" + finalResultMsg);
                                                        }
                                                    }
                                                });

                                            }
                                        }
                                    });
                                    thread.start();
                                }
                            }).show();
                    return (true);
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so it reflects any changes made through `files`.
            return mValues.size();
        }

        /**
         * Both this and addAll change the list shared with `files`, then redraw.
         */
        public void clear() {
            mValues.clear();
            notifyDataSetChanged();
        }

        public void addAll(List<AzureFile> files) {
            mValues.addAll(files);
            notifyDataSetChanged();
        }

        /**
         * Caches the row's views once per inflated row; mItem is reassigned on every bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mNameView;
            public final TextView mCreatedOnView;
            public final TextView mInstallStatusView;
            public final TextView mVersionTextView;
            public final ProgressBar mProgressBar;
            public AzureFile mItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mNameView = (TextView) view.findViewById(R.id.name);
                mCreatedOnView = (TextView) view.findViewById(R.id.created_on);
                mInstallStatusView = (TextView) view.findViewById(R.id.install_status);
                mVersionTextView = (TextView) view.findViewById(R.id.version);
                mProgressBar = (ProgressBar) view.findViewById(R.id.progressbar);
            }

            @Override
            public String toString() {
                // Joins the shown name, date and version into a text for debugging output.
                return super.toString() + ":" + mNameView.getText() + ":" + mCreatedOnView.getText() + ":" + mVersionTextView.getText();
            }
        }
    }


}
