package com.jalririx.playback.cmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalririx.playback.AppHost;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.agent.DeviceAgent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** The app's command classes as the agent reads them and its replies as the app parses them. */
@RunWith(RobolectricTestRunner.class)
public class AgentProtocolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void screenshotAtDesiredSizeThenTemplateFoundInRegion() throws Exception {
        AppHost.startStandIns();
        DeviceAgent.reset();
        String shot = new File(tmp.getRoot(), "ss.png").getPath();
        CommonResponse r = CommonServer.send(new CommonCommand(new ScreenshotCommand(320, 470, 160, 235, true, shot, 10000)), 0, null);
        assertEquals(0, r.getReturnCode());
        BufferedImage img = ImageIO.read(new File(shot));
        assertEquals(160, img.getWidth());
        assertEquals(235, img.getHeight());

        File template = new File(tmp.getRoot(), "t.png");
        ImageIO.write(img.getSubimage(15, 25, 60, 50), "png", template);
        ScanGroup group = new ScanGroup(1000);
        group.addScanCommand(new ScreenScanCommand(0, 0, 320, 470, 160, 235, true, template.getPath(), 10, 10, 140, 100, 1, 1000, 77));
        String saved = new File(tmp.getRoot(), "matched.png").getPath();
        group.setLocationToStoreScreenShot_Matched(saved);
        ScanGroupResponse sr = (ScanGroupResponse) CommonServer.send(new CommonCommand(group), 3000, ScanGroupResponse.class, null);
        ScanMatch m = sr.getMatches()[0];
        assertEquals(77, m.getScanId());
        assertEquals(5, m.getX());
        assertEquals(15, m.getY());
        assertEquals(60, m.width());
        assertTrue(new File(saved).exists());
    }

    @Test
    public void readTimeoutCallsTheHandlerAndFails() throws Exception {
        AppHost.startStandIns();
        File replay = new File(tmp.getRoot(), "i.replay");
        FileUtils.writeStringToFile(replay, "2000000 /dev/input/event1 3 53 100\n", "UTF-8");
        final AtomicInteger timedOut = new AtomicInteger();
        CommonResponse r = CommonServer.send(new PlaybackCommand(replay.getPath()), 300, new CommonServer.SocketReadTimeoutHandler() {
            @Override
            public void socketReadTimedOut(int timeout) {
                timedOut.set(timeout);
                CommonServer.send(new StopPlaybackCommand(), 3000);
            }
        });
        assertEquals(-1, r.getReturnCode());
        assertEquals(300, timedOut.get());
    }
}
