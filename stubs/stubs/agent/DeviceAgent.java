// Stand-in for the device agent (on a device a native program that minicap/prime.sh starts): serves its TCP/UDP protocol on 127.0.0.1 for tests and the start.
package stubs.agent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for the device agent (on a device a native program that prime.sh starts): serves the
 * app's JSON commands on TCP 127.0.0.1:commandPort (one request per connection, a thread each) and
 * sends replay events by UDP to udpPort. It does each command's file work on this machine, against
 * a device it models: a screen image, its views, a touchscreen.
 * Test hooks (static):
 *  screen     the screen (BufferedImage), scaled to each requested size; default 320x470 (Robolectric's
 *             display) with a red box, a blue circle and the text PLAYBACK / Hello 2024
 *  views      the views `uiautomator dump` writes: {resource-id, text, content-desc, "[l,t][r,b]"}, bounds
 *             on the screen image; the dump scales them to the real size the app last asked for
 *  touch(x, y), swipe(x1, y1, x2, y2, ms)   touchscreen input, captured while isRecording(); a click on
 *             the app's overlay button is a touch on a device too: touch it before performClick
 *  executed   the execute lines received (input ..., am ..., reboot, uiautomator dump, shell lines)
 *  commands   the names of all commands received, in order
 *  userStop() the user stops on the device: a running play replies 300; UDP stateCode 3 is sent
 *  reset()    the default screen and views, empty lists (the agent and its state outlive each test)
 */
public final class DeviceAgent {
    public static final int COMMAND_PORT = 9001, UDP_PORT = 9000;
    public static final List<String[]> views = new CopyOnWriteArrayList<>();
    public static final List<String> executed = new CopyOnWriteArrayList<>();
    public static final List<String> commands = new CopyOnWriteArrayList<>();
    public static volatile BufferedImage screen = defaultScreen();

    private static final Gson gson = new Gson();
    private static final int PID = Integer.parseInt(ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
    private static final AtomicInteger playGen = new AtomicInteger(), scanGen = new AtomicInteger(), videoGen = new AtomicInteger();
    private static boolean started;
    private static int udpPort;
    private static String recordFile;
    private static double lastEventTime;
    private static int trackingId;
    private static volatile int videoW, videoH, realW, realH;
    private static volatile Thread videoThread;

    private DeviceAgent() {
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : COMMAND_PORT, args.length > 1 ? Integer.parseInt(args[1]) : UDP_PORT);
        Thread.currentThread().join();
    }

