package com.jalririx.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import com.jalririx.playback.dao.Material;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules the editor jobs rest on, driven through the editor as in EditorJobsTest. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w600dp-h1000dp")
public class EditorRulesTest {
    private final EditorJobsTest e = new EditorJobsTest();

    @After
    public void stopEditor() {
        e.stopEditor();
    }

    /** A filter value saved as the image editor shows it keeps the filter's setting. */
    @Test
    public void filterValuesSavedAsShownStay() {
        com.jalririx.playback.img.Filter[] filters = {new com.jalririx.playback.img.BlackWhiteFilter(),
                new com.jalririx.playback.img.NoiseReductionFilter(), new com.jalririx.playback.img.ColorFilter()};
        filters[2].setEditableParameter(2);
        for (com.jalririx.playback.img.Filter f : filters) {
            int shown = f.getEditableParameter();
            f.setEditableParameter(shown);
            assertEquals(f.toString(), shown, f.getEditableParameter());
        }
        assertEquals(2, filters[2].getEditableParameter());
    }

    /** A UI dump keeps its nesting: a node after a nested subtree hangs under the same parent as the subtree. */
    @Test
    public void uiDumpNesting() throws Exception {
        java.io.File dump = java.io.File.createTempFile("dump", ".xml");
        org.apache.commons.io.FileUtils.write(dump, "<hierarchy rotation=\"0\"><node bounds=\"[0,0][320,470]\">"
                + "<node bounds=\"[0,0][320,200]\"><node bounds=\"[0,0][100,100]\"/></node>"
                + "<node bounds=\"[0,200][320,470]\"/></node></hierarchy>", "UTF-8");
        assertEquals(2, new com.jalririx.playback.uimatch.UIElementMatcher().parse(dump.getPath()).getChildren().size());
    }

    /** A dropped step lands in the grid cell under the finger, or in the next free cell along its lane. */
    @Test
    public void dropLandsOnTheCellOrFurtherAlongItsLane() throws Exception {
        e.newScript("Drop");
        int[] c = e.cell(2, 2);
        Material a = e.drop(R.id.waitButton, c[0], c[1]);
        Material b = e.drop(R.id.tapItButton, c[0], c[1]);
        assertEquals(2, e.node(a).getRow());
        assertEquals(3, e.node(b).getRow());
        assertEquals(2, e.node(b).getCol());
        e.doubleTap(e.cell(4, 6)[0], e.cell(4, 6)[1]);
        int row = e.node(b).getRow(), col = e.node(b).getCol();
        c = e.cell(col, row);
        Material d = e.drop(R.id.commandButton, c[0], c[1]);
        assertEquals(row, e.node(d).getRow());
        assertEquals(col + 1, e.node(d).getCol());
    }

    /** Which connections the chart takes: start points take none in and give one out, a decision point two (the second its otherwise), a step one; no duplicates; none into an asset group. */
    @Test
    public void connectionsTheChartAllows() throws Exception {
        e.newScript("Connect");
        Material dp = e.drop(R.id.decisionPointButton, e.cell(1, 1)[0], e.cell(1, 1)[1]);
        Material w1 = e.drop(R.id.waitButton, e.cell(0, 3)[0], e.cell(0, 3)[1]);
        Material w2 = e.drop(R.id.waitButton, e.cell(2, 3)[0], e.cell(2, 3)[1]);
        Material w3 = e.drop(R.id.waitButton, e.cell(1, 5)[0], e.cell(1, 5)[1]);
        Material start = e.start();
        e.connect(start, dp);
        e.connect(start, w3);
        e.connect(dp, w1);
        e.connect(dp, w2);
        e.connect(dp, w3);
        e.connect(dp, w1);
        e.connect(w1, start);
        e.connect(w1, w3);
        e.connect(w1, w2);
        assertEquals(0, e.flow(dp, w1).getFlow().getCondition());
        assertEquals(1, e.flow(dp, w2).getFlow().getCondition());
        assertNotNull(e.flow(w1, w3));
        assertNull(e.flow(start, w3));
        assertNull(e.flow(dp, w3));
        assertNull(e.flow(w1, start));
        assertNull(e.flow(w1, w2));
        assertEquals(4, e.flows().size());

        e.menu(R.id.customOptions);
        e.ed.findViewById(R.id.assetButton).performClick();
        AppHost.pause(500);
        Material group = e.playback().getMaterials().get(5);
        e.connect(w2, group);
        e.connect(group, w3);
        assertEquals(4, e.flows().size());
    }

