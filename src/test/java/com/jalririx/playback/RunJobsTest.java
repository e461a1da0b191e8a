/*
 * Runs scripts through the real engine under Robolectric: the home screen starts PlaybackService,
 * which drives the DeviceAgent stub, and each test checks the logs row, the files in the run's log
 * folder, and the commands the stub ran. Scripts are saved with HomeJobsTest.script, then node()
 * and chain() or link() save their nodes and flows. run() presses Run on the script's row and
 * finish() serves until the home screen's busy flag clears. serveUntil takes the system's place in
 * starting and stopping the service, keeping a single controller in svc, which destroyService()
 * destroys after each test.
 */
package com.jalririx.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.PlaybackLog;
import com.jalririx.playback.utils.NtpUtils;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubs.agent.DeviceAgent;

/** The engine jobs: from the home screen through PlaybackService and the device agent. */
@RunWith(RobolectricTestRunner.class)
public class RunJobsTest {
    /**
     * Set by start(); run() calls start() only when no home screen exists yet.
     */
    private PlaybackActivity home;
    private ServiceController<PlaybackService> svc;

    @After
    public void destroyService() {
        // Destroys the service left by the test, so the next test's serveUntil builds a new one.
        if (svc != null)
            svc.destroy();
    }

    @Test
    public void recordScriptWithOverlayButton() throws Exception {
        start();
        HomeJobsTest.menu(home, R.id.miRecord);
        View d = HomeJobsTest.dialog(home, "start_record");
        ((EditText) d.findViewById(R.id.editTextName)).setText("Rec");
        d.findViewById(R.id.btnOk).performClick();
        // The record dialog starts PlaybackService; serveUntil creates it from that start.
        serveUntil(() -> svc != null);
        // The top of the overlay button starts and stops recording.
        tap(0); // start
        serveUntil(DeviceAgent::isRecording);
        DeviceAgent.swipe(100, 400, 100, 100, 300);
        tap(1); // screenshot
        // After the screenshot, the button returns to its screenshot state and the agent records
        // again before the next touch.
        serveUntil(() -> button().getButtonState(1) == PlaybackButton.STATE_SCREENSHOT && DeviceAgent.isRecording());
        DeviceAgent.touch(50, 60);
        tap(0); // stop
        // Tapping the top again stops the recording; the home screen is busy until the script is
        // saved.
        serveUntil(() -> !ReflectionHelpers.<Boolean>getField(home, "busy"));
        Playback pb = (Playback) rows().getAdapter().getItem(row("Rec"));
        ArrayList<Material> m = pb.getMaterials();
        // Start point, a replay of the swipe, the screenshot image node, then a replay of the
        // touch.
        assertEquals("[100, 0, 1, 0]", m.stream().map(Material::getMaterialType).collect(Collectors.toList()).toString());
        // Code 54 is ABS_MT_POSITION_Y in Linux input events, so y 100 is where the swipe ended.
        assertTrue(m.get(1).getContent().contains(" 3 54 100\n")); // the swipe's end
        assertFalse(m.get(1).getContent().contains(" 3 53 22\n")); // not the button's touch
        assertTrue(m.get(3).getContent().contains(" 3 54 60\n"));
        assertTrue(new File(m.get(2).getContent()).exists());
        // Three flows join the four nodes in order.
        assertEquals(3, pb.getFlows().size());
    }

    @Test
    public void runScriptFromItsRow() throws Exception {
        Playback pb = HomeJobsTest.script("Run", 1, HomeJobsTest.LOCAL);
        // The replay's first column is microseconds: a touch event, then a sync 20 ms later.
        chain(node(pb, 100, "Run", null), node(pb, 0, "replay", "0 /dev/input/event1 3 57 1\n20000 /dev/input/event1 0 0 0\n"),
                node(pb, 4, "out", "!output hello #devicemodel; !screenshot"));
        // Clearing the singleton makes the run build a new NtpUtils, so the sync flag read next
        // reflects this run.
        ReflectionHelpers.setStaticField(NtpUtils.class, "mInstance", null);
        PlaybackLog log = run(pb);
        assertTrue(ReflectionHelpers.<Boolean>getField(NtpUtils.getInstance(), "ntpTimeSynced"));
        assertEquals(200, log.getResultCode());
        assertEquals("Test result: Passed", ShadowToast.getTextOfLatestToast());
        File dir = new File(log.getPath());
        // Each run gets its own folder directly under the storage log folder.
        assertEquals(new File(PlaybackStorage.getInstance().getLogFolder()), dir.getParentFile());
        for (String f : new String[]{"result.inf", "Run.log", "Run_runtime.log", "Run_results.csv", "out1_320x470_ss.png"})
            assertTrue(f, new File(dir, f).length() > 0);
        // #devicemodel is replaced with Build.MODEL, which is "robolectric" under Robolectric.
        assertEquals("hello robolectric\n", read(log, "Run.out"));
    }

