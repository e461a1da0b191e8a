package com.jalririx.playback.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The highlighted area a showcase view cuts out of its dimmed background.
 */
public interface Shape {

    void draw(Canvas canvas, Paint paint);
}
