/*
 * Writes UTF-8 text lines to a file that the constructor opens, overwriting any existing content.
 * Every error is swallowed, including a failure to open, and once the stream is missing, writes
 * and closes do nothing.
 */
package com.jalririx.playback;

import java.io.File;
import java.io.FileOutputStream;

public class PlaybackOutputFile {
    FileOutputStream fFile;
    public PlaybackOutputFile(String dirName, String fileName) {
         try {
            fFile = new FileOutputStream(new File(dirName, fileName));
        } catch (Exception e) {
         }
    }
    public PlaybackOutputFile(String fullPathFileName) {
        try {
            fFile = new FileOutputStream(new File(fullPathFileName));
        } catch (Exception e) {
        }
    }
    public void writeLine(String line, boolean appendCrLf)
    {
        // Empty lines are skipped even when a line ending was requested.
        if (fFile == null || line.length() <= 0 )
            return;

        if (appendCrLf) {
            line = line + "\r\n";
        }
        try {
            fFile.write(line.getBytes("utf-8"));
            // Each line is flushed right away, so lines written so far are on disk even without
            // close.
            fFile.flush();
        } catch (Exception e) {
        }
    }
    public void close()
    {
        if (fFile == null )
            return;

        try {
            fFile.close();
            // Cleared only after a successful close, so later writes are ignored.
            fFile = null;
        } catch (Exception e) {
        }
    }
}