    @Test
    public void stopRunWithOverlayButton() throws Exception {
        Playback pb = HomeJobsTest.script("Long", 1, HomeJobsTest.LOCAL);
        // A 30,000,000 µs (30 s) delay keeps the run playing while the stop is tapped.
        chain(node(pb, 100, "Long", null), node(pb, 0, "slow", "30000000 /dev/input/event1 0 0 0\n"));
        start();
        // Counting plays first lets the wait below see this run's play command, not an earlier
        // one.
        int plays = Collections.frequency(DeviceAgent.commands, "play");
        tapRun(pb);
        serveUntil(() -> Collections.frequency(DeviceAgent.commands, "play") > plays);
        tap(0);
        PlaybackLog log = finish(pb);
        assertEquals(300, log.getResultCode());
        // Well under 30 s, so the stop ended the replay early.
        assertTrue(log.getDuration() < 15000);
        assertEquals("Test result: Stopped by the user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nodeKindsInOneRun() throws Exception {
        Playback pb = HomeJobsTest.script("Nodes", 1, HomeJobsTest.LOCAL);
        // The template is the 60x40 part of the stub screen at (30, 50), so it is matched there
        // and the following tap goes to its centre, 30+30 by 50+20 = 60 70.
        Material img = node(pb, 1, "img", png(pb, DeviceAgent.screen.getSubimage(30, 50, 60, 40)));
        img.setFullScreenScan(true);
        Material ocr = node(pb, 1, "ocr", null);
        ocr.setOptionImgRecognitionOcr(Material.VALUE_OCR);
        // OCR reads only this band of the screen and must find PLAYBACK, logged as 0x215x320x275.
        ocr.setCropArea(new Rect(0, 215, 320, 275));
        ocr.setExpectedOcrText("PLAYBACK");
        Material ui = node(pb, 1, "ui", null);
        ui.setOptionImgRecognitionOcr(Material.VALUE_UI_MATCH);
        ui.setUIMatchMethod(Material.UM_METHOD_ID);
        ui.setUIResourceId("com.example.device:id/blue");
        // A one-second wait; $self in its extra becomes the seconds waited.
        Material wait = node(pb, 2, "wait", "1");
        wait.setExtra("waited $self s");
        // The swipe runs down the screen's middle column, x 160 of its 320 width.
        Material swipe = node(pb, 3, "swipe", null);
        swipe.setOption(Material.OPTION_SWIPE_UP);
        // Compared on each visit: the first visit ($self 1) goes on to inc and back, the second
        // ($self 2) takes the otherwise flow to end.
        Material decision = node(pb, 5, "d", "$self < 2");
        // decision appears twice, so inc links back to it; link() inserts it only once because it
        // already has a rid.
        chain(node(pb, 100, "Nodes", null), node(pb, 4, "let", "$n = 0; !output start $n; echo shell-$n"),
                node(pb, 0, "replay", "0 /dev/input/event1 0 0 0\n"), img, node(pb, 3, "tap", null), ocr, ui,
                node(pb, 3, "tapUi", null), wait, swipe, decision, node(pb, 4, "inc", "++$n"), decision);
        link(decision, node(pb, 4, "end", "!screenshot last; !output n=$n"), Flow.CONDITION_OTHERWISE);

        PlaybackLog log = run(pb);
        assertEquals(200, log.getResultCode());
        // n was raised once by the single pass through inc, so end outputs n=1.
        assertEquals("start 0\nn=1\n", read(log, "Nodes.out"));
        String csv = read(log, "Nodes.log");
        for (String s : new String[]{"Matched at 30x50", ",60x70,", ",V:(0x215x320x275)PLAYBACK,", ",1:0@com.example.device:id/blue@,",
                ",230x110,", ",waited 1 s,", ",d,$self < 2,1,", ",d,$self < 2,2,", "last1_320x470_ss.png"})
            assertTrue(s, csv.contains(s));
        // The !screenshot node also writes an xml file next to the image.
        assertTrue(new File(log.getPath(), "last1_320x470_ss.xml").exists());
        assertTrue(DeviceAgent.executed.containsAll(Arrays.asList("echo shell-0", "input touchscreen tap 60 70",
                "input touchscreen tap 230 110", "input touchscreen swipe 160 329 160 141")));
    }

    /** A wait node lasts its seconds of wall time while the overlay button blinks, as on a device. */
    @Test
    public void waitNodeLastsItsSeconds() throws Exception {
        Playback pb = HomeJobsTest.script("Wait", 1, HomeJobsTest.LOCAL);
        chain(node(pb, 100, "Wait", null), node(pb, 2, "w", "3"));
        // The first row holds the start point, so the wait's row is at index 1.
        String row = read(run(pb), "Wait.log").split("\n")[1]; // the wait node's row: offset, start, end, duration, ...
        long ms = Long.parseLong(row.split(",")[3]);
        // The wait's three seconds are measured as wall time, from 3000 up to but not including
        // 4000 ms.
        assertTrue(row, row.contains(",Wait@2@") && ms >= 3000 && ms < 4000);
    }

    /** Where a run ends early: each script is one node that cannot go on. */
    @Test
    public void deadEndsGiveResultCodes() throws Exception {
        // Codes by index: 0-2 image searches that fail, 3 a tap with nothing found, 4 an unknown
        // command, 5 !stop.
        int[] codes = {402, 403, 405, 401, 406, 304};
        Playback[] pbs = new Playback[codes.length];
        for (int i = 0; i < pbs.length; i++) {
            Playback pb = pbs[i] = HomeJobsTest.script("S" + i, 1, HomeJobsTest.LOCAL);
            // Indices 0-2 are image nodes, 3 a type 3 action node, 4 and 5 command nodes.
            Material m = node(pb, i < 3 ? 1 : i == 3 ? 3 : 4, "n", i == 4 ? "!nosuch" : i == 5 ? "!stop bye" : null);
            // For 0 and 1 the recognition option is the index itself; 2 uses UI matching.
            if (i < 3)
                m.setOptionImgRecognitionOcr(i == 2 ? Material.VALUE_UI_MATCH : i);
            // Every node gets a one-second timeout, an OCR text and a resource id that match
            // nothing, so each search fails quickly.
            m.setTimeout(1);
            m.setExpectedOcrText("NOPE");
            m.setUIResourceId("nosuch");
            // Only node 0 gets a template: an all-black 20x20 image.
            if (i == 0)
                m.setContent(png(pb, new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB)));
            chain(node(pb, 100, "S" + i, null), m);
        }
        for (int i = 0; i < pbs.length; i++)
            assertEquals("S" + i, codes[i], run(pbs[i]).getResultCode());
        // The last script's !stop message is the latest toast.
        assertEquals("bye", ShadowToast.getTextOfLatestToast());
    }

