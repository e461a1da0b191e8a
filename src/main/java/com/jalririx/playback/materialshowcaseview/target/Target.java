/*
 * Supplies the point and bounds a showcase view cuts out and places its text around.
 */
package com.jalririx.playback.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

public interface Target {

    Point getPoint();

    Rect getBounds();
}
