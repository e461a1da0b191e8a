/*
 * Drives whole user jobs under Robolectric, from the home screen through PlaybackService and the
 * agent stub: reviewing a run's result, the reboot re-run, waking the device before a wait,
 * choosing what to upload, and the result codes of failed runs. Each test saves a script straight
 * to the database with script() and node(), then presses its row's buttons, found by row().
 * Robolectric only records the services the app starts, so serve() pulls each recorded start and
 * delivers it to one shared PlaybackService controller in svc. until() repeats serve() until a
 * condition holds, and runToEnd() uses it to wait for the run's end, keeping the first logs row in
 * log0 for the assertions.
 */
package com.jalririx.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.PlaybackLog;
import com.jalririx.playback.json.MinicapServerUtil;
import com.jalririx.playback.json.WorkspaceInfo;
import com.jalririx.playback.utils.PreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import stubs.agent.DeviceAgent;

/** Reviewing a result, the reboot re-run and wake-up, the pre-upload selection. */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {
    /**
     * Built by serve() from the first service start it sees, then reused for every later start in
     * the same test.
     */
    private ServiceController<PlaybackService> svc;

    /** Results on a row -> PlaybackLogDialog -> PlaybackReplayActivity: step, play, comment, email, update; delete. */
    @Test
    public void reviewResult() throws Exception {
        PlaybackActivity home = AppHost.start();
        // The level is stored per user, so the setting applies to the current workspace user only.
        PreferencesUtil.setLoggingLevel(WorkspaceInfo.getCurrentUserId(), 2); // no video: MediaCodec cannot encode under Robolectric (README)
        // img and asset are image nodes whose content script() replaces with the script's shot.png
        // path; group (type 110) gets no flow into it from script(), only a flow out of it to the
        // asset.
        Material img = node(1, null), group = node(110, null), asset = node(1, null);
        img.setRid(UUID.randomUUID().toString());
        // The model condition is written with this runtime's Build.MODEL, so the run's check of
        // the group matches the device.
        group.setExtra("#devicemodel==\"" + Build.MODEL + "\"");
        asset.setAssociatedRid(img.getRid());
        // The chain is start, img, a one-second wait, then group leading to asset. Two steps show
        // in the review below.
        Playback pb = script("Review", img, node(2, "1"), group, asset);
        // shot.png becomes the stub's current screen, so the image node is found where the run
        // looks for it.
        ImageIO.write(DeviceAgent.screen, "png", new File(img.getContent()));
        runToEnd(home, pb);

        row(home, pb, R.id.btnResult).performClick();
        AppHost.idle();
        ((PlaybackLogDialog) home.getSupportFragmentManager().findFragmentByTag("logs")).getDialog().findViewById(R.id.btnReview).performClick();
        // The Review button starts PlaybackReplayActivity through the system; its intent is picked
        // up here and launched by hand.
        Intent review = AppHost.waitForStartedActivity(5000);
        // the results tour was seen before (under Robolectric its wait for the menu views returns at once)
        home.getSharedPreferences("showcase_prefs", 0).edit().putInt("status_106", -1).commit();
        PlaybackReplayActivity replay = (PlaybackReplayActivity) AppHost.launch(review);
        AppHost.pause(1000);
        // The review's actions are toolbar menu items, triggered directly through act() rather
        // than by tapping views.
        Menu menu = ((Toolbar) replay.findViewById(R.id.toolbar)).getMenu();
        TextView time = (TextView) replay.findViewById(R.id.textViewTime);
        // The time label starts with the current step and the step count, zero-padded to four
        // digits.
        assertTrue(time.getText().toString().startsWith("[0001/0002"));
        assertEquals("\u2713", ((TextView) replay.findViewById(R.id.textViewResult)).getText().toString());
        act(menu, R.id.miForward);
        assertTrue(time.getText().toString().startsWith("[0002/0002"));
        act(menu, R.id.miRewind);
        assertTrue(time.getText().toString().startsWith("[0001/0002"));
        act(menu, R.id.miPlay);
        // Play advances on its own, so the test polls for the last step instead of pausing a fixed
        // time.
        until(5000, () -> time.getText().toString().startsWith("[0002/0002"));
        assertTrue(time.getText().toString().startsWith("[0002/0002"));

        act(menu, R.id.miComment);
        AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(comment).getView()).setText("looks right");
        // The positive button saves the text onto the log's row in the database, which is read
        // back by rid below.
        comment.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("looks right", PlaybackLog.findByRid(log0.getRid()).getComment());

        act(menu, R.id.miEmail);
        Intent mail = shadowOf(replay).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        // Email attaches a zip named after the script, built in the storage cache, holding at
        // least the SVG chart and the run's log.
        ZipFile zip = new ZipFile(PlaybackStorage.getInstance().getCacheFile("Review.zip"));
        assertTrue(zip.getEntry("playback.svg").getSize() > 0 && zip.getEntry("Review.log") != null);

        act(menu, R.id.miForward);      // wraps round to the image node
        act(menu, R.id.miUpdate);
        // Update ends the review with a result; Robolectric does not deliver it to the home screen
        // by itself, so receiveResult hands it over.
        assertTrue(replay.isFinishing());
        shadowOf(home).receiveResult(review, Activity.RESULT_OK, shadowOf(replay).getResultIntent());
        AppHost.idle();
        // The home screen answers the review result by opening the editor in update mode.
        Intent editor = started(PlaybackEditorActivity.class);
        assertEquals("update_", editor.getStringExtra("extract_act"));
        // the node, the asset the run applied, the asset group it chose, the screenshot
        String[] node = editor.getStringExtra("node_").split("\\|");
        // The node extra is pipe-separated: image node rid, asset rid, group rid, screenshot path.
        assertEquals(Arrays.asList(img.getRid(), asset.getRid(), group.getRid()), Arrays.asList(node).subList(0, 3));
        assertTrue(new File(node[3]).exists());

        row(home, pb, R.id.btnResult).performClick();
        AppHost.idle();
        ((PlaybackLogDialog) home.getSupportFragmentManager().findFragmentByTag("logs")).getDialog().findViewById(R.id.btnDelete).performClick();
        AppHost.idle();
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("delete_results_dialog")).getView().findViewById(R.id.bottom_option_right).performClick();
        // The deletion completes in the background, so a fixed pause comes before the log table is
        // checked.
        AppHost.pause(1000);
        assertTrue(logs(pb).isEmpty());
    }

    /** The results dialog, and its delete confirmation, shown while the home screen is recreated (as on a turn), still act. */
    @Test
    public void resultsAfterRecreation() throws Exception {
        // A one-node script (a one-second wait) is enough to give one result for the dialogs to
        // act on.
        PlaybackActivity home = AppHost.start();
        PreferencesUtil.setLoggingLevel(WorkspaceInfo.getCurrentUserId(), 2);
        Playback pb = script("Turn", node(2, "1"));
        runToEnd(home, pb);
        row(home, pb, R.id.btnResult).performClick();
        AppHost.idle();
        // Recreation replaces the activity; the logs fragment is restored into the new one's
        // fragment manager, and its buttons must still reach the new home screen.
        home = recreate(home);
        ((PlaybackLogDialog) home.getSupportFragmentManager().findFragmentByTag("logs")).getDialog().findViewById(R.id.btnReview).performClick();
        // started() skips the home screen being brought to the front after recreation.
        assertNotNull(started(PlaybackReplayActivity.class));

        row(home, pb, R.id.btnResult).performClick();
        AppHost.idle();
        ((PlaybackLogDialog) home.getSupportFragmentManager().findFragmentByTag("logs")).getDialog().findViewById(R.id.btnDelete).performClick();
        AppHost.idle();
        // The delete confirmation is recreated in the same way before its confirm button is
        // pressed.
        home = recreate(home);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("delete_results_dialog")).getView().findViewById(R.id.bottom_option_right).performClick();
        AppHost.pause(1000);
        assertTrue(logs(pb).isEmpty());
    }

    /** Recreates the screen as a configuration change does and returns the new one. */
    private static PlaybackActivity recreate(PlaybackActivity a) {
        // recreate() returns nothing useful here: the new instance is only reachable through the
        // shadow's private controller field, read by reflection.
        a.recreate();
        AppHost.pause(1000);
        return (PlaybackActivity) ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(a), "controller")).get();
    }

    /** The next activity of class c the app started, skipping others (the home screen brought to the front). */
    static Intent started(Class<?> c) {
        Intent i;
        // Waits up to 3 s for each next started activity; returns null once none arrives in that
        // time, and the caller's assertions then fail.
        while ((i = AppHost.waitForStartedActivity(3000)) != null && !i.getComponent().getClassName().equals(c.getName())) {
        }
        return i;
    }

    private static void act(Menu menu, int id) {
        // The item's action runs at once; the 300 ms pause lets the screen's posted work settle
        // before the next check.
        menu.performIdentifierAction(id, 0);
        AppHost.pause(300);
    }

    /** !reboot ends a run with 303; the home screen counts down, keeps Playback.ReRun and asks for the reboot; the next start runs the script again. */
    @Test
    public void rebootReRun() throws Exception {
        PlaybackActivity home = AppHost.start();
        Playback pb = script("Reboot", node(4, "!reboot"));
        runToEnd(home, pb);
        // 303 is the code a run ended by !reboot gets.
        assertEquals(303, log0.getResultCode());
        // Advances the main looper's clock past the home screen's countdown before the reboot
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The reboot request goes through PlaybackService, which runs only once serve() hands over
        // the recorded start.
        serve(500);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
        assertEquals(pb.getRid(), prefs.getString(PrefSettings.KEY_PLAYBACK_RERUN, null));
        assertTrue(DeviceAgent.executed.contains("reboot"));

        // Empties the queue of started activities so nothing from the first session is taken for a
        // start in the second.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        PlaybackActivity again = AppHost.start();       // the device is back: the app starts again
        // Starting the app takes the stored re-run rid and clears it, so a third start would not
        // run the script again.
        assertEquals(null, prefs.getString(PrefSettings.KEY_PLAYBACK_RERUN, null));
        // Two logs: the original run and the re-run. The re-run also ends at !reboot, so it too
        // may ask for a reboot.
        until(30000, () -> logs(pb).size() == 2 && idle(again));
        assertEquals(303, logs(pb).get(0).getResultCode());
    }

    /** A wait that wakes the device: its alarm restarts the service with EVENT_WAKEUP_DEVICE, which wakes it through the agent, else through TurnScreenOnActivity. */
    @Test
    public void wakeUpDevice() throws Exception {
        PlaybackActivity home = AppHost.start();
        Material wait = node(2, "11");
        // With this flag the wait schedules an alarm to wake the device at its end rather than
        // only sleeping.
        wait.setWakeupDevice(true);
        Playback pb = script("Wake", wait);
        PowerManager pm = (PowerManager) home.getSystemService(Context.POWER_SERVICE);
        // The screen is reported off, so waking is needed and TurnScreenOnActivity has something
        // to check.
        shadowOf(pm).setIsInteractive(false);
        // The refresh event makes the home screen reload its list, so the new script's row exists.
        PlaybackApplication.postToOttoBus(new RefreshEvent());
        AppHost.pause(200);
        row(home, pb, R.id.btnRun).performClick();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        until(20000, () -> alarms.peekNextScheduledAlarm() != null);
        // The alarm's PendingIntent is kept so the test can fire it by hand, as the system would
        // at its time.
        PendingIntent alarm = alarms.peekNextScheduledAlarm().operation;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));      // the wait is over, the screen still off
        // The first wake key comes from the wait's own end; the alarm below must add one more.
        until(20000, () -> wakeKeys() == 1);
        alarm.send();
        // alarm.send() records a service start only; serve() hands it to the service, which sends
        // the wake key through the agent.
        serve(1000);
        assertEquals(2, wakeKeys());

        MinicapServerUtil.setCommandPort(1);                                   // the agent can't be reached
        alarm.send();
        serve(1000);
        // With the agent unreachable, the service falls back to starting TurnScreenOnActivity,
        // launched here by hand.
        TurnScreenOnActivity screen = (TurnScreenOnActivity) AppHost.launch(started(TurnScreenOnActivity.class));
        shadowOf(pm).setIsInteractive(true);
        MinicapServerUtil.setCommandPort(DeviceAgent.COMMAND_PORT);
        serve(1500);
        // The activity closes with RESULT_OK once the screen reports interactive and the agent
        // answers again.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        until(20000, () -> idle(home));
        // The run still passes (200) after the wake-ups.
        assertEquals(200, logs(pb).get(0).getResultCode());
    }

    private static int wakeKeys() {
        // 224 is Android's KEYCODE_WAKEUP, so this counts the wake-ups the agent ran.
        return Collections.frequency(DeviceAgent.executed, "input keyevent 224");
    }

    /** The pre-upload selection shows the project's name and lists the script and its results; Upload hands on the checked rids. */
    @Test
    public void preUploadSelection() throws Exception {
        PlaybackActivity home = AppHost.start();
        Playback pb = script("Upload");
        // Writes a result row straight through PlaybackRuntime without running the script; stop
        // with 200 gives the Passed result the list shows.
        PlaybackRuntime run = new PlaybackRuntime(pb, 11, 2);      // a result as a run writes it
        run.start(320, 470, 1);
        run.stop(200, 0);
        // A one-element array lets the anonymous delegate store the dialog's result for the
        // assertions.
        final Intent[] picked = new Intent[1];
        PreUploadDialog dialog = new PreUploadDialog();
        dialog.setDelegate(new IDialogDelegate() {
            @Override
            public void onDialogDismissed(Intent result) {
                picked[0] = result;
            }
        });
        // The dialog gets the script as read back from the database, not the object built above.
        dialog.setPlayback(Playback.findByRid(pb.getRid()));
        dialog.show(home.getSupportFragmentManager(), "upload");
        AppHost.idle();

        Dialog d = dialog.getDialog();
        assertEquals("Server project: Scratchpad", ((TextView) d.findViewById(R.id.textViewGroup)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.uploaded_legend).getVisibility());
        ListView list = (ListView) d.findViewById(R.id.listView);
        // getView builds fresh row views from the adapter; position 0 is the script, position 1
        // its only result.
        CheckBox script = (CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.selected_for_upload);
        CheckBox result = (CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.selected_for_upload);
        assertEquals("Script: Upload", script.getText().toString());
        assertTrue(result.getText().toString().endsWith("(Passed)"));
        d.findViewById(R.id.btnUpload).performClick();
        assertEquals(null, picked[0]);          // nothing checked: the dialog stays
        script.performClick();
        result.performClick();
        d.findViewById(R.id.btnUpload).performClick();
        // The selections extra joins the checked rids with "@", script first, then the result's
        // log.
        assertEquals(pb.getRid() + "@" + logs(pb).get(0).getRid(), picked[0].getStringExtra("selections"));
    }

    /** Result codes: how a run's outcome becomes the logs row's code and the home screen's message. */
    @Test
    public void resultCodes() throws Exception {
        PlaybackActivity home = AppHost.start();
        Material lost = node(1, null);
        // A one-second timeout ends the image search quickly, giving 402 instead of a long wait.
        lost.setTimeout(1);
        // Messages of runs that fail add this aborted text after a period; 304 from !stop shows
        // the stop text alone.
        String aborted = ". " + home.getString(R.string.msg_playback_aborted);
        // Each case is a node, the logs code and the toast text. The first shows $n substituted
        // into the !stop message.
        Object[][] cases = {
                {node(4, "$n = 2; !stop done $n"), 304, "done 2"},
                {node(4, "!nosuch"), 406, "Test result: Script error" + aborted},
                {node(3, null), 401, "Test result: Action could not be performed" + aborted},   // a tap with no image found before it
                {lost, 402, "Test result: Image not found" + aborted},
        };
        for (Object[] c : cases) {
            // Each case runs as a separate script, named by its code.
            Playback pb = script("Code " + c[1], (Material) c[0]);
            // script() points image nodes at shot.png, so this writes a 40x40 all-black image
            // there as the template the lost node searches for.
            ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", new File(pb.getPlaybackFilePath("shot.png")));
            runToEnd(home, pb);
            assertEquals(c[1], log0.getResultCode());
            // The expected text doubles as the failure message.
            assertTrue((String) c[2], ShadowToast.showedToast((String) c[2]));
        }
    }

    /**
     * The first row logs() returns after the last runToEnd().
     */
    private PlaybackLog log0;

    private ArrayList<PlaybackLog> logs(Playback pb) {
        return PlaybackLog.findAllByPlayback(pb.getRid());
    }

    /** Runs pb from its row's Run button until the home screen is told it ended. */
    private void runToEnd(PlaybackActivity home, Playback pb) {
        // The refresh makes the new script show on the home screen before its row is looked up.
        PlaybackApplication.postToOttoBus(new RefreshEvent());
        AppHost.pause(200);
        row(home, pb, R.id.btnRun).performClick();
        // Waits up to 30 s for the home screen's busy flag to clear.
        until(30000, () -> idle(home));
        log0 = logs(pb).get(0);
    }

    static Material node(int type, String content) {
        Material m = new Material();
        m.setMaterialType(type);
        m.setContent(content);
        return m;
    }

    /** A saved script as the recorder saves one: a start point, then the nodes chained by flows. */
    static Playback script(String name, Material... nodes) {
        // Created and modified times match, and the build number is raised once, as for a newly
        // saved script.
        Playback pb = new Playback();
        pb.setTestName(name);
        pb.setServerProject(WorkspaceInfo.getProjectId());
        pb.setCreatedAt(PlaybackUtils.getCurrentTime());
        pb.setModifiedAt(pb.getCreatedAt());
        pb.setFormatNumber(1);
        pb.incBuildNumber();
        // initPlayback prepares the script's storage, so getPlaybackFilePath below can point into
        // it.
        PlaybackStorage.getInstance().initPlayback(pb);
        pb.insert();
        // Type 100 is the start point; every chain begins from it.
        Material prev = node(100, null);
        prev.setPlayback(pb);
        prev.insert();
        for (Material m : nodes) {
            m.setPlayback(pb);
            // Every image node in one script gets the same shot.png path, so all of them share one
            // template file.
            if (m.getMaterialType() == 1)
                m.setContent(pb.getPlaybackFilePath("shot.png"));
            m.insert();
            // A type 110 node gets no flow into it but becomes prev, so the next node hangs off it
            // instead of the previous chain.
            if (m.getMaterialType() == 110) {
                prev = m;
                continue;
            }
            Flow f = new Flow();
            f.setFromMaterialRid(prev.getRid());
            f.setToMaterialRid(m.getRid());
            f.insert();
            prev = m;
        }
        return pb;
    }

    /** The view id of the home screen's row for pb, once the row is selected (a refresh may clear the selection). */
    static View row(PlaybackActivity home, Playback pb, int id) {
        ListView list = (ListView) home.findViewById(R.id.listViewPlaybacks);
        // Up to 100 passes, 100 ms apart, about 10 s in all, before the AssertionError.
        for (int t = 0; t < 100; t++, AppHost.pause(100)) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A fresh view per position reflects the current selection state.
                View v = list.getAdapter().getView(i, null, list);
                if (((Playback) list.getAdapter().getItem(i)).getRid().equals(pb.getRid())) {
                    // The row's buttons show only while the row is selected.
                    if (v.findViewById(R.id.button_row).getVisibility() == View.VISIBLE)
                        return v.findViewById(id);
                    // Selects the row; the next pass builds its view again and finds the buttons
                    // shown.
                    list.performItemClick(null, i, i);
                }
            }
        }
        throw new AssertionError("no row for " + pb.getTestName());
    }

    /** The home screen was told the run ended. */
    private static boolean idle(PlaybackActivity home) {
        // busy is a private field of the home screen read by reflection; true while a run is in
        // progress.
        return !(Boolean) ReflectionHelpers.getField(home, "busy");
    }

    /** Serves the app until cond holds, for at most ms. */
    private void until(long ms, BooleanSupplier cond) {
        // Checks cond before each 100 ms slice of serving, so it returns as soon as cond holds. On
        // timeout it returns quietly, and the caller's assertion reports the failure.
        for (long end = System.currentTimeMillis() + ms; !cond.getAsBoolean() && System.currentTimeMillis() < end; )
            serve(100);
    }

    /** Runs the main looper for ms, handing each service start the app makes to PlaybackService. */
    private void serve(long ms) {
        long end = System.currentTimeMillis() + ms;
        // do-while: even for a short ms the pending service starts are delivered at least once.
        do {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // The first start creates the service with its intent; later starts reuse it, as
                // the system does with a running service.
                if (svc == null)
                    svc = Robolectric.buildService(PlaybackService.class, i).create();
                svc.withIntent(i).startCommand(0, 0);
            }
            // AppHost.pause runs the main looper between checks, letting the service and
            // activities post and handle work.
            AppHost.pause(50);
        } while (System.currentTimeMillis() < end);
    }
}