    /** Logging level 4 (video, frames kept): the agent records frames, then the app encodes them (up to the encoder here). */
    @Test
    public void runVideoRecordsFrames() throws Exception {
        Playback pb = HomeJobsTest.script("Video", 1, HomeJobsTest.LOCAL);
        // A 2,000,000 µs (2 s) replay keeps the run going while the agent captures frames.
        chain(node(pb, 100, "Video", null), node(pb, 0, "slow", "2000000 /dev/input/event1 0 0 0\n"));
        start();
        // The level is chosen through the drawer's dialog, option 4 of logging_levels.
        HomeJobsTest.drawer(home, R.id.nav_logging_level);
        HomeJobsTest.option(HomeJobsTest.dialog(home, "logging_options_dialog"), home.getResources().getStringArray(R.array.logging_levels)[4]);
        tapRun(pb);
        // The encoding busy dialog appears after the run, while frames are encoded into video.
        serveUntil(() -> home.getSupportFragmentManager().findFragmentByTag("_busy_dlg_") != null);
        assertEquals("Encoding video…", ((TextView) HomeJobsTest.dialog(home, "_busy_dlg_").findViewById(R.id.textViewMsg)).getText().toString());
        PlaybackLog log = PlaybackLog.findAllByPlayback(pb.getRid()).get(0);
        assertEquals(200, log.getResultCode());
        // result.inf is a single line of key=value pairs separated by semicolons.
        assertEquals("logname=Video;videowidth=320;videoheight=470;videoOrientation=2", read(log, "result.inf").trim());
        File[] frames = new File(log.getPath(), PlaybackService.FOLDER_FRAMES).listFiles();
        assertTrue(frames.length > 10);
        for (File f : frames)
            assertEquals(f.getName(), 470, ImageIO.read(f).getHeight());
        assertTrue(DeviceAgent.commands.contains("stop_video_recording"));
    }

    private static String read(PlaybackLog log, String name) throws Exception {
        // Carriage returns are stripped so expected texts can use \n alone.
        return FileUtils.readFileToString(new File(log.getPath(), name), "UTF-8").replace("\r", "");
    }

