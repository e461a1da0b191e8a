/*
 * Sends a PlaybackCommand for a one-line replay file with a read timeout of 300 and checks two
 * things: the timeout handler receives that same timeout, and the send returns code -1. The
 * handler itself sends a StopPlaybackCommand with a longer timeout, so the playback it started is
 * ended.
 */
package com.jalririx.playback.cmd;

import static org.junit.Assert.assertEquals;

import com.jalririx.playback.AppHost;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's command classes as the agent reads them and its replies as the app parses them. */
@RunWith(RobolectricTestRunner.class)
public class AgentProtocolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readTimeoutCallsTheHandlerAndFails() throws Exception {
        AppHost.startStandIns();
        File replay = new File(tmp.getRoot(), "i.replay");
        FileUtils.writeStringToFile(replay, "2000000 /dev/input/event1 3 53 100\n", "UTF-8");
        final AtomicInteger timedOut = new AtomicInteger();
        CommonResponse r = CommonServer.send(new PlaybackCommand(replay.getPath()), 300, new CommonServer.SocketReadTimeoutHandler() {
            @Override
            public void socketReadTimedOut(int timeout) {
                // The handler's value is recorded so the test can check that the send's timeout
                // reached it unchanged.
                timedOut.set(timeout);
                CommonServer.send(new StopPlaybackCommand(), 3000);
            }
        });
        assertEquals(-1, r.getReturnCode());
        assertEquals(300, timedOut.get());
    }
}
