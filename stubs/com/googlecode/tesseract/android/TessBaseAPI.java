package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Stand-in for tess-two's TessBaseAPI (its Android native libraries do not load on the JVM): hands
 * on to tess4j's TessAPI over the system's libtesseract. JNA finds Debian's libtesseract.so.5 in the
 * linker's search paths by itself, so no jna.library.path is needed.
 */
public class TessBaseAPI {
    private final TessAPI api = TessAPI.INSTANCE;
    private final ITessAPI.TessBaseAPI handle = api.TessBaseAPICreate();
    private boolean initialized;

    /**
     * dataPath is the parent of tessdata/, as in tess-two; Tesseract 5 itself takes tessdata/.
     */
    public boolean init(String dataPath, String language) {
        initialized = api.TessBaseAPIInit3(handle, new File(dataPath, "tessdata").getPath(), language) == 0;
        return initialized;
    }

    public void readConfigFile(String filename) {
        api.TessBaseAPIReadConfigFile(handle, filename, 0);
    }

    public void setPageSegMode(int mode) {
        api.TessBaseAPISetPageSegMode(handle, mode);
    }

    /**
     * Passes the pixels as 3-byte RGB; Tesseract copies them.
     */
    public void setImage(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteBuffer rgb = ByteBuffer.allocateDirect(pixels.length * 3);
        for (int p : pixels) {
            rgb.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p);
        }
        rgb.flip();
        api.TessBaseAPISetImage(handle, rgb, w, h, 3, w * 3);
    }

    /**
     * Trimmed, as in tess-two; null after a failed init (recognising then would crash the JVM).
     */
    public String getUTF8Text() {
        if (!initialized) return null;
        Pointer text = api.TessBaseAPIGetUTF8Text(handle);
        if (text == null) return null;
        String result = text.getString(0, "UTF-8");
        api.TessDeleteText(text);
        return result.trim();
    }

    public void clear() {
        api.TessBaseAPIClear(handle);
    }

    public void end() {
        api.TessBaseAPIEnd(handle);
        api.TessBaseAPIDelete(handle);
    }
}