    /** One user action is one undo step, redone as one; a new action drops the redo history; ten steps are kept. */
    @Test
    public void undoAndRedoGroups() throws Exception {
        e.newScript("Undo");
        Material wait = e.drop(R.id.waitButton, e.cell(1, 2)[0], e.cell(1, 2)[1]);
        e.connect(e.start(), wait);
        android.graphics.Rect mid = e.rect(e.flow(e.start(), wait));
        Material cmd = e.drop(R.id.commandButton, mid.centerX(), mid.centerY());
        panel(R.id.undoButton);
        assertTrue(cmd.isDeleted());
        assertNotNull(e.flow(e.start(), wait));
        panel(R.id.redoButton);
        assertFalse(cmd.isDeleted());
        assertNotNull(e.flow(e.start(), cmd));
        assertNotNull(e.flow(cmd, wait));
        assertNull(e.flow(e.start(), wait));
        panel(R.id.undoButton);
        e.drop(R.id.tapItButton, e.cell(3, 3)[0], e.cell(3, 3)[1]);
        assertFalse(e.view.canRedo());

        UndoManager undo = new UndoManager();
        for (int g = 0; g < 12; g++) {
            undo.addAction(new UndoManager.UserAction(UndoManager.ACT_ADD_NODE, "n" + g, undo.getGroup()));
            undo.addAction(new UndoManager.UserAction(UndoManager.ACT_ADD_FLOW, "f" + g, undo.getGroup()));
            undo.nextGroup();
        }
        int steps = 0;
        while (undo.canUndo()) {
            assertEquals(2, undo.undo().size());
            steps++;
        }
        assertEquals(10, steps);
    }

    /** Save refuses a chart with an error and names its code: 51 a tap after no image, 50 a tap on an image's otherwise, 4 two decisions on one condition. */
    @Test
    public void validationCodes() throws Exception {
        AppHost.start();
        e.recorded("Valid");
        e.editRow("Valid");
        Material tap = e.drop(R.id.tapItButton, e.cell(4, 6)[0], e.cell(4, 6)[1]);
        e.connect(e.step(6), tap);
        assertEquals(e.ed.getString(R.string.msg_playback_error, 51), save());
        e.tap(tap);
        int[] del = e.halo(1);
        e.gesture(del[0], del[1]);

        condition(e.step(1), e.step(2), 1);
        assertEquals(e.ed.getString(R.string.msg_playback_error, 50), save());
        condition(e.step(1), e.step(2), 0);
        condition(e.step(3), e.step(5), 0);
        assertEquals(e.ed.getString(R.string.msg_playback_error, 4), save());
        condition(e.step(3), e.step(5), 1);
        save();
        e.awaitSaved();
        assertFalse(e.view.isPlaybackModified());
    }

    void panel(int button) {
        e.menu(R.id.customOptions);
        e.ed.findViewById(button).performClick();
        e.settle();
    }

    /** Picks a flow's condition in its properties. */
    void condition(Material from, Material to, int condition) throws Exception {
        e.choose(e.longTap(e.flow(from, to)), e.ed.getString(R.string.menu_item_properties));
        ((Spinner) e.dialog("properties_dlg").getDialog().findViewById(R.id.spinnerCondition)).setSelection(condition);
        e.settle();
    }

    String save() {
        ShadowToast.reset();
        e.nav(R.id.nav_save);
        return ShadowToast.getTextOfLatestToast();
    }
}
