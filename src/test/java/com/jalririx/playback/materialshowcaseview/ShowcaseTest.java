/*
 * Runs the guided tours on the home screen and finds each showcase as the last child of the
 * window's decor view. await polls that view until a text shows, and find matches text prefixes
 * depth first. One test steps through the home tour, skips it, checks the finished status and
 * resets it from the drawer. The other checks that the row tip targets the tapped row and fires
 * only once.
 */
package com.jalririx.playback.materialshowcaseview;

import static org.junit.Assert.*;

import android.graphics.Point;
import android.graphics.Rect;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalririx.playback.AppHost;
import com.jalririx.playback.HomeJobsTest;
import com.jalririx.playback.PlaybackActivity;
import com.jalririx.playback.R;
import com.jalririx.playback.dao.Project;
import com.jalririx.playback.materialshowcaseview.target.NoTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The guided tours of ShowcaseHelper, with the guide text from assets/guide/guide.txt. */
@RunWith(RobolectricTestRunner.class)
public class ShowcaseTest {
    /** The showcase on top of the home screen, or null. */
    static MaterialShowcaseView showcase(PlaybackActivity home) {
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        // The decor view's last child is drawn on top, so a showcase added there is the one
        // showing.
        View top = decor.getChildAt(decor.getChildCount() - 1);
        return top instanceof MaterialShowcaseView ? (MaterialShowcaseView) top : null;
    }

    /** The showcase on top once it shows this text (shots come up after the sign-in and a delay). */
    static MaterialShowcaseView await(PlaybackActivity home, String text) {
        // Polls at most 100 times at 100 each, returning whatever is on top (possibly null or
        // another showcase) if the text never appears.
        for (int i = 0; i < 100 && (showcase(home) == null || find(showcase(home), text) == null); i++)
            AppHost.pause(100);
        return showcase(home);
    }

    static TextView find(View v, String text) {
        // The match is by prefix, so a short text such as "Welcome" finds the full guide
        // paragraph.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    @Test
    public void homeTourStepsSkipAndResetGuide() throws Exception {
        PlaybackActivity home = AppHost.start();
        MaterialShowcaseView eula = await(home, "Welcome to Playback.");
        assertEquals("Welcome to Playback. It records what you do on this device and plays it back as a test script.\n"
                + "By using Playback you accept its licence terms. Tap Next for a short tour.\n", find(eula, "Welcome").getText().toString());
        assertTrue(eula.target instanceof NoTarget);
        Point size = new Point();
        home.getWindowManager().getDefaultDisplay().getRealSize(size);
        // A NoTarget points at half the screen's width and a third of its height. For example, a
        // 1080 x 1920 screen gives (540, 640).
        assertEquals(new Point(size.x / 2, size.y / 3), eula.target.getPoint());

        find(eula, home.getString(R.string.btn_next)).performClick();
        // Skip on the second step ends the whole sequence, not only that step.
        find(await(home, "Open the menu for your account"), home.getString(R.string.btn_skip)).performClick();
        AppHost.pause(500);
        assertNull(showcase(home));
        // The sequence whose id is "100" is stored as finished.
        assertEquals(PrefsManager.SEQUENCE_FINISHED, new PrefsManager(home, "100").getSequenceStatus());

        // The reset-wizard drawer item clears that status, so the welcome step comes back.
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_reset_wizard));
        assertNotNull(find(await(home, "Welcome to Playback."), "Welcome to Playback."));
    }

    @Test
    public void rowTapTourPointsAtTheRow() throws Exception {
        HomeJobsTest.script("Alpha", 1000, Project.LOCAL_COMPANY_PROJECT_RID);
        HomeJobsTest.script("Beta", 2000, Project.LOCAL_COMPANY_PROJECT_RID);
        PlaybackActivity home = AppHost.start();
        // The home tour is skipped first so that its showcase does not cover the list.
        find(await(home, "Welcome"), home.getString(R.string.btn_skip)).performClick();
        AppHost.pause(300);
        ListView lv = (ListView) home.findViewById(R.id.listViewPlaybacks);
        View row = lv.getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's bounds in window coordinates, which the tip's target must equal.
        Rect rc = new Rect(at[0], at[1], at[0] + row.getWidth(), at[1] + row.getHeight());
        lv.performItemClick(row, 0, 0);
        MaterialShowcaseView tip = await(home, "Tap a script to run it");
        assertEquals(rc, tip.target.getBounds());
        find(tip, home.getString(R.string.btn_ok)).performClick();
        AppHost.pause(300);
        assertNull(showcase(home));
        // The tip with id "101" is marked as fired, and the tap on the second row then shows no
        // tip because of it.
        assertTrue(new PrefsManager(home, "101").hasFired());
        lv.performItemClick(lv.getChildAt(1), 1, 1);
        AppHost.pause(1500);
        assertNull(showcase(home));
    }
}
