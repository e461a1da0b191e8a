/*
 * Checks the private translate method of PlaybackService, reached by reflection, on a hand-written
 * getevent -t capture: the capture is written to a temp file, translated into a second temp file,
 * and the output lines and returned duration are compared with expected values. Each replay line
 * is the delay in microseconds since the previous event, the device path, then type, code and
 * value as decimal numbers. The events after the last sync report, which are the stop click, must
 * not appear in the output.
 */
package com.jalririx.playback;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The recorder's conversion (PlaybackService.translate, run when a recording stops) of the agent's
 * getevent -t text into the replay lines the agent plays.
 */
@RunWith(RobolectricTestRunner.class)
public class ReplayConversionTest {
    @Test
    public void geteventTextBecomesReplayLinesWithoutTheStopClick() throws Exception {
        AppHost.prepareDevice();
        // translate is an instance method, so it needs a created service to be invoked on.
        PlaybackService service = Robolectric.setupService(PlaybackService.class);
        String dev = "/dev/input/event2: ";
        String raw = "add device 1: /dev/input/event2\n"
                + "[  100.000000] " + dev + "0003 0039 00000001\n"
                + "[  100.000000] " + dev + "0003 0035 000001f4\n"
                + "[  100.000000] " + dev + "0003 0036 000003e8\n"
                + "[  100.000000] " + dev + "0000 0000 00000000\n"
                + "[  100.250000] " + dev + "0003 0039 ffffffff\n"
                // the user's click on the overlay button that stopped the recording
                + "[  100.250000] " + dev + "0000 0000 00000000\n"
                + "[  101.500000] " + dev + "0003 0039 00000002\n"
                + "[  101.500000] " + dev + "0003 0035 00000010\n"
                + "[  101.500000] " + dev + "0003 0039 ffffffff\n";
        File from = File.createTempFile("rec", ".raw"), to = File.createTempFile("rec", ".replay");
        Files.write(from.toPath(), raw.getBytes(StandardCharsets.UTF_8));
        // translate is private, so it is looked up by its exact parameter list (String, String,
        // int) and opened with setAccessible before the call.
        Method translate = PlaybackService.class.getDeclaredMethod("translate", String.class, String.class, int.class);
        translate.setAccessible(true);

        int durationMs = (Integer) translate.invoke(service, from.getPath(), to.getPath(), 0);

        String d = "/dev/input/event2 ";
        // The hex values are read as signed 32-bit ints: 000001f4 is 500, 000003e8 is 1000 and
        // ffffffff is -1. The first column is the gap from the previous event, so 100.250000 after
        // 100.000000 gives 250000. The add device header and the three events at 101.500000
        // produce no lines.
        assertEquals(Arrays.asList("0 " + d + "3 57 1", "0 " + d + "3 53 500", "0 " + d + "3 54 1000", "0 " + d + "0 0 0",
                "250000 " + d + "3 57 -1", "0 " + d + "0 0 0"), Files.readAllLines(to.toPath()));
        // The duration is in milliseconds: 250000 microseconds of kept events is 250.
        assertEquals(250, durationMs);
    }
}
