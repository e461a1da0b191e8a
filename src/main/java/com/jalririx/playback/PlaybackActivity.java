/*
 * Runs the main screen of the script player. It lists the playbacks of the selected project and
 * lets the user record, run, edit, copy, rename, delete and upload them, and it manages
 * workspaces, projects and licenses. Most actions that need the server go through loginIfNecessary
 * with a next-action string, and afterLogin or loginFailed act on that string once the ADAL login
 * ends. Runs and recordings start PlaybackService and set busy; a local broadcast receiver
 * registered at that moment gets the stop events, stores the results and clears busy.
 * WorkspaceInfo holds the current user, company and project, and the playbacks list, its adapter
 * and selectedPos are shared by the list, sorting and refresh code, which Otto events, dialog
 * dismissals and PlaybackAutomator commands all feed into.
 */
package com.jalririx.playback;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.microsoft.aad.adal.ADALError;
import com.microsoft.aad.adal.AuthenticationException;
import com.microsoft.aad.adal.AuthenticationResult;
import com.jalririx.playback.cmd.CommonResponse;
import com.jalririx.playback.cmd.CommonServer;
import com.jalririx.playback.cmd.GetMinicapServerVersionNumberCommand;
import com.jalririx.playback.cmd.GetMinicapServerVersionNumberResponse;
import com.jalririx.playback.customviews.PlaybackDialog;
import com.jalririx.playback.dao.Account;
import com.jalririx.playback.dao.Company;
import com.jalririx.playback.dao.Dao;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.PlaybackLog;
import com.jalririx.playback.dao.Project;
import com.jalririx.playback.dialogs.CopyScriptDialog;
import com.jalririx.playback.dialogs.CreateProjectDialog;
import com.jalririx.playback.dialogs.DeleteProjectDialog;
import com.jalririx.playback.dialogs.OverwriteModifiedScriptsDialog;
import com.jalririx.playback.dialogs.UploadOrUpdateAllScriptsDialog;
import com.jalririx.playback.dialogs.UploadScriptDialog;
import com.jalririx.playback.dialogs.WouldOverwriteNewerScriptsDialog;
import com.jalririx.playback.event.AlertDialogEvent;
import com.jalririx.playback.event.BusyIndicatorEvent;
import com.jalririx.playback.event.UpdateDevicePrimedMessageEvent;
import com.jalririx.playback.json.License;
import com.jalririx.playback.json.MinicapServerUtil;
import com.jalririx.playback.json.ResponseBase;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.materialshowcaseview.PrefsManager;
import com.jalririx.playback.prop.PlaybackPropertiesDialog;
import com.jalririx.playback.server.AzureBlobUtil;
import com.jalririx.playback.server.AzureFile;
import com.jalririx.playback.server.LoginInformation;
import com.jalririx.playback.server.LogoutDialog;
import com.jalririx.playback.server.MetadataServerUtil;
import com.jalririx.playback.server.SelectServerProjectActivity;
import com.jalririx.playback.utils.AnalyticsUtil;
import com.jalririx.playback.utils.AppVersionUtil;
import com.jalririx.playback.utils.DialogUtil;
import com.jalririx.playback.utils.FileUtils;
import com.jalririx.playback.utils.PermissionUtil;
import com.jalririx.playback.utils.PreferencesUtil;
import com.jalririx.playback.utils.ServerErrorUtil;
import com.jalririx.playback.utils.ToastUtil;
import com.jalririx.playback.utils.UIUtil;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import nl.belletor.adalauth.ADALUtil;
import nl.belletor.adalauth.ActionAfterLogin;

import retrofit2.Response;

/**
 * Acts as its own dialog delegate, list click listener, drawer listener and automation delegate.
 * Dialogs, list rows, drawer items and PlaybackAutomator commands therefore all call back into the
 * methods below and share the same fields.
 */
