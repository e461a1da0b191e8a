package com.jalririx.playback.materialshowcaseview.target;

import android.graphics.Point;
import android.graphics.Rect;

public class AnchorTarget implements Target {

    private Rect rcBounds;

    /**
     * Initialize a AnchorTarget for a fixed point
     *
     * @param rcBounds  the boundary around the point of the target
     */
    public AnchorTarget(Rect rcBounds) {
        this.rcBounds = rcBounds;
    }

    @Override
    public Point getPoint() {
        return new Point(rcBounds.centerX(), rcBounds.centerY());
    }

    @Override
    public Rect getBounds() {
        // Returns a copy, so a caller can change the rectangle without moving this target's stored
        // bounds.
        Rect bounds = new Rect(rcBounds);
        return bounds;
    }

}
