/*
 * Wraps a Tesseract engine for English text recognition on bitmaps. The constructor makes sure
 * eng.traineddata exists under dataFolder/tessdata, unpacking it from a zipped app asset if it is
 * missing. It then starts the engine and applies dataFolder/ocr.ini when that file exists. Any
 * failure leaves the engine null and isInitializedSuccessfully false. extractText reads text from
 * one bitmap per call, and after done releases the engine, extractText returns null.
 */
package com.jalririx.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.io.InputStream;
import java.util.regex.Pattern;

public class PlaybackOcr {
    private String dataFolder;
    private TessBaseAPI tessBaseApi;
    private boolean initializedSuccessfully;
    private final int ApkExpansionMainVer = 2;
    private final int ApkExpansionPatchVer = 0;
    private final String TESSDATA = "tessdata";

    public PlaybackOcr(Context ctx, String dataFolder) {
        this.dataFolder = dataFolder;
        // The engine is created only once the trained data is in place.
        if (copyTessDataFiles(ctx)) {
            try {
                tessBaseApi = new TessBaseAPI();
            } catch (Exception e) {
            }
        }

        // init takes the folder that contains tessdata, not tessdata itself.
        if (tessBaseApi != null && tessBaseApi.init(this.dataFolder, "eng")) {
            String cfg = this.dataFolder + File.separator + "ocr.ini";
            if ((new File(cfg)).exists()) {
                tessBaseApi.readConfigFile(cfg);
            }
            initializedSuccessfully = true;
        } else {
            // Releases any partly created engine so a failed instance holds none.
            done();
            initializedSuccessfully = false;
        }
    }

    public boolean isInitializedSuccessfully() {
        return initializedSuccessfully;
    }

    /**
     * psm is passed straight through as Tesseract's page segmentation mode; a recognition error
     * yields null.
     */
    public String extractText(Bitmap bitmap, int psm) {
        if (tessBaseApi == null) return null;
        tessBaseApi.setPageSegMode(psm);
        tessBaseApi.setImage(bitmap);
        String result = null;

        try {
            result = tessBaseApi.getUTF8Text();
        } catch (Exception e) {
        }

        // The image is cleared whether or not recognition succeeded, so the next call starts
        // fresh.
        tessBaseApi.clear();
        return result;
    }

    public void done() {
        if (tessBaseApi != null) tessBaseApi.end();
        tessBaseApi = null;
    }

    private boolean copyTessDataFiles(Context ctx) {
        String path = dataFolder + File.separator + TESSDATA;
        File file = new File(path + File.separator + "eng.traineddata");
        // Returns at once when the file is already there, so the asset is unpacked only on first
        // use.
        if (file.exists()) return true;
        (new File(path)).mkdirs();
        String fileList[] = {"eng.traineddata"};
        for (String fn : fileList) {
            copyTessDataFromAsset(ctx, path, fn);
            break;
        }
        // Success is judged by whether the file exists after unpacking, since copy errors are only
        // logged.
        file = new File(path + File.separator + "eng.traineddata");
        return file.exists();
    }

    private void copyTessDataFromAsset(Context ctx, String path, String fn) {
        // Opens the asset obb/eng.traineddata.zip and unpacks it into path; the stream is closed
        // even if unpacking fails, and any error is logged, not thrown.
        String zipFileName = "obb/" + fn + ".zip";
        try {
            InputStream is = ctx.getAssets().open(zipFileName);
            try {
                PlaybackUtils.unpackZip(is, path);
            } finally {
                is.close();
            }
        } catch (Throwable t) {
            Log.e("ObbAsset", Log.getStackTraceString(t));
        }
    }

    private void copyTessDataFromExpansion(Context ctx, String path, String fn) {
        int version = findAPKExpansionFileMainVer(ctx, ApkExpansionMainVer);
        try {
            String zipFileName = fn + ".zip";
            ZipResourceFile apkEx = APKExpansionSupport.getAPKExpansionZipFile(ctx, version, ApkExpansionPatchVer);
            InputStream is = apkEx.getInputStream(TESSDATA + File.separator + zipFileName);
            PlaybackUtils.unpackZip(is, path);
            is.close();
        } catch (Throwable t) {
            Log.e("OBB", Log.getStackTraceString(t));
        }
    }

    private int findAPKExpansionFileMainVer(Context ctx, int defaultMainVer) {
        int version = 0;
        try {
            String packageName = ctx.getPackageName();
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                File root = Environment.getExternalStorageDirectory();
                File expPath = new File(root.toString() + "/Android/obb/" + packageName);
                if (expPath.exists()) {
                    for (File f : expPath.listFiles()) {
                        if (f.isFile() && f.getName().startsWith("main")) {
                            int v = Integer.parseInt(f.getName().split(Pattern.quote("."))[1]);
                            if (v > version) {
                                version = v;
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // keep the highest version found so far
        }

        return version > 0 ? version : defaultMainVer;
    }
}
