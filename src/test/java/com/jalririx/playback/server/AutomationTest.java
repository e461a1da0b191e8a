package com.jalririx.playback.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.jalririx.playback.AppHost;
import com.jalririx.playback.PlaybackActivity;
import com.jalririx.playback.PlaybackAutomator;
import com.jalririx.playback.R;
import com.jalririx.playback.StartRecordDialog;
import com.jalririx.playback.dao.Project;
import com.jalririx.playback.json.WorkspaceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The automation broadcast com.jalririx.playback.AUTO, its results in logcat (PlaybackAuto). */
@RunWith(RobolectricTestRunner.class)
public class AutomationTest {
    /** Each act logs #tag|Started and #tag|Completed|result|info; an unknown act is Discarded. */
    @Test
    public void actsReportInLogcat() throws Exception {
        PlaybackActivity home = CloudTest.start();
        // the sender, as the adb shell that drives automation, holds DUMP
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.DUMP);
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.miCreateNewScript, 0);
        AppHost.idle();
        Dialog d = ((StartRecordDialog) home.getSupportFragmentManager().findFragmentByTag("start_record")).getDialog();
        ((EditText) d.findViewById(R.id.editTextName)).setText("Auto");
        d.findViewById(R.id.btnCreate).performClick();
        assertEquals("Started|Completed|0|login=true;primed=true;busy=false;script=true", act("q", "query", "script", "auto"));
        assertEquals("Started|Completed|1|Already logged in", act("l", "login", "email", "a@example.com", "password", "x"));
        assertEquals("Started|Completed|0|", act("w", "workspace", "name", "acme qa"));
        // no licence for it: the home screen falls back to the Local Workspace
        assertEquals(Project.LOCAL_COMPANY_PROJECT_RID, WorkspaceInfo.getCompanyId());
        assertEquals("Started|Completed|0|", act("p", "project", "name", "Scratchpad"));
        List<String> shown = CloudTest.snackbars(home);
        assertEquals("Started|Completed|1|Failed to download the script", act("d", "download", "script", "Smoke"));
        assertEquals("[No valid licence for this workspace]", shown.toString());
        assertEquals("Discarded", act("x", "fly"));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PlaybackAutomator.FILTER_AUTOMATION_ACTION));
        AppHost.idle();
        send("r", "run", "script", "Auto");
        assertEquals("Completed|0|", act("s", "stop"));
        // the agent answered (primed): the run went to the engine, which completes it when the run ends
        assertEquals("Started", lines("r"));
        StringBuilder services = new StringBuilder();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            services.append(i.getStringExtra("com.jalririx.scriptx.event")).append(' ').append(i.getStringExtra("com.jalririx.scriptx.running.tag")).append(';');
        assertTrue(services.toString().endsWith("com.jalririx.scriptx.event.playback r;com.jalririx.scriptx.event.stop.playback null;"));
    }

    /** Sends an act and returns what PlaybackAuto logged for it once it completed or was discarded. */
    private static String act(String tag, String act, String... extras) {
        send(tag, act, extras);
        for (int i = 0; i < 300 && !lines(tag).contains("Completed") && !lines(tag).contains("Discarded"); i++)
            AppHost.pause(100);
        return lines(tag);
    }

    private static void send(String tag, String act, String... extras) {
        Intent i = new Intent(PlaybackAutomator.FILTER_AUTOMATION_ACTION).putExtra("act", act).putExtra("tag", tag);
        for (int k = 0; k < extras.length; k += 2)
            i.putExtra(extras[k], extras[k + 1]);
        RuntimeEnvironment.getApplication().sendBroadcast(i);
    }

    /** What PlaybackAuto logged for a tag, the lines after "#tag|" joined with "|". */
    private static String lines(String tag) {
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PlaybackAuto"))
            if (item.msg.startsWith("#" + tag + "|"))
                out.append(out.length() == 0 ? "" : "|").append(item.msg.substring(tag.length() + 2));
        return out.toString();
    }
}
