package com.jalririx.playback;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBitmapRegionDecoder;

import java.io.IOException;

/**
 * Host part: Robolectric's BitmapRegionDecoder hands back a blank bitmap of the region's size; a
 * device decodes the region's pixels, which OCR reads. This one cuts the region from the file.
 */
@Implements(BitmapRegionDecoder.class)
public class DeviceRegionDecoderShadow extends ShadowBitmapRegionDecoder {
    private String path;

    @Implementation
    protected static BitmapRegionDecoder newInstance(String pathName, boolean isShareable) throws IOException {
        BitmapRegionDecoder decoder = ShadowBitmapRegionDecoder.newInstance(pathName, isShareable);
        ((DeviceRegionDecoderShadow) Shadow.extract(decoder)).path = pathName;
        return decoder;
    }

    @Implementation
    @Override
    protected Bitmap decodeRegion(Rect rect, BitmapFactory.Options options) {
        return Bitmap.createBitmap(BitmapFactory.decodeFile(path), rect.left, rect.top, rect.width(), rect.height());
    }
}
