/*
 * Moves playback records between the database and portable forms. One form is a JSON string with
 * screenshots inlined as Base64; the other is a zip of the playback folder with a JSON descriptor
 * added. Export paths serialize with Gson, then either encode images or write the JSON into the
 * folder, zip it and delete it. Import paths parse the JSON and resolve a rid clash by copying
 * under a fresh UUID, destroying the existing record, or throwing. They then insert the playback
 * before its materials and flows, remapping material rids when copying so flow endpoints still
 * match.
 */
package com.jalririx.playback;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalririx.playback.dao.Flow;
import com.jalririx.playback.dao.Material;
import com.jalririx.playback.dao.Playback;
import com.jalririx.playback.dao.PlaybackLog;
import com.jalririx.playback.utils.FileUtils;
import com.jalririx.playback.utils.NtpUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class PlaybackUtils {
    /**
     * Shared static formatters; the three zone-less calls use the device default zone.
     */
    private static final SimpleDateFormat sdf_long = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat sdf_short = new SimpleDateFormat("MM/dd HH:mm:ss", Locale.getDefault());
    private static final SimpleDateFormat sdf_dashed = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.getDefault());
    /**
     * Same pattern as sdf_dashed; formatDateTimeUTC switches this instance to UTC before every
     * use, so its output differs only in the zone.
     */
    private static final SimpleDateFormat sdf_dashed_utc = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z", Locale.getDefault());

    /**
     * Every created, modified and accessed stamp this class writes comes from here, through the
     * NtpUtils singleton.
     */
    public static long getCurrentTime() {
        NtpUtils ntpUtils = NtpUtils.getInstance();
        return ntpUtils.getSyncBasedCurrentTimeMillis();
    }

    /**
     * Build.SERIAL wins unless it is null, empty or "unknown" in any case; only then is
     * TelephonyManager asked, and its id is used only if it passes the same test. Any Throwable
     * from that lookup, such as a SecurityException without phone-state permission, is ignored, so
     * the result can still be the rejected serial or null.
     */
    public static String getDeviceId(Context context) {
        String deviceId = Build.SERIAL;
        if (!isGoodDeviceId(deviceId)) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) {
                    String telephonyId = tm.getDeviceId();
                    if (isGoodDeviceId(telephonyId)) {
                        deviceId = telephonyId;
                    }
                }
            } catch (Throwable e) {
            }

        }
        return deviceId;
    }

    private static boolean isGoodDeviceId(String deviceId) {
        return deviceId != null && deviceId.length() > 0
                && !deviceId.equalsIgnoreCase("unknown");
    }

    /**
     * One fixed cache name is used, so each call replaces the previous dump; screenshots stay as
     * file paths here, unlike serializePlayback2Json.
     */
    public static String dumpPlayback(Playback playback) {
        String filePath = PlaybackStorage.getInstance().getCacheFile("~preview.json");
        File f = new File(filePath);
        f.delete();

        Gson gson = new GsonBuilder().create();
        String src = gson.toJson(playback);
        FileUtils.save2file(src, filePath);
        return filePath;
    }

    /**
     * Plain inverse of dumpPlayback: nothing is inserted into the database and no rid clash is
     * checked.
     */
    public static Playback loadPlayback(String path) {
        Gson gson = new GsonBuilder().create();

        String src = FileUtils.loadFile(path);
        Playback playback = gson.fromJson(src, Playback.class);
        return playback;
    }

    public static String serializePlayback2Json(Playback playback) {
        // Results are discarded; these calls run only for their effect on the playback before Gson
        // serializes it.
        playback.getMaterials();
        playback.getFlows();

        // Mutates each screenshot material in place, so afterwards the Playback holds Base64
        // instead of file paths. Example: extra "a=1" and content "/x/y/shot.png" become extra
        // "a=1;img=shot.png" and the encoded bytes; a null extra becomes "img=shot.png". The img
        // key lets deserializePlaybackFromJson recreate the file under the same name.
        for (Material m: playback.getMaterials()) {
            if (m.isScreenshot()) {
                File f = new File(m.getContent());
                String filename = f.getName();

                String extra = m.getExtra();
                if (extra == null)
                    extra = "";
                else
                    extra += ";";
                extra += "img="+filename;
                m.setExtra(extra);

                m.setContent(binaryFile2Base64(m.getContent()));
            }
        }

        Gson gson = new GsonBuilder().create();
        String src = gson.toJson(playback);
        return src;
    }

    /**
     * With asCopy the name gains " Copy" and a fresh UUID rid, so no clash is possible. Otherwise
     * a stored playback with the same rid is destroyed when asReplace is set, or a
     * RuntimeException is thrown before anything is written.
     */
    public static Playback deserializePlaybackFromJson(String src, boolean asCopy, boolean asReplace) {
        PlaybackStorage ps = PlaybackStorage.getInstance();
        ps.getFilesFolder();

        Gson gson = new GsonBuilder().create();
        Playback playback = gson.fromJson(src, Playback.class);
        if (asCopy) {
            playback.setTestName(playback.getTestName() + " Copy");
            playback.setRid(UUID.randomUUID().toString());
        } else {
            Playback p = Playback.findByRid(playback.getRid());
            if (p != null) {
                if (asReplace) {
                    p.destroy(false);
                } else {
                    throw new RuntimeException("Playback record with same id already exists: "+playback.getRid());
                }
            }

        }

        // Import time replaces any stamps carried in the JSON.
        playback.setCreatedAt(getCurrentTime());
        playback.setModifiedAt(getCurrentTime());

        // The playback is initialised and inserted before the material loop, which places
        // screenshot files through playback.getPlaybackFilePath and links each material to it.
        PlaybackStorage.getInstance().initPlayback(playback);
        playback.insert();

        HashMap<String, String> oldRid2newRidMap = new HashMap<>();
        for (Material m: playback.getMaterials()) {

            if (m.isScreenshot()) {
                // The img name is cut to its final path component and "", "." and ".." are
                // rejected, so directory parts never reach getPlaybackFilePath. Example:
                // "a/../../evil.png" becomes "evil.png".
                String filename = m.decodeContext(m.getExtra()).get("img");
                if (filename != null) {
                    filename = new File(filename).getName();
                    if (filename.isEmpty() || filename.equals(".") || filename.equals(".."))
                        filename = null;
                }
                // Fallback name is the current millisecond count plus ".png".
                if (filename == null)
                    filename = getCurrentTime()+".png"; //some default

                String f = playback.getPlaybackFilePath(filename);
                base64ToBinaryFile(m.getContent(), f);
                m.setContent(f);
            }

            m.setPlayback(playback);
            // Clearing the rid before insert lets insert assign a new one, read back right after;
            // the old-to-new map is what the flow loop uses to relink endpoints.
            if (asCopy) {
                String oldRid = m.getRid();
                m.setRid(null);
                m.insert();

                String newRid = m.getRid();
                oldRid2newRidMap.put(oldRid, newRid);
            } else {
                m.insert();
            }
        }

        // Flows run after every material is inserted, so the map is complete. A flow endpoint
        // missing from the map is set to null, because HashMap.get returns null.
        for (Flow f: playback.getFlows()) {
            if (asCopy) {
                f.setRid(null);
                String fromRid = f.getFromMaterialRid();
                fromRid = oldRid2newRidMap.get(fromRid);
                f.setFromMaterialRid(fromRid);


                String toRid = f.getToMaterialRid();
                toRid = oldRid2newRidMap.get(toRid);
                f.setToMaterialRid(toRid);
            }

            f.insert();
        }

        return playback;
    }

    /**
     * Reads the whole file into memory in 8 KB chunks. On an IOException, including a missing
     * file, the trace is printed and whatever was read is encoded, so the result can be the
     * encoding of zero bytes. Base64.DEFAULT inserts line breaks, which the DEFAULT decoder
     * accepts.
     */
    public static String binaryFile2Base64(String filePath) {
        String data;
        byte[] buf = new byte[1024*8];
        ByteArrayOutputStream  bos = new ByteArrayOutputStream();
        try (InputStream is = new FileInputStream(filePath)) {
            while (true) {
                int r = is.read(buf);
                if(r == -1 ) {
                    break;
                }

                bos.write(buf, 0, r);
            }
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] bin = bos.toByteArray();
        data = Base64.encodeToString(bin, Base64.DEFAULT);
        return data;
    }

    /**
     * Decoding sits outside the try, so malformed Base64 throws IllegalArgumentException to the
     * caller, after the playback row is already inserted; only errors while writing are discarded.
     */
    private static void base64ToBinaryFile(String content, String path) {
        byte[] out = Base64.decode(content, Base64.DEFAULT);

        try (FileOutputStream fos = new FileOutputStream(new File(path))) {
            fos.write(out);
            fos.flush();
        } catch (Exception e) {
        }
    }

    /**
     * playback.json is written into the playback's own folder so it lands in the archive, then
     * deleted whether or not zipping succeeded. Entries are relative to the folder's parent:
     * folder /data/files/abc yields "/abc/playback.json" and "/abc/shot.png", which unpackZip
     * handles.
     */
    public static boolean packPlayback(Playback pb, String destPbCarPath) {
        if (pb == null)
            return false;

        pb.getMaterials();
        pb.getFlows();

        Gson gson = new GsonBuilder().create();
        String src = gson.toJson(pb);
        String pbJson = pb.getPath()+File.separator+"playback.json";
        FileUtils.save2file(src, pbJson);

        boolean bOk = zipFileAtPath(pb.getPath(), destPbCarPath);
        File f = new File(pbJson);
        f.delete();
        return bOk;
    }

    /**
     * The clash rid is the archive name minus its last extension: "/sd/abc-123.zip" gives
     * "abc-123", while ".hidden" stays whole because idx must exceed 0. In copy mode unpackZip
     * swaps each entry's root folder for newRid; otherwise the root folder name is kept.
     */
    public static Playback unpackPlayback(String srcPbCarPath, boolean copy, boolean replace, String serverProjectKey) {
        String filesFolder = PlaybackStorage.getInstance().getFilesFolder();

        String playbackRid = new File(srcPbCarPath).getName();
        int idx = playbackRid.lastIndexOf(".");
        if (idx > 0)
            playbackRid = playbackRid.substring(0, idx);

        String newRid = null;
        if (copy) {
            newRid = UUID.randomUUID().toString();
        }

        if (!copy) { //when copying new rid is generated and there is no chance of collision
            Playback p = Playback._findByRid(playbackRid, false);
            if (p != null) {
                if (replace) {
                    p.destroy(false);
                } else {
                    throw new RuntimeException("Playback with same id already exists: " + playbackRid);
                }
            }
        }

        // Path of the last extracted entry ending in ".json", or null when there is none or
        // reading failed.
        String playbackJson = unpackZip(srcPbCarPath, filesFolder, newRid, ".json");
        if (playbackJson == null) { //wrong pb car file
            return null;
        }

        String src = FileUtils.loadFile(playbackJson);
        // The descriptor is deleted once loaded, so it does not stay among the playback files.
        new File(playbackJson).delete();
        Gson gson = new GsonBuilder().create();
        Playback playback = gson.fromJson(src, Playback.class);
        // The serverProject assigned below applies in both modes.
        if (copy) {
            playback.setTestName(playback.getTestName() + " Copy");
            playback.setRid(newRid);
            playback.setServerProject(null);
        } else {
            playback.setStatus(1);
        }

        playback.setCreatedAt(getCurrentTime());
        playback.setModifiedAt(getCurrentTime());
        playback.setServerProject(serverProjectKey);

        PlaybackStorage.getInstance().initPlayback(playback);
        playback.insert();

        HashMap<String, String> oldRid2newRidMap = new HashMap<>();
        ArrayList<Material> locaAssociationMaterials = new ArrayList<>();
        for (Material m: playback.getMaterials()) {

            // Archived paths point into the exporting folder, so only the file name is kept and
            // rejoined under this playback. Example: "/old/abc/shot.png" becomes
            // getPlaybackFilePath("shot.png").
            if (m.isScreenshot()) {
                File f = new File(m.getContent());
                String filename = f.getName();
                m.setContent(playback.getPlaybackFilePath(filename));
            }

            m.setPlayback(playback);
            if (copy) {
                String oldRid = m.getRid();
                m.setRid(null);
                m.insert();

                String newRid2 = m.getRid();
                oldRid2newRidMap.put(oldRid, newRid2);
            } else {
                m.insert();
            }

            // Localizable copies are remapped in a second pass, once every material has its new
            // rid, so an association with a later material resolves too. An associated rid not in
            // the map becomes null.
            if (copy && m.isLocalizable()) {
                locaAssociationMaterials.add(m);
            }
        }
        for (Material m: locaAssociationMaterials) {
            if (m.getAssociatedRid() != null) {
                String oldRid = m.getAssociatedRid();
                String newRid2 = oldRid2newRidMap.get(oldRid);
                m.setAssociatedRid(newRid2);

                m.update();
            }
        }

        for (Flow f: playback.getFlows()) {
            if (copy) {
                f.setRid(null);
                String fromRid = f.getFromMaterialRid();
                fromRid = oldRid2newRidMap.get(fromRid);
                f.setFromMaterialRid(fromRid);


                String toRid = f.getToMaterialRid();
                toRid = oldRid2newRidMap.get(toRid);
                f.setToMaterialRid(toRid);
            }

            f.insert();
        }

        return playback;
    }

    /**
     * Same scheme as packPlayback, with log.json and no material or flow loading.
     */
    public static boolean packLog(PlaybackLog log, String destPbLogCarPath) {
        if (log == null)
            return false;

        Gson gson = new GsonBuilder().create();
        String src = gson.toJson(log);
        String logJson = log.getPath()+File.separator+"log.json";
        FileUtils.save2file(src, logJson);

        boolean bOk = zipFileAtPath(log.getPath(), destPbLogCarPath);
        File f = new File(logJson);
        f.delete();
        return bOk;
    }

    /**
     * Streams the file in 8 KB chunks into SHA-1 and renders the 20-byte digest as 40 lowercase
     * hex digits. Formatter treats a negative byte as unsigned for %x, so -1 prints "ff".
     */
    private static String calcSHA1(File updateFile)
            throws FileNotFoundException, IOException, NoSuchAlgorithmException {

        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream fis = new FileInputStream(updateFile)) {
            byte[] buffer = new byte[1024*8];
            int n = fis.read(buffer);
            while (n != -1) {
                digest.update(buffer, 0, n);
                n =fis.read(buffer);
            }
        }
        try (Formatter formatter = new Formatter()) {
            for (byte b : digest.digest())
                formatter.format("%02x", b);
            return formatter.toString();
        }
    }

    /**
     * Extracts into the log folder with the archive root renamed to rid. The referenced playback
     * must exist, or a RuntimeException is thrown after the files are already extracted. Insert or
     * update is chosen by the rid inside the JSON.
     */
    public static PlaybackLog unpackLog(String srcPbLogCarPath, String rid) {
        String destPbLogCarPath = PlaybackStorage.getInstance().getLogFolder();
        String logJson = unpackZip(srcPbLogCarPath, destPbLogCarPath, rid, ".json");
        if (logJson == null) {
            return null;
        }

        String json = FileUtils.loadFile(logJson);
        new File(logJson).delete();
        Gson gson = new GsonBuilder().create();
        PlaybackLog log = gson.fromJson(json, PlaybackLog.class);
        if (Playback._findByRid(log.getPbRid(), false) == null) {
            throw new RuntimeException("Playback with given id does not exist: " + log.getPbRid());
        }

        // getParent works on the path string alone, so the deleted JSON still yields its folder,
        // such as logFolder/rid.
        log.setPath(new File(logJson).getParent());
        log.setStatus(1);
        log.setAccessedAt(getCurrentTime());

        PlaybackLog l = PlaybackLog.findByRid(log.getRid());
        if (l == null) {
            log.insert();
        } else {
            log.update();
        }

        return log;
    }

    /**
     * A directory is archived with entries relative to its parent, so its own name becomes the
     * root component; a single file becomes one entry with its bare name. Any exception prints a
     * trace and returns false, and a partly written destination may remain.
     */
    private static boolean zipFileAtPath(String source, String destination) {
        File sourceFile = new File(source);
        try (FileOutputStream dest = new FileOutputStream(destination);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {
            BufferedInputStream origin = null;
            if (sourceFile.isDirectory()) {
                zipSubFolder(out, sourceFile, sourceFile.getParent().length());
            } else {
                byte data[] = new byte[2048];
                try (FileInputStream fi = new FileInputStream(source)) {
                    origin = new BufferedInputStream(fi, 2048);
                    ZipEntry entry = new ZipEntry(getLastPathComponent(source));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Builds a flat archive of regular files only, silently skipping anything else. Two sources
     * with the same last component make putNextEntry throw a duplicate-entry ZipException, and the
     * whole call returns false.
     */
    public static boolean zipFiles(ArrayList<String> files, String destination) {
        try (FileOutputStream dest = new FileOutputStream(destination);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {
            BufferedInputStream origin = null;

            for(String src: files) {
                File srcFile = new File(src);
                if (!srcFile.isFile())
                    continue;

                byte data[] = new byte[2048];
                try (FileInputStream fi = new FileInputStream(srcFile)) {
                    origin = new BufferedInputStream(fi, 2048);
                    ZipEntry entry = new ZipEntry(getLastPathComponent(src));
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Recurses depth-first; folders get no entries of their own, so empty folders are not
     * archived.
     */
    private static void zipSubFolder(ZipOutputStream out, File folder,
                                     int basePathLength) throws IOException {

        File[] fileList = folder.listFiles();
        for (File file : fileList) {
            if (file.isDirectory()) {
                zipSubFolder(out, file, basePathLength);
            } else {

                byte data[] = new byte[2048];
                String unmodifiedFilePath = file.getPath();
                String relativePath = unmodifiedFilePath
                        .substring(basePathLength);
                try (FileInputStream fi = new FileInputStream(unmodifiedFilePath)) {
                    BufferedInputStream origin = new BufferedInputStream(fi, 2048);
                    ZipEntry entry = new ZipEntry(relativePath);
                    out.putNextEntry(entry);
                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }
            }
        }
    }

    /**
     * Splits on File.separator only; with no separator the whole string is returned.
     */
    private static String getLastPathComponent(String filePath) {
        int idx = filePath.lastIndexOf(File.separator);
        if (idx >= 0) {
            filePath = filePath.substring(idx + 1);
        }
        return filePath;
    }

    public static void unpackZip(String path, String destFolder) {
        unpackZip(path, destFolder, null, null);
    }

    public static void unpackZip(InputStream zipStream, String destFolder) {
        unpackZip(zipStream, destFolder, null, null);
    }

    /**
     * If the file cannot be opened, the IOException is printed and null returned.
     */
    private static String unpackZip(String path, String destFolder, String rid, String jsonExt) {
        InputStream is;
        String jsonFilePath = null;
        try {
            is = new FileInputStream(path);

            jsonFilePath = unpackZip(is, destFolder, rid, jsonExt);

            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonFilePath;
    }

    /**
     * With a rid, the first path component is replaced, after skipping one leading separator.
     * Example with rid "n": "abc/x.png" and "/abc/x.png" both become "n/x.png", then "/n/x.png",
     * written at destFolder + "/n/x.png". Top-level entries have no separator after the root and
     * keep their names.
     */
    private static String unpackZip(InputStream zipStream, String destFolder, String rid, String jsonExt) {
        String jsonFilePath = null;
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(
                zipStream))) {
            ZipEntry ze;
            byte[] buff = new byte[1024];
            while ((ze = zis.getNextEntry()) != null) {

                String baseName = ze.getName();

                //first path component is usually root folder in the zip archive
                //it will have to be replaced with rid value
                if (rid != null) {
                    int pointer = 0;
                    if (baseName.startsWith(File.separator))
                        pointer = 1;
                    int idx = baseName.indexOf(File.separator, pointer);
                    if (idx > 0) {
                        baseName = baseName.substring(idx);
                        baseName = rid + baseName;
                    }
                }

                if (!baseName.startsWith(File.separator)) {
                    baseName = File.separator + baseName;
                }

                String path = destFolder + baseName;

                // Canonical paths resolve ".." and symlinks. The appended separator stops a
                // sibling like "files2" passing a prefix test against "files", and also skips an
                // entry resolving to destFolder itself.
                File unzipFile = new File(path);
                // skip entries that would be written outside the destination folder
                if (!unzipFile.getCanonicalPath().startsWith(new File(destFolder).getCanonicalPath() + File.separator)) {
                    zis.closeEntry();
                    continue;
                }
                unzipFile.getParentFile().mkdirs();

                // Recorded before writing, so the last matching entry wins.
                if (jsonExt != null) {
                    if (path.endsWith(jsonExt)) {
                        jsonFilePath = path;
                    }
                }

                try (FileOutputStream fout = new FileOutputStream(path)) {
                    int n;
                    while ((n = zis.read(buff)) != -1) {
                        fout.write(buff, 0, n);
                    }
                }
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Any error yields null even when a JSON entry was found; files already extracted are
            // left in place.
            jsonFilePath = null;
        }
        return jsonFilePath;
    }

    /**
     * The returned extension keeps its dot: "a.tar.gz" gives ".gz"; with no dot the result is "".
     */
    public static String getFileNameExtension(String fileName) {
        String ext = "";
        int idx = fileName.lastIndexOf(".");
        if (idx >= 0) {
            ext = fileName.substring(idx);
        }
        return ext;
    }

    /**
     * Case-sensitive, so ".PNG" or ".jpeg" are not accepted.
     */
    public static boolean isSupportedScreenshotImage(String filePath) {
        return filePath.endsWith(".png") || filePath.endsWith(".jpg");
    }

    /**
     * Zero and negative stamps count as unset and give null, in all four formatters.
     */
    public static String formatDateTime(long timeStamp) {
        if (timeStamp <= 0)
            return null;

        return sdf_long.format(timeStamp);
    }

    public static String formatDateTimeShort(long timeStamp) {
        if (timeStamp <= 0)
            return null;

        return sdf_short.format(timeStamp);
    }

    public static String formatDateTimeZ(long timeStamp) {
        if (timeStamp <= 0)
            return null;

        return sdf_dashed.format(timeStamp);
    }

    public static String formatDateTimeUTC(long timeStamp) {
        if (timeStamp <= 0)
            return null;

        // The zone is set on the shared instance at every call; for example 1000 formats as
        // "01/01/1970 00:00:01 UTC".
        sdf_dashed_utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf_dashed_utc.format(timeStamp);
    }

}
