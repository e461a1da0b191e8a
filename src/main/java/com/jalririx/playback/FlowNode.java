/*
 * Holds drawing geometry for one Flow: start and end points, a curve flag with a control point,
 * three curve selection points and an error marker position. Every point starts null and is set by
 * callers; the node itself does no layout.
 */
package com.jalririx.playback;

import android.graphics.Point;

import com.jalririx.playback.dao.Flow;

public class FlowNode extends ElementNode {
    private Flow flow;
    private Point ptStart;
    private Point ptEnd;
    private boolean curve;
    private Point ptCtr;
    private Point[] ptCurve;
    private Point ptErrMarker;

    public FlowNode(Flow flow) {
        this.flow = flow;
        // Fixed at three slots; getMaxCurveSelectionPoints reports that length, and any index
        // outside 0..2 throws ArrayIndexOutOfBoundsException.
        ptCurve = new Point[3];

    }

    public Flow getFlow() {
        return flow;
    }

    public Point getPtStart() {
        return ptStart;
    }

    public void setPtStart(Point ptStart) {
        this.ptStart = ptStart;
    }

    public Point getPtEnd() {
        return ptEnd;
    }

    public void setPtEnd(Point ptEnd) {
        this.ptEnd = ptEnd;
    }

    public boolean isCurve() {
        return curve;
    }

    public void setCurve(boolean curve) {
        this.curve = curve;
    }

    public Point getPtCtr() {
        return ptCtr;
    }

    public void setPtCtr(Point ptCtr) {
        this.ptCtr = ptCtr;
    }

    public int getMaxCurveSelectionPoints() {
        return ptCurve.length;
    }

    public Point getPtCurve(int i) {
        return ptCurve[i];
    }

    public void setPtCurve(Point p, int i) {
        this.ptCurve[i] = p;
    }

    public Point getPtErrMarker() {
        return ptErrMarker;
    }

    public void setPtErrMarker(Point pt) {
        this.ptErrMarker = pt;
    }
}
