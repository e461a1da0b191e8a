/*
 * Robolectric tests that run each editor job from the app's start, driving it only through menus,
 * the drawer, touches, drags and dialogs, then checking the editor's private state through
 * reflection and the database through the Material, Flow and Playback finders. A test first opens
 * an editor with newScript, or with recorded followed by editRow; those set home, opened, edc, ed
 * and view, which every other helper reads. The shared clock gives each gesture its own down time.
 * serve pumps the main looper and hands the app's service starts to a PlaybackService controller
 * kept in svc, which stopEditor destroys after each test.
 */
package com.jalririx.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

import java.time.Duration;
import java.util.ArrayList;

/** The editor jobs, each from the app's start, driven by touches, menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class EditorJobsTest {
    /**
     * The home activity from AppHost.start; it receives the editor's results and lists the scripts
     * for editRow.
     */
    PlaybackActivity home;
    /**
     * The current editor; shown replaces it after each awaitEditor or recreate, so a reference
     * taken earlier may point to a destroyed activity.
     */
    PlaybackEditorActivity ed;
    PlaybackEditView view;
    /**
     * The intent that started the editor; it is reused to hand the editor's result back to home
     * through receiveResult.
     */
    Intent opened;
    /**
     * Down time for the gesture being sent; every event in a gesture is stamped at clock plus an
     * offset.
     */
    private long clock;

    org.robolectric.android.controller.ActivityController<PlaybackEditorActivity> edc;
    /**
     * Created by serve on the first service start it sees, and set back to null when the app stops
     * the service.
     */
    org.robolectric.android.controller.ServiceController<PlaybackService> svc;

    @After
    public void stopEditor() {
        // The same flag the tests set before recreating or destroying the editor.
        if (view != null)
            view.setShuttingDown(true);
        if (svc != null)
            svc.destroy();
        AppHost.pause(500); // the sign-in's last callbacks land in this test, not the next
    }

    // ---- the user's steps

    /** Home menu "new script" -> StartRecordDialog "Create" -> the editor on the empty script. */
    PlaybackEditorActivity newScript(String name) throws Exception {
        home = AppHost.start();
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.miCreateNewScript, 0);
        // Runs the pending fragment transaction, so that the start_record dialog can be found by
        // its tag.
        AppHost.idle();
        DialogFragment dlg = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("start_record");
        ((EditText) dlg.getDialog().findViewById(R.id.editTextName)).setText(name);
        // Create starts the editor activity; Robolectric only records that intent, and awaitEditor
        // builds the activity from it.
        dlg.getDialog().findViewById(R.id.btnCreate).performClick();
        return awaitEditor();
    }

    PlaybackEditorActivity awaitEditor() throws Exception {
        // Waits up to 5000 ms for the recorded start; setup then takes the new editor through
        // create, start, resume and visible.
        opened = AppHost.waitForStartedActivity(5000);
        edc = org.robolectric.Robolectric.buildActivity(PlaybackEditorActivity.class, opened).setup();
        return shown();
    }

    /** The editor once its chart is drawn. */
    PlaybackEditorActivity shown() throws Exception {
        ed = edc.get();
        view = (PlaybackEditView) ed.findViewById(R.id.playbackEditView);
        // Polls up to 100 times 50 ms (5 s) until the view is ready and the start node has a
        // display rect; on timeout it goes on, and later assertions fail.
        for (int i = 0; i < 100 && (!view.isReady() || nodes().isEmpty() || nodes().get(0).getRcDisplay() == null); i++)
            AppHost.pause(50);
        settle();
        return ed;
    }

    void settle() {
        // Gives the main looper 250 ms to run posted work after each user step.
        AppHost.pause(250);
    }

    void menu(int id) {
        ((Toolbar) ed.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        settle();
    }

    /** Opens the drawer, as the user does before picking one of its items. */
    void nav(int id) {
        android.support.v4.widget.DrawerLayout drawer = (android.support.v4.widget.DrawerLayout) ed.findViewById(R.id.drawer_layout);
        // Opened with no animation, so the item can be picked at once.
        drawer.openDrawer(android.support.v4.view.GravityCompat.START, false);
        ((NavigationView) ed.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        drawer.closeDrawer(android.support.v4.view.GravityCompat.START, false); // the closing slide, which needs frames here
        settle();
    }

    /** Opens the tool panel and drags a tool icon onto the chart at (x, y); returns the new step. */
    Material drop(int toolId, int x, int y) throws Exception {
        // Shows the tool panel only when it is hidden.
        if (ed.findViewById(R.id.menu_layout).getVisibility() != View.VISIBLE)
            menu(R.id.customOptions);
        // The new step is found by the list growing: the last material is returned, or null when
        // the drop added none.
        int before = playback().getMaterials().size();
        // A press on a tool icon starts a system drag; Robolectric keeps that drag's clip data,
        // and it goes with every event below.
        touch(ed.findViewById(toolId), MotionEvent.ACTION_DOWN, 5, 5, 0);
        ClipData clip = ShadowWindowManagerGlobal.getLastDragClipData();
        // Every stage of a drag is sent to the chart at the same point, from start to end, so the
        // view sees a whole drag and drop.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED,
                DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED})
            view.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y)
                    .setClipDescription(clip.getDescription()).setClipData(clip).build());
        settle();
        ArrayList<Material> all = playback().getMaterials();
        return all.size() > before ? all.get(all.size() - 1) : null;
    }

    boolean touch(View v, int action, int x, int y, long at) {
        // Down time is clock and event time is clock + at, so the offsets order the events of one
        // gesture.
        return v.dispatchTouchEvent(MotionEvent.obtain(clock, clock + at, action, x, y, 0));
    }

    /** A finger gesture on the chart: down at the first point, through the others, up at the last. */
    void gesture(int... xy) {
        // Each gesture starts at least 1000 ms after the last one and never before the current
        // uptime; with clock 5000 and uptime 5200 it starts at 6000, so detectors don't join it to
        // the previous gesture.
        clock = Math.max(clock + 1000, SystemClock.uptimeMillis());
        touch(view, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0);
        // The points come as x,y pairs: down at the first pair at 0 ms, each later pair as a move
        // at 10·i ms, and up at the last pair at 10·length ms. gesture(a, b, c, d) gives down at
        // (a, b) at 0, a move to (c, d) at 20 and up at (c, d) at 40; a single pair gives down at
        // 0 and up at 20 on the same spot, a tap.
        for (int i = 2; i < xy.length; i += 2)
            touch(view, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 10 * i);
        touch(view, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 10 * xy.length);
        settle();
    }

    void tap(Object node) throws Exception {
        Rect r = rect(node);
        gesture(r.centerX(), r.centerY());
    }

    void doubleTap(int x, int y) {
        gesture(x, y);
        // The second press is 100 ms after the first down, 80 ms after the first up at 20 ms,
        // close enough for a double tap.
        clock += 100;
        touch(view, MotionEvent.ACTION_DOWN, x, y, 0);
        touch(view, MotionEvent.ACTION_UP, x, y, 50);
        settle();
    }

    /** Presses on a step or a flow until the long-tap menu opens; returns its choices. */
    ListView longTap(Object node) throws Exception {
        Rect r = rect(node);
        clock = Math.max(clock + 1000, SystemClock.uptimeMillis());
        touch(view, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0);
        // Holds the finger 800 ms of looper time so the long-press callback runs before the up
        // arrives at 900 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        touch(view, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 900);
        settle();
        // Null when no menu showed, as on a locked chart.
        return popupList();
    }

    /** The choices of the popup menu showing, or null. */
    ListView popupList() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The latest popup counts only while it is still showing.
        return popup != null && popup.isShowing() ? (ListView) popup.getContentView().findViewById(R.id.listView) : null;
    }

    void choose(ListView menu, String item) {
        // Items are matched by their string form; the click passes a null view, and an item not
        // offered fails the test.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (item.equals(String.valueOf(menu.getAdapter().getItem(i)))) {
                menu.performItemClick(null, i, i);
                settle();
                return;
            }
        throw new AssertionError(item + " not offered");
    }

    void popup(Object node, int item) throws Exception {
        choose(longTap(node), ed.getString(item));
    }

    /** Selects a step, then drags its connect halo onto another step. */
    void connect(Material from, Material to) throws Exception {
        // The step is selected first so that its halo buttons are shown, then the drag runs from
        // halo 0 onto the centre of the target.
        tap(from);
        int[] h = halo(0);
        Rect r = rect(to);
        gesture(h[0], h[1], r.centerX(), r.centerY());
    }

    /**
     * Scans the view pixel by pixel, column by column, for the first point where both (x, y) and
     * (x + 6, y + 6) lie in the button with that action, and returns (x + 3, y + 3), a point well
     * inside it; it fails when no button with that action is shown.
     */
    int[] halo(int action) throws Exception {
        for (HaloButton b : (ArrayList<HaloButton>) field(view, "haloButtons"))
            if (b.getAction() == action)
                for (int x = 0; x < view.getWidth(); x++)
                    for (int y = 0; y < view.getHeight(); y++)
                        if (b.contains(x, y) && b.contains(x + 6, y + 6))
                            return new int[]{x + 3, y + 3};
        throw new AssertionError("halo " + action + " not shown");
    }

    /** The centre of a grid cell on the chart. */
    int[] cell(int col, int row) {
        // Centre = padding + col·nodeSize + nodeSize/2; with padding 20 and nodeSize 100, column 1
        // gives 20 + 100 + 50 = 170.
        PlaybackChartCtx c = view.getPlaybackChartCtx();
        return new int[]{c.getPaddingLeft() + col * c.getNodeSize() + c.getNodeSize() / 2,
                c.getPaddingTop() + row * c.getNodeSize() + c.getNodeSize() / 2};
    }

    <T extends DialogFragment> T dialog(String tag) {
        // Runs pending transactions first; the cast is unchecked, and an absent tag gives null.
        AppHost.idle();
        return (T) ed.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // ---- what the screen and the database show

    Playback playback() throws Exception {
        return (Playback) field(ed, "playback");
    }

    ArrayList<MaterialNode> nodes() throws Exception {
        return (ArrayList<MaterialNode>) field(view, "materialNodes");
    }

    ArrayList<FlowNode> flows() throws Exception {
        return (ArrayList<FlowNode>) field(view, "flowNodes");
    }

    /**
     * Matches the node by identity, so the material must be the same instance as in the playback's
     * list; null once its node is gone, as after an undo.
     */
    MaterialNode node(Material m) throws Exception {
        for (MaterialNode n : nodes())
            if (n.getMaterial() == m)
                return n;
        return null;
    }

    /**
     * Matches on the from and to rids; the first such flow, or null.
     */
    FlowNode flow(Material from, Material to) throws Exception {
        for (FlowNode f : flows())
            if (f.getFlow().getFromMaterialRid().equals(from.getRid()) && f.getFlow().getToMaterialRid().equals(to.getRid()))
                return f;
        return null;
    }

    /** Where a step or a flow is drawn (a flow: a small square around its middle). */
    Rect rect(Object o) throws Exception {
        // A flow gives a 2×2 rect on the midpoint of its ends: start (100, 200) and end (300, 200)
        // give (199, 199, 201, 201), whose centre is the point pressed.
        if (o instanceof Material)
            return node((Material) o).getRcDisplay();
        FlowNode f = (FlowNode) o;
        int x = (f.getPtStart().x + f.getPtEnd().x) / 2, y = (f.getPtStart().y + f.getPtEnd().y) / 2;
        return new Rect(x - 1, y - 1, x + 1, y + 1);
    }

    Material start() throws Exception {
        // The first material is the start point, type 100, as openScript checks.
        return playback().getMaterials().get(0);
    }

    /**
     * Reads the database, not the editor: the types in the order findAllByPlayback returns them,
     * then the flow count, as in "100 2 1 flows" for a start, a wait and one flow.
     */
    String saved(String pbRid) {
        StringBuilder sb = new StringBuilder();
        for (Material m : Material.findAllByPlayback(pbRid, -1))
            sb.append(m.getMaterialType()).append(' ');
        return sb.append(Flow.findAllByPlayback(pbRid).size()).append(" flows").toString();
    }

    void awaitSaved() {
        // Up to 40 polls of 50 ms (2 s) for the view to clear its modified flag; there is no
        // failure here, so a save that has not landed fails at the database check.
        for (int i = 0; i < 40 && view.isPlaybackModified(); i++)
            AppHost.pause(50);
    }

    static Object field(Object o, String name) {
        // Reads private fields such as playback, materialNodes and haloButtons, which have no
        // getters.
        return org.robolectric.util.ReflectionHelpers.getField(o, name);
    }

    // ---- the jobs

    /** A new script opens in the editor with its start point drawn, and keeps its unsaved steps when the device turns. */
    @Test
    public void openScript() throws Exception {
        newScript("Login");
        assertEquals("Login", ed.getSupportActionBar().getTitle());
        // The start point has a size and is drawn inside the chart's width.
        Rect r = rect(start());
        assertTrue(r.width() > 0 && view.getWidth() > r.right);
        assertEquals(100, nodes().get(0).getMaterial().getMaterialType());
        drop(R.id.waitButton, cell(1, 1)[0], cell(1, 1)[1]);
        // Flagged as in stopEditor, before the old activity goes away.
        view.setShuttingDown(true);
        PlaybackEditorActivity before = ed;
        edc.recreate(); // the device turned
        shown();
        // recreate makes a new activity; the dropped wait step was never saved, yet it comes back
        // as node 1.
        assertTrue(before != ed);
        assertEquals(2, nodes().get(1).getMaterial().getMaterialType());
        assertTrue(rect(nodes().get(1).getMaterial()).width() > 0);
    }

    /** Steps dragged from the tool panel, connected, inserted into a flow, moved, a flow retargeted, a copy pasted and deleted. */
    @Test
    public void buildChart() throws Exception {
        newScript("Build");
        // A drop at cell (1, 2) puts the step in column 1, row 2.
        Material wait = drop(R.id.waitButton, cell(1, 2)[0], cell(1, 2)[1]);
        assertEquals(2, wait.getMaterialType());
        assertEquals(2, node(wait).getRow());
        assertEquals(1, node(wait).getCol());

        connect(start(), wait);
        Rect mid = rect(flow(start(), wait));
        // A step dropped on the middle of a flow is put into it: start→wait becomes
        // start→command→wait.
        Material cmd = drop(R.id.commandButton, mid.centerX(), mid.centerY());
        assertNull(flow(start(), wait));
        assertNotNull(flow(start(), cmd));
        assertNotNull(flow(cmd, wait));

        int[] to = cell(2, 3);
        Rect w = rect(wait);
        // Dragging the step onto cell (2, 3) moves it there.
        gesture(w.centerX(), w.centerY(), to[0], to[1]);
        assertEquals(3, node(wait).getRow());
        assertEquals(2, node(wait).getCol());

        mid = rect(flow(start(), cmd));
        w = rect(wait);
        // Dragging from the middle of start→command onto wait retargets that flow to wait, and
        // neither start→command nor command→wait is left.
        gesture(mid.centerX(), mid.centerY(), w.centerX(), w.centerY());
        assertNotNull(flow(start(), wait));
        assertNull(flow(start(), cmd));
        assertNull(flow(cmd, wait));

        // Copy from the command's long-tap menu, then the clipboard tool pastes a command (type 4)
        // as a new step.
        popup(cmd, R.string.menu_item_copy);
        Material copy = drop(R.id.clipboardButton, cell(0, 3)[0], cell(0, 3)[1]);
        assertEquals(4, copy.getMaterialType());
        tap(copy);
        // Halo 1 of the selected copy deletes it.
        int[] del = halo(1);
        gesture(del[0], del[1]);
        assertTrue(copy.isDeleted());

        nav(R.id.nav_save);
        awaitSaved();
        // Start, wait and command with one flow are saved; the deleted copy is not.
        assertEquals("100 2 4 1 flows", saved(playback().getRid()));
    }

    /** Undo and redo, lock, refresh, orientation, zoom, view modes and sections. */
    @Test
    public void viewAndHistory() throws Exception {
        newScript("View");
        Material wait = drop(R.id.waitButton, cell(2, 2)[0], cell(2, 2)[1]);
        menu(R.id.customOptions);
        View panel = ed.findViewById(R.id.menu_layout);
        // Runs the panel's drawing code on a bitmap of its size.
        panel.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(panel.getWidth(), panel.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        ed.findViewById(R.id.undoButton).performClick();
        settle();
        // Undo takes back the drop: the material is marked deleted and its node removed; redo puts
        // it back in row 2.
        assertTrue(wait.isDeleted());
        assertNull(node(wait));
        menu(R.id.customOptions);
        ed.findViewById(R.id.redoButton).performClick();
        settle();
        assertEquals(2, node(wait).getRow());
        connect(start(), wait);

        menu(R.id.miRefresh);
        // Refresh lays the chart out again and moves the connected wait to row 1, column 0.
        assertEquals(1, node(wait).getRow());
        assertEquals(0, node(wait).getCol());
        // A double tap on an empty cell turns the layout horizontal, moving the wait to row 0,
        // column 1; the choice is kept in the preferences, checked at the end.
        doubleTap(cell(2, 3)[0], cell(2, 3)[1]);
        assertFalse(view.isLayoutOrientationVertical());
        assertEquals(0, node(wait).getRow());
        assertEquals(1, node(wait).getCol());

        int size = rect(wait).width();
        // Fingers from 200 px to 100 px either side of the centre zoom out, so steps are drawn
        // smaller.
        pinch(300, 500, 200, 100);
        assertTrue(rect(wait).width() < size);

        menu(R.id.customOptions);
        ed.findViewById(R.id.assetButton).performClick();
        AppHost.pause(500);
        // The asset group (type 110) is the third material, shown when all assets are shown and
        // hidden when only active ones are.
        Material group = playback().getMaterials().get(2);
        assertEquals(110, group.getMaterialType());
        assertTrue(node(group).isVisible());
        nav(R.id.nav_view_active_assets);
        assertFalse(node(group).isVisible());
        nav(R.id.nav_view_all_assets);
        assertTrue(node(group).isVisible());

        doubleTap(rect(wait).centerX(), rect(wait).centerY());
        ((EditText) dialog("properties_dlg").getDialog().findViewById(R.id.editTextSection)).setText("Login");
        tap(start());
        nav(R.id.nav_edit_group_names);
        DialogFragment names = dialog("group_names");
        ((EditText) ((android.view.ViewGroup) names.getDialog().findViewById(R.id.linearLayoutContent)).getChildAt(0)).setText("Auth");
        names.getDialog().findViewById(R.id.btnOk).performClick();
        settle();
        nav(R.id.nav_highlight_none);
        // Highlight none clears the section; the drawer's Auth item highlights it.
        assertNull(view.getHighlightSection());
        nav(100); // the drawer's item for section Auth
        assertEquals("Auth", view.getHighlightSection());

        menu(R.id.miLock);
        assertTrue(view.isLocked());
        // A locked chart offers no long-tap menu.
        assertNull(longTap(wait));
        nav(R.id.nav_save_and_exit);
        AppHost.pause(500);
        // Save and exit finishes the editor and stores the lock, the section and the horizontal
        // layout.
        assertTrue(ed.isFinishing());
        Playback saved = Playback.findByRid(playback().getRid());
        assertTrue(saved.isLocked());
        assertEquals("Auth", Material.findByRid(wait.getRid()).getSection());
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(ed)
                .getBoolean(PrefSettings.KEY_LAYOUT_ORIENTATION_VERTICAL, true));
    }

    /** Two fingers moving towards each other on the chart. */
    void pinch(int cx, int cy, int from, int to) {
        // The first finger goes down at cx - from. Each of the 11 rounds moves both fingers in by
        // (from - to)/10 with integer division: from 200 to 100 gives d = 200, 190, …, 100 at 10,
        // 30, …, 210 ms. Round 0 is the second finger's down, pointer index 1.
        clock = Math.max(clock + 1000, SystemClock.uptimeMillis());
        touch(view, MotionEvent.ACTION_DOWN, cx - from, cy, 0);
        for (int i = 0, d = from; i <= 10; i++, d -= (from - to) / 10) {
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(twoFingers(action, cx, cy, d, 20 * i + 10));
        }
        // The second finger lifts at 300 ms and the first at 310 ms, both at distance to.
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy, to, 300));
        touch(view, MotionEvent.ACTION_UP, cx - to, cy, 310);
        settle();
    }

    /**
     * Two finger pointers, ids 0 and 1, at cx - d and cx + d on row cy, each with pressure and
     * size 1; precision 1 on both axes, and the other fields 0.
     */
    MotionEvent twoFingers(int action, int cx, int cy, int d, long at) {
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = i == 0 ? cx - d : cx + d;
            pc[i].y = cy;
            pc[i].pressure = 1;
            pc[i].size = 1;
        }
        return MotionEvent.obtain(clock, clock + at, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Save refuses an invalid chart, then saves; exit asks about unsaved changes; save and run. */
    @Test
    public void saveAndExit() throws Exception {
        newScript("Save");
        nav(R.id.nav_save);
        // A new script holding only its start point is refused with the error toast, formatted
        // with 1.
        assertEquals(ed.getString(R.string.msg_playback_error, 1), ShadowToast.getTextOfLatestToast());
        String rid = playback().getRid();
        Material wait = drop(R.id.waitButton, cell(1, 1)[0], cell(1, 1)[1]);
        connect(start(), wait);
        nav(R.id.nav_save);
        awaitSaved();
        // With a wait connected to the start, the save goes through.
        assertEquals("100 2 1 flows", saved(rid));

        drop(R.id.commandButton, cell(2, 2)[0], cell(2, 2)[1]);
        nav(R.id.nav_exit);
        DialogFragment ask = dialog("logging_options_dialog");
        // The middle option of the exit dialog keeps the editor open; a back press asks again, and
        // the right option leaves without saving, so the database still lacks the new command.
        ask.getView().findViewById(R.id.bottom_option_middle).performClick();
        AppHost.idle();
        assertFalse(ed.isFinishing());
        ed.onBackPressed();
        dialog("logging_options_dialog").getView().findViewById(R.id.bottom_option_right).performClick();
        AppHost.idle();
        assertTrue(ed.isFinishing());
        assertEquals("100 2 1 flows", saved(rid));

        // Result code 0 hands the editor's return to home as a cancel, before the script is opened
        // again from its row.
        shadowOf(home).receiveResult(opened, 0, null);
        editRow("Save");
        Material cmd = drop(R.id.commandButton, cell(1, 2)[0], cell(1, 2)[1]);
        connect(playback().getMaterials().get(1), cmd);
        nav(R.id.nav_save_and_run);
        AppHost.pause(500);
        assertTrue(ed.isFinishing());
        assertEquals("100 2 4 2 flows", saved(rid));
        // Save and run ends the editor with the script's rid in its result; once home receives it,
        // a service start with running mode 11 follows.
        Intent result = shadowOf(ed).getResultIntent();
        assertEquals(rid, result.getStringExtra(PlaybackEditorActivity.RUN_SCRIPT_RID));
        shadowOf(home).receiveResult(opened, shadowOf(ed).getResultCode(), result);
        Intent run = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(11, run.getIntExtra("com.jalririx.scriptx.running.mode", 0));
    }

    /** From the home screen: tap the script's row, then its Edit button. */
    PlaybackEditorActivity editRow(String name) throws Exception {
        // Gives the home list 300 ms before it is read.
        AppHost.pause(300);
        ListView rows = (ListView) home.findViewById(R.id.listViewPlaybacks);
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            if (name.equals(((Playback) rows.getAdapter().getItem(i)).getTestName())) {
                rows.performItemClick(null, i, i);
                AppHost.idle();
                // The Edit button is clicked on a fresh row view from getView, not on the one on
                // screen, after the row itself was tapped.
                rows.getAdapter().getView(i, null, rows).findViewById(R.id.btnEdit).performClick();
                return awaitEditor();
            }
        throw new AssertionError(name + " not listed");
    }

    /**
     * A script recorded earlier, listed once the app starts again: start -> image -> tap -> decision -> command,
     * decision -otherwise-> wait, and apart from them a script, a test set, a UI-match image and an
     * OCR image. Materials in that order; the images are PNGs with their UI dumps; image and tap are
     * in section Login.
     */
    Playback recorded(String name) throws Exception {
        // Builds a recorded script straight in the database, in the project found first for the
        // local company, then starts the app so that the list shows it.
        Playback pb = new Playback();
        pb.setRid(java.util.UUID.randomUUID().toString());
        pb.setTestName(name);
        pb.setServerProject(com.jalririx.playback.dao.Project.findAllByCompany(com.jalririx.playback.dao.Project.LOCAL_COMPANY_PROJECT_RID).get(0).getRid());
        PlaybackStorage.getInstance().initPlayback(pb);
        pb.insert();
        // Each pair is {type, option}; by index: 0 start, 1 image, 2 tap, 3 decision, 4 command, 5
        // wait, 6 script, 7 test set, 8 UI-match image, 9 OCR image, matching the titles the
        // properties test expects.
        int[][] kinds = {{100, 0}, {1, 0}, {3, 0}, {5, 0}, {4, 0}, {2, 0}, {0, 0}, {6, 0}, {1, 3 << 2}, {1, 1 << 2}};
        ArrayList<Material> ms = new ArrayList<>();
        for (int[] k : kinds) {
            Material m = new Material();
            m.setPlayback(pb);
            m.setMaterialType(k[0]);
            m.setOption(k[1]);
            // ms.size() is the index of the material being built, so only the image (1) and the
            // tap (2) get section Login.
            m.setSection(ms.size() == 1 || ms.size() == 2 ? "Login" : null);
            if (k[0] == 1) {
                // File names come from the index, as in 1_320x470_ss.png, 8_… and 9_….
                String png = pb.getPlaybackFilePath(ms.size() + "_320x470_ss.png");
                java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 470, java.awt.image.BufferedImage.TYPE_INT_RGB);
                // A 320×470 picture with a filled box at (40, 100), 240×60; the UI dump gives the
                // OK element the same bounds, [40,100][280,160].
                img.getGraphics().fillRect(40, 100, 240, 60);
                javax.imageio.ImageIO.write(img, "png", new java.io.File(png));
                org.apache.commons.io.FileUtils.write(new java.io.File(png.replace(".png", ".xml")), "<hierarchy rotation=\"0\">"
                        + "<node resource-id=\"app:id/root\" text=\"\" bounds=\"[0,0][320,470]\">"
                        + "<node resource-id=\"app:id/ok\" text=\"OK\" bounds=\"[40,100][280,160]\"/></node></hierarchy>", "UTF-8");
                m.setContent(png);
            } else if (k[0] == 0) {
                m.setContent("script text");
            }
            m.insert();
            ms.add(m);
        }
        // Each row is {from index, to index, condition}: the chain 0→1→2→3→4 with condition 0, and
        // 3→5 with condition 1, the otherwise branch.
        int[][] links = {{0, 1, 0}, {1, 2, 0}, {2, 3, 0}, {3, 4, 0}, {3, 5, 1}};
        for (int[] l : links) {
            Flow f = new Flow();
            f.setRid(java.util.UUID.randomUUID().toString());
            f.setFromMaterialRid(ms.get(l[0]).getRid());
            f.setToMaterialRid(ms.get(l[1]).getRid());
            f.setCondition(l[2]);
            f.insert();
        }
        // Started after the inserts, so the home list holds the new script.
        home = AppHost.start();
        return pb;
    }

    Material step(int index) throws Exception {
        return playback().getMaterials().get(index);
    }

    /** Opens a step's properties with a double tap; returns the dialog's view. */
    View properties(Material m) throws Exception {
        Rect r = rect(m);
        doubleTap(r.centerX(), r.centerY());
        return dialog("properties_dlg").getDialog().findViewById(R.id.content);
    }

    /** The crop editor or a step's properties open while the editor is recreated (as on a turn): each closes, edits kept, and opens again. */
    @Test
    public void recreatedWithDialogsOpen() throws Exception {
        AppHost.start();
        recorded("Turn");
        editRow("Turn");
        // The image step's properties open the crop editor, which does not survive the recreate;
        // an edited name does.
        properties(step(1)).findViewById(R.id.btnImg).performClick();
        AppHost.idle();
        dialog("img_editor");
        edc.recreate();
        shown();
        assertNull(ed.getSupportFragmentManager().findFragmentByTag("img_editor"));
        ((EditText) properties(step(1)).findViewById(R.id.editTextName)).setText("turned");
        edc.recreate();
        shown();
        assertEquals("turned", step(1).getName());
        properties(step(1)).findViewById(R.id.btnImg).performClick();
        AppHost.idle();
        assertNotNull(dialog("img_editor").getView());
    }

    /** The properties of every kind of step and of a flow, the statement builder, the crop editor, the UI-element picker, the filter preview. */
    @Test
    public void properties() throws Exception {
        AppHost.start();
        recorded("Props");
        editRow("Props");
        String[] titles = {"Start point", "Image", "Tap", "Decision point", "Command", "Wait", "Script", "Test set"};
        for (int i = 0; i < titles.length; i++) {
            View content = properties(step(i));
            // The title sits in the content's grandparent, formatted with the kind of step.
            View title = ((View) content.getParent().getParent()).findViewById(R.id.wrapper_title);
            assertEquals(ed.getString(R.string.node_properties, titles[i]), ((android.widget.TextView) title).getText().toString());
            ((EditText) content.findViewById(R.id.editTextName)).setText("step" + i);
            if (i == 4)
                ((EditText) content.findViewById(R.id.editTextTagValue)).setText("input keyevent 3");
            if (i == 5)
                ((EditText) content.findViewById(R.id.editTextTimeout)).setText("7");
        }
        tap(step(0));

        // Advance on the decision opens the statement builder; after the view draws, the root
        // expression's "bounds" tag gives where to press.
        properties(step(3)).findViewById(R.id.textViewAdvance).performClick();
        AppHost.idle();
        DialogFragment stmt = dialog("stmt_builder");
        View sb = stmt.getView().findViewById(R.id.stmtBuilderView);
        sb.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(sb.getWidth(), sb.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        android.graphics.RectF op = (android.graphics.RectF) ((ScriptXParser.Expr) field(stmt, "root")).getTag("bounds");
        clock = SystemClock.uptimeMillis();
        touch(sb, MotionEvent.ACTION_DOWN, (int) op.centerX(), (int) op.centerY(), 0);
        // A 1000 ms hold opens the operator menu, and "==" gives the decision $self==10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(sb, MotionEvent.ACTION_UP, (int) op.centerX(), (int) op.centerY(), 1000);
        choose(popupList(), "==");
        stmt.getView().findViewById(R.id.save_button).performClick();
        settle();
        assertEquals("$self==10", step(3).getContent());

        properties(step(1)).findViewById(R.id.btnImg).performClick();
        AppHost.idle();
        DialogFragment crop = dialog("img_editor");
        // The shape button makes the image step round once saved.
        crop.getView().findViewById(R.id.shape_button).performClick();
        crop.getView().findViewById(R.id.save_button).performClick();
        settle();
        assertTrue(step(1).isRoundShape());
        tap(step(0));

        popup(step(8), R.string.menu_item_edit_img);
        DialogFragment picker = dialog("ui_element_editor");
        com.jalririx.playback.uimatch.UIElementView ui = (com.jalririx.playback.uimatch.UIElementView) picker.getView().findViewById(R.id.uiElementView);
        ui.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(ui.getWidth(), ui.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        clock = SystemClock.uptimeMillis(); // its gesture detector times from the clock
        // Row 130 of the 470-row screenshot, scaled to the view, lands inside the OK element's
        // box, rows 100 to 160.
        int[] at = {ui.getWidth() / 2, ui.getHeight() * 130 / 470};
        touch(ui, MotionEvent.ACTION_DOWN, at[0], at[1], 0);
        touch(ui, MotionEvent.ACTION_UP, at[0], at[1], 50);
        // Idles 500 ms so the tap's delayed handling runs before saving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        picker.getView().findViewById(R.id.save_button).performClick();
        settle();
        assertEquals("OK", step(8).getUIText());

        ListView menu = longTap(flow(step(3), step(5)));
        choose(menu, ed.getString(R.string.menu_item_properties));
        View flowProps = dialog("properties_dlg").getDialog().findViewById(R.id.content);
        android.widget.Spinner cond = (android.widget.Spinner) flowProps.findViewById(R.id.spinnerCondition);
        // The otherwise flow, condition 1, shows label_false.
        assertEquals(ed.getString(R.string.label_false), cond.getSelectedItem());
        ((EditText) flowProps.findViewById(R.id.editTextTagValue)).setText("$t = #timestamp");

        // Only commands the stub device receives after this count are searched; setting the OCR
        // step's first filter sends "filter", and the filter's output file appears.
        int sent = stubs.agent.DeviceAgent.commands.size();
        View ocr = properties(step(9));
        ((android.widget.Spinner) ocr.findViewById(R.id.spinnerFilter1)).setSelection(2);
        serve(() -> stubs.agent.DeviceAgent.commands.subList(sent, stubs.agent.DeviceAgent.commands.size()).contains("filter"));
        AppHost.pause(300);
        assertTrue(new java.io.File(PlaybackStorage.getInstance().getTmpFile("filter_out.png")).exists());

        nav(R.id.nav_save);
        awaitSaved();
        // After saving, the OCR step's filter settings, the names, contents, UI resource id, the
        // cropped image's file and the flow's measurement all come back from the database.
        assertTrue(Material.findByRid(step(9).getRid()).getFilterSettings().startsWith("filter_bw=0;filter_0=bw"));
        String[] names = new String[titles.length];
        for (int i = 0; i < titles.length; i++)
            names[i] = Material.findByRid(step(i).getRid()).getName();
        assertEquals("[step0, step1, step2, step3, step4, step5, step6, step7]", java.util.Arrays.toString(names));
        assertEquals("input keyevent 3", Material.findByRid(step(4).getRid()).getContent());
        assertEquals("7", Material.findByRid(step(5).getRid()).getContent());
        assertEquals("$self==10", Material.findByRid(step(3).getRid()).getContent());
        assertEquals("app:id/ok", Material.findByRid(step(8).getRid()).getUIResourceId());
        String cropped = Material.findByRid(step(1).getRid()).getContent();
        assertTrue(cropped.endsWith("_320x470_.png") && new java.io.File(cropped).exists());
        assertEquals("$t = #timestamp", Flow.findByRid(flow(step(3), step(5)).getFlow().getRid()).getMeasurement());
    }

    /** The chart exported as SVG, as the editor's view writes it (the results email zips it as playback.svg). */
    @Test
    public void svgExport() throws Exception {
        AppHost.start();
        recorded("Svg");
        editRow("Svg");
        // All assets are shown before the export.
        nav(R.id.nav_view_all_assets);
        java.io.File svg = new java.io.File(PlaybackStorage.getInstance().getCacheFile("playback.svg"));
        assertTrue(view.export(svg.getPath()));
        String doc = org.apache.commons.io.FileUtils.readFileToString(svg, "UTF-8");
        assertTrue(doc.startsWith("<svg"));
        // The start point is drawn as a circle on its chart centre; every material has a group
        // with its rid and type, and the decision→wait flow is dashed.
        assertTrue(doc.contains("<circle cx=\"" + rect(start()).centerX()));
        for (Material m : playback().getMaterials())
            assertTrue(doc.contains("id=\"g-" + m.getRid() + "\" x:type=\"" + m.getMaterialType() + "\""));
        assertTrue(doc.contains("x:type=\"789\" x:from=\"" + step(3).getRid() + "\" x:to=\"" + step(5).getRid()));
        assertTrue(doc.contains("stroke-dasharray=\"8,4\""));
        assertTrue(doc.contains("data:image/png;base64,"));
    }

    /**
     * The running mode of each service start serve handled, in order.
     */
    final ArrayList<Integer> modes = new ArrayList<>();

    /** Runs the main looper until done says so (at most 30 s), handing the app's service starts and stops to PlaybackService. */
    void serve(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Checks done before every round and stops after 30 s of wall time, without failing.
        long end = System.currentTimeMillis() + 30000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Intent i;
            // A stop takes away the controller, so the next start builds a new service.
            if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && svc != null) {
                svc.destroy();
                svc = null;
            }
            // Every queued start is handed over: the first builds and creates the service, and
            // each one runs startCommand with its intent.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                modes.add(i.getIntExtra("com.jalririx.scriptx.running.mode", 0));
                if (svc == null)
                    svc = org.robolectric.Robolectric.buildService(PlaybackService.class, i).create();
                svc.withIntent(i).startCommand(0, 0);
            }
            AppHost.pause(100);
        }
    }

    /** The state of the overlay button's top half, 0 while there is none. */
    int overlay() throws Exception {
        // Reads the button's state; no service gives 0.
        return svc == null ? 0 : ((PlaybackButton) field(svc.get(), "stopButton")).getButtonState(0);
    }

    /** A finger on the top half of the overlay button (the device sees the touch too). */
    void tapOverlay() throws Exception {
        PlaybackButton b = (PlaybackButton) field(svc.get(), "stopButton");
        android.view.WindowManager.LayoutParams p = (android.view.WindowManager.LayoutParams) b.getLayoutParams();
        int[] loc = new int[2];
        b.getLocationOnScreen(loc);
        // The stub device sees a touch at the button's window position plus half its width on both
        // axes, then the button gets a 100 ms tap at its screen location plus the same offsets.
        stubs.agent.DeviceAgent.touch(p.x + p.width / 2, p.y + p.width / 2);
        clock = Math.max(clock + 1000, SystemClock.uptimeMillis());
        touch(b, MotionEvent.ACTION_DOWN, loc[0] + p.width / 2, loc[1] + p.width / 2, 0);
        touch(b, MotionEvent.ACTION_UP, loc[0] + p.width / 2, loc[1] + p.width / 2, 100);
    }

    /** The editor is reclaimed while the user records; the recording's end brings it back from ~playback.json with the unsaved step. */
    @Test
    public void crashRecovery() throws Exception {
        newScript("Crash");
        String rid = playback().getRid();
        drop(R.id.waitButton, cell(1, 1)[0], cell(1, 1)[1]);
        menu(R.id.customOptions);
        ed.findViewById(R.id.recordNewScriptTextButtonButton).performClick();
        // The recording overlay is up once its state reaches 32769; ~playback.json exists while
        // the user records.
        serve(() -> overlay() == 32769);
        java.io.File recovery = new java.io.File(PlaybackStorage.getInstance().getCacheFile("~playback.json"));
        assertTrue(recovery.exists());
        tapOverlay();
        serve(() -> overlay() == 2);
        view.setShuttingDown(true);
        // The editor is destroyed as the system reclaims it, the device gets a touch as a recorded
        // step, and the next overlay tap ends the recording.
        edc.pause().stop().destroy();
        stubs.agent.DeviceAgent.touch(100, 200);
        tapOverlay();
        serve(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        awaitEditor();
        // The reopening intent carries no script rid; the script and its unsaved wait still come
        // back from ~playback.json, in recovery mode, and the file is removed.
        assertNull(opened.getStringExtra(PlaybackEditorActivity.KEY_PB_RID));
        assertEquals(rid, playback().getRid());
        assertEquals(2, playback().getMaterials().get(1).getMaterialType());
        assertTrue((Boolean) field(view, "recoveryMode"));
        assertFalse(recovery.exists());
    }

    /** Record a screenshot after replaying up to the selected step (mode 12), then train an image step (mode 13). */
    @Test
    public void recordAndTrain() throws Exception {
        AppHost.start();
        recorded("Train");
        editRow("Train");
        // Capture after the tap step replays up to it (mode 12); the overlay tap takes the
        // screenshot as an image step, number 11.
        tap(step(2));
        menu(R.id.customOptions);
        ed.findViewById(R.id.captureNewScreenshot).performClick();
        serve(() -> overlay() == 11);
        tapOverlay();
        serve(() -> playback().getMaterials().size() == 11);
        Material shot = step(10);
        assertEquals(1, shot.getMaterialType());
        assertTrue(new java.io.File(shot.getContent()).exists());

        tap(step(1));
        // Training the image step runs modes 0 and 13 and adds a group with an asset tied to step
        // 1; each guide view shown is dismissed, since the run waits for it.
        nav(R.id.nav_training);
        serve(() -> {
            for (View v : svc == null ? new ArrayList<View>() : ((org.robolectric.shadows.ShadowWindowManagerImpl)
                    org.robolectric.shadow.api.Shadow.extract(field(svc.get(), "windowManager"))).getViews())
                if (v instanceof com.jalririx.playback.materialshowcaseview.MaterialShowcaseView)
                    ((View) field(v, "dismissButton")).performClick(); // the training guide, which the run waits for
            return playback().getMaterials().size() == 13;
        });
        assertEquals("[12, 0, 13]", modes.toString());
        Material group = step(11), asset = step(12);
        assertEquals(110, group.getMaterialType());
        assertEquals(step(1).getRid(), asset.getAssociatedRid());
        assertNotNull(flow(group, asset));
        nav(R.id.nav_save);
        awaitSaved();
        assertEquals(1, Material.findByRid(shot.getRid()).getMaterialType());
        assertEquals(step(1).getRid(), Material.findByRid(asset.getRid()).getAssociatedRid());
    }

    /** The long-tap menu: copy section and paste, swap, update image, sort and delete an asset group, info. */
    @Test
    public void longTapMenu() throws Exception {
        AppHost.start();
        recorded("Menu");
        editRow("Menu");
        // Copying the Login section and pasting it adds two steps joined by a flow, in section
        // Login, with the image copied to a new file.
        popup(step(2), R.string.menu_item_copy_section);
        drop(R.id.clipboardButton, cell(2, 1)[0], cell(2, 1)[1]);
        assertEquals(12, playback().getMaterials().size());
        assertNotNull(flow(step(10), step(11)));
        assertEquals("Login", step(11).getSection());
        assertFalse(step(10).getContent().equals(step(1).getContent()));

        String shot1 = step(1).getContent(), shot9 = step(9).getContent();
        tap(step(1));
        // With step 1 selected, swap exchanges the two images' files.
        popup(step(9), R.string.menu_item_swap);
        assertEquals(shot9, step(1).getContent());
        assertEquals(shot1, step(9).getContent());

        // Update takes the clipboard image into a new file under the script's path.
        ClipboardUtils.copy2Clipboard(ed, step(8), ClipboardUtils.ACT_IMG_COPY); // as the results review copies an image
        popup(step(1), R.string.menu_item_update);
        assertTrue(step(1).getContent().startsWith(playback().getPath()));
        assertTrue(new java.io.File(step(1).getContent()).exists());

        popup(step(4), R.string.menu_item_info);
        assertFalse((Boolean) field(view, "hideTipsPopup"));

        menu(R.id.customOptions);
        ed.findViewById(R.id.assetButton).performClick();
        AppHost.pause(500);
        Material group = step(12), copy = step(13);
        assertEquals(110, group.getMaterialType());
        assertEquals(step(1).getRid(), copy.getAssociatedRid());
        // Sort links the group to its asset; delete waits for the alert's confirmation, then
        // removes both.
        popup(group, R.string.menu_item_sort);
        assertNotNull(flow(group, copy));
        popup(group, R.string.menu_item_delete);
        assertFalse(copy.isDeleted());
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(group.isDeleted() && copy.isDeleted());

        nav(R.id.nav_save);
        awaitSaved();
        // Twelve materials remain: the ten recorded and the two pasted, with the five recorded
        // flows and the pasted one.
        assertEquals("100 1 3 5 4 2 0 6 1 1 1 3 6 flows", saved(playback().getRid()));
    }
}
