/*
 * Opens the account item in the drawer, taps Logout in the LogoutDialog, and lets the sign-in that
 * follows complete as another user named through a system property. It then checks that the home
 * screen stays open and that the drawer shows the new account and its workspaces.
 */
package com.jalririx.playback.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;

import com.jalririx.playback.AppHost;
import com.jalririx.playback.PlaybackActivity;
import com.jalririx.playback.R;
import com.jalririx.playback.json.ServerUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account in the drawer: logout (LogoutDialog), sign-in, account sync. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** Account -> Logout: the sign-in prompt comes back, another user signs in and the drawer lists that account's workspaces. */
    @Test
    public void logoutThenSignInAsAnotherUser() throws Exception {
        // Returns once the start-up sign-in has shown its "Logged in as" toast.
        PlaybackActivity home = CloudTest.start();
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_account, 0);
        // Runs pending work so the dialog fragment is attached and findable by its tag.
        AppHost.idle();
        LogoutDialog dialog = (LogoutDialog) home.getSupportFragmentManager().findFragmentByTag("logout_dlg");
        // The property names the user for the sign-in after logout; the finally block clears it so
        // other tests sign in as before.
        System.setProperty("adal.user", "other@example.com");
        try {
            dialog.getDialog().findViewById(R.id.btnLogout).performClick();
            // Polls up to 100 times at 100 until the logged-in account is the new user.
            for (int i = 0; i < 100 && !"other@example.com".equals(account()); i++)
                AppHost.pause(100);
        } finally {
            System.clearProperty("adal.user");
        }
        AppHost.pause(500);
        // The logout re-prompts for sign-in rather than closing the home screen.
        assertFalse(home.isFinishing());
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        Menu menu = nav.getMenu();
        assertEquals("Account: other@example.com", menu.findItem(R.id.nav_account).getTitle().toString());
        // Workspaces start at the third drawer item; the first listed is disabled while the second
        // is listed after it.
        assertEquals("Acme QA", menu.getItem(2).getTitle().toString());
        assertFalse(menu.getItem(2).isEnabled());
        assertEquals("Globex Labs", menu.getItem(3).getTitle().toString());
    }

    /**
     * Gives null while no one is logged in, so the polling loop keeps waiting instead of failing.
     */
    private static String account() {
        LoginInformation info = ServerUtil.getLoginInfo();
        return info == null ? null : info.getDisplayableId();
    }
}
