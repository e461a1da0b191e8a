package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the APK expansion zip library's ZipResourceFile, over java.util.zip: an entry in a
 * later (patch) file overrides the same entry in an earlier (main) one.
 */
public class ZipResourceFile {
    private final List<ZipFile> zips = new ArrayList<>();

    void addFile(File file) throws IOException {
        zips.add(0, new ZipFile(file));
    }

    /**
     * Returns null when no file holds the entry.
     */
    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zip : zips) {
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry != null) return zip.getInputStream(entry);
        }
        return null;
    }
}
