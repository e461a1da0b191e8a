/*
 * Reads and writes UTF-8 text files and reads a cached integer that overrides the platform API
 * level. Reading and saving swallow their errors, so callers get an empty or partial string, or no
 * file, instead of an exception. The stream copy is the only method that throws.
 */
package com.jalririx.playback.utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

    /**
     * Zero or below means not yet loaded.
     */
    private static int overrideAPILevel = 0;
    private static final String OVERRIDE_API_LEVEL_FILE = "/sdcard/datum_override_api.txt";

    public static String loadFile(String filename)
    {
        StringBuilder sb = new StringBuilder();

        try {
            FileInputStream fos = new FileInputStream (filename);
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(fos, "utf-8"));
                String line;
                while ((line=br.readLine())!= null){
                    // Every line, the last one included, ends in "\n" whatever line ending the
                    // file used.
                    sb.append(line).append("\n");
                }
                br.close();
            } finally {
                fos.close();
            }
        } catch (Exception e) {
        }

        return sb.toString();
    }

    public static void save2file(String content, String filename)
    {
        FileOutputStream fos = null;
        try {
            File file = new File(filename);
            fos = new FileOutputStream(file);
            fos.write(content.getBytes("utf-8"));
            fos.flush();
            fos.close();

        } catch (IOException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Rewrites line endings: each input line, the last one included, is written followed by
     * newLineChar. Closing the reader also closes the given input stream.
     */
    public static void copyInputStreamToTextFile(InputStream input, File outputFile, String newLineChar) throws IOException
    {
        FileOutputStream output = new FileOutputStream(outputFile);
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(input, "utf-8"));
            try {
                String line;
                while ((line=br.readLine())!= null){
                    output.write((line + newLineChar).getBytes("utf-8"));
                    output.flush();
                }
            } finally {
                br.close();
            }
        } finally {
            output.close();
        }
    }

    public static int readTextFileAsInteger(String filePath, int defaultValue)
    {
        try {
            // A file holding "21\n" trims to "21" and returns 21. A missing file gives an empty
            // string, which fails to parse and yields defaultValue.
            String fileContent = FileUtils.loadFile(filePath).trim();
            return Integer.valueOf(fileContent);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static int readOverrideAPILevelFile()
    {
        // Once a positive value is cached the file is not read again; with no readable file, the
        // running SDK level is cached instead.
        if (overrideAPILevel <= 0){
            overrideAPILevel = FileUtils.readTextFileAsInteger(OVERRIDE_API_LEVEL_FILE, Build.VERSION.SDK_INT);
        }
        return overrideAPILevel;
    }
}
