package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the APK expansion zip library (not served): opens main.<ver>.<package>.obb and
 * patch.<ver>.<package>.obb from the app's obb folder. Returns null when neither exists.
 */
public class APKExpansionSupport {

    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        ZipResourceFile zip = null;
        String[] kinds = {"main", "patch"};
        int[] versions = {mainVersion, patchVersion};
        for (int i = 0; i < kinds.length; i++) {
            File file = new File(ctx.getObbDir(), kinds[i] + "." + versions[i] + "." + ctx.getPackageName() + ".obb");
            if (versions[i] > 0 && file.isFile()) {
                if (zip == null) zip = new ZipResourceFile();
                zip.addFile(file);
            }
        }
        return zip;
    }
}