public class PlaybackActivity extends PbBaseActivity implements IDialogDelegate, AdapterView.OnItemClickListener,
                                                        AdapterView.OnItemLongClickListener, NavigationView.OnNavigationItemSelectedListener,
                                                        PlaybackAutomator.Delegate
{
    /**
     * Request codes for startActivityForResult. onActivityResult switches on them, so each must
     * stay distinct from the others and from 1001, which that method forwards to adalUtil.
     */
    private final int RC_PB_EDITOR = 100;
    private final int RC_REVIEW_RESULT = 101;
    private final int RC_WAKE_UP=102;
    private final int RC_SLEEP_MODE=103;

    /**
     * Request code for SelectServerProjectActivity, started from gotoCloud. On return the project
     * list is reloaded if the result was OK, and the script list is always reloaded.
     */
    private final int SERVER_ACTIVITY_REQUEST = 123;

    /**
     * Startup states kept in startupAct. S_ACT_NA is only a sentinel for a missing saved value.
     * Every real state is zero or more, so onCreate treats any saved value above it as a recreated
     * activity.
     */
    private final int S_ACT_NA = -1;
    private final int S_ACT_NONE = 0;
    private final int S_ACT_RUN_SCRIPT = 1;
    private final int S_ACT_COMPLETE_RESULTS = 2;
    private final int S_ACT_REQUEST_PERMISSIONS = 3;
    private final int S_ACT_AUTHENTICATION = 4;
    /**
     * Passed as nextAction by loginOnStartup. afterLogin compares it with equals and then runs
     * afterStartupLogin.
     */
    private final String ACT_STARTUP_AUTHENTICATION = "startup";

    /**
     * Saved in onSaveInstanceState. onResume starts the wizard only while this is S_ACT_NONE, so
     * the wizard waits until the startup login and any result merging have finished.
     */
    private int startupAct;
    /**
     * True between onResume and onPause. onRequestPermissionsResult polls it before it starts the
     * login.
     */
    private boolean activeState;

    private BusyIndicatorDialog progressDialog;
    private ListView listViewPlaybacks;
    private ArrayList<Playback> playbacks;
    private PlaybackArrayAdapter adapter;
    /**
     * Adapter position whose row shows the action buttons, or -1 for none. getPlaybackRowView
     * compares every row against it.
     */
    private int selectedPos;
    /**
     * Set by startPlayback and startRecording. It is cleared only by the broadcast receiver once
     * the service reports a final stop. While it is set, run, record, edit, delete and back
     * presses are ignored.
     */
    private boolean busy;
    /**
     * Volatile because the wizard worker thread reads it after onDestroy sets it on the UI thread.
     */
    private volatile boolean shutdown;
    /**
     * Playback created for the recording in progress. recorderStopped either fills it with
     * materials or destroys it.
     */
    private Playback recording;

    private Spinner spinnerProject;

    /**
     * Base id for the workspace items added to the drawer menu. An item's id minus this base is
     * the index into Company.findAllByAccount.
     */
    private final int USER_DEFINED_MENU_ITEM_ID = 100;

    /**
     * Random for each activity instance. It keys the busy overlay counter, so starts and stops are
     * counted per instance.
     */
    private String uuid=UUID.randomUUID().toString();

    /**
     * Otto subscriber registered in onResume and unregistered in onPause, so events posted while
     * the activity is paused are not delivered. Most handlers move to the UI thread and swallow
     * exceptions, so a failing refresh does not propagate back into the bus.
     */
    private Object ottoBusEventReceiver = new Object() {
        // Only read and written inside runOnUiThread runnables. It holds one counter per activity
        // uuid.
        private HashMap<String,AtomicInteger> busyIndicatorCounterMap=new HashMap<String,AtomicInteger>();

        @Subscribe
        public void processRefreshEvent(RefreshEvent event){
            PlaybackActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Keeps the current selection because the event only refreshes data.
                        // Afterwards a toast says whether a download or an upload finished, naming
                        // the script when the event carries a name.
                        refreshPlaybackList(true);
                        if (event.silentlyRefresh) {
                            // do not display any messages
                            return;
                        }
                        if (event.downloading) {
                            String message = event.scriptName != null ? "Download complete: " + event.scriptName : "Download complete";
                            ToastUtil.shortMessage(PlaybackActivity.this, message);
                        } else {
                            String message = event.scriptName != null ? "Upload complete: " + event.scriptName : "Upload complete";
                            ToastUtil.shortMessage(PlaybackActivity.this, message);
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Subscribe
        public void processRefreshProjectsEvent(RefreshProjectsEvent event){
            PlaybackActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshProjectList();
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Subscribe
        public void processRefreshPrimingStatus(RefreshPrimingStatus status) {
            // displayWarningIfMinicapServerNotRunning starts its own thread, so this handler does
            // not switch to the UI thread first.
            displayWarningIfMinicapServerNotRunning();
        }

        @Subscribe
        public void processLogoutEvent(LogoutEvent event){
            // Routes the logout through loginIfNecessary as "logout:true" or "logout:false". This
            // keeps it behind the authenticating guard and without a progress dialog. The success
            // path (afterLogin) and the failure path (loginFailed) both end in
            // logoutRegardlessOfLoginSuccess.
            loginIfNecessary("logout:"+event.successfullyReleasedLicenses);
        }

        @Subscribe
        public void processBusyIndicatorEvent(BusyIndicatorEvent busyIndicatorEvent){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The counter is created on first use for this instance. Each start
                        // increments it and shows the overlay; each stop decrements it and hides
                        // the overlay only at zero or below. Example: two starts and one stop
                        // leave the count at 1, so the overlay stays visible until the second
                        // stop.
                        AtomicInteger counter = busyIndicatorCounterMap.get(uuid);
                        if (counter == null) {
                            counter = new AtomicInteger(0);
                            busyIndicatorCounterMap.put(uuid, counter);
                        }
                        if (busyIndicatorEvent.shouldStart()) {
                            counter.incrementAndGet();
                            findViewById(R.id.busy_overlay).setVisibility(View.VISIBLE);
                        } else {
                            int busyIndicatorCounter = counter.decrementAndGet();
                            if (busyIndicatorCounter <= 0) {
                                findViewById(R.id.busy_overlay).setVisibility(View.GONE);
                            }
                        }
                    }
                    catch(Exception e){
                        // ignore
                    }
                }
            });
        }

        @Subscribe
        public void processUpdateDevicePrimedMessageEvent(UpdateDevicePrimedMessageEvent event){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    displayWarningIfMinicapServerNotRunning();
                }
            });
        }

        @Subscribe
        public void processRefreshProjectListEvent(RefreshProjectsEvent event){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        refreshProjectList();
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }

        @Subscribe
        public void processAlertDialogEvent(AlertDialogEvent event){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Shows the event's title and message in a dialog with a single OK button.
                        DialogUtil.messageDialog(PlaybackActivity.this, event.getTitle(), event.getMessage(), "OK");
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Final step of a logout. Logout errors are ignored so the account switch and project refresh
     * still happen. Afterwards the login is offered again if the licenses were released; otherwise
     * the activity finishes.
     */
    private void logoutRegardlessOfLoginSuccess(boolean successfullyReleasedLicenses){
        try {
            adalUtil.logout();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        // Re-reads the login info and switches the local database and storage to whatever account
        // it now names, or to none.
        switchAccount();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    refreshProjectList();
                }
                catch(Exception ex){
                    // ignore
                }
                if (successfullyReleasedLicenses) {
                    // the licenses were released, so show the login again
                    loginIfNecessary(null);
                } else {
                    // the licenses could not be released, so close the activity
                    finish();
                }
            }
        });
    }

    /**
     * The ordinals are stored in preferences and are also the positions of the sort spinner items.
     * The order of these constants must therefore match the spinner's string array.
     */
    private enum SortType { BY_NAME_A_Z, BY_NAME_Z_A, BY_DATE_NEW_FIRST, BY_DATE_OLD_FIRST };

    /**
     * Reads the stored ordinal and defaults to BY_DATE_NEW_FIRST when none is stored. If indexing
     * values() fails, for example for an ordinal out of range, it falls back to BY_NAME_A_Z.
     */
    private SortType getPlaybackSortOrder(){
        try{
            int sortOrder= PreferenceManager.getDefaultSharedPreferences(PlaybackActivity.this).getInt(PrefSettings.KEY_PLAYBACK_SORT_ORDER, SortType.BY_DATE_NEW_FIRST.ordinal());
            return SortType.values()[sortOrder];
        }
        catch(Exception ex){
            ex.printStackTrace();
            return SortType.BY_NAME_A_Z;
        }
    }

    private void setPlaybackSortOrder(SortType sortOrder){
        try{
            // commit writes synchronously, so updateSortMenu re-reads the new value when it syncs
            // the spinner.
            PreferenceManager.getDefaultSharedPreferences(PlaybackActivity.this).edit().putInt(PrefSettings.KEY_PLAYBACK_SORT_ORDER, sortOrder.ordinal()).commit();
            updateSortMenu();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sorts the shared playbacks list in place and always notifies the adapter. Callers therefore
     * also use it to redraw rows after selectedPos changes.
     */
    private void sortPlaybacks(){
        SortType sortType=getPlaybackSortOrder();
        if ((sortType==SortType.BY_NAME_A_Z)||(sortType==SortType.BY_NAME_Z_A)) {
            // Case-insensitive name order with null names last. Comparing a null name with "b"
            // returns 1, so the null entry sorts after "b".
            Comparator<Playback> comparator = new Comparator<Playback>() {
                @Override
                public int compare(Playback lhs, Playback rhs) {
                    String lhsTestName = lhs.getTestName();
                    String rhsTestName = rhs.getTestName();
                    if ((lhsTestName == null) && (rhsTestName == null)) {
                        return 0;
                    } else if ((lhsTestName == null) && (rhsTestName != null)) {
                        return 1;
                    } else if ((lhsTestName != null) && (rhsTestName == null)) {
                        return -1;
                    }
                    return lhsTestName.compareToIgnoreCase(rhsTestName);
                }
            };
            if (sortType == SortType.BY_NAME_A_Z) {
                Collections.sort(playbacks, comparator);
            } else {
                // Reversing the comparator also reverses the null rule, so unnamed scripts come
                // first in Z-to-A order.
                Collections.sort(playbacks, new ReverseOrderComparator<Playback>(comparator));
            }
        } else if ((sortType==SortType.BY_DATE_NEW_FIRST)||(sortType==SortType.BY_DATE_OLD_FIRST)) {
            // Newest first. With lhs created at 100 and rhs at 200, the difference is 100, so the
            // comparator returns 1 and lhs sorts after rhs. The long difference is reduced to -1,
            // 0 or 1 rather than cast to int.
            Comparator<Playback> comparator = new Comparator<Playback>() {
                @Override
                public int compare(Playback lhs, Playback rhs) {
                    long result = rhs.getCreatedAt() - lhs.getCreatedAt();
                    if (result == 0) {
                        return 0;
                    } else if (result > 0) {
                        return 1;
                    }
                    return -1;
                }
            };
            if (sortType == SortType.BY_DATE_NEW_FIRST) {
                Collections.sort(playbacks, comparator);
            } else {
                Collections.sort(playbacks, new ReverseOrderComparator<Playback>(comparator));
            }
        }
        // Runs for every sort type, so the list view redraws even when the order is unchanged.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reverses any comparator by swapping the two arguments before calling the delegate.
     */
    public class ReverseOrderComparator<T> implements Comparator<T> {
        public ReverseOrderComparator(Comparator<T> delegate) {
            this.delegate = delegate;
        }
        public int compare(T t1, T t2) {
            return delegate.compare(t2, t1);
        }
        private Comparator<T> delegate;
    }

    private void setLoggingLevelMenuItemTitle(MenuItem menuItem){
        // Shows the logging level stored for the current user id.
        menuItem.setTitle("Logging: " + PreferencesUtil.getLoggingLevelString(WorkspaceInfo.getCurrentUserId()));
    }

    private void setAccountMenuItemTitle(MenuItem menuItem){
        LoginInformation loginInformation=ServerUtil.getLoginInfo();
        if(loginInformation!=null){
            String accountTitleString="Account: " + loginInformation.getDisplayableId();
            // Caps the title. Anything longer than 27 characters becomes its first 26 characters
            // plus "...". With the 9-character "Account: " prefix, any id of 19 or more characters
            // is shortened.
            if(accountTitleString.length()>27){
                accountTitleString=accountTitleString.subSequence(0, 26).toString()+"...";
            }
            menuItem.setTitle(accountTitleString);
        }
        else{
            menuItem.setTitle("Login");
        }
    }

    private ADALUtil adalUtil;

    /**
     * Rebuilds the dynamic part of the navigation menu each time the drawer starts to open: the
     * workspace entries, the account and logging titles, and the enabled state of sleep and reset.
     */
    private void adjustNavigationOptionsBasedOnBuild(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        {
            // Removes previously added workspace items with ids base, base+1 and so on, stopping
            // at the first missing id. This works because the items are always added with
            // consecutive ids.
            int i=0;
            while (true) {
                final int itemId = USER_DEFINED_MENU_ITEM_ID+i;
                if (menu.findItem(itemId) != null) {
                    menu.removeItem(itemId);
                } else {
                    break;
                }
                i++;
            }
        }
        int menuItemId=USER_DEFINED_MENU_ITEM_ID;
        // Each company of the current user gets the next consecutive id. onNavigationItemSelected
        // can then map the id back to a list index, provided findAllByAccount returns the
        // companies in the same order.
        for(Company workspace:Company.findAllByAccount(WorkspaceInfo.getCurrentUserId())) {
            MenuItem workspaceMenuItem = menu.add(R.id.group_workspace, menuItemId++, 2, workspace.getName());
            License workspaceLicense = workspace.isLocal() ? null : WorkspaceInfo.getLicense(workspace.getRid());
            // Local workspaces and workspaces with an unexpired license are enabled. The others
            // are disabled and get a warning icon, unless they are the current company, which
            // keeps the check-mark icon.
            if (workspace.isLocal() || ((workspaceLicense != null) && (!workspaceLicense.isExpired()))) {
                workspaceMenuItem.setIcon(workspace.getRid().equals(WorkspaceInfo.getCompanyId()) ? R.drawable.ic_menu_checked : R.drawable.ic_menu_transparent);
                workspaceMenuItem.setEnabled(true);
            }
            else{
                workspaceMenuItem.setIcon(workspace.getRid().equals(WorkspaceInfo.getCompanyId()) ? R.drawable.ic_menu_checked : R.drawable.ic_warning_black_48dp);
                workspaceMenuItem.setEnabled(false);
            }
        }

        final MenuItem loggingLevelMenuItem=menu.findItem(R.id.nav_logging_level);
        setLoggingLevelMenuItemTitle(loggingLevelMenuItem);

        final MenuItem accountMenuItem=menu.findItem(R.id.nav_account);
        setAccountMenuItemTitle(accountMenuItem);

        final MenuItem sleepMenuItem=menu.findItem(R.id.nav_sleep);
        // Sleep needs a login and no ongoing server tasks. Reset needs only the absence of ongoing
        // tasks.
        sleepMenuItem.setEnabled(ServerUtil.isUserLoggedIn() && !ServerUtil.anyOngoingTasks());

        final MenuItem resetOptionMenuItem=menu.findItem(R.id.nav_reset_app);
        resetOptionMenuItem.setEnabled(!ServerUtil.anyOngoingTasks());
    }

    /**
     * Sets up the toolbar, the spinners, the drawer and the list, switches to the logged-in
     * account's data, and then takes one of the startup paths: restored state, rerun after reboot,
     * unmanned mode, or permission request. The automator receiver and delegate are registered
     * last.
     */
    @Override
    protected void onCreate(Bundle savedInstance)
    {
        super.onCreate(savedInstance);

        super.setContentView(R.layout.layout_playback_navigation);

        // Default state. The startup branches below replace it when a login, a rerun or a
        // permission request begins.
        startupAct=S_ACT_NONE;

        adalUtil = new ADALUtil(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Setup spinner
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, R.layout.sort_spinner, getResources().getStringArray(R.array.script_sort_filters));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = (Spinner) findViewById(R.id.sort_spinner);
        spinner.setAdapter(adapter);
        // Syncs the spinner to the stored order before the selection listener is attached.
        updateSortMenu();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions 0 to 3 map to the SortType ordinals in declaration order. Each
                // choice is stored and then applied at once.
                switch(position){
                    case 0: {
                        setPlaybackSortOrder(SortType.BY_NAME_A_Z);
                        sortPlaybacks();
                        break;
                    }
                    case 1: {
                        setPlaybackSortOrder(SortType.BY_NAME_Z_A);
                        sortPlaybacks();
                        break;
                    }
                    case 2:
                        setPlaybackSortOrder(SortType.BY_DATE_NEW_FIRST);
                        sortPlaybacks();
                        break;
                    case 3:
                        setPlaybackSortOrder(SortType.BY_DATE_OLD_FIRST);
                        sortPlaybacks();
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinnerProject = (Spinner) findViewById(R.id.project_spinner);
        spinnerProject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing another project reloads the list for that project and clears the row
                // selection. refreshPlaybackList also writes the chosen project into
                // WorkspaceInfo.
                refreshPlaybackList(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The toggle subclass rebuilds the navigation menu once per opening. updated blocks
        // further rebuilds during the same slide and is reset when the drawer closes.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
            this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
        ) {
            // closed is never set to false here, so the effective rule is: rebuild on the first
            // slide after each close.
            private boolean closed= true;
            private boolean updated=false;
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (!updated) {
                    if (closed) {
                        adjustNavigationOptionsBasedOnBuild();
                        updated = true;
                    }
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

        PlaybackCtx.getInstance().init(this);

        listViewPlaybacks = (ListView) super.findViewById(R.id.listViewPlaybacks);
        playbacks = new ArrayList<>();
        // The adapter wraps the same list object that the sort and refresh methods change in
        // place.
        this.adapter = new PlaybackArrayAdapter(this, playbacks);
        listViewPlaybacks.setAdapter(this.adapter);
        listViewPlaybacks.setOnItemClickListener(this);
        listViewPlaybacks.setOnItemLongClickListener(this);
        // At start nothing is selected and no run is in progress.
        selectedPos = -1;
        busy = false;

        // An intent may carry a transfer id under "CANCELLED_DOWNLOAD". That transfer is cancelled
        // before anything else loads.
        if (getIntent().hasExtra("CANCELLED_DOWNLOAD")){
            AzureBlobUtil.cancelUploadOrDownload(getIntent().getIntExtra("CANCELLED_DOWNLOAD", -1), true);
        }

        // Switches the database and storage to the logged-in account before any list or project
        // query runs.
        switchAccount();

        // A saved state always holds a value of zero or more. A recreated activity therefore goes
        // straight to the startup login and skips the rerun and permission handling.
        int savedStartupAct = ((savedInstance == null) ? -1 : savedInstance.getInt(PrefSettings.KEY_STARTUP_ACT, -1));
        if (savedStartupAct > S_ACT_NA) {
            loginOnStartup();
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlaybackApplication.getInstance());
            // prepare2Reboot writes the rerun id just before it asks the service to reboot.
            // Finding the id here means the app was started again after such a reboot.
            final String pbRid = prefs.getString(PrefSettings.KEY_PLAYBACK_RERUN, null);
            if (pbRid != null) {
                // re-run
                startupAct = S_ACT_RUN_SCRIPT;
                // refresh the workspace
                onWorkspaceChanged();
                {
                    // The key is removed before the rerun starts, so a rerun that fails or is
                    // interrupted is not repeated on the next launch.
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove(PrefSettings.KEY_PLAYBACK_RERUN);
                    editor.commit();
                }

                // Polls every 2 seconds, up to 30 times (about 60 seconds), until the minicap
                // server is ready and the agent is running. If that never happens, the script is
                // not run. btnRunTouched is called from this worker thread, so its main-thread
                // check is false.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int tries = 0;
                        boolean succ = false;
                        while (!succ && (tries < 30)) {
                            SystemClock.sleep(2000);
                            succ = (MinicapServerUtil.isReady()
                                    && isPlaybackAgentRunning(false));
                            tries++;
                        }

                        if (succ) {
                            btnRunTouched(pbRid, 11, null);
                        }
                    }
                }).start();
            } else {
                // Unmanned mode skips the permission prompt and logs in directly.
                if(super.isUnmannedMode()){
                    loginOnStartup();
                }
                else{
                    // While permissions are pending, the login waits for
                    // onRequestPermissionsResult.
                    String[] pendingPermissions = PermissionUtil.shallAskForPermissions();
                    if (pendingPermissions != null) {
                        startupAct = S_ACT_REQUEST_PERMISSIONS;
                        ActivityCompat.requestPermissions(this, pendingPermissions, 0);
                    } else {
                        loginOnStartup();
                    }
                }
            }
        }
        // Lets PlaybackAutomator deliver commands to onAutomation. onDestroy removes the delegate
        // again.
        PlaybackAutomator.getInstance().installReceiver();
        PlaybackAutomator.getInstance().addDelegate(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets a recreated activity know that startup had already begun; see onCreate.
        outState.putInt(PrefSettings.KEY_STARTUP_ACT, startupAct);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs in regardless of the grant results. If the callback arrives before onResume, a
        // worker waits up to about 2.1 seconds (21 checks of 100 ms) for activeState. It then logs
        // in on the UI thread even if the activity never became active.
        if (activeState) {
            loginOnStartup();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int loopCount = 2000;
                    while (!activeState && (loopCount >= 0)) {
                        SystemClock.sleep(100);
                        loopCount -= 100;
                    }

                    PlaybackActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginOnStartup();
                        }
                    });
                }
            }).start();
        }
    }

    @Override
    public void onDestroy()
    {
        // Stops the wizard polling thread and detaches from the automator before the base class
        // tears down.
        shutdown = true;
        PlaybackAutomator.getInstance().removeDelegate(this);
        PlaybackAutomator.getInstance().stopIf();
        super.onDestroy();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        super.onResume();
        activeState = true;
        // Starts the wizard only when no startup work is pending. presentWizard itself returns at
        // once if the showcase has already fired.
        if (startupAct == S_ACT_NONE) {
            presentWizard(0);
        }
        // Re-sorts in case the stored order or the data changed while the activity was paused.
        sortPlaybacks();

        // Bus events reach ottoBusEventReceiver only between this call and onPause.
        PlaybackApplication.subscribeToEvents(ottoBusEventReceiver);

        displayWarningIfMinicapServerNotRunning();
    }

    @Override
    protected void onPause() {
        activeState = false;
        super.onPause();
        PlaybackApplication.unsubscribeFromEvents(ottoBusEventReceiver);
        // Persists the workspace selection every time the activity pauses.
        WorkspaceInfo.saveToPreferences();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 0) {
            // Shows the action dialog for the pressed row and marks that row selected.
            // sortPlaybacks then redraws, so the row's button bar appears. Returning true consumes
            // the long press.
            showItemActions(playbacks.get(position), position);
            selectedPos = position;
            sortPlaybacks();
        }
        return true;
    }

    private void loginOnStartup(){
        // Marks the startup authentication, prepares auto-login without credentials, and requests
        // a login whose success runs afterStartupLogin.
        startupAct = S_ACT_AUTHENTICATION;
        PlaybackApplication.getInstance().prepareAutoLogin(null, null, true);
        loginIfNecessary(ACT_STARTUP_AUTHENTICATION);
    }

    /**
     * Rebuilds the project spinner for the current company. It returns whether the selected
     * project is different from the one selected before.
     */
    private boolean refreshProjectList(){
        boolean projectSwitched;
        final Object selectedSpinnerItem=spinnerProject.getSelectedItem();

        ArrayList<Project> projects = Project.findAllByCompany(WorkspaceInfo.getCompanyId());
        ArrayAdapter<Project> dataAdapter = new ArrayAdapter<Project>(this, R.layout.project_spinner, projects);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerProject.setAdapter(dataAdapter);

        String projectRid = WorkspaceInfo.getProjectId();

        String selProjectId;
        if (!projects.isEmpty()) {
            // Selects the stored project if it is in the list and otherwise the first entry.
            // Example: if the stored id is not among the company's projects, index 0 is selected.
            int projectIndex = 0;
            if (projectRid != null) {
                for (int i = 0; i < projects.size(); i++) {
                    if (projects.get(i).getRid().equals(projectRid)) {
                        projectIndex = i;
                        break;
                    }
                }
            }

            spinnerProject.setSelection(projectIndex);
            selProjectId = projects.get(projectIndex).getRid();
        } else {
            selProjectId = null;
        }

        // Writes the chosen project back only when the selection differs and WorkspaceInfo still
        // holds the id read earlier. Example: if stored project B is missing and the list starts
        // with C, C is selected and becomes the stored project.
        if (!sameProjectIds(selProjectId, projectRid)) {
            if (sameProjectIds(WorkspaceInfo.getProjectId(), projectRid)) {
                WorkspaceInfo.setProjectId(selProjectId);
            }
        }
        // True when the previously selected item was not a Project (for example null on the first
        // call) or had a different rid. onWorkspaceChanged reloads the playback list only when
        // this is true.
        projectSwitched= (selectedSpinnerItem instanceof Project) ? !((Project)selectedSpinnerItem).getRid().equals(selProjectId) : true;
        return projectSwitched;
    }

    private boolean sameProjectIds(String id1, String id2){
        return (id1 == null) ? (id2 == null) : id1.equals(id2);
    }

    /**
     * Starts the first-run showcase unless it has already fired. A worker waits delayMs, then up
     * to 20 times 200 ms for the record action view to exist. Unless the activity was destroyed in
     * the meantime, it then shows the showcase on the UI thread, even if the view never appeared.
     */
    private void presentWizard(final int delayMs)
    {
        final ShowcaseHelper sh = new ShowcaseHelper(this, 100);
        if (sh.hasFired()) return;

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (delayMs > 0) SystemClock.sleep(delayMs);
                int tries = 0;
                while (!shutdown && (tries < 20)) {
                    if (PlaybackActivity.this.findViewById(R.id.miRecord) != null) {
                        break;
                    }
                    tries++;
                    SystemClock.sleep(200);
                }

                if (!shutdown) {
                    PlaybackActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sh.show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Falls back to the all-zero company id when the current company has no license or only an
     * expired one. It then refreshes the projects and reloads the scripts only when the selected
     * project changed.
     */
    private void onWorkspaceChanged() {
        if (!"00000000-0000-0000-0000-000000000000".equals(WorkspaceInfo.getCompanyId())) {
            final License license = WorkspaceInfo.getLicenseForCurrentCompany();
            if ((license == null) || license.isExpired()) {
                WorkspaceInfo.setCompanyId("00000000-0000-0000-0000-000000000000");
            }
        }

        if (refreshProjectList()) {
            refreshPlaybackList(false);
        }
    }

    /**
     * Decides on the UI thread. With no unexpired license it asks for a login again; otherwise it
     * revalidates the current workspace.
     */
    private void activeWorkspaceCheck() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int activeWorkspaceCount = 0;
                for (final License license : WorkspaceInfo.getAllAcquiredLicenses()) {
                    if (!license.isExpired()) activeWorkspaceCount++;
                }
                if (activeWorkspaceCount <= 0) {
                    loginIfNecessary(null);
                } else {
                    onWorkspaceChanged();
                }
            }
        });
    }

    /**
     * Releases every acquired license on a worker thread and then enters sleep mode. The result of
     * SleepModeActivity leads to wakeUpNow through onActivityResult.
     */
    private void gotoSleep()
    {
        if (!ServerUtil.isUserLoggedIn()) return;

        presentProgressDialog(getString(R.string.msg_releasing_licenses));
        new Thread(new Runnable() {
            @Override
            public void run() {
                String eMsg = null;
                for (License license : WorkspaceInfo.getAllAcquiredLicenses()) {
                    // Expired licenses are only cleared locally, without a server call.
                    if (license.isExpired()) {
                        WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(), license.getCompanyId(), null);
                        continue;
                    }
                    try {
                        AnalyticsUtil.logLicenseReleaseAttempt(license);
                        Response<Void> response = MetadataServerUtil.getAPI().releaseLicense(license.getCompanyId(), license.getId()).execute();
                        // A 200 or 404 response counts as released, and the license is then
                        // cleared locally. Any other response, or none, is logged as a failure,
                        // and the error message is set only if the company exists locally.
                        if ((response == null) || (!((response.code() == 200) || (response.code() == 404)))) {
                            AnalyticsUtil.logLicenseReleaseFailure(license);
                            final Company company = Company.findByRid(license.getCompanyId());
                            if (company != null) {
                                eMsg = String.format(getString(R.string.failed_release_license), company.getName());
                            }
                        }
                        else{
                            AnalyticsUtil.logLicenseReleaseSuccess(license);
                            WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(), license.getCompanyId(), null);
                        }
                    } catch (Exception e) {
                        eMsg = e.getLocalizedMessage();
                    }

                    // Stops at the first recorded error, so the remaining licenses stay acquired.
                    if (eMsg != null) {
                        break;
                    }
                }
                dismissProgressDialogIf();
                if (eMsg == null) {
                    // Automation is paused only when every release succeeded; wakeUpNow resumes
                    // it.
                    PlaybackAutomator.getInstance().pause();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(PlaybackActivity.this, SleepModeActivity.class);
                            startActivityForResult(intent, RC_SLEEP_MODE);
                        }
                    });
                } else {
                    // Re-evaluates the workspace, because some licenses may already have been
                    // released before the failure.
                    activeWorkspaceCheck();
                    DialogUtil.messageDialog(PlaybackActivity.this, getString(R.string.license_release_problem), getString(R.string.sleep_unable_release_licenses), getString(R.string.btn_ok));
                }
            }
        }).start();
    }

    /**
     * Resumes automation first. It then tries to reacquire a license for each non-local company
     * where the user has the minimum permissions. A 201 response stores the license; other codes
     * and exceptions are skipped, so partial success is possible, and activeWorkspaceCheck decides
     * what happens next.
     */
    private void wakeUpNow()
    {
        presentProgressDialog(getString(R.string.msg_acquiring_licenses));

        PlaybackAutomator.getInstance().resume();

        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Company> companies = Company.findAllByAccount(WorkspaceInfo.getCurrentUserId());
                for (Company company : companies) {
                    if (company.isLocal()) continue;
                    try {
                        if (WorkspaceInfo.currentUserHasMinimumRequiredPermssionsForCompany(company.getRid())) {
                            AnalyticsUtil.logLicenseAcquireAttempt(company.getRid());
                            Response<License> response = MetadataServerUtil.getAPI().acquireLicense(company.getRid()).execute();
                            if ((response == null) || (response.code() != 201)) {
                                AnalyticsUtil.logLicenseAcquireFailure(company.getRid());
                            }
                            else{
                                License license=response.body();
                                AnalyticsUtil.logLicenseAcquireSuccess(company.getRid(), license);
                                WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(), company.getRid(), license);
                            }
                        }
                    } catch (Exception e) {
                        // Ignore
                    }
                }
                dismissProgressDialogIf();
                activeWorkspaceCheck();
            }
        }).start();
    }

    /**
     * Clears the showcase flags. The wizard is shown again only when present is true.
     */
    private void performWizardReset(final boolean present)
    {
        PrefsManager.resetAll(this);
        if (present) presentWizard(200);
    }

    /**
     * Resets the logging level, logs out, deletes the local playbacks, the current company's
     * projects, every company and every account, and erases the user's workspace info and wizard
     * flags. It then restarts the startup sequence on the UI thread.
     */
    public void performAppReset()
    {
        presentProgressDialog(super.getString(R.string.msg_resetting));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Captured before the account rows are destroyed, then used for the logging level
                // and for eraseAllForUser at the end.
                final String accountRid = WorkspaceInfo.getCurrentUserId();

                // Reset the logging level
                PreferencesUtil.setLoggingLevel(accountRid, 2);

                adalUtil.logout();
                for (Playback playback : Playback.findAllPlaybacks(998)) {
                    playback.destroy();
                }

                // Only the current company's projects are destroyed here, while all companies and
                // all accounts are destroyed.
                for (Project project : Project.findAllByCompany(WorkspaceInfo.getCompanyId())) {
                    project.destroy();
                }

                for (Company company : Company.findAllCompanies()) {
                    company.destroy();
                }

                for (Account account : Account.findAllAccounts()) {
                    account.destroy();
                }

                WorkspaceInfo.eraseAllForUser(accountRid);
                // false resets the wizard flags without showing the wizard now. loginOnStartup
                // leads to afterStartupLogin, which presents it.
                performWizardReset(false);
                dismissProgressDialogIf();

                PlaybackActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Back on the UI thread, the account, the workspace and the login are set
                        // up again from scratch.
                        switchAccount();
                        onWorkspaceChanged();
                        loginOnStartup();
                    }
                });
            }
        }).start();
    }

    /**
     * Hands row creation to getPlaybackRowView so that rows can read the activity's fields.
     */
    private class PlaybackArrayAdapter extends ArrayAdapter<Playback>
    {
        public PlaybackArrayAdapter(Context context, ArrayList<Playback> list)
        {
            super(context, R.layout.layout_playback_row, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getPlaybackRowView(position, convertView, parent);
        }
    }

    private View getPlaybackRowView(int position, View convertView, ViewGroup parent) {
        // Returns null for a position past the end of the list rather than reading outside it.
        if (position >= playbacks.size()) {
            return null;
        }
        final View view;
        TextView tv;
        final Playback playback=playbacks.get(position);
        String tmp;
        // Reuses the recycled row when one is given. Every field below is set on each bind, so a
        // reused row keeps nothing from its previous playback.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.layout_playback_row, parent, false);
        }
        else{
            view = convertView;
        }
        // The result count is read on each bind; it drives the results text and hides the results
        // button at zero. The extra text shows the upgrade message when the format number is above
        // 1. Otherwise it is empty when the serial matches, or when both the model and "Android "
        // plus the release match; if neither holds, it names the recorded model and OS. Example:
        // same model, recorded on Android 9, device now on Android 10, different serial gives the
        // target-device text.
        int numResults = PlaybackLog.countAllByPlayback(playback.getRid());
        ((TextView) view.findViewById(R.id.textViewTitle)).setText(playback.getTestName());
        ((TextView) view.findViewById(R.id.textViewExtra)).setText(
                (playback.getFormatNumber() > 1) ? super.getString(R.string.msg_upgrade)
                : ((Build.SERIAL.equals(playback.getDeviceSerial())
                    || (Build.MODEL.equals(playback.getDeviceModel())
                            && (("Android " + Build.VERSION.RELEASE).equals(playback.getOsVersion()))
                        )
                    )
                    ? ""
                    : String.format(super.getString(R.string.msg_target_device), playback.getDeviceModel(),
                        playback.getOsVersion())
                )
        );
        tmp = PlaybackUtils.formatDateTime(playback.getCreatedAt());
        ((TextView) view.findViewById(R.id.textViewSubtitle)).setText(tmp);
        tmp = "v. " + playback.getVersion();
        tv = ((TextView) view.findViewById(R.id.textViewVersion));
        tv.setText(tmp);
        // Status 1 uses the normal color; any other status uses the modified color.
        tv.setTextColor(ContextCompat.getColor(PlaybackActivity.this,
                (playback.getStatus() == 1)
                        ? R.color.colorStatusNormal
                        : R.color.colorStatusModified
        ));

        // The server project name is made bold through Html.fromHtml. When the project name cannot
        // be found, the text is empty.
        String serverProjectName = ServerUtil.getProjectNameFromId(playback.getServerProject());
        String seproTxt = (serverProjectName != null)
                        ? ("<b>" + serverProjectName + "</b>")
                        : "";
        ((TextView) view.findViewById(R.id.textViewServerGroup)).setText(Html.fromHtml(seproTxt));

        // The singular format is used only for exactly one result; zero uses the plural format.
        String resultsInfo = (numResults == 1)
                ? String.format(super.getString(R.string.number_of_results_singular), numResults)
                : String.format(super.getString(R.string.number_of_results_plural), numResults);

        ((TextView) view.findViewById(R.id.textViewResults)).setText(resultsInfo);

        final ViewGroup actionBar = (ViewGroup) view.findViewById(R.id.button_row);
        // Only the selected row shows the button row. Listeners are bound again on every bind
        // because a reused view may now show a different playback.
        if (position != selectedPos) {
            actionBar.setVisibility(View.GONE);
        }
        else{
            actionBar.setVisibility(View.VISIBLE);

            actionBar.findViewById(R.id.btnRun).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Runs with 11 as the mode argument; btnRunTouched explains how it is
                    // forwarded.
                    btnRunTouched(playback.getRid(), 11, null);
                }
            });

            View button = actionBar.findViewById(R.id.btnResult);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    btnResultTouched(playback.getRid(), position);
                }
            });
            // The results button appears only when the playback has at least one log.
            button.setVisibility((numResults == 0) ? View.GONE : View.VISIBLE);

            actionBar.findViewById(R.id.btnEdit).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    btnEditTouched(playback.getRid(), null, null);
                }
            });
        }

        return view;
    }

    /**
     * Checks that the row still holds the same playback, because the list may have been re-sorted
     * or reloaded since the button was shown. It then logs in with the rid as the next action, and
     * afterLogin's fallback branch passes the rid to promptUpload.
     */
    public void btnUploadTouched(String playbackRid, int position) {
        Playback playback = (position < playbacks.size()) ? playbacks.get(position) : null;
        if ((playback == null) || (!playback.getRid().equals(playbackRid))) return;
        loginIfNecessary(playbackRid);
    }

    /**
     * Needs a current user and a current project. With result uploading enabled, a PreUploadDialog
     * opens and its dismissal comes back to onDialogDismissed under "upload"; otherwise the upload
     * dialog opens directly.
     */
    private void promptUpload(String rid) {
        String account=null;
        if((account=WorkspaceInfo.getCurrentUserId())==null){
            ToastUtil.longMessage(PlaybackActivity.this, "Not logged in");
            return;
        }
        Playback playback = Playback.findByRid(rid);
        if (WorkspaceInfo.getProject()!=null) {
            if (AppVersionUtil.isResultUploadingEnabled()) {
                PreUploadDialog dialog = new PreUploadDialog();
                dialog.setDelegate(PlaybackActivity.this);
                dialog.setPlayback(playback);
                dialog.show(super.getSupportFragmentManager(), "upload");
            }
            else{
                UploadScriptDialog.show(PlaybackActivity.this, playback, WorkspaceInfo.getCurrentUserId(), playback.getRid());
            }
        }
        else{
            // Without a project, the user is told to pick one on the server page first.
            final AlertDialog alertDialog = new AlertDialog.Builder(PlaybackActivity.this, R.style.MyAlertDialogStyle).create();
            alertDialog.setTitle("No Project Selected");
            alertDialog.setMessage("No project has been selected yet.  Go to the Script Server page and select a project first.");
            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            alertDialog.show();
        }
    }

    public void btnRenameTouched(int position) {
        Playback playback = (position < playbacks.size()) ? playbacks.get(position) : null;
        if (playback == null) return;

        // The dismissal comes back to onDialogDismissed with the tag "playback_properties",
        // carrying the name and rid.
        PlaybackPropertiesDialog pbPropertiesDialog = new PlaybackPropertiesDialog();
        pbPropertiesDialog.setDelegate(this);
        pbPropertiesDialog.setPbRid(playback.getRid());
        pbPropertiesDialog.setName(playback.getTestName());
        pbPropertiesDialog.show(super.getSupportFragmentManager(), "playback_properties");
    }

    public void btnCopyTouched(int position) {
        Playback playback = (position < playbacks.size()) ? playbacks.get(position) : null;
        if (playback == null) return;

        // The default name is the original name plus " Copy". The result comes back under
        // "copy_script" and leads to performCopy.
        CopyScriptDialog copyScriptDialog = new CopyScriptDialog();
        copyScriptDialog.setPlaybackRid(playback.getRid());
        copyScriptDialog.setScriptName(playback.getTestName() + " Copy");
        copyScriptDialog.setAccountRid(WorkspaceInfo.getCurrentUserId());
        copyScriptDialog.setProjectRid(WorkspaceInfo.getProjectId());
        copyScriptDialog.setDelegate(this);
        copyScriptDialog.show(super.getSupportFragmentManager(), "copy_script");
    }

    /**
     * Copies by round-tripping through a zip: pack the source into a temp file, unpack it as a new
     * playback in the destination project, rename it, and delete the temp file. The work runs on a
     * worker thread behind the progress dialog.
     */
    private void performCopy(final String sourceRid, final String destProjRid, final String destName)
    {
        presentProgressDialog(super.getString(R.string.msg_copying));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The temp zip is named after the source rid.
                String tmps = PlaybackStorage.getInstance().getTmpFile(sourceRid + ".zip");

                final Playback playback = Playback.findByRid(sourceRid);
                // The version is set to 0 on the loaded object before packing. No update() is
                // called on the source here.
                playback.setVersion(0);

                PlaybackUtils.packPlayback(playback, tmps);
                Playback copy = PlaybackUtils.unpackPlayback(tmps, true, false, destProjRid);

                if (copy != null) {
                    // Rename if a name was given.
                    if (!TextUtils.isEmpty(destName)) {
                        // The new name is applied only when one was given; otherwise the unpacked
                        // playback keeps its packed name.
                        copy.setTestName(destName);
                        copy.update();
                    }
                }

                // The temp zip is deleted whether or not the unpack produced a copy.
                new File(tmps).delete();
                dismissProgressDialogIf();

                // Refreshes only when the copy landed in the project being shown, and keeps the
                // selection.
                if (destProjRid.equals(WorkspaceInfo.getProjectId())) {
                    refreshPlaybackList(true);
                }
            }
        }).start();
    }

    /**
     * Returns a status code that onAutomation turns into messages: 0 started, 1 busy, 2 agent not
     * running, 3 no overlay permission. The second argument is forwarded as startPlayback's
     * runningMode; the logging level comes from the current user's preference.
     */
    private int btnRunTouched(String playbackRid, final int loggingLevel, String runningTag) {
        if (busy) return 1;

        // Passes whether this call runs on the UI thread to both checks. The rerun path in
        // onCreate calls it from a worker thread.
        boolean onMainThread=(Looper.myLooper() == Looper.getMainLooper());

        if (!isPlaybackAgentRunning(onMainThread)) {
            return 2;
        }

        if (!isOverlayPermissionGranted(onMainThread)) {
            return 3;
        } else {
            startPlayback(playbackRid, loggingLevel, PreferencesUtil.getLoggingLevel(WorkspaceInfo.getCurrentUserId()), runningTag);
        }
        return 0;
    }

    /**
     * Opens the editor for an existing playback. The optional extract values come from the replay
     * screen's result and are passed as "extract_act" and "node_". The editor's result is handled
     * under RC_PB_EDITOR.
     */
    private void btnEditTouched(String playbackRid, String extractAct, String extractNode) {
        if (busy) return;
        final Playback pb = Playback.findByRid(playbackRid);
        if (pb == null) {
            return;
        }
        Intent intent = new Intent(this, PlaybackEditorActivity.class);
        intent.putExtra("playback_rid", playbackRid);
        if (extractAct != null) intent.putExtra("extract_act", extractAct);
        if (extractNode != null) intent.putExtra("node_", extractNode);
        super.startActivityForResult(intent, RC_PB_EDITOR);
    }

    public void btnDeleteTouched(Playback playback)
    {
        if (busy) return;

        PlaybackDialog.show(PlaybackActivity.this, "delete_script_dialog", new PlaybackDialog.DeletePlaybackDialogInitializer(playback));
    }

    /**
     * Shows a progress dialog without a maximum.
     */
    private void presentProgressDialog(String caption) {
        presentProgressDialog(caption, 0);
    }

    /**
     * Dismisses any current dialog first, so progressDialog tracks at most one dialog.
     */
    private void presentProgressDialog(String caption, int maxProgress) {
        dismissProgressDialogIf();
        progressDialog = BusyIndicatorDialog.show(PlaybackActivity.this, caption, maxProgress);
    }

    /**
     * Does nothing once the field is null, so it can be called several times.
     */
    private void dismissProgressDialogIf() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * rids is a single playback rid when playbackOrLog is true; otherwise it is a comma-separated
     * list of log rids, as passed from the logs dialog. Deleting a playback clears the selection,
     * while deleting logs keeps it.
     */
    public void performDeletion(final String rids, final boolean playbackOrLog)
    {
        presentProgressDialog(super.getString(R.string.msg_deleting));
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (playbackOrLog) {
                    Playback playback = Playback.findByRid(rids);
                    if (playback != null) {
                        playback.destroy();
                    }
                } else {
                    // Rids that no longer resolve to a log are skipped.
                    String[] logIds = rids.split(",");
                    for (String rid : logIds) {
                        PlaybackLog pbLog = PlaybackLog.findByRid(rid);
                        if (pbLog != null) {
                            pbLog.destroy();
                        }
                    }
                }
                refreshPlaybackList(!playbackOrLog);
                dismissProgressDialogIf();
            }
        }).start();
    }

    /**
     * Posts to the UI thread so callers on worker threads can use it. Errors while showing or
     * dismissing the message are swallowed.
     */
    private void displaySnackBar(final String msg, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Snackbar mySnackbar = Snackbar.make(findViewById(R.id.coordinatorLayout), msg, duration);
                    mySnackbar.setAction("Dismiss",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        mySnackbar.dismiss();
                                    }
                                    catch(Exception ex){
                                        // ignore any errors when clicking the "dismiss" button
                                    }
                                }
                            }
                    );
                    mySnackbar.show();
                }
                catch(Exception ex){
                    // ignore any errors when attempting to display the message
                }
            }
        });
    }

    /**
     * Static, so it persists across activity instances. "Device Primed" is shown once and shown
     * again only after a failed or mismatched check has reset the flag.
     */
    private static boolean userHasBeenNotifiedThatDeviceIsPrimed=false;

    /**
     * Asks the minicap server for its version on a new thread, with a 3000 timeout argument. A
     * matching version shows "Device Primed" once. A different version, a bad response or an
     * exception shows an indefinite warning and clears the flag.
     */
    private void displayWarningIfMinicapServerNotRunning() {
        new Thread() {
            @Override
            public void run() {
                try {
                    final CommonResponse response = CommonServer.send(new GetMinicapServerVersionNumberCommand(), 3000, GetMinicapServerVersionNumberResponse.class, null);
                    if ((response instanceof GetMinicapServerVersionNumberResponse) && (response.getReturnCode() == 0)) {
                        GetMinicapServerVersionNumberResponse rsp = (GetMinicapServerVersionNumberResponse) response;
                        // REQUIRED_MINICAP_SERVER_VERSION comes from the base class; any other
                        // reported version asks for a reboot or priming.
                        if (rsp.getVersion() != REQUIRED_MINICAP_SERVER_VERSION) {
                            displaySnackBar("NEEDS REBOOT/PRIMING", Snackbar.LENGTH_INDEFINITE);
                            userHasBeenNotifiedThatDeviceIsPrimed = false;
                        } else if (!userHasBeenNotifiedThatDeviceIsPrimed) {
                            displaySnackBar("Device Primed", Snackbar.LENGTH_LONG);
                            userHasBeenNotifiedThatDeviceIsPrimed = true;
                        }
                    } else {
                        displaySnackBar("Device Not Primed", Snackbar.LENGTH_INDEFINITE);
                        userHasBeenNotifiedThatDeviceIsPrimed = false;
                    }
                }
                catch(Exception ex){
                    displaySnackBar("Error checking device priming", Snackbar.LENGTH_INDEFINITE);
                    userHasBeenNotifiedThatDeviceIsPrimed = false;
                }
            }
        }.start();
    }

    /**
     * Looks up the playback, marks busy, moves script content into temp files, registers the
     * receiver and starts PlaybackService with the serialized playback. An unknown rid returns
     * without setting busy.
     */
    private void startPlayback(String playbackRid, int runningMode, int loggingLevel, String tag) {
        final Playback pb = Playback.findByRid(playbackRid);
        if (pb == null) return;

        busy = true;

        // Write the script contents to temp files and pass the file paths instead.
        final ArrayList<Material> materials = pb.getMaterials();
        String filePath;
        int i = 0;
        // Files are named by a running index over scripts that have content: 0.replay, 1.replay
        // and so on. Non-script materials and scripts without content are left unchanged. Content
        // is set to null, so the dump below carries file paths instead of text.
        for (Material material : materials) {
            if (material.isScript()) {
                if (material.getContent() != null) {
                    filePath = PlaybackStorage.getInstance().getTmpFile(i + ".replay");
                    FileUtils.save2file(material.getContent(), filePath);
                    material.setFileExtra(filePath);
                    material.setContent(null);
                    i++;
                }
            }
        }

        // Registered before the service starts, so the stop broadcast cannot arrive before the
        // receiver exists. The receiver unregisters itself when it sees a final event.
        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackBroadcaseReceiver, new IntentFilter("filter_script_x"));

        final Intent intent = new Intent(this, PlaybackService.class);
        intent.putExtra("com.jalririx.scriptx.event", "com.jalririx.scriptx.event.playback");
        intent.putExtra("com.jalririx.scriptx.running.mode", runningMode);
        intent.putExtra("com.jalririx.scriptx.playback", PlaybackUtils.dumpPlayback(pb));
        intent.putExtra("com.jalririx.scriptx.logging.level", loggingLevel);
        if (tag != null) intent.putExtra("com.jalririx.scriptx.running.tag", tag);

        // pass the position and scale factor from the script context
        if (pb.getContext() != null) {
            // initializeScriptContext writes this context string; "pos" and "f" are read from it
            // here.
            final HashMap<String, String> params = pb.decodeContext(pb.getContext());
            intent.putExtra("com.jalririx.scriptx.ctr", params.get("pos"));
            intent.putExtra("com.jalririx.scriptx.screen.scale.factor", params.get("f"));
        }
        // From API 26 on, the service is started with startForegroundService; older versions use
        // startService.
        if (Build.VERSION.SDK_INT >= 26) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicking the selected row deselects it, and any other row becomes the selection.
        // sortPlaybacks redraws the rows either way.
        if (position >= 0) {
            if (selectedPos == position) {
                selectedPos = -1;
                sortPlaybacks();
            } else {
                selectedPos = position;
                sortPlaybacks();
            }
            // Only the last row is scrolled into view after it is selected; scroll errors are
            // ignored.
            if (selectedPos == (adapter.getCount() - 1)) {
                try {
                    listViewPlaybacks.smoothScrollToPosition(selectedPos);
                }
                catch(Exception ex){
                    // ignore errors while scrolling through the list
                }
            }

            // Showcase 101 is anchored to the clicked row's child index.
            ShowcaseHelper sh = new ShowcaseHelper(this, 101);
            sh.setChildIdx(position);
            sh.show();
        }
    }

    /**
     * Opens the logs dialog only when the row still matches a playback that has results. The
     * dialog answers under "logs".
     */
    private void btnResultTouched(final String playbackRid, final int position) {
        Playback pb = (position >= 0 && position < playbacks.size()) ? playbacks.get(position) : null;
        if (pb == null) {
            return;
        }
        ArrayList<PlaybackLog> logs = PlaybackLog.findAllByPlayback(pb.getRid());
        if (logs.isEmpty()) {
            return;
        }
        PlaybackLogDialog dialog = new PlaybackLogDialog();
        dialog.setDelegate(PlaybackActivity.this);
        dialog.setPlayback(pb);
        dialog.show(PlaybackActivity.this.getSupportFragmentManager(), "logs");
    }

    private void replayOutput(final PlaybackLog plog)
    {
        if (plog == null) return;

        // The access time is updated before the replay screen opens.
        plog.updateAccessTime(PlaybackUtils.getCurrentTime());

        final Intent intent = new Intent(this, PlaybackReplayActivity.class);
        intent.putExtra("playback_log", plog);
        super.startActivityForResult(intent, RC_REVIEW_RESULT);
    }

    /**
     * Applies the same checks as btnRunTouched, with UI-thread feedback allowed. On success, the
     * StartRecordDialog result arrives under "start_record".
     */
    public void btnRecordTouched(View view) {
        if (busy) return;

        if (!isPlaybackAgentRunning(true)) {
            return;
        }

        if (!isOverlayPermissionGranted(true)) {
            return;
        }

        StartRecordDialog srDialog = new StartRecordDialog();
        srDialog.setAccountRid(WorkspaceInfo.getCurrentUserId());
        srDialog.setProjectRid(WorkspaceInfo.getProjectId());
        srDialog.setDelegate(this);
        srDialog.show(super.getSupportFragmentManager(), "start_record");
    }

    @Override
    public void onBackPressed() {
        // While a run or recording is in progress, back is ignored. Otherwise the task moves to
        // the back instead of the activity finishing.
        if (busy) return;
        moveTaskToBack(true);
    }

    /**
     * Central handler for every dialog that uses this activity as its delegate. "_result_" 0 means
     * cancelled and "_tag_" names the dialog. The branches below act on the values -1 and 1.
     */
    @Override
    public void onDialogDismissed(Intent intent) {
        int btnId = intent.getIntExtra("_result_", 0);
        if (btnId == 0) return; // if the user cancelled then return immediately

        String tag = intent.getStringExtra("_tag_");
        if ("start_record".equalsIgnoreCase(tag)) {
            String projRid = intent.getStringExtra("projectRid");

            String scriptName = intent.getStringExtra("scriptName");
            // A missing or empty name becomes "Untitled".
            if ((scriptName == null) || (scriptName.length() <= 0)) {
                scriptName = "Untitled";
            }
            // Creates a new playback with a random rid, the device details and format 1. It is
            // inserted before the branch, so both the record path and the empty-script path work
            // on a stored row.
            Playback playback = new Playback();
            playback.setRid(UUID.randomUUID().toString());
            playback.setTestName(scriptName);
            playback.setDeviceCode("SOME_DEVICE_CODE");
            playback.setDeviceModel(Build.MODEL);
            playback.setDeviceSerial(PlaybackUtils.getDeviceId(PlaybackActivity.this));
            playback.setOsVersion("Android " + Build.VERSION.RELEASE);
            playback.setCreatedAt(PlaybackUtils.getCurrentTime());
            playback.setModifiedAt(playback.getCreatedAt());
            playback.setFormatNumber(1);
            playback.incBuildNumber();

            playback.setServerProject(projRid);

            // The first context has no position and uses the default scale; recorderStopped
            // overwrites it after a recording.
            initializeScriptContext(playback, null, 0);

            PlaybackStorage.getInstance().initPlayback(playback);
            playback.insert();

            // -1 starts recording at once. 1 adds a single material of type 100 named after the
            // script and opens it in the editor.
            if (btnId == -1) {
                startRecording(playback);
            } else if (btnId == 1) {
                Material script = new Material();
                script.setPlayback(playback);
                script.setMaterialType(100);
                script.setName(playback.getTestName());
                script.insert();
                refreshPlaybackList(false);

                btnEditTouched(playback.getRid(), null, null);
            }
        } else if ("copy_script".equalsIgnoreCase(tag)) {
            String sourceRid = intent.getStringExtra("playbackRid");
            String destProjRid = intent.getStringExtra("projectRid");
            String newName = intent.getStringExtra("scriptName");
            performCopy(sourceRid, destProjRid, newName);
        } else if ("upload".equalsIgnoreCase(tag)) {
                String rid = intent.getStringExtra("pb_rid");
                // "selections" holds rids joined by "@". Only the playback named by "pb_rid" is
                // uploaded, and only if it is in the selection and in the current list.
                String[] selections = intent.getStringExtra("selections").split("@");
                PlaybackStorage.getInstance().getTmpFolder();
                Project proj = WorkspaceInfo.getProject();
                for (String id : selections) {
                    if (id.equals(rid)) {
                        Playback playback=null;
                        for(Playback pb:playbacks){
                            if(rid.equals(pb.getRid())){
                                playback=pb;
                                break;
                            }
                        }
                        if(playback!=null){
                            AzureBlobUtil.uploadPlaybackFileToServer(PlaybackActivity.this, WorkspaceInfo.getCurrentUserId(), proj.getCompanyRid(), proj.getRid(), playback);
                        }
                    }
                }
        } else if ("logs".equalsIgnoreCase(tag)) {
            String rids = intent.getStringExtra("rids");
            if (btnId == -1) {
                // -1 replays a single log; 1 deletes the comma-separated list of logs.
                replayOutput(PlaybackLog.findByRid(rids));
            } else if (btnId == 1) {
                performDeletion(rids, false);
            }
        } else if ("playback_properties".equalsIgnoreCase(tag)) {

            String name = intent.getStringExtra("name");
            String pbRid = intent.getStringExtra("pbrid");
            Playback playback = (pbRid != null) ? Playback.findByRid(pbRid) : null;
            if (playback != null) {
                // Renaming also updates the modified time, and the list is reloaded with the
                // selection kept.
                playback.setTestName(name);
                playback.setModifiedAt(PlaybackUtils.getCurrentTime());
                playback.update();
                refreshPlaybackList(true);
            }
        }
    }

    /**
     * Marks busy, remembers the playback and starts PlaybackService in record mode. The stop comes
     * back through the receiver as "record.stopped".
     */
    private void startRecording(Playback playback)
    {
        busy = true;
        recording = playback;

        LocalBroadcastManager.getInstance(this).registerReceiver(mPlaybackBroadcaseReceiver, new IntentFilter("filter_script_x"));

        Intent intent = new Intent(this, PlaybackService.class);
        intent.putExtra("com.jalririx.scriptx.event", "com.jalririx.scriptx.event.record");
        intent.putExtra("com.jalririx.scriptx.playback", PlaybackUtils.dumpPlayback(playback));
        startService(intent);
    }

    /**
     * Builds the "pos=...;w=...;h=...;o=...;f=..." string that is stored on the playback and
     * decoded by startPlayback. Width and height are swapped when needed so that w is the longer
     * side, and f defaults to 1280 / w. Example: a 1080 x 2340 screen gives w=2340, h=1080 and f
     * of about 0.547.
     */
    private void initializeScriptContext(Playback playback, String p, double f) {
        final Display display = super.getWindowManager().getDefaultDisplay();
        final Point screenSize = new Point();
        display.getRealSize(screenSize);
        int w = screenSize.x;
        int h = screenSize.y;
        if (w < h) {
            int iv = w;
            w = h;
            h = iv;
        }
        if (f <= 0) f = 1280d / w;
        final String ctx = "pos=" + ((p == null) ? "" : p) + ";" + "w=" + w + ";" + "h=" + h + ";" + "o=" + super.getResources().getConfiguration().orientation + ";" + "f=" + f;
        playback.setContext(ctx);
    }

    /**
     * Brings the activity back. For error 200 it stores the recording: the total duration of the
     * script materials, an updated context, a head material of type 100, then each material linked
     * from the previous one by a Flow with condition 0. Any other error destroys the recording;
     * 302 does so without a toast.
     */
    private void recorderStopped(int error, ArrayList<Material> materials, String p, double f)
    {
        bringToFront(false);

        if (recording == null) return;

        if (error == 200) {
            if ((materials == null) || materials.isEmpty()) return;

            int duration = 0;
            for (Material script : materials) {
                if (script.isScript()) {
                    duration += script.getDuration();
                }
            }
            recording.setDuration(duration);
            initializeScriptContext(recording, p, f);
            recording.update();

            Material prev;

            prev = new Material();
            prev.setPlayback(recording);
            prev.setMaterialType(100);
            prev.setName(recording.getTestName());
            prev.insert();

            // Example: materials [s1, img, s2] produce the flows head→s1, s1→img and img→s2.
            // Script content is loaded from the file path in getExtra before the insert.
            for (Material script : materials) {
                script.setPlayback(recording);
                if (script.isScript()) {
                    script.setContent(FileUtils.loadFile(script.getExtra()));
                }
                script.insert();

                Flow pair = new Flow();
                pair.setFromMaterialRid(prev.getRid());
                pair.setToMaterialRid(script.getRid());
                pair.setCondition(0);
                pair.insert();

                prev = script;
            }
            // Switches to the recording's project so the new script appears in the list.
            switchWorkspaceProjectTo(recording.getServerProject());
            refreshPlaybackList(false);
        } else {
            recording.destroy();
            recording = null;
            if (error != 302) {
                toast(getString(R.string.msg_record_failed));
            }
        }
    }

    /**
     * Does nothing when the project is already current. Otherwise it sets the company from the
     * project, then the project itself, and refreshes the spinner on the UI thread.
     */
    private void switchWorkspaceProjectTo(String projectId) {
        if (projectId.equals(WorkspaceInfo.getProjectId())) {
            // nothing to change
            return;
        }

        final Project project = Project.findByRid(projectId);
        WorkspaceInfo.setCompanyId(project.getCompanyRid());
        WorkspaceInfo.setProjectId(projectId);

        PlaybackActivity.super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshProjectList();
            }
        });
    }

    /**
     * Uses the logged-in account's rid, or null when there is no login info. A database switch
     * triggers a sanity check of the playbacks, and storage follows the same account.
     */
    private void switchAccount(){
        String accountRid = null;
        final LoginInformation loginInfo = ServerUtil.getLoginInfo();
        if (loginInfo != null) {
            accountRid = loginInfo.getAccountRid();
        }
        if (Dao.switchDb(accountRid)) {
            Playback.performSanityCheck();
        }

        PlaybackStorage.getInstance().switchAccount(accountRid, false);
    }

    /**
     * Receives PlaybackService events. done marks a final event: every record stop, and any play
     * stop with a result of zero or more. Only then is busy cleared, the service stopped and the
     * receiver unregistered.
     */
    private BroadcastReceiver mPlaybackBroadcaseReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean done = false;
            final String event = intent.getStringExtra("com.jalririx.scriptx.event");
            if (event.equalsIgnoreCase("com.jalririx.scriptx.event.record.stopped")) {
                done = true;
                final int error = intent.getIntExtra("com.jalririx.scriptx.result", -1);
                final ArrayList<Material> materials = (ArrayList<Material>) intent.getSerializableExtra("com.jalririx.scriptx.materials");
                final String p = intent.getStringExtra("com.jalririx.scriptx.ctr");
                // The scale factor defaults to 1 when the extra is missing.
                final double f = intent.getDoubleExtra("com.jalririx.scriptx.screen.scale.factor", 1);
                recorderStopped(error, materials, p, f);
            } else if (event.equalsIgnoreCase("com.jalririx.scriptx.event.play.stopped")) {
                // A missing result defaults to -1, which counts as not done.
                final int resultCode = intent.getIntExtra("com.jalririx.scriptx.result", -1);
                final int duration = intent.getIntExtra("com.jalririx.scriptx.log.duration", -1);
                final String playbackRid = intent.getStringExtra("com.jalririx.scriptx.playback");
                final String message = intent.getStringExtra("com.jalririx.scriptx.extra2");
                final String runningTag = intent.getStringExtra("com.jalririx.scriptx.running.tag");
                // a negative result means the playback is still finishing up
                done = (resultCode >= 0);

                playbackStopped(resultCode, message, duration, playbackRid, runningTag);
            } else if (event.equalsIgnoreCase("com.jalririx.scriptx.event.start.encoding")) {
                onStartVideoEncoding();
            } else if (event.equalsIgnoreCase("com.jalririx.scriptx.event.progress")) {
                final int progress = intent.getIntExtra("com.jalririx.scriptx.extra", 0);
                onVideoEncodingProgress(progress);
            } else if (event.equalsIgnoreCase("com.jalririx.scriptx.event.sync")) {
                // On sync, the activity comes to the front and then answers the service; see
                // bringToFront.
                bringToFront(true);
            } else if (event.equalsIgnoreCase("com.jalririx.scriptx.wakeup")) {
                // The result of TurnScreenOnActivity moves the task to the back again in
                // onActivityResult.
                Intent i = new Intent(PlaybackActivity.this, TurnScreenOnActivity.class);
                startActivityForResult(i, RC_WAKE_UP);
            }

            if (done) {
                busy = false;

                Intent it = new Intent(PlaybackActivity.this, PlaybackService.class);
                stopService(it);
                LocalBroadcastManager.getInstance(PlaybackActivity.this).unregisterReceiver(mPlaybackBroadcaseReceiver);
            }
        }
    };

    /**
     * First copies the spinner's project into WorkspaceInfo. Then, on the UI thread, it reloads
     * the playbacks of the current project, re-sorts them (which notifies the adapter) and clears
     * the selection unless asked to keep it.
     */
    private void refreshPlaybackList(final boolean keepSelection)
    {
        final Object selectedItem=spinnerProject.getSelectedItem();
        if(selectedItem instanceof Project){
            final Project proj = (Project) selectedItem;
            if (!proj.getRid().equals(WorkspaceInfo.getProjectId())) {
                WorkspaceInfo.setProjectId(proj.getRid());
            }
        }

        PlaybackActivity.super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                playbacks.clear();
                final ArrayList<Playback> allPlaybacks = Playback.findAllPlaybacks(999, WorkspaceInfo.getProjectId());
                playbacks.addAll(allPlaybacks);
                sortPlaybacks();
                if (!keepSelection) {
                    selectedPos = -1;
                }
            }
        });
    }

    /**
     * A final result (zero or more) shows a message, except 303, which schedules a reboot. 303
     * skips the dismiss and refresh so that its countdown dialog stays open. When the run had a
     * tag, the automator receives the result code as text. Negative results are interim; a
     * duration above 600000 shows the merging dialog.
     */
    private void playbackStopped(int resultCode, String message, int duration, String pbRid, final String runningTag) {
        if (resultCode >= 0) {
            switch (resultCode) {
                case 304:
                    if (message != null) {
                        toast(message);
                    }
                    break;
                case 303:
                    // reboot
                    prepare2Reboot(pbRid);
                    break;
                default:
                    toast(String.format(getString(R.string.msg_test_result), PlaybackCtx.getInstance().getFullResultCodeMsg(resultCode)));
                    break;
            }
            if (resultCode != 303) {
                dismissProgressDialogIf();
                refreshPlaybackList(true);
            }
            if (runningTag != null) {
                PlaybackAutomator.getInstance().actionCompleted(runningTag, 0, ""+resultCode);
            }
        } else {
            if (duration > 600000) { // more than 10 minutes to merge results?
                presentProgressDialog(super.getString(R.string.msg_merging_results));
            }
        }
    }

    /**
     * Shows a progress dialog with a maximum of 10000 and counts down 10 seconds in 1-second
     * ticks. Progress is the elapsed time: 7000 ms left gives 3000. At the end, the rerun rid goes
     * into preferences for onCreate to find, and the service is told to reboot. Cancelling the
     * dialog cancels the timer, so nothing is stored.
     */
    private void prepare2Reboot(final String reRunPbRid) {
        final CountDownTimer timer = new CountDownTimer(10000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                if (progressDialog != null) {
                    progressDialog.setProgress(10000 - (int)millisUntilFinished);
                }
            }

            @Override
            public void onFinish() {
                if (progressDialog != null) {
                    progressDialog.setProgress(10000);
                }

                if (reRunPbRid != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlaybackActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString(PrefSettings.KEY_PLAYBACK_RERUN, reRunPbRid);
                    editor.commit();
                }

                final Intent intent = new Intent(PlaybackActivity.this, PlaybackService.class);
                intent.putExtra("com.jalririx.scriptx.event", "com.jalririx.scriptx.event.reboot");
                startService(intent);
            }
        };

        // The dialog exists before the timer starts, so the ticks have a dialog to update.
        presentProgressDialog(super.getString(R.string.msg_reboot), 10000);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                timer.cancel();
            }
        });

        timer.start();
    }

    private void onStartVideoEncoding() {
        // Encoding progress is shown against a maximum of 100.
        presentProgressDialog(super.getString(R.string.msg_encoding_video), 100);
    }

    private void onVideoEncodingProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    /**
     * Reorders the existing activity to the front through the application context, which requires
     * FLAG_ACTIVITY_NEW_TASK. With sync set, a worker waits until the fragment manager's state is
     * no longer saved (up to about 41 checks of 100 ms), waits 100 ms more, then sends the sync
     * event to the service.
     */
    private void bringToFront(boolean sync) {
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(super.getPackageName(), PlaybackActivity.this.getClass().getName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PlaybackApplication.getInstance().startActivity(intent);


        if (sync) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int cnt = 0;
                    while (PlaybackActivity.this.getSupportFragmentManager().isStateSaved()) {
                        if (cnt++ > 40) break;
                        SystemClock.sleep(100);
                    }
                    SystemClock.sleep(100);
                    final Intent intent = new Intent(PlaybackActivity.this, PlaybackService.class);
                    intent.putExtra("com.jalririx.scriptx.event", "com.jalririx.scriptx.event.sync");
                    PlaybackActivity.this.startService(intent);
                }
            }).start();
        }
    }

    private void toast(CharSequence text) {
        ToastUtil.longMessage(this, text.toString());
    }

    /**
     * Maps an adapter position to a visible child view and returns null when it is off screen.
     * Example: first visible position 5 with 4 children covers 5 to 8, so position 7 is child 2.
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return null;
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    /**
     * Editor: reload with the selection kept, then run the script it names. Replay: open the
     * editor with the extraction details. Server: refresh projects on OK and always refresh
     * scripts. Wake-up: back to the background. Sleep: wake up and reacquire licenses. 1001:
     * forward to adalUtil.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case RC_PB_EDITOR: {
                refreshPlaybackList(true);
                if ((resultCode == RESULT_OK) && (data != null)
                        && data.hasExtra("run_script_rid")) {
                    String pbRid = data.getStringExtra("run_script_rid");
                    // The running mode defaults to 11 when missing, the same value the run button
                    // uses.
                    int runningMode = data.getIntExtra("com.jalririx.scriptx.running.mode", 11);
                    btnRunTouched(pbRid, runningMode, null);
                }
                break;
            }
            case RC_REVIEW_RESULT: {
                if ((resultCode == RESULT_OK) && (data != null)) {
                    String pbRid = data.getStringExtra("playback_rid");
                    String extractAct=data.getStringExtra("extract_act");
                    String extractNode =data.getStringExtra("node_");
                    if (!TextUtils.isEmpty(pbRid)) {
                        btnEditTouched(pbRid, extractAct, extractNode);
                    }
                }
                break;
            }
            case SERVER_ACTIVITY_REQUEST: {
                if (resultCode == RESULT_OK) {
                    refreshProjectList();
                }
                refreshPlaybackList(true);
                break;
            }
            case RC_WAKE_UP: {
                moveTaskToBack(true);
                break;
            }
            case RC_SLEEP_MODE:{
                wakeUpNow();
                break;
            }
            case 1001:{
                adalUtil.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();


        if (id == R.id.nav_about) {
            // Dev or debug builds copy the active database to a fixed external path before the
            // about dialog opens; copy errors are ignored.
            if (AppVersionUtil.usingDevOrDebugBuild()) {
                Context context = PlaybackApplication.getInstance().getApplicationContext();
                File source = context.getDatabasePath(Dao.getActiveDbName());
                File target = new File("/sdcard/Android/data/com.jalririx.playback/files/playback.db");
                try {
                    org.apache.commons.io.FileUtils.copyFile(source, target);
                } catch (IOException e) {
                    // ignore
                }
            }
            new AboutDialog().show(super.getSupportFragmentManager(), "about_dlg");
        } else if (id==R.id.nav_account){
            // Without a login, the account item starts one. With a login, it opens the logout
            // dialog, whose logout button is disabled while server tasks are running.
            if(!ServerUtil.isUserLoggedIn()) {
                loginIfNecessary(null);
            }
            else{
                LoginInformation loginInformation=ServerUtil.getLoginInfo();

                LogoutDialog logoutDialog = new LogoutDialog();
                logoutDialog.setEmail(loginInformation.getDisplayableId());
                logoutDialog.setLastLogin(loginInformation.getLastLogin());
                logoutDialog.setEnableLogout(!ServerUtil.anyOngoingTasks());
                logoutDialog.setDelegate(this);
                logoutDialog.show(super.getSupportFragmentManager(), "logout_dlg");
            }
        }
        else if(id==R.id.nav_logging_level){
            showLoggingLevelDialog();
        }
        else if(id==R.id.nav_reset_app){
            PlaybackDialog.newInstance(new PlaybackDialog.ResetAppDialogInitializer())
                .show(getSupportFragmentManager(), "reset_app_dialog");
        } else if (id == R.id.nav_reset_wizard) {
            performWizardReset(true);
        } else if (id == R.id.nav_sleep) {
            // Sleep goes through a login first; afterLogin then calls gotoSleep.
            loginIfNecessary("gotoSleep");
        } else if (id >= USER_DEFINED_MENU_ITEM_ID) {
            final ArrayList<Company> workspaces = Company.findAllByAccount(WorkspaceInfo.getCurrentUserId());
            // Maps the dynamic item back to a company by index, relying on the same order that was
            // used when the menu was built.
            WorkspaceInfo.setCompanyId(workspaces.get(id-USER_DEFINED_MENU_ITEM_ID).getRid());
            onWorkspaceChanged();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Every selection closes the drawer and is reported as handled.
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_playback_actionbar, menu);
        // The spinner's selection is synced again once the action bar menu exists.
        updateSortMenu();
        return true;
    }

    private void updateSortMenu(){
        SortType sortType=getPlaybackSortOrder();
        Spinner spinner = (Spinner) findViewById(R.id.sort_spinner);
        spinner.setSelection(sortType.ordinal());
    }

    /**
     * Enables or shows the project and bulk script actions based on the current company and
     * permission ids. Delete needs the all-zero company and a project other than the all-zero
     * project. Create works in the all-zero company or with one permission. Update-all visibility
     * needs another permission, and upload-all needs two. showItemActions checks the same pair for
     * copying.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result=super.onPrepareOptionsMenu(menu);
        if(result) {
            final MenuItem deleteProjectItem = menu.findItem(R.id.miDeleteProject);
            final MenuItem createProjectItem = menu.findItem(R.id.miCreateNewProject);
            final MenuItem updateAllScriptsToLatestRevisionItem = menu.findItem(R.id.miUpdateAllScriptsToLatestRevision);
            final MenuItem uploadAllScriptsToCloudItem = menu.findItem(R.id.miUploadAllScriptsToCloud);

            final String activeProjectId = WorkspaceInfo.getProjectId();

            boolean workspaceIsLocalWorkspace = "00000000-0000-0000-0000-000000000000".equals(WorkspaceInfo.getCompanyId());
            deleteProjectItem.setEnabled(workspaceIsLocalWorkspace && (WorkspaceInfo.getProjectId() != null) && (!WorkspaceInfo.getProjectId().equals("00000000-0000-0000-0000-000000000000")));
            createProjectItem.setEnabled(workspaceIsLocalWorkspace || (!workspaceIsLocalWorkspace && WorkspaceInfo.currentUserHasPermssion(WorkspaceInfo.getCompanyId(), "653b20ad-48b7-4c56-a955-bea346b1823b")));

            updateAllScriptsToLatestRevisionItem.setVisible(!workspaceIsLocalWorkspace && WorkspaceInfo.currentUserHasPermssion(WorkspaceInfo.getCompanyId(), "f97914e1-ed3d-404b-90fe-12744f42fdd1"));
            uploadAllScriptsToCloudItem.setEnabled(!workspaceIsLocalWorkspace && WorkspaceInfo.currentUserHasPermssion(WorkspaceInfo.getCompanyId(), "193cc10d-da10-4668-8d9a-ab1ab267373a") && WorkspaceInfo.currentUserHasPermssion(WorkspaceInfo.getCompanyId(), "ee8f6cd5-5e31-4fb9-99e4-a4e8a6f29df2"));
        }
        return result;
    }

    /**
     * Lists the scripts of the current project and checks each one's server version on a worker
     * while the busy overlay is shown. The projectRid argument is used only for the server calls.
     */
    public void updateAllScripts(final String accountRid, final String companyRid, final String projectRid){
        final ArrayList<Playback> playbacks = Playback.findAllPlaybacks(999, Project.findByRid(WorkspaceInfo.getProjectId()).getRid());
        if(playbacks.size()==0){
            ToastUtil.longMessage(PlaybackActivity.this, "No Scripts in Project");
            return;
        }
        final View busyIndicator = findViewById(R.id.busy_overlay);
        busyIndicator.setVisibility(View.VISIBLE);
        Thread t = new Thread() {
            @Override
            public void run() {
                final ArrayList<AzureFile> updatableModifiedFiles = new ArrayList<AzureFile>();
                try {
                    for (Playback pb : playbacks) {
                        final String pbRid = pb.getRid();
                        final long currentlyDownloadedVersion = pb.getVersion();
                        if (currentlyDownloadedVersion == 0) {
                            // skip scripts without a server version
                            continue;
                        }
                        try {
                            // The license token for the company is sent with each metadata
                            // request.
                            Response<AzureFile> response = MetadataServerUtil.getAPI().getScriptMetadata(WorkspaceInfo.getLicenseToken(companyRid), companyRid, projectRid, pbRid).execute();
                            if (response.code() == 404) {
                                // we can safely ignore 404 messages (script does not exist on server)
                            } else if (response.code() == 200) {
                                final AzureFile azureScriptMetadata = response.body();
                                final long latestVersion = azureScriptMetadata.getMetadata().getScriptVersion();
                                // Equal or older server versions are left alone. Scripts with
                                // local changes are only collected for the overwrite dialog and
                                // are never downloaded directly here.
                                if (latestVersion > currentlyDownloadedVersion) {
                                    final boolean scriptIsModified = pb.getStatus() == Playback.STATUS_MODIFIED;
                                    if (!scriptIsModified) {
                                        // automatically download the script if it is not modified locally
                                        AzureBlobUtil.downloadPlaybackFile(PlaybackActivity.this, azureScriptMetadata, companyRid, projectRid, new ServerUtil.BasicOnActionDoneIntf(PlaybackActivity.this) {
                                            @Override
                                            public void onSuccess(ResponseBase responseBase) {
                                                ToastUtil.longMessage(PlaybackActivity.this, "Download finished:");
                                            }
                                        }, null);
                                    } else {
                                        // add to list so that the user may choose to overwrite all selected scripts
                                        updatableModifiedFiles.add(azureScriptMetadata);
                                    }
                                }
                            } else {
                                ToastUtil.longMessage(PlaybackActivity.this, "Error checking for update");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                finally {
                    // Runs even when the loop throws, so the overlay is always hidden. A dialog
                    // already open under the same tag is removed first, so only one copy shows.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                busyIndicator.setVisibility(View.GONE);
                                if (updatableModifiedFiles.size() > 0) {
                                    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                                    final Fragment alreadyCreatedDialog = getSupportFragmentManager().findFragmentByTag("select_modified_scripts_to_overwrite");
                                    if (alreadyCreatedDialog != null) {
                                        fragmentTransaction.remove(alreadyCreatedDialog);
                                    }
                                    fragmentTransaction.addToBackStack(null);
                                    OverwriteModifiedScriptsDialog overwriteModifiedScriptsDialog=OverwriteModifiedScriptsDialog.newInstance(accountRid, companyRid, projectRid, updatableModifiedFiles);
                                    overwriteModifiedScriptsDialog.show(fragmentTransaction, "select_modified_scripts_to_overwrite");
                                }
                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Uploads every script that has no server copy or whose server version is not newer. Scripts
     * with a higher server version are collected for WouldOverwriteNewerScriptsDialog. Example:
     * local version 3 and server version 5 means the script is collected; server version 3 means
     * it is uploaded.
     */
    public void uploadAllScripts(final String accountRid, final String companyRid, final String projectRid){
        final ArrayList<Playback> playbacks = Playback.findAllPlaybacks(999, Project.findByRid(projectRid).getRid());
        if(playbacks.size()==0){
            ToastUtil.longMessage(PlaybackActivity.this, "No Scripts in Project");
            return;
        }
        final View busyIndicator = findViewById(R.id.busy_overlay);
        busyIndicator.setVisibility(View.VISIBLE);
        Thread t = new Thread() {
            @Override
            public void run() {
                final ArrayList<AzureFile> scriptsWhichHaveHigherVersionNumberOnServer = new ArrayList<AzureFile>();
                try {
                    for (Playback pb : playbacks) {
                        final String pbRid = pb.getRid();
                        final long currentlyDownloadedVersion = pb.getVersion();
                        try {
                            if (currentlyDownloadedVersion == 0) {
                                // no server version yet, so just upload it
                                AzureBlobUtil.uploadPlaybackFileToServer(PlaybackActivity.this, WorkspaceInfo.getCurrentUserId(), companyRid, projectRid, pb);
                                continue;
                            }

                            Response<AzureFile> response = MetadataServerUtil.getAPI().getScriptMetadata(WorkspaceInfo.getLicenseToken(companyRid), companyRid, projectRid, pbRid).execute();
                            if (response.code() == 404) {
                                // the script does not exist on the server, so there is nothing to overwrite
                                AzureBlobUtil.uploadPlaybackFileToServer(PlaybackActivity.this, WorkspaceInfo.getCurrentUserId(), companyRid, projectRid, pb);
                            } else if (response.code() == 200) {
                                final AzureFile azureScriptMetadata = response.body();
                                final long latestVersionOnServer = azureScriptMetadata.getMetadata().getScriptVersion();
                                if (latestVersionOnServer > currentlyDownloadedVersion) {
                                    scriptsWhichHaveHigherVersionNumberOnServer.add(azureScriptMetadata);
                                } else {
                                    AzureBlobUtil.uploadPlaybackFileToServer(PlaybackActivity.this, WorkspaceInfo.getCurrentUserId(), companyRid, projectRid, pb);
                                }
                            } else {
                                ToastUtil.longMessage(PlaybackActivity.this, "Error checking for update");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                finally {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                busyIndicator.setVisibility(View.GONE);
                                if (scriptsWhichHaveHigherVersionNumberOnServer.size() > 0) {
                                    WouldOverwriteNewerScriptsDialog.show(PlaybackActivity.this, accountRid, companyRid, projectRid, scriptsWhichHaveHigherVersionNumberOnServer);
                                }

                            }
                            catch(Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            }
        };
        t.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.miCloud:
                // Opening the server page always goes through a login; afterLogin's "server"
                // branch follows.
                loginIfNecessary("server");
                return true;
            case R.id.miCreateNewScript:
            case R.id.miRecord:
                btnRecordTouched(null);
                return true;
            case R.id.miCreateNewProject: {
                // In the all-zero company, the dialog opens without a login. Otherwise the login's
                // next action "create_project" opens it.
                if(WorkspaceInfo.getCompanyId().equals("00000000-0000-0000-0000-000000000000")) {
                    final CreateProjectDialog dialog = new CreateProjectDialog();
                    dialog.show(PlaybackActivity.this.getSupportFragmentManager(), "create_project_dlg");
                }
                else{
                    loginIfNecessary("create_project");
                }
                return true;
            }
            case R.id.miUpdateAllScriptsToLatestRevision: {
                if (WorkspaceInfo.getCurrentUserId() == null) {
                    ToastUtil.shortMessage(PlaybackActivity.this, "Not Logged In");
                } else {
                    final Project project = Project.findByRid(WorkspaceInfo.getProjectId());
                    // Updating needs a current project that is not local.
                    if((project==null)||(project.isLocal())){
                        ToastUtil.longMessage(PlaybackActivity.this, "Select a server project first");
                    }
                    else {
                        loginIfNecessary("update_all_scripts");
                    }
                }
                return true;
            }
            case R.id.miUploadAllScriptsToCloud: {
                if (WorkspaceInfo.getCurrentUserId() == null) {
                    ToastUtil.shortMessage(PlaybackActivity.this, "Not Logged In");
                } else {
                    final Project project = Project.findByRid(WorkspaceInfo.getProjectId());
                    if((project!=null)&&(!project.isLocal())) {
                        // Encodes the ids into the next-action string; afterLogin splits it on
                        // "/". Nothing happens when the current project is missing or local.
                        loginIfNecessary("upload_all_scripts"+"/"+WorkspaceInfo.getCurrentUserId()+"/"+WorkspaceInfo.getCompanyId()+"/"+project.getRid());
                    }
                }
                return true;
            }
            case R.id.miDeleteProject: {
                final Project project=Project.findByRid(WorkspaceInfo.getProjectId());
                if(project!=null) {
                    // The all-zero project is refused with a toast and the event passes to the
                    // base class.
                    if (project.getRid().equals("00000000-0000-0000-0000-000000000000")) {
                        ToastUtil.shortMessage(PlaybackActivity.this, "The \"" + project.getName() + "\" project can not be deleted");
                        return super.onOptionsItemSelected(item);
                    } else {
                        DeleteProjectDialog dialog = new DeleteProjectDialog();
                        dialog.show(PlaybackActivity.this.getSupportFragmentManager(), "delete_project_dlg");
                    }
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void showLoggingLevelDialog() {
        final PlaybackDialog.ChangeLoggingLevelsDialogInitializer initializer = new PlaybackDialog.ChangeLoggingLevelsDialogInitializer();
        initializer.setCurrentLogLevel(PreferencesUtil.getLoggingLevel(WorkspaceInfo.getCurrentUserId()));
        final PlaybackDialog dialog = PlaybackDialog.newInstance(initializer);
        dialog.show(getSupportFragmentManager(), "logging_options_dialog");
    }

    /**
     * Copying is enabled only for server projects where the user holds both permission ids that
     * upload-all also requires.
     */
    private void showItemActions(Playback playback, int position) {
        final Project itemProject=Project.findByRid(playback.getServerProject());
        final String companyRidOfProjectForPlayback=itemProject.getCompanyRid();
        final boolean serverProject=!itemProject.isLocal();
        final boolean serverProjectCopyEnabled = serverProject
                && WorkspaceInfo.currentUserHasPermssion(companyRidOfProjectForPlayback, "193cc10d-da10-4668-8d9a-ab1ab267373a")
                && WorkspaceInfo.currentUserHasPermssion(companyRidOfProjectForPlayback, "ee8f6cd5-5e31-4fb9-99e4-a4e8a6f29df2");

        final PlaybackDialog.UploadCopyDelete_PlaybakcDialogInitializer initializer=new PlaybackDialog.UploadCopyDelete_PlaybakcDialogInitializer(playback, position, serverProjectCopyEnabled);

        final PlaybackDialog dialog = PlaybackDialog.newInstance(initializer);
        dialog.show(getSupportFragmentManager(), "long_press_options_dialog");
    }

    // we want to ensure that only one task attempts to login at a time.
    private boolean authenticating;
    /**
     * Automation tag of a login command that arrived while a login was running. The next login
     * success or failure reports it to PlaybackAutomator and clears it.
     */
    private String pendingLoginTag;

    /**
     *
     * @param nextAction
     * Possible values:
     *      null -> no further action after login
     *      "startup" -> completes the startup sequence
     *      "logout:" + (true/false) -> logout. If "true" then the licenses were successfully released.
     *      "server" -> means to go to the server page after successfully completing a login
     *      "create_project" -> shows the "create project" dialog
     *      "update_all_scripts" -> updates all scripts of the current project
     *      "upload_all_scripts"+"/"+accountRid+"/"+companyRid+"/"+projectRid -> uploads all scripts of the project
     *      "gotoSleep" -> releases the licenses and goes to the sleep page
     *      any other non-empty value -> the rid of a playback to upload
     */
    public void loginIfNecessary(final String nextAction) {
        // Concurrent calls are dropped, not queued, so a later caller's nextAction does not run.
        if (authenticating) return;

        authenticating = true;

        // Logout follow-ups run without the progress dialog.
        final boolean silent = ((nextAction != null) && (nextAction.startsWith("logout:")));

        if (!silent) {
            presentProgressDialog(getString(R.string.msg_authenticating));
        }

        // Captured before the login, so the "logged in as" toast appears only for a login that was
        // not already active.
        boolean alreadyLoggedIn = ServerUtil.isUserLoggedIn();

        adalUtil.loginIfNecessary(this, new ActionAfterLogin() {
            public void actionOnRefreshingAccount() {
                // A refreshed account switches the local database and storage at once.
                switchAccount();
            }
            public void actionOnLoginSuccess(AuthenticationResult authenticationResult) {
                dismissProgressDialogIf();

                if (!alreadyLoggedIn) {
                    ToastUtil.shortMessage(PlaybackActivity.this, String.format(getString(R.string.msg_logged_in_as), authenticationResult.getUserInfo().getDisplayableId()));
                }

                // Cleared before afterLogin so that the follow-up action can start another login.
                authenticating = false;
                afterLogin(nextAction);

                if (pendingLoginTag != null) {
                    PlaybackAutomator.getInstance().actionCompleted(pendingLoginTag, 0, null);
                    pendingLoginTag = null;
                }
            }
            public void actionOnLoginFailure(Throwable th){
                dismissProgressDialogIf();
                authenticating = false;

                // When an automation tag is waiting, the failure is reported to the automator and
                // the activity finishes instead of offering a retry.
                if (pendingLoginTag != null) {
                    PlaybackAutomator.getInstance().actionCompleted(pendingLoginTag, 1, (th == null) ? null : th.getLocalizedMessage());
                    pendingLoginTag = null;
                    finish();
                } else {
                    loginFailed(nextAction, th);
                }
            }
        });
    }

    /**
     * Handles a failed login: completes a pending logout, continues with a still valid login,
     * or offers a retry.
     * @param nextAction
     * @param th
     */
    private void loginFailed(String nextAction, Throwable th) {
        // Example: "logout:true" splits into ["logout", "true"], so the licenses count as released
        // and the login is shown again.
        final boolean silent = ((nextAction != null) && (nextAction.startsWith("logout:")));

        if (silent) {
            logoutRegardlessOfLoginSuccess(Boolean.parseBoolean(nextAction.split(":")[1]));
        } else {
            // A stored login that has not yet expired is used as it is, so the next action still
            // runs after a failed refresh.
            if (ServerUtil.getLoginInfo() != null && (ServerUtil.getLoginInfo().getExpiresOn().getTime() > Calendar.getInstance().getTimeInMillis())) {
                afterLogin(nextAction);
            }
            else{
                boolean shallFinish = true;
                // when the user clicks the cancel button on the ADAL login dialog then we do not want to display a "Failed to login" message.
                if ((th instanceof AuthenticationException) && (((AuthenticationException) th).getCode() != ADALError.AUTH_FAILED_CANCELLED)) {
                    shallFinish = false;
                    AlertDialog.Builder builder = new AlertDialog.Builder(PlaybackActivity.this, R.style.MyAlertDialogStyle);
                    builder.setTitle(getString(R.string.title_warning))
                        .setMessage(String.format(getString(R.string.msg_login_failed), th.getLocalizedMessage()))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setCancelable(false)
                        .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                loginIfNecessary(nextAction);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) { finish(); }
                        })
                        .show();
                }
                if (shallFinish) {
                    finish();
                }
            }
        }
    }

    /**
     * Optionally revalidates the workspace, then opens project selection for any workspace except
     * the all-zero one. At startup, the project last chosen for that company is preselected. The
     * result returns under SERVER_ACTIVITY_REQUEST.
     */
    public void gotoCloud(String workspace, boolean switchWorkspace, boolean startup)
    {
        if (switchWorkspace) {
            onWorkspaceChanged();
        }

        if (!"00000000-0000-0000-0000-000000000000".equals(workspace)) {
            final Intent intent = new Intent(PlaybackActivity.this, SelectServerProjectActivity.class);
            intent.putExtra("workspace_extra", workspace);
            if (startup) intent.putExtra("project_extra", WorkspaceInfo.getSelectedProjectIdForCompany(workspace));
            startActivityForResult(intent, SERVER_ACTIVITY_REQUEST);
        }
    }

    /**
     * Runs on the UI thread after a successful or still-valid login. It switches data to the
     * account, records it, sets the current user and revalidates the workspace before acting on
     * the next action. Specific action strings are tested first; any other non-empty value is
     * treated as a playback rid.
     */
    private void afterLogin(final String act) {
        PlaybackActivity.super.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchAccount();

                final Account account = new Account();
                account.setRid(ServerUtil.getLoginInfo().getAccountRid());
                account.setEmail(ServerUtil.getLoginInfo().getDisplayableId());
                account.insertOrUpdate();

                WorkspaceInfo.setCurrentUserId(account.getRid());

                onWorkspaceChanged();

                if (ACT_STARTUP_AUTHENTICATION.equals(act)) {
                    afterStartupLogin(true);
                } else if ("server".equalsIgnoreCase(act))  {
                    // In a local company, the user is asked to pick a workspace first, and any
                    // open copy of that dialog is replaced.
                    if (WorkspaceInfo.getCompany().isLocal()) {
                        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        final Fragment alreadyCreatedDialog = getSupportFragmentManager().findFragmentByTag("select_workspace_then_goto_cloud_dialog");
                        if (alreadyCreatedDialog != null) {
                            fragmentTransaction.remove(alreadyCreatedDialog);
                        }
                        fragmentTransaction.addToBackStack(null);
                        SelectWorkspaceAndGoToCloundDialog dialog = SelectWorkspaceAndGoToCloundDialog.newInstance(WorkspaceInfo.getCurrentUserId());
                        dialog.show(fragmentTransaction, "select_workspace_then_goto_cloud_dialog");
                    } else {
                        gotoCloud(WorkspaceInfo.getCompanyId(), false, true);
                    }
                } else if ("create_project".equals(act)) {
                    final CreateProjectDialog dialog = new CreateProjectDialog();
                    dialog.show(PlaybackActivity.this.getSupportFragmentManager(), "create_project_dlg");
                } else if ("update_all_scripts".equals(act)) {
                    String accountRid=WorkspaceInfo.getCurrentUserId();
                    String companyRid=WorkspaceInfo.getCompanyId();
                    String projectRid=WorkspaceInfo.getProjectId();
                    UploadOrUpdateAllScriptsDialog.show(PlaybackActivity.this, accountRid, companyRid, projectRid, true);
                } else if ("gotoSleep".equals(act)) {
                    gotoSleep();
                } else if ((act!=null) && act.startsWith("logout:")) {
                    boolean successfullyReleasedLicenses=Boolean.parseBoolean(act.split(":")[1]);
                    logoutRegardlessOfLoginSuccess(successfullyReleasedLicenses);
                } else if ((act!=null) && act.startsWith("upload_all_scripts"+"/")) {
                    // Example: "upload_all_scripts/a1/c1/p1" gives a1, c1 and p1 as the account,
                    // company and project.
                    String[] splitStr=act.split("/");
                    String accountRid=splitStr[1];
                    String companyRid=splitStr[2];
                    String projectRid=splitStr[3];
                    UploadOrUpdateAllScriptsDialog.show(PlaybackActivity.this, accountRid, companyRid, projectRid, false);
                } else {
                    if (!TextUtils.isEmpty(act)) {
                        promptUpload(act);
                    }
                }
            }
        });
    }

    /**
     * Completes results left over from earlier runs (logs with status 800) before showing the
     * wizard. startupAct stays S_ACT_COMPLETE_RESULTS in the meantime, so onResume does not start
     * the wizard.
     */
    private void afterStartupLogin(boolean result) {
        if (!result) {
            return;
        }

        final ArrayList<PlaybackLog> logs = PlaybackLog.findAllByStatus(800);
        if (logs.isEmpty()) {
            startupAct = S_ACT_NONE;
            presentWizard(100);
        } else {
            startupAct = S_ACT_COMPLETE_RESULTS;
            presentProgressDialog(super.getString(R.string.msg_merging_results));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String resultCSV, rttmFileName, appLogFileName, videoName;
                    for (PlaybackLog log : logs) {
                        // Logs at level -1 are destroyed instead of completed.
                        if (log.getLoggingLevel() == -1) {
                            log.destroy();
                            continue;
                        }
                        // result.inf in the log folder holds the base "logname" from which the CSV
                        // and log file names are built. Logs without it are left untouched.
                        final String data = FileUtils.loadFile(log.getPath() + File.separator + "result.inf");
                        if (!TextUtils.isEmpty(data)) {
                            final HashMap<String, String> params = log.decodeContext(data.trim());
                            String logname = params.get("logname");
                            resultCSV = logname + "_results.csv";
                            rttmFileName = logname + "-RTTM.csv";
                            appLogFileName = logname + ".log";
                            // completeResults returns the duration first and the node count
                            // second. Setting status 0 removes the log from the status-800 query
                            // on the next startup.
                            int[] ret = new PlaybackHelper().completeResults(log, resultCSV, appLogFileName, rttmFileName);
                            int duration = ret[0];
                            log.setDuration(duration);
                            log.setNodes(ret[1]);
                            log.setStatus(0);
                            log.update();

                            if (log.isRecordingVideo() && (duration > 0)) {
                                videoName = logname + ".mp4";
                                int width = Integer.parseInt(params.get("videowidth"));
                                int height = Integer.parseInt(params.get("videoheight"));
                                int orientation = Integer.parseInt(params.get("videoOrientation"));
                                String framesPath = log.getPath() + File.separator + "frames";
                                PlaybackVideo helper = new PlaybackVideo(framesPath, videoName, orientation, width, height, 10);
                                // The length passed is the duration divided by 1000 and rounded
                                // up: 12001 gives 13.
                                helper.generateVideo(PlaybackActivity.this.getBaseContext(), (duration + 999) / 1000, log.isKeepVideoFrames());
                            }
                        }
                    }

                    dismissProgressDialogIf();

                    startupAct = S_ACT_NONE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            presentWizard(100);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Runs PlaybackAutomator commands and returns 0 for a known command and 1 otherwise. Each
     * command's outcome goes to actionCompleted, either at once or, for a parked login or a
     * started run, later.
     */
    @Override
    public int onAutomation(String cmd, Bundle bundle) {
        final String tag = bundle.getString("tag");
        int result = 0;
        switch (cmd) {
            case "login": {
                final String account = bundle.getString("email");
                final String password = bundle.getString("password");
                PlaybackAutomator.getInstance().actionStarted(tag);
                String err = null;
                // The tag is parked in pendingLoginTag, with the credentials prepared, only while
                // a login is already in progress. Every other case completes at once with failure,
                // using the generic failed-login text when no specific error was set.
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    err = "Both email and password cannot be empty";
                } else if (authenticating) {
                    pendingLoginTag = tag;
                    PlaybackApplication.getInstance().prepareAutoLogin(account, password, true);
                } else if (ServerUtil.isUserLoggedIn()) {
                    err = "Already logged in";
                }
                if (pendingLoginTag == null) {
                    if (err == null) {
                        err = super.getString(R.string.msg_failed_login);
                    }
                    PlaybackAutomator.getInstance().actionCompleted(tag, 1, err);
                }
                break;
            }
            case "workspace": {
                PlaybackAutomator.getInstance().actionStarted(tag);
                final String workspace = bundle.getString("name");
                String err = null;
                boolean succ = false;
                if (authenticating) {
                    err = "Authenticating";
                } else if (!TextUtils.isEmpty(workspace)) {
                    final ArrayList<Company> companies = Company.findAllByAccount(WorkspaceInfo.getCurrentUserId());
                    String selWsRid = null;
                    for (Company ws : companies) {
                        // Workspace names match ignoring case, and the first match wins.
                        if (ws.getName().equalsIgnoreCase(workspace)) {
                            selWsRid = ws.getRid();
                            break;
                        }
                    }
                    if (selWsRid != null) {
                        succ = true;
                        WorkspaceInfo.setCompanyId(selWsRid);
                    } else {
                        err = "Workspace with given name does not exist";
                    }
                } else {
                    err = "Workspace name cannot be empty";
                }
                if (succ) {
                    super.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onWorkspaceChanged();
                        }
                    });
                }
                PlaybackAutomator.getInstance().actionCompleted(tag, succ ? 0 : 1, err);
                break;
            }
            case "project": {
                PlaybackAutomator.getInstance().actionStarted(tag);
                final String project = bundle.getString("name");
                String err = null;
                boolean succ = false;
                if (authenticating) {
                    err = "Authenticating";
                } else if (!TextUtils.isEmpty(project)) {
                    final ArrayList<Project> projects = Project.findAllByCompany(WorkspaceInfo.getCompanyId());
                    for (Project prj : projects) {
                        // Project names must match exactly, including case, within the current
                        // company.
                        if (project.equals(prj.getName())) {
                            succ = true;
                            WorkspaceInfo.setProjectId(prj.getRid());
                            break;
                        }
                    }
                    if (!succ) {
                        err = "Project with given name does not exist";
                    }
                } else {
                    err = "Project name cannot be empty";
                }
                if (succ) {
                    super.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshProjectList();
                        }
                    });
                }
                PlaybackAutomator.getInstance().actionCompleted(tag, succ ? 0 : 1, err);
                break;
            }
            case "run": {
                PlaybackAutomator.getInstance().actionStarted(tag);
                final String scriptName = bundle.getString("script");
                boolean run = false;
                String info = null;
                if (authenticating) {
                    run = false;
                    info = "Authenticating";
                } else if (!TextUtils.isEmpty(scriptName)) {
                    // The script lookup ignores case, is not limited to the current project, and
                    // runs the first match.
                    final ArrayList<Playback> playbacks = Playback.findAllPlaybacks(999);
                    String pbRid = null;
                    for (Playback pb : playbacks) {
                        if (scriptName.equalsIgnoreCase(pb.getTestName())) {
                            pbRid = pb.getRid();
                            break;
                        }
                    }
                    if (pbRid != null) {
                        // Maps btnRunTouched's codes to messages. For 0 nothing is reported here;
                        // playbackStopped reports the result later through the running tag.
                        switch (btnRunTouched(pbRid, 11, tag)) {
                            case 0:
                                run = true;
                                break;
                            case 1:
                                run = false;
                                info = "The script runner was busy";
                                break;
                            case 2:
                                run = false;
                                info = "The device was not primed";
                                break;
                            case 3:
                                run = false;
                                info = "No \"Draw over other apps\" permission";
                                break;
                        }
                    } else {
                        run = false;
                        info = "Script not found";
                    }
                } else {
                    run = false;
                    info = "Script name cannot be empty";
                }

                if (!run) {
                    PlaybackAutomator.getInstance().actionCompleted(tag, 1, info);
                }
                break;
            }
            case "stop": {
                // The stop is sent to the service and reported as done at once, without
                // actionStarted, whatever the service then does.
                Intent intent = new Intent(this, PlaybackService.class);
                intent.putExtra("com.jalririx.scriptx.event", "com.jalririx.scriptx.event.stop.playback");
                startService(intent);

                PlaybackAutomator.getInstance().actionCompleted(tag, 0, null);
                break;
            }
            case "download": {
                PlaybackAutomator.getInstance().actionStarted(tag);
                final String script = bundle.getString("script");
                String err = null;
                boolean succ = false;
                if (authenticating) {
                    err = "Authenticating";
                } else if (!TextUtils.isEmpty(script)) {
                    try {
                        // Lists the current project's scripts on the server and downloads the
                        // first one whose test name matches exactly, synchronously. A non-200
                        // answer shows the server's message if there is one.
                        Response<AzureFile[]> response = MetadataServerUtil.getAPI().getScripts(WorkspaceInfo.getLicenseToken(WorkspaceInfo.getCompany().getRid()), WorkspaceInfo.getCompany().getRid(), WorkspaceInfo.getProject().getRid()).execute();
                        if (response.code() == 200) {
                            for (AzureFile azureFile : response.body()) {
                                if ((azureFile.getMetadata() != null) && azureFile.getMetadata().getTestName().equals(script)) {
                                    succ = AzureBlobUtil.downloadPlaybackFileSync(PlaybackActivity.this, azureFile, WorkspaceInfo.getCompany().getRid(), WorkspaceInfo.getProjectId(), null, null);
                                    break;
                                }
                            }
                        } else {
                            final String msg = ServerErrorUtil.getServerMessage(response);
                            if (msg != null) {
                                UIUtil.displaySnackBar(PlaybackActivity.this, msg, 1);
                            }
                        }
                    } catch (Exception e) {
                        err = e.getLocalizedMessage();
                    }
                } else {
                    err = "Script name cannot be empty";
                }
                // No match, or a failed download without a specific error, yields a generic
                // failure message.
                if (!succ && (err == null)) {
                    err = "Failed to download the script";
                }
                PlaybackAutomator.getInstance().actionCompleted(tag, succ ? 0 : 1, err);
                break;
            }
            case "query": {
                PlaybackAutomator.getInstance().actionStarted(tag);
                // Example reply: "login=true;primed=false;busy=false;script=true". The script part
                // is added only when a name is given.
                String info = "login=" + ServerUtil.isUserLoggedIn()
                        + ";primed=" + super.isPlaybackAgentRunning(false)
                        + ";busy=" + busy;

                final String scriptName = bundle.getString("script");
                if (!TextUtils.isEmpty(scriptName)) {
                    final ArrayList<Playback> playbacks = Playback.findAllPlaybacks(999);
                    String pbRid = null;
                    for (Playback pb : playbacks) {
                        if (scriptName.equalsIgnoreCase(pb.getTestName())) {
                            pbRid = pb.getRid();
                            break;
                        }
                    }
                    info += ";script=" + ((pbRid != null));
                }

                PlaybackAutomator.getInstance().actionCompleted(tag, 0, info);
                break;
            }
            default: {
                result = 1;
                break;
            }
        }
        return result;
    }
}
