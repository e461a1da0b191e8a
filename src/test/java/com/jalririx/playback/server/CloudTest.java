package com.jalririx.playback.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.jalririx.playback.AppHost;
import com.jalririx.playback.CancelUploadOrDownloadService;
import com.jalririx.playback.PlaybackActivity;
import com.jalririx.playback.R;
import com.jalririx.playback.StartRecordDialog;
import com.jalririx.playback.dao.Project;
import com.jalririx.playback.json.License;
import com.jalririx.playback.json.ServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.ServerErrorUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import retrofit2.Response;
import stubs.server.MetadataServer;

/**
 * The cloud workspace jobs and the licence rules they rest on. The metadata server never grants a licence, so
 * every company resource is refused; projects a workspace had while it was licensed stay cached.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    private static final String ACME = MetadataServer.ACME;
    private static final String REFUSED = "No valid licence for this workspace";

    /** MiCloud -> workspace -> SelectServerProjectActivity -> the script listing and its menu. */
    @Test
    public void browseUpToTheRefusal() throws Exception {
        PlaybackActivity home = start();
        cacheProject("Regression");
        String nightly = cacheProject("Nightly");
        Activity picker = openPicker(home);
        pick(picker, "Regression");
        assertTrue(toast("ERROR:No licence for this workspace; the server refused access"));
        ActivityController<ScriptServerDirectoryListingActivity> c = Robolectric.buildActivity(
                ScriptServerDirectoryListingActivity.class, AppHost.waitForStartedActivity(1000)).create();
        ScriptServerDirectoryListingActivity listing = c.get();
        List<String> shown = snackbars(listing);
        c.start().resume().visible();
        RecyclerView rows = (RecyclerView) listing.findViewById(R.id.item_list);
        for (int i = 0; i < 50 && rows.getAdapter() == null; i++)
            AppHost.pause(100);
        assertEquals("[" + REFUSED + "]", shown.toString());
        assertEquals("Acme QA / Regression", listing.getSupportActionBar().getTitle().toString());
        assertEquals(0, rows.getAdapter().getItemCount());
        Menu menu = ((Toolbar) listing.findViewById(R.id.toolbar)).getMenu();
        menu.performIdentifierAction(R.id.action_sort_by_date, 0);
        assertEquals(ServerUtil.FileSortType.BY_DATE, ServerUtil.getFileSortType());
        // change project: the picker answers the listing, which reopens on the project picked
        menu.performIdentifierAction(R.id.action_change_group, 0);
        ShadowActivity.IntentForResult request = shadowOf(listing).getNextStartedActivityForResult();
        shadowOf(listing).getNextStartedActivity(); // that same picker
        ActivityController<SelectServerProjectActivity> p = Robolectric.buildActivity(SelectServerProjectActivity.class, request.intent);
        shadowOf(p.get()).setCallingActivity(listing.getComponentName());
        p.setup();
        pick(p.get(), "Nightly");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(listing).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(p.get()).getResultIntent());
        assertTrue(listing.isFinishing());
        assertEquals(nightly, shadowOf(listing).getNextStartedActivity().getStringExtra("project_extra"));
    }

    /** A script's detail (as a row of a licensed listing opens it): download, the transfer's Cancel, delete. */
    @Test
    public void scriptDetailUpToTheRefusal() throws Exception {
        PlaybackActivity home = start();
        String project = cacheProject("Regression");
        WorkspaceInfo.setCompanyId(ACME); // as the cloud page leaves it (browseUpToTheRefusal)
        AzureFile script = new Gson().fromJson("{'id':'" + UUID.randomUUID() + "','size':2048,'metadata':"
                + "{'attributes':['test_name','version'],'values':['Smoke','3']}}", AzureFile.class);
        Activity detail = AppHost.launch(new Intent(home, ScriptDetailActivity.class).putExtra("script", script)
                .putExtra("workspace_extra", ACME).putExtra("project_extra", project).putExtra("parent_folder", ACME + "/" + project));
        detail.findViewById(R.id.fab).performClick();
        NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 50 && transfer(nm) == null; i++)
            AppHost.pause(100);
        // the user taps Cancel on the transfer's notification
        transfer(nm).actions[0].actionIntent.send();
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(CancelUploadOrDownloadService.class, cancel).create().startCommand(0, 0);
        assertNull(transfer(nm));
        List<String> shown = snackbars(detail);
        detail.findViewById(R.id.delete_button).performClick();
        AppHost.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && shown.isEmpty(); i++)
            AppHost.pause(100);
        assertEquals("[" + REFUSED + "]", shown.toString());
    }

    /**
     * In a workspace entered from the cloud page, upload one script and upload all reach the
     * server and show its refusal; create project falls back with the workspace to the Local Workspace.
     */
    @Test
    public void uploadAndCreateProjectUpToTheRefusal() throws Exception {
        PlaybackActivity home = start();
        cacheProject("Regression");
        enter(home, "Regression");
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.miCreateNewScript, 0);
        AppHost.idle();
        Dialog d = ((StartRecordDialog) home.getSupportFragmentManager().findFragmentByTag("start_record")).getDialog();
        ((EditText) d.findViewById(R.id.editTextName)).setText("Smoke");
        d.findViewById(R.id.btnCreate).performClick();
        ListView rows = (ListView) home.findViewById(R.id.listViewPlaybacks);
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
        AppHost.idle();
        withText(dialog(home, "long_press_options_dialog").getWindow().getDecorView(), "Upload").performClick();
        dialog(home, "upload_script_dialog").findViewById(R.id.btnUpload).performClick();
        assertTrue(toast("ERROR:403:" + REFUSED));

        ShadowToast.reset();
        enter(home, "Regression");
        toolbar.getMenu().performIdentifierAction(R.id.miUploadAllScriptsToCloud, 0);
        dialog(home, "upload_all_scripts_dialog").findViewById(R.id.btnUploadOrUpdate).performClick();
        assertTrue(toast("ERROR:403:" + REFUSED));

        enter(home, "Regression");
        toolbar.getMenu().performIdentifierAction(R.id.miCreateNewProject, 0);
        assertEquals("Local Workspace", ((TextView) dialog(home, "create_project_dlg").findViewById(R.id.workspace_name)).getText().toString());
    }

    /**
     * The licence refused at sign-in leaves no licence and the workspace falls back to the Local
     * Workspace; the menu offers what the workspace's permissions allow (Acme: all; Globex: read only).
     */
    @Test
    public void licenceRefusedAndPermissionGating() throws Exception {
        PlaybackActivity home = start();
        assertTrue(acquireAttempts() > 0);
        assertNull(WorkspaceInfo.getLicense(ACME));
        assertTrue(WorkspaceInfo.currentUserHasMinimumRequiredPermssionsForCompany(ACME));
        Menu menu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
        assertEquals("[true, false, false]", gates(home, menu, Project.LOCAL_COMPANY_PROJECT_RID));
        assertEquals("[true, true, true]", gates(home, menu, ACME));
        assertEquals("[false, false, false]", gates(home, menu, MetadataServer.GLOBEX));
        WorkspaceInfo.setCompanyId(Project.LOCAL_COMPANY_PROJECT_RID);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        MenuItem acme = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(101);
        assertEquals("Acme QA", acme.getTitle().toString());
        assertFalse(acme.isEnabled());
        home.onNavigationItemSelected(acme); // were it picked all the same, the workspace falls back
        assertEquals(Project.LOCAL_COMPANY_PROJECT_RID, WorkspaceInfo.getCompanyId());
    }

    /**
     * The interceptor: a 403 on a call that carried a licence makes it try to acquire a licence once
     * (refused here, so the licence is dropped and the 403 comes back); a call without one does not.
     */
    @Test
    public void forbiddenCallTriesToAcquireALicence() throws Exception {
        start();
        // a licence held from earlier (this licence server grants none) that the server no longer honours
        WorkspaceInfo.setLicense(WorkspaceInfo.getCurrentUserId(), ACME, new Gson().fromJson(
                "{'id':'granted-earlier','companyId':'" + ACME + "','expiresInSecs':3600}", License.class));
        int attempts = acquireAttempts();
        Response<?> r = MetadataServerUtil.getAPI().getProjects(WorkspaceInfo.getLicenseToken(ACME), ACME).execute();
        assertEquals(403, r.code());
        assertEquals(REFUSED, ServerErrorUtil.getServerMessage(r));
        assertEquals(attempts + 1, acquireAttempts());
        assertNull(WorkspaceInfo.getLicense(ACME));
        assertEquals(403, MetadataServerUtil.getAPI().getProjects(null, ACME).execute().code());
        assertEquals(attempts + 1, acquireAttempts());
    }

    /** The home screen once the sign-in of the start is done (the "Logged in as" toast). */
    static PlaybackActivity start() throws Exception {
        PlaybackActivity home = AppHost.start();
        for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Logged in as"); i++)
            AppHost.pause(100);
        return home;
    }

    private static int acquireAttempts() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Answers"))
            if (item.msg.startsWith("license-acquire-attempting") && item.msg.contains(ACME))
                n++;
        return n;
    }

    /** createProject, updateAll, uploadAll of the home menu once the workspace is company. */
    private static String gates(PlaybackActivity home, Menu menu, String company) {
        WorkspaceInfo.setCompanyId(company);
        home.onPrepareOptionsMenu(menu);
        return "[" + menu.findItem(R.id.miCreateNewProject).isEnabled() + ", "
                + menu.findItem(R.id.miUpdateAllScriptsToLatestRevision).isVisible() + ", "
                + menu.findItem(R.id.miUploadAllScriptsToCloud).isEnabled() + "]";
    }

    /** A server project of Acme, cached in the account's database while the workspace was licensed. */
    private static String cacheProject(String name) {
        Project p = new Project();
        p.setRid(UUID.randomUUID().toString());
        p.setCompanyRid(ACME);
        p.setName(name);
        p.setLocal(false);
        p.insertOrUpdate();
        return p.getRid();
    }

    /** miCloud, sign-in, then Select in the workspace dialog (Acme QA comes first): the project picker. */
    private static Activity openPicker(PlaybackActivity home) throws Exception {
        while (shadowOf(home).getNextStartedActivity() != null)
            ;
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.miCloud, 0);
        dialog(home, "select_workspace_then_goto_cloud_dialog").findViewById(R.id.btnSelect).performClick();
        Intent intent = AppHost.waitForStartedActivity(1000);
        assertEquals(ACME, intent.getStringExtra("workspace_extra"));
        return AppHost.launch(intent);
    }

    /** Opens the cloud page and picks a project there; the home screen gets the picker's answer. */
    private static void enter(PlaybackActivity home, String project) throws Exception {
        Activity picker = openPicker(home);
        pick(picker, project);
        ShadowActivity.IntentForResult request;
        while (!(request = shadowOf(home).getNextStartedActivityForResult()).intent.getComponent().equals(picker.getComponentName()))
            ;
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(project, ((Spinner) home.findViewById(R.id.project_spinner)).getSelectedItem().toString());
        home.invalidateOptionsMenu(); // the menu as the overflow shows it
        AppHost.idle();
    }

    private static void pick(Activity picker, String project) {
        ListView list = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 50 && list.getAdapter() == null; i++)
            AppHost.pause(100);
        for (int i = 0; i < list.getCount(); i++)
            if (project.equals(list.getItemAtPosition(i).toString()))
                list.performItemClick(null, i, i);
        assertTrue(picker.isFinishing());
    }

    /** The dialog a fragment of the home screen shows, once the sign-in before it (if any) is done. */
    private static Dialog dialog(PlaybackActivity home, String tag) {
        for (int i = 0; i < 50 && home.getSupportFragmentManager().findFragmentByTag(tag) == null; i++)
            AppHost.pause(100);
        return ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The notification of the failed download of Smoke, if shown. */
    private static Notification transfer(NotificationManager nm) {
        for (Notification n : shadowOf(nm).getAllNotifications())
            if ("ERROR  downloading Smoke".equals(shadowOf(n).getContentTitle().toString()))
                return n;
        return null;
    }

    private static boolean toast(String text) {
        for (int i = 0; i < 50 && !ShadowToast.showedToast(text); i++)
            AppHost.pause(100);
        return ShadowToast.showedToast(text);
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The texts of the snackbars (the app's way to show a server's message) a screen shows from now on. */
    static List<String> snackbars(Activity a) {
        final List<String> texts = new ArrayList<>();
        ((ViewGroup) a.findViewById(R.id.coordinatorLayout)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                TextView t = (TextView) child.findViewById(android.support.design.R.id.snackbar_text);
                if (t != null)
                    texts.add(t.getText().toString());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        return texts;
    }
}
