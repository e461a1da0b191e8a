/*
 * Starts the app through AppHost and prints its home screen to standard output: the visible
 * toolbar items, the two spinner selections, each script row, the drawer items and the latest
 * toast. The test asserts nothing; it only reports what the screen holds after a one-second pause.
 */
package com.jalririx.playback;

import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the app in its host, from the launcher intent to the home screen, which it
 * prints. Run by name only (mvn test -Dtest=Start); the test suite does not include it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        PlaybackActivity home = AppHost.start();
        // Gives the start-up work that runs after launch time to finish before the views are read.
        AppHost.pause(1000);
        System.out.println("== Playback home screen ==");
        Toolbar toolbar = (Toolbar) home.findViewById(R.id.toolbar);
        System.out.println("toolbar   :"); // the title is hidden; the menu's items show
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            android.view.MenuItem item = toolbar.getMenu().getItem(i);
            if (item.isVisible())
                System.out.println("  - " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)")
                        + (((android.support.v7.view.menu.MenuItemImpl) item).requiresActionButton() ? "" : " (overflow)"));
        }
        System.out.println("project   : " + ((Spinner) home.findViewById(R.id.project_spinner)).getSelectedItem());
        System.out.println("sort order: " + ((Spinner) home.findViewById(R.id.sort_spinner)).getSelectedItem());
        ListView rows = (ListView) home.findViewById(R.id.listViewPlaybacks);
        System.out.println("scripts   : " + rows.getAdapter().getCount());
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh row view for each
            // position.
            View row = rows.getAdapter().getView(i, null, rows);
            System.out.println("  - " + rowText(row));
        }
        ((android.support.v4.widget.DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(android.support.v4.view.GravityCompat.START, false);
        android.view.Menu drawer = ((android.support.design.widget.NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        System.out.println("drawer    :");
        for (int i = 0; i < drawer.size(); i++)
            System.out.println("  - " + drawer.getItem(i).getTitle() + (drawer.getItem(i).isEnabled() ? "" : " (disabled)"));
        System.out.println("last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Walks the views depth first. A TextView gives its own text, and a group joins the non-empty
     * texts of its children with " | ". For example, a row holding TextViews "Alpha", "" and "1s"
     * gives "Alpha | 1s". Any other view gives "".
     */
    static String rowText(View v) {
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String t = rowText(g.getChildAt(i));
                if (!t.isEmpty())
                    sb.append(sb.length() == 0 ? "" : " | ").append(t);
            }
        }
        return sb.toString();
    }
}
