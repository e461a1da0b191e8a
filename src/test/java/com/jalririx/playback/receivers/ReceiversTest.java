/*
 * Sends the broadcasts the app receives and checks their effects. The boot-completed broadcast
 * restores the agent files in the minicap folder. The agent-started broadcast stores its ports,
 * marks the agent ready, posts a notification and listens on the UDP port, and a datagram sent
 * there reaches event-bus subscribers as a ReplayEvent. A broadcast with only the UDP port keeps
 * the known command port, and one without extras leaves the agent not ready.
 */
package com.jalririx.playback.receivers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.jalririx.playback.AppHost;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.PlaybackStorage;
import com.jalririx.playback.UPDevents.ReplayEvent;
import com.jalririx.playback.json.MinicapServerUtil;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The broadcasts the system and the device agent send to the app. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    static Intent agentStarted() {
        return new Intent("datum.minicapserver.started");
    }

    @Test
    public void bootCompletedReinstallsAgentFiles() throws Exception {
        AppHost.start();
        File dir = new File(PlaybackStorage.getInstance().getMinicapFolder());
        // Empties the folder first, so files found afterwards can only have come from the
        // broadcast.
        for (File f : dir.listFiles())
            assertTrue(f.delete());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHost.pause(500);
        // Each expected file must exist with content, since length() is 0 for a missing file.
        for (String f : new String[]{"minicap", "minicap.so", "prime.sh", "prime.bat", "51-android.rules"})
            assertTrue(f, new File(dir, f).length() > 0);
    }

    @Test
    public void agentStartedStoresPortsRestartsListenerNotifies() throws Exception {
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // Clears the ready flag so that only the broadcast can set it again.
        MinicapServerUtil.setReady(false);
        // A capacity of 1 is enough because one event is expected; offer never blocks the
        // delivering thread and drops any extra event.
        final ArrayBlockingQueue<ReplayEvent> heard = new ArrayBlockingQueue<>(1);
        Object listener = new Object() {
            @Subscribe
            public void on(ReplayEvent e) {
                heard.offer(e);
            }
        };
        PlaybackApplication.subscribeToEvents(listener);
        app.sendBroadcast(agentStarted().putExtra("COMMAND_PORT", 9201).putExtra("UDP_PORT", 9200));
        AppHost.pause(500);
        assertEquals(9201, MinicapServerUtil.getCommandPort());
        // The UDP port is kept in the minicap_options preferences, not only in memory.
        assertEquals(9200, app.getSharedPreferences("minicap_options", Context.MODE_PRIVATE).getInt("minicap_udp_broadcast_port", 0));
        assertTrue(MinicapServerUtil.isReady());
        // The agent notification uses id 1, and its text lists both ports.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Command Port: 9201, UDP Port: 9200", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The JSON datagram goes to the UDP port just announced, on loopback, where the app's
        // listener turns it into a ReplayEvent on the bus.
        byte[] event = "{\"replayEvent\":{\"stateCode\":1,\"eventIndex\":3}}".getBytes("UTF-8");
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(event, event.length, InetAddress.getLoopbackAddress(), 9200));
        }
        // Waits up to 3 seconds for the bus to deliver the event.
        assertNotNull(heard.poll(3, TimeUnit.SECONDS));
        // The bus is reached through static methods, so the listener is removed to keep it out of
        // later tests.
        PlaybackApplication.unsubscribeFromEvents(listener);
    }

    @Test
    public void agentStartedKeepsKnownPortsAndNeedsExtras() throws Exception {
        AppHost.start();
        Application app = RuntimeEnvironment.getApplication();
        // The command port known before the broadcast; a broadcast carrying only UDP_PORT must
        // leave it unchanged.
        int command = MinicapServerUtil.getCommandPort();
        app.sendBroadcast(agentStarted().putExtra("UDP_PORT", 9300));
        AppHost.pause(300);
        assertEquals(command, MinicapServerUtil.getCommandPort());
        assertEquals(9300, MinicapServerUtil.getUDPBroadcastPort());

        MinicapServerUtil.setReady(false);
        // With neither extra present, the broadcast does not mark the agent ready.
        app.sendBroadcast(agentStarted());
        AppHost.pause(300);
        assertFalse(MinicapServerUtil.isReady());
    }
}
