/*
 * Holds the drawing parameters for a chart. The constructor picks colours by style and fills fixed
 * section and flow palettes, while sizes are set by callers and later scaled together by zoomTo.
 * Padding, body size and halo radius are computed from nodeSize and nodePadding on each call, so
 * they follow every setter or zoom. The palette arrays are returned directly, so a caller's
 * changes to them are seen by every later reader.
 */
package com.jalririx.playback;

import android.graphics.Color;
import android.graphics.Typeface;

/**
 *  Hold the context variables that are used in drawing a chart
 *
 */
public class PlaybackChartCtx {
    /**
     * Any other style value leaves the label and both background colours at 0, which is fully
     * transparent black.
     */
    public static final int STYLE_DEFAULT = 0, STYLE_TOOL_ICON = 1;

    private int clrMaterialBg, clrMaterialBg2, clrLabel, fontSize, nodePadding, nodeSize;
    private Typeface typeface;
    private boolean layoutOrientationVertical;
    private int[] clrSchemaSection, clrFlow;
    /**
     * Set only by zoomTo; stays 0.0 until the first zoom.
     */
    private float radiusRoundCorner;
    private int style, strokeWidth, clrHaloBg, clrHaloTxt;


    public PlaybackChartCtx(int style) {
        this.style = style;
        this.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);

        if (style == STYLE_DEFAULT) {
            this.clrLabel = Color.BLACK;
            this.clrMaterialBg = Color.WHITE;
            this.clrMaterialBg2 = Color.argb(255, 255, 215, 0);
        }
        else if (style == STYLE_TOOL_ICON) {
            this.clrLabel = Color.WHITE;
            this.clrMaterialBg = Color.rgb(135, 206, 250);
            this.clrMaterialBg2 = Color.WHITE;
        }
        this.clrHaloBg = Color.argb(180, 0, 191, 255);
        this.clrHaloTxt = Color.BLUE;

        // Five opaque section colours follow; of the four flow colours, entry 0 is opaque and
        // entries 1 to 3 use alpha 170, so they are partly transparent.
        this.clrSchemaSection = new int[5];
        this.clrSchemaSection[0] = Color.argb(255, 255, 165,   0);
        this.clrSchemaSection[1] = Color.argb(255,   0, 255,   0);
        this.clrSchemaSection[2] = Color.argb(255, 135, 206, 250);
        this.clrSchemaSection[3] = Color.argb(255, 255,   0, 255);
        this.clrSchemaSection[4] = Color.argb(255, 255,  20, 147);

        this.clrFlow = new int[4];
        this.clrFlow[0] = Color.argb(255, 255,250,250);
        this.clrFlow[1] = Color.argb(170, 255,255,  0);
        this.clrFlow[2] = Color.argb(170, 240,  0,240);
        this.clrFlow[3] = Color.argb(170,  0,255,  0);
    }

    public boolean isLayoutOrientationVertical() {
        return layoutOrientationVertical;
    }

    public void setLayoutOrientationVertical(boolean layoutOrientationVertical) {
        this.layoutOrientationVertical = layoutOrientationVertical;
    }

    public int getNodeSize() {
        return nodeSize;
    }

    public void setNodeSize(int nodeSize) {
        this.nodeSize = nodeSize;
    }

    public int getNodePadding() {
        return nodePadding;
    }

    public void setNodePadding(int nodePadding) {
        this.nodePadding = nodePadding;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public int getClrMaterialBg() {
        return clrMaterialBg;
    }

    public void setClrMaterialBg(int clrMaterialBg) {
        this.clrMaterialBg = clrMaterialBg;
    }

    public int getClrMaterialBg2() {
        return clrMaterialBg2;
    }

    public void setClrMaterialBg2(int clrMaterialBg2) {
        this.clrMaterialBg2 = clrMaterialBg2;
    }

    public int getClrLabel() {
        return clrLabel;
    }

    public void setClrLabel(int clrLabel) {
        this.clrLabel = clrLabel;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public float getRadiusRoundCorner() {
        return radiusRoundCorner;
    }

    /**
     * Padding is half the node size, e.g. nodeSize 80 gives 40 on the top and left.
     */
    public int getPaddingTop() { return this.nodeSize / 2; }
    public int getPaddingLeft() { return this.nodeSize / 2; }

    public int getFirstClrFlow() {
        return clrFlow[0];
    }

    public int[] getClrFlow() {
        return clrFlow;
    }

    public int[] getClrSchemaSection() {
        return clrSchemaSection;
    }

    /**
     * The body is the node minus padding on both sides: nodeSize 80 with padding 10 gives 60.
     */
    public int getNodeBodySize() {
        return this.nodeSize - this.nodePadding * 2;
    }

    /**
     * The halo button radius equals nodePadding, so it scales with zoomTo.
     */
    public int getHaloButtonRadius() {
        return this.nodePadding;
    }

    public int getClrHaloBg() { return this.clrHaloBg; }

    public int getClrHaloTxt() {
        return this.clrHaloTxt;
    }

    /**
     * Multiplies each size by scale, truncating toward zero, then derives the corner radius from
     * the new body size with integer division before applying minimums. With nodeSize 100, padding
     * 10 and scale 0.5, the results are 50 and 5, body 40 and radius 4. Repeated zooms compound,
     * and truncation accumulates.
     */
    public void zoomTo(float scale) {
        this.nodeSize = (int)(this.nodeSize * scale);
        this.nodePadding = (int)(this.nodePadding * scale);
        this.fontSize = (int)(this.fontSize * scale);
        this.strokeWidth = (int)(this.strokeWidth * scale);

        this.radiusRoundCorner = this.getNodeBodySize() / 10;

        // make sure parameters are not too small to display
        if (this.nodeSize < 10) this.nodeSize = 10;
        if (this.fontSize < 6) this.fontSize = 6;
        if (this.strokeWidth < 1) this.strokeWidth = 1;

    }
}
