/*
 * Drives the home screen of the app through Robolectric as a user would, from launch through
 * sign-in to the project list, script list, toolbar menu, drawer and dialogs. The static `script`
 * helper seeds scripts straight into the signed-in user's database and storage before the activity
 * starts, so the home screen finds them on its first load. Each test then reaches the screen
 * through `home`, which waits for the project spinner to fill, and acts on it through the small
 * helpers. Every helper pauses after acting, so later asserts see the settled screen.
 */
package com.jalririx.playback;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalririx.playback.dao.Dao;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.Project;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/** The home screen jobs, each from the app's start as the user drives it. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    public static final String USER = "tester@example.com";
    /**
     * Used both as the Scratchpad project's rid and, for the extra project in
     * `browseSortAndSwitchProject`, as the company rid.
     */
    static final String LOCAL = Project.LOCAL_COMPANY_PROJECT_RID;

    /** A script already on the device, in the store of the user who signs in. */
    public static Playback script(String name, long createdAt, String projectRid) {
        // The pool is reset only when the first switch returns false, by switching to null and
        // then back to the user.
        if (!Dao.switchDb(USER)) { // a fresh pool: this test's database, not a former test's
            Dao.switchDb(null);
            Dao.switchDb(USER);
        }
        // Points the storage at the same user as the database, so `initPlayback` and `insert`
        // place the script where the signed-in home screen reads.
        PlaybackStorage.getInstance().switchAccount(USER, true);
        Playback pb = new Playback();
        pb.setTestName(name);
        pb.setCreatedAt(createdAt);
        pb.setServerProject(projectRid);
        PlaybackStorage.getInstance().initPlayback(pb);
        pb.insert();
        return pb;
    }

    /** The home screen once the sign-in has filled the project list. */
    static PlaybackActivity home() throws Exception {
        return signedIn(AppHost.start());
    }

    static PlaybackActivity signedIn(PlaybackActivity home) {
        // Polls at most 100 times, 100 ms apart, roughly ten seconds, and stops once the spinner
        // holds any project. It returns without failing if the spinner stays empty.
        for (int i = 0; i < 100 && ((Spinner) home.findViewById(R.id.project_spinner)).getCount() == 0; i++)
            AppHost.pause(100);
        AppHost.pause(100);
        return home;
    }

    /**
     * Joins the test names in adapter order with commas, so an empty list gives "" and a null name
     * is appended as the text "null", as `sortOrderRules` expects.
     */
    static String rows(PlaybackActivity home) {
        ListView lv = (ListView) home.findViewById(R.id.listViewPlaybacks);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            sb.append(sb.length() == 0 ? "" : ",").append(((Playback) lv.getAdapter().getItem(i)).getTestName());
        return sb.toString();
    }

    static void pick(PlaybackActivity home, int spinnerId, String item) {
        Spinner s = (Spinner) home.findViewById(spinnerId);
        // Every matching entry is selected in turn, so the last match wins. With no match, the
        // selection stays unchanged.
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equals(item))
                s.setSelection(i);
        AppHost.pause(100);
    }

    static MenuItem menu(PlaybackActivity home, int id) {
        // Invalidating the menu and idling first makes the enabled state reflect the current
        // project before it is read.
        home.supportInvalidateOptionsMenu();
        AppHost.idle();
        MenuItem item = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(id);
        // A disabled item is returned without being selected, so a caller can assert on
        // `isEnabled`, as `scratchpadCannotBeDeleted` does.
        if (item.isEnabled())
            home.onOptionsItemSelected(item);
        AppHost.pause(100);
        return item;
    }

    static void drawer(PlaybackActivity home, int id) {
        // Calls the activity's navigation listener directly with the drawer item, without opening
        // the drawer.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(id));
        AppHost.pause(200);
    }

    static View dialog(PlaybackActivity home, String tag) {
        Dialog d = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        // Returns the decor view so that `findViewById` reaches every view in the dialog's window.
        return d.getWindow().getDecorView();
    }

    static void click(View dialog, int id) {
        dialog.findViewById(id).performClick();
        AppHost.pause(300);
    }

    /** Taps the option with this text in a PlaybackDialog (long-press actions, logging levels). */
    static void option(View dialog, String text) {
        ViewGroup options = (ViewGroup) dialog.findViewById(R.id.button_container);
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView b = (TextView) options.getChildAt(i).findViewById(R.id.option_button);
            // Matches on the end of the label, and any button whose label ends with the text is
            // clicked.
            if (b.getText().toString().endsWith(text))
                b.performClick();
        }
        AppHost.pause(300);
    }

    static void longPress(PlaybackActivity home, String name) {
        ListView lv = (ListView) home.findViewById(R.id.listViewPlaybacks);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Playback) lv.getAdapter().getItem(i)).getTestName().equals(name))
                lv.getOnItemLongClickListener().onItemLongClick(lv, null, i, i);
        AppHost.pause(100);
    }

    @Test
    public void launchInstallsAgentAndOpensScratchpad() throws Exception {
        PlaybackActivity home = home();
        for (String f : new String[]{"minicap", "minicap.so", "prime.sh", "prime.bat", "51-android.rules"})
            assertTrue(f, new File(PlaybackStorage.getInstance().getMinicapFolder(), f).length() > 0);
        assertEquals("Local Workspace", WorkspaceInfo.getCompany().getName());
        assertEquals("Scratchpad", ((Spinner) home.findViewById(R.id.project_spinner)).getSelectedItem().toString());
        // launched again, with nothing left to install, the splash still stays up for a second
        android.app.Activity splash = AppHost.launch(home.getPackageManager().getLaunchIntentForPackage(home.getPackageName()));
        // After half a second the splash must still be up. Within three seconds it must have
        // started the home activity and be finishing.
        AppHost.pause(500);
        assertFalse(splash.isFinishing());
        assertEquals(PlaybackActivity.class.getName(), AppHost.waitForStartedActivity(3000).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void browseSortAndSwitchProject() throws Exception {
        // Creation times 2000, 3000 and 1000 give the default newest-first order b,a,c, which is
        // expected[2].
        script("a", 2000, LOCAL);
        script("b", 3000, LOCAL);
        script("c", 1000, LOCAL);
        Project beta = new Project();
        beta.setRid(UUID.randomUUID().toString());
        beta.setCompanyRid(LOCAL);
        beta.setName("Beta");
        beta.setLocal(true);
        beta.insert();
        // Belongs only to Beta, so it stays out of the Scratchpad list until Beta is picked.
        script("x", 500, beta.getRid());
        PlaybackActivity home = home();
        assertEquals("b,a,c", rows(home));
        String[] expected = {"a,b,c", "c,b,a", "b,a,c", "c,a,b"};
        String[] orders = home.getResources().getStringArray(R.array.script_sort_filters);
        // Walking from index 3 down to 0 means no pick repeats the previous selection. The default
        // sits at index 2, so the first pick, index 3, also moves away from it.
        for (int i = 3; i >= 0; i--) {
            pick(home, R.id.sort_spinner, orders[i]);
            assertEquals(orders[i], expected[i], rows(home));
        }
        pick(home, R.id.project_spinner, "Beta");
        assertEquals("x", rows(home));
        assertEquals(beta.getRid(), WorkspaceInfo.getProjectId());
    }

    @Test
    public void createAndDeleteLocalProject() throws Exception {
        PlaybackActivity home = home();
        menu(home, R.id.miCreateNewProject);
        View dlg = dialog(home, "create_project_dlg");
        ((EditText) dlg.findViewById(R.id.editTextName)).setText("Gamma");
        click(dlg, R.id.btnCreate);
        pick(home, R.id.project_spinner, "Gamma");
        String gamma = WorkspaceInfo.getProjectId();
        assertEquals("Gamma", Project.findByRid(gamma).getName());

        menu(home, R.id.miDeleteProject);
        click(dialog(home, "delete_project_dlg"), android.R.id.button1);
        assertNull(Project.findByRid(gamma));
        // Deleting the selected project falls back to the Scratchpad. A spinner count of 1 shows
        // that only the Scratchpad remains.
        assertEquals(LOCAL, WorkspaceInfo.getProjectId());
        assertEquals("Scratchpad", ((Spinner) home.findViewById(R.id.project_spinner)).getSelectedItem().toString());
        assertEquals(1, ((Spinner) home.findViewById(R.id.project_spinner)).getCount());
    }

    @Test
    public void newScriptOpensEditorOnEmptyScript() throws Exception {
        PlaybackActivity home = home();
        menu(home, R.id.miCreateNewScript);
        View dlg = dialog(home, "start_record");
        ((EditText) dlg.findViewById(R.id.editTextName)).setText("Login flow");
        click(dlg, R.id.btnCreate);
        Intent editor = AppHost.waitForStartedActivity(3000);
        assertEquals(PlaybackEditorActivity.class.getName(), editor.getComponent().getClassName());
        Playback pb = Playback.findByRid(editor.getStringExtra("playback_rid"));
        assertEquals("Login flow", pb.getTestName());
        assertEquals(LOCAL, pb.getServerProject());
        ArrayList<Material> materials = pb.getMaterials();
        // A new script starts with exactly one material, of type 100.
        assertEquals(1, materials.size());
        assertEquals(100, materials.get(0).getMaterialType());
        assertEquals("Login flow", rows(home));
        assertFalse(AppHost.launch(editor).isFinishing());
    }

    @Test
    public void rowLongPressRenameCopyDelete() throws Exception {
        Playback alpha = script("Alpha", 1000, LOCAL);
        PlaybackActivity home = home();
        longPress(home, "Alpha");
        option(dialog(home, "long_press_options_dialog"), "Rename");
        View dlg = dialog(home, "playback_properties");
        ((EditText) dlg.findViewById(R.id.editTextName)).setText("Alpha 2");
        click(dlg, R.id.btnOk);
        assertEquals("Alpha 2", Playback.findByRid(alpha.getRid()).getTestName());

        longPress(home, "Alpha 2");
        option(dialog(home, "long_press_options_dialog"), "Copy");
        click(dialog(home, "copy_script"), R.id.btnCopy);
        AppHost.pause(1000);
        // The copy keeps the source name with " Copy" appended. The check uses `contains` because
        // both rows are listed.
        assertTrue(rows(home), rows(home).contains("Alpha 2 Copy"));

        longPress(home, "Alpha 2");
        option(dialog(home, "long_press_options_dialog"), "Delete");
        // The right-hand bottom option confirms the deletion, and only the copy is left
        // afterwards.
        click(dialog(home, "delete_script_dialog"), R.id.bottom_option_right);
        AppHost.pause(500);
        assertNull(Playback.findByRid(alpha.getRid()));
        assertEquals("Alpha 2 Copy", rows(home));
    }

    @Test
    public void drawerLoggingAboutResetApp() throws Exception {
        Playback old = script("Old", 1000, LOCAL);
        PlaybackActivity home = home();
        String[] levels = home.getResources().getStringArray(R.array.logging_levels);
        drawer(home, R.id.nav_logging_level);
        option(dialog(home, "logging_options_dialog"), levels[4]);
        // The chosen option's index in the levels array is the value stored for the user: index 4
        // is stored as 4.
        assertEquals(4, PreferencesUtil.getLoggingLevel(USER));

        drawer(home, R.id.nav_about);
        assertTrue(((TextView) dialog(home, "about_dlg").findViewById(R.id.textview_about_version)).getText().toString().startsWith("Version "));

        drawer(home, R.id.nav_reset_app);
        click(dialog(home, "reset_app_dialog"), R.id.bottom_option_right);
        AppHost.pause(1500);
        // The reset puts the logging level back to 2 and removes every script, yet leaves the same
        // user signed in.
        assertEquals(2, PreferencesUtil.getLoggingLevel(USER));
        assertNull(Playback.findByRid(old.getRid()));
        assertEquals("", rows(home));
        assertEquals(USER, WorkspaceInfo.getCurrentUserId());
    }

    @Test
    public void drawerSleepAndWake() throws Exception {
        PlaybackActivity home = home();
        drawer(home, R.id.nav_sleep);
        Intent sleep = AppHost.waitForStartedActivity(3000);
        assertEquals(SleepModeActivity.class.getName(), sleep.getComponent().getClassName());
        SleepModeActivity sleeping = (SleepModeActivity) AppHost.launch(sleep);
        ((ViewGroup) ((ViewGroup) sleeping.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0).performClick();
        assertTrue(sleeping.isFinishing());
        // Robolectric does not deliver the result by itself, so the finished activity's result
        // code and intent are fed back to home by hand.
        shadowOf(home).receiveResult(sleep, shadowOf(sleeping).getResultCode(), shadowOf(sleeping).getResultIntent());
        AppHost.pause(1000);
        boolean acquiring = false;
        // Scans every dialog shown so far, not only the latest one, for the acquiring-licenses
        // message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView msg = (TextView) d.findViewById(R.id.textViewMsg);
            acquiring |= msg != null && msg.getText().toString().equals(home.getString(R.string.msg_acquiring_licenses));
        }
        assertTrue(acquiring);
        assertEquals(USER, WorkspaceInfo.getCurrentUserId());
    }

    @Test
    public void sortOrderRules() throws Exception {
        // The sort order is stored before the home screen starts. Value 0 comes up as "Name A-Z".
        android.preference.PreferenceManager.getDefaultSharedPreferences(PlaybackApplication.getInstance()).edit()
                .putInt(PrefSettings.KEY_PLAYBACK_SORT_ORDER, 0).commit();
        script("b", 1000, LOCAL);
        script(null, 2000, LOCAL);
        script("A", 3000, LOCAL);
        script(null, 4000, LOCAL);
        PlaybackActivity home = home();
        assertEquals("Name A-Z", ((Spinner) home.findViewById(R.id.sort_spinner)).getSelectedItem());
        // Named scripts sort first ("A" before "b") and unnamed ones last. "Name Z-A" reverses the
        // whole list, putting the nulls first.
        assertEquals("A,b,null,null", rows(home));
        pick(home, R.id.sort_spinner, "Name Z-A");
        assertEquals("null,null,b,A", rows(home));
    }

    @Test
    public void scratchpadCannotBeDeleted() throws Exception {
        Playback s = script("s", 1000, LOCAL);
        PlaybackActivity home = home();
        assertFalse(menu(home, R.id.miDeleteProject).isEnabled());
        // The disabled item is still selected directly, to show the activity itself refuses. It
        // answers with a toast and opens no delete dialog.
        home.onOptionsItemSelected(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miDeleteProject));
        AppHost.pause(100);
        assertEquals("The \"Scratchpad\" project can not be deleted", ShadowToast.getTextOfLatestToast());
        assertNull(home.getSupportFragmentManager().findFragmentByTag("delete_project_dlg"));
        // Destroying the Scratchpad leaves the project itself in place but removes its scripts.
        Project.findByRid(LOCAL).destroy();
        assertNotNull(Project.findByRid(LOCAL));
        assertNull(Playback.findByRid(s.getRid()));
    }
}