    /** A node as the editor makes it; chain() saves it. */
    private static Material node(Playback pb, int type, String name, String content) {
        Material m = new Material();
        m.setPlayback(pb);
        m.setMaterialType(type);
        m.setName(name);
        m.setContent(content);
        return m;
    }

    /** Saves the nodes as the editor does, each joined to the next by a "found" flow. */
    private static void chain(Material... nodes) {
        // Each consecutive pair gets a found flow, so chain(a, b, c) saves a to b and b to c.
        for (int i = 1; i < nodes.length; i++)
            link(nodes[i - 1], nodes[i], Flow.CONDITION_FIND);
    }

    private static void link(Material from, Material to, int condition) {
        // Only unsaved nodes are inserted, so a node may be passed to several links.
        for (Material m : new Material[]{from, to})
            if (m.getRid() == null)
                m.insert();
        Flow f = new Flow();
        f.setFromMaterialRid(from.getRid());
        f.setToMaterialRid(to.getRid());
        f.setCondition(condition);
        f.insert();
    }

    /** An image in the script's folder, as the editor keeps a cropped screenshot. */
    private static String png(Playback pb, BufferedImage img) throws Exception {
        // The name is always tpl.png, so a second image in the same script replaces the first.
        String path = pb.getPlaybackFilePath("tpl.png");
        ImageIO.write(img, "png", new File(path));
        return path;
    }

    private PlaybackLog run(Playback pb) throws Exception {
        if (home == null)
            start();
        tapRun(pb);
        return finish(pb);
    }

    private void start() throws Exception {
        home = AppHost.start();
        AppHost.pause(300);
    }

    private ListView rows() {
        return (ListView) home.findViewById(R.id.listViewPlaybacks);
    }

    /** The position of the script of that name in the home screen's list. */
    private int row(String name) {
        int pos = 0;
        // No bound: the name must already be in the list.
        while (!name.equals(((Playback) rows().getAdapter().getItem(pos)).getTestName()))
            pos++;
        return pos;
    }

    /** The user taps the script's row, then its Run button. */
    private void tapRun(Playback pb) {
        int pos = row(pb.getTestName());
        // The item click selects the row so its Run button is the one that acts.
        rows().performItemClick(null, pos, pos);
        rows().getAdapter().getView(pos, null, rows()).findViewById(R.id.btnRun).performClick();
    }

    /** Serves the run until the home screen is no longer busy; its logs row. */
    private PlaybackLog finish(Playback pb) {
        serveUntil(() -> !ReflectionHelpers.<Boolean>getField(home, "busy"));
        // The script's first logs row.
        return PlaybackLog.findAllByPlayback(pb.getRid()).get(0);
    }

    private PlaybackButton button() {
        // The overlay button is a private field of the running service, read by reflection.
        return ReflectionHelpers.getField(svc.get(), "stopButton");
    }

    /** A finger on the overlay button (0 top, 1 bottom): the device records the touch, the button gets it. */
    private void tap(int i) {
        PlaybackButton b = button();
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) b.getLayoutParams();
        int[] loc = new int[2];
        b.getLocationOnScreen(loc);
        // The top area is taken as the button's width square: top centre is width/2 down, bottom
        // centre width/2 above the bottom. A 100x300 button gives 50 and 250.
        int dy = i == 0 ? p.width / 2 : p.height - p.width / 2;
        // The agent records the touch in window coordinates, so the stop click appears in the
        // capture as on a device.
        DeviceAgent.touch(p.x + p.width / 2, p.y + dy);
        long t = SystemClock.uptimeMillis();
        // The button receives a down and, 100 ms later, an up at its on-screen location.
        b.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, loc[0] + p.width / 2, loc[1] + dy, 0));
        b.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, loc[0] + p.width / 2, loc[1] + dy, 0));
    }

    /** Runs the main looper (up to a minute) until done, as the system hands the app's service starts and stops to PlaybackService. */
    private void serveUntil(BooleanSupplier done) {
        // Gives up after a minute; callers' assertions then report the failure.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Intent i;
            // A stopped service is destroyed and forgotten, so the next start builds a fresh one.
            if (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null && svc != null) {
                svc.destroy();
                svc = null;
            }
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (svc == null)
                    svc = Robolectric.buildService(PlaybackService.class, i).create();
                svc.withIntent(i).startCommand(0, 0);
            }
            // AppHost.pause runs the main looper between passes, letting the service and
            // activities do their posted work.
            AppHost.pause(50);
        }
    }
}