    /** Starts serving once per JVM; the threads are daemons. */
    public static synchronized void start(int commandPort, int udpPort) throws Exception {
        if (started)
            return;
        DeviceAgent.udpPort = udpPort;
        final ServerSocket server = new ServerSocket(commandPort, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    final Socket s = server.accept();
                    daemon(() -> serve(s));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        started = true;
    }

    public static synchronized boolean isRecording() {
        return recordFile != null;
    }

    public static void touch(int x, int y) {
        swipe(x, y, x, y, 50);
    }

    /** Writes the touch as getevent -t lines (multi-touch protocol B) to the recording, if any. */
    public static synchronized void swipe(int x1, int y1, int x2, int y2, int ms) {
        if (recordFile == null)
            return;
        double t = Math.max(System.nanoTime() / 1e9, lastEventTime + 0.001);
        int steps = (x1 == x2 && y1 == y2) ? 1 : Math.max(1, ms / 20);
        StringBuilder sb = new StringBuilder();
        event(sb, t, 3, 0x39, ++trackingId);
        event(sb, t, 1, 0x14a, 1);
        for (int i = 0; i < steps; i++) {
            double ti = t + ms / 1000.0 * i / steps;
            event(sb, ti, 3, 0x35, x1 + (x2 - x1) * i / Math.max(1, steps - 1));
            event(sb, ti, 3, 0x36, y1 + (y2 - y1) * i / Math.max(1, steps - 1));
            event(sb, ti, 0, 0, 0);
        }
        lastEventTime = t + ms / 1000.0;
        event(sb, lastEventTime, 3, 0x39, -1);
        event(sb, lastEventTime, 1, 0x14a, 0);
        event(sb, lastEventTime, 0, 0, 0);
        try {
            FileUtils.writeStringToFile(new File(recordFile), sb.toString(), StandardCharsets.UTF_8, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void reset() {
        views.clear();
        executed.clear();
        commands.clear();
        screen = defaultScreen();
    }

    /** Ends a running play with 300 and sends the stopped event, as a stop by the device's user does. */
    public static void userStop() {
        playGen.incrementAndGet();
        udp(null, 0, 0, 0, 0, 0, 3, "stopped");
    }

    private static void event(StringBuilder sb, double t, int type, int code, int value) {
        // Every event names /dev/input/event1, whatever input node a device's touchscreen actually
        // has.
        sb.append(String.format(Locale.US, "[%14.6f] /dev/input/event1: %04x %04x %08x\n", t, type, code, value));
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "DeviceAgent");
        t.setDaemon(true);
        t.start();
    }

    private static void serve(Socket s) {
        try (Socket c = s) {
            String line = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
            Map<String, Object> reply;
            try {
                reply = handle(gson.fromJson(line, JsonObject.class));
            } catch (Exception e) {
                e.printStackTrace();
                reply = reply(1, e.toString());
            }
            Writer w = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8);
            w.write(gson.toJson(reply) + "\n");
            w.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Map<String, Object> reply(int returnCode, String status) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("returnCode", returnCode);
        r.put("status", status);
        r.put("pid", PID);
        return r;
    }

    private static Map<String, Object> handle(JsonObject cmd) throws Exception {
        String name = cmd.get("command").getAsString();
        commands.add(name);
        Map<String, Object> r = reply(0, "OK");
        switch (name) {
            case "get_info":
                r.put("udp_port", udpPort);
                // and the version, as get_version_number
            case "get_version_number":
                r.put("version", 12);
                return r;
            case "execute":
                return execute(cmd.get("line").getAsString(), r);
            case "record":
                synchronized (DeviceAgent.class) {
                    recordFile = cmd.get("file").getAsString();
                    FileUtils.writeStringToFile(new File(recordFile), "", StandardCharsets.UTF_8);
                }
                return r;
            case "stop_recording":
                synchronized (DeviceAgent.class) {
                    recordFile = null;
                }
                return r;
            case "play":
                return play(cmd.get("file").getAsString(), r);
            case "stop_play":
                playGen.incrementAndGet();
                return r;
            case "stop_minicap_request":
                scanGen.incrementAndGet();
                return r;
            case "screenshot": {
                JsonObject o = cmd.getAsJsonObject("screenshot");
                png(frame(o), o.get("fileName").getAsString());
                return r;
            }
            case "scangroup":
                return scan(cmd.getAsJsonObject("scangroup"), r);
            case "filter":
                filter(cmd.get("input").getAsString(), cmd.get("output").getAsString(), cmd.get("parameters").getAsString());
                return r;
            case "record_video":
                video(cmd.getAsJsonObject("record_video"));
                return r;
            case "stop_video_recording":
                videoGen.incrementAndGet();
                Thread t = videoThread;
                if (t != null)
                    t.join();
                return r;
            case "update_recording_dimensions":
                real(cmd);
                videoW = cmd.get("desiredWidth").getAsInt();
                videoH = cmd.get("desiredHeight").getAsInt();
                return r;
            default:
                return reply(1, "unknown command: " + name);
        }
    }

    private static Map<String, Object> execute(String line, Map<String, Object> r) throws Exception {
        executed.add(line);
        String[] a = line.trim().split("\\s+");
        // Tap and swipe lines only reach an active recording here, as getevent text. On a device,
        // input injects them into the screen. Here, with no recording, they change nothing.
        if (line.startsWith("input touchscreen tap")) {
            touch(Integer.parseInt(a[3]), Integer.parseInt(a[4]));
        } else if (line.startsWith("input touchscreen swipe")) {
            swipe(Integer.parseInt(a[3]), Integer.parseInt(a[4]), Integer.parseInt(a[5]), Integer.parseInt(a[6]),
                    a.length > 7 ? Integer.parseInt(a[7]) : 300);
        } else if (line.startsWith("uiautomator dump")) {
            dump(a[2]);
        } else if (!line.matches("(input|am|reboot|replay)\\b.*")) {
            // a shell line: run here
            Process p = new ProcessBuilder("/bin/sh", "-c", line).redirectErrorStream(true).start();
            // Lines not starting with input, am, reboot or replay run through this machine's
            // /bin/sh, not a device shell, with the output in extra and the exit code as
            // returnCode. Lines starting with am or reboot are only logged in executed, while on a
            // device they start activities or restart it.
            r.put("extra", IOUtils.toString(p.getInputStream(), StandardCharsets.UTF_8));
            r.put("returnCode", p.waitFor());
        }
        return r;
    }

    /** Writes the views with their bounds in the display's real pixels, as the screenshots are. */
    private static void dump(String path) throws Exception {
        BufferedImage s = screen;
        int w = realW > 0 ? realW : s.getWidth(), h = realH > 0 ? realH : s.getHeight();
        // On a device, uiautomator dump writes the live view tree with many more attributes per
        // node. Here it is a root FrameLayout holding the views list as TextViews, all in the
        // package com.example.device, so it shows nothing the app puts on screen.
        StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><hierarchy rotation=\"0\">");
        sb.append(node(0, new String[] {"", "", "", "[0,0][" + w + "," + h + "]"}, "android.widget.FrameLayout", ">"));
        int i = 0;
        for (String[] v : views) {
            String[] b = v[3].split("\\D+"); // "", l, t, r, b
            String real = "[" + Integer.parseInt(b[1]) * w / s.getWidth() + "," + Integer.parseInt(b[2]) * h / s.getHeight() + "]["
                    + Integer.parseInt(b[3]) * w / s.getWidth() + "," + Integer.parseInt(b[4]) * h / s.getHeight() + "]";
            sb.append(node(i++, new String[] {v[0], v[1], v[2], real}, "android.widget.TextView", " />"));
        }
        FileUtils.writeStringToFile(new File(path), sb.append("</node></hierarchy>").toString(), StandardCharsets.UTF_8);
    }

    private static String node(int index, String[] v, String clz, String end) {
        return "<node index=\"" + index + "\" text=\"" + esc(v[1]) + "\" resource-id=\"" + esc(v[0]) + "\" class=\"" + clz
                + "\" package=\"com.example.device\" content-desc=\"" + esc(v[2]) + "\" bounds=\"" + v[3] + "\"" + end;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static Map<String, Object> play(String file, Map<String, Object> r) throws Exception {
        int gen = playGen.get();
        List<long[]> delays = new ArrayList<>();
        for (String l : Files.readAllLines(new File(file).toPath())) {
            String[] f = l.trim().split("\\s+");
            if (f.length >= 5)
                delays.add(new long[] {Long.parseLong(f[0]) / 1000});
        }
        long total = 0, elapsed = 0;
        for (long[] d : delays)
            total += d[0];
        for (int i = 0; i < delays.size(); i++) {
            if (!pause(playGen, gen, delays.get(i)[0])) {
                r.put("returnCode", 300);
                return r;
            }
            elapsed += delays.get(i)[0];
            udp(file, i, delays.size(), delays.get(i)[0], elapsed, total, 1, "playing");
        }
        udp(file, delays.size(), delays.size(), 0, elapsed, total, 0, "done");
        return r;
    }

    /** Waits ms; false if the generation changed (a stop came) meanwhile. */
    private static boolean pause(AtomicInteger g, int gen, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (g.get() == gen && System.currentTimeMillis() < end)
            Thread.sleep(Math.max(1, Math.min(10, end - System.currentTimeMillis())));
        return g.get() == gen;
    }

    private static void udp(String file, int index, int count, long inc, long elapsed, long total, int state, String message) {
        Map<String, Object> e = new LinkedHashMap<>();
        e.put("message", message);
        e.put("requestId", "");
        e.put("file", file);
        e.put("eventIndex", index);
        e.put("totalNumberOfEvents", count);
        e.put("timeIncrement", inc);
        e.put("elapsedTime", elapsed);
        e.put("totalTime", total);
        e.put("stateCode", state);
        byte[] b = gson.toJson(Collections.singletonMap("replayEvent", e)).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket s = new DatagramSocket()) {
            s.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), udpPort));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /** The screen at the requested size: desired if autoResize is 1, else real. */
    private static BufferedImage frame(JsonObject o) {
        real(o);
        boolean resize = o.get("autoResize").getAsInt() == 1;
        return scaled(o.get(resize ? "desiredWidth" : "realWidth").getAsInt(), o.get(resize ? "desiredHeight" : "realHeight").getAsInt());
    }

    /** Keeps the display's real size that a command carries, for the dump. */
    private static void real(JsonObject o) {
        realW = o.get("realWidth").getAsInt();
        realH = o.get("realHeight").getAsInt();
    }

    /**
     * Screenshots, scans and video frames are this one static image scaled to the requested size,
     * not captures of a display, so they change only when a test sets screen.
     */
    private static BufferedImage scaled(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(screen, 0, 0, w, h, null);
        g.dispose();
        return img;
    }

    private static void png(BufferedImage img, String path) throws Exception {
        try (OutputStream o = FileUtils.openOutputStream(new File(path))) {
            ImageIO.write(img, "png", o);
        }
    }

    /** Searches each template in its region until one matches, the longest timeout passes or a stop comes. */
    private static Map<String, Object> scan(JsonObject group, Map<String, Object> r) throws Exception {
        int gen = scanGen.get();
        JsonArray items = group.getAsJsonArray("scangroup");
        long timeout = 0;
        for (JsonElement e : items)
            timeout = Math.max(timeout, e.getAsJsonObject().get("timeoutMs").getAsLong());
        long end = System.currentTimeMillis() + timeout;
        List<Map<String, Object>> matches = new ArrayList<>();
        BufferedImage frame = null;
        do {
            for (int i = 0; i < items.size(); i++) {
                JsonObject o = items.get(i).getAsJsonObject();
                frame = frame(o);
                Map<String, Object> m = match(o, frame, i);
                if (m != null)
                    matches.add(m);
            }
        } while (matches.isEmpty() && System.currentTimeMillis() < end && pause(scanGen, gen, 200));
        JsonElement save = group.get(matches.isEmpty() ? "locationToStoreScreenShot_UnMatched" : "locationToStoreScreenShot_Matched");
        if (save != null && frame != null)
            png(frame, save.getAsString());
        r.put("matches", matches);
        return r;
    }

    /** Sum of absolute grey differences, first over a downscaled image, then at full size near the best spot. */
    private static Map<String, Object> match(JsonObject o, BufferedImage frame, int index) throws Exception {
        BufferedImage tpl = ImageIO.read(new File(o.get("fileName").getAsString()));
        int rx = Math.max(0, o.get("upperLeftCornerX").getAsInt()), ry = Math.max(0, o.get("upperLeftCornerY").getAsInt());
        int rw = Math.min(o.get("scanWidth").getAsInt(), frame.getWidth() - rx), rh = Math.min(o.get("scanHeight").getAsInt(), frame.getHeight() - ry);
        int tw = tpl.getWidth(), th = tpl.getHeight();
        if (tw > rw || th > rh)
            return null;
        int s = Math.max(1, Math.min(Math.max(rw, rh) / 128, Math.min(tw, th) / 4));
        int[] best = best(grey(frame, rx, ry, rw, rh, s), rw / s, rh / s, grey(tpl, 0, 0, tw, th, s), tw / s, th / s, 0, rw / s, 0, rh / s);
        best = best(grey(frame, rx, ry, rw, rh, 1), rw, rh, grey(tpl, 0, 0, tw, th, 1), tw, th,
                best[0] * s - s, best[0] * s + s, best[1] * s - s, best[1] * s + s);
        double percent = 100 - best[2] * 100.0 / 255 / 1000;
        if (percent < 97)
            return null;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("scanId", o.get("uniqueId").getAsLong());
        m.put("x", best[0]);
        m.put("y", best[1]);
        m.put("x1", best[0] + tw);
        m.put("y1", best[1] + th);
        m.put("matchPercentage", percent);
        m.put("scanIndex", index);
        return m;
    }

    /** Grey levels of w x h at x,y, averaged over s x s blocks; -1 where the image is transparent. */
    private static int[] grey(BufferedImage img, int x, int y, int w, int h, int s) {
        int[] g = new int[(w / s) * (h / s)];
        for (int j = 0; j < h / s; j++)
            for (int i = 0; i < w / s; i++) {
                int sum = 0, n = 0;
                for (int b = 0; b < s; b++)
                    for (int a = 0; a < s; a++) {
                        int c = img.getRGB(x + i * s + a, y + j * s + b);
                        if ((c >>> 24) >= 128) {
                            sum += lum(c);
                            n++;
                        }
                    }
                g[j * (w / s) + i] = n == 0 ? -1 : sum / n;
            }
        return g;
    }

    private static int lum(int c) {
        return ((c >> 16 & 0xff) * 299 + (c >> 8 & 0xff) * 587 + (c & 0xff) * 114) / 1000;
    }

    /** {x, y, mean difference x1000} of the best place of t in r, x in [x0, x1], y in [y0, y1]. */
    private static int[] best(int[] r, int rw, int rh, int[] t, int tw, int th, int x0, int x1, int y0, int y1) {
        int[] best = {0, 0, Integer.MAX_VALUE};
        for (int y = Math.max(0, y0); y <= Math.min(y1, rh - th); y++)
            for (int x = Math.max(0, x0); x <= Math.min(x1, rw - tw); x++) {
                long sum = 0;
                int n = 0;
                for (int j = 0; j < th; j++)
                    for (int i = 0; i < tw; i++) {
                        int v = t[j * tw + i];
                        if (v >= 0) {
                            sum += Math.abs(v - r[(y + j) * rw + x + i]);
                            n++;
                        }
                    }
                int d = (int) (sum * 1000 / Math.max(1, n));
                if (d < best[2])
                    best = new int[] {x, y, d};
            }
        return best;
    }

    /** The chain img/Filter serializes: filter_<n>=cf|bw|nr in order n = 0, 1, ... */
    private static void filter(String input, String output, String parameters) throws Exception {
        Map<String, String> p = new HashMap<>();
        for (String kv : parameters.split(";")) {
            String[] a = kv.split("=");
            if (a.length == 2)
                p.put(a[0], a[1]);
        }
        int lo = num(p, "cf_lw", 0) & 0xff, hi = num(p, "cf_hi", -1) & 0xff, threshold = num(p, "bw_threshold", 168), h = num(p, "nr_h", 20);
        BufferedImage img = ImageIO.read(new File(input));
        for (int n = 0; p.containsKey("filter_" + n); n++) {
            String f = p.get("filter_" + n);
            int w = img.getWidth(), ht = img.getHeight();
            BufferedImage out = new BufferedImage(w, ht, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < ht; y++)
                for (int x = 0; x < w; x++) {
                    int c = img.getRGB(x, y), v = lum(c);
                    if ("cf".equals(f)) {
                        int max = Math.max(c >> 16 & 0xff, Math.max(c >> 8 & 0xff, c & 0xff));
                        v = (max >= lo && max <= hi) ? 0 : 255;
                    } else if ("bw".equals(f)) {
                        v = v < threshold ? 0 : 255;
                    } else if ("nr".equals(f) && h > 0) {
                        int[] k = new int[9];
                        for (int i = 0; i < 9; i++)
                            k[i] = lum(img.getRGB(Math.min(w - 1, Math.max(0, x + i % 3 - 1)), Math.min(ht - 1, Math.max(0, y + i / 3 - 1))));
                        Arrays.sort(k);
                        v = k[4];
                    }
                    out.setRGB(x, y, v * 0x010101);
                }
            img = out;
        }
        png(img, output);
    }

    private static int num(Map<String, String> p, String key, int def) {
        return p.containsKey(key) ? Integer.parseInt(p.get(key)) : def;
    }

    /** Writes "<ms since start>.png" frames at the desired size until stop_video_recording or the timeout. */
    private static void video(JsonObject o) {
        final int gen = videoGen.get();
        final File dir = new File(o.get("fileName").getAsString());
        final long start = System.currentTimeMillis(), end = start + o.get("timeoutMs").getAsLong();
        final long period = (long) (1000 / Math.max(1, o.get("framesPerSecond").getAsDouble()));
        real(o);
        videoW = o.get("desiredWidth").getAsInt();
        videoH = o.get("desiredHeight").getAsInt();
        videoThread = new Thread(() -> {
            try {
                do {
                    png(scaled(videoW, videoH), new File(dir, (System.currentTimeMillis() - start) + ".png").getPath());
                } while (System.currentTimeMillis() < end && pause(videoGen, gen, period));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "DeviceAgent video");
        videoThread.setDaemon(true);
        videoThread.start();
    }

    private static BufferedImage defaultScreen() {
        BufferedImage img = new BufferedImage(320, 470, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 470);
        g.setColor(Color.RED);
        g.fillRect(40, 60, 100, 80);
        g.setColor(Color.BLUE);
        g.fillOval(180, 60, 100, 100);
        views.add(new String[] {"com.example.device:id/red", "", "red box", "[40,60][140,140]"});
        views.add(new String[] {"com.example.device:id/blue", "", "blue circle", "[180,60][280,160]"});
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        String[] texts = {"PLAYBACK", "Hello 2024"};
        for (int i = 0; i < texts.length; i++) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36 - 8 * i));
            FontMetrics fm = g.getFontMetrics();
            int x = (320 - fm.stringWidth(texts[i])) / 2, y = 260 + 70 * i;
            g.drawString(texts[i], x, y);
            views.add(new String[] {"com.example.device:id/text" + i, texts[i], "",
                    "[" + x + "," + (y - fm.getAscent()) + "][" + (x + fm.stringWidth(texts[i])) + "," + (y + fm.getDescent()) + "]"});
        }
        g.dispose();
        return img;
    }
}
