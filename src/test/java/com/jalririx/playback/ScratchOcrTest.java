package com.jalririx.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ScratchOcrTest {
    @Test
    public void ocr() throws Exception {
        BufferedImage img = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE); g.fillRect(0, 0, 400, 100);
        g.setColor(Color.BLACK); g.setFont(new Font("SansSerif", Font.PLAIN, 40)); g.drawString("Hello World", 20, 60);
        File f = File.createTempFile("ocr", ".png");
        ImageIO.write(img, "png", f);
        Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
        System.out.println("BMP " + bmp.getWidth() + "x" + bmp.getHeight() + " px=" + Integer.toHexString(bmp.getPixel(30, 50)));
        File tess = new File(RuntimeEnvironment.getApplication().getFilesDir(), "tess");
        PlaybackOcr ocr = new PlaybackOcr(RuntimeEnvironment.getApplication(), tess.getPath());
        System.out.println("OCR init=" + ocr.isInitializedSuccessfully() + " text=" + ocr.extractText(bmp, 6));
        ocr.done();
    }
}
