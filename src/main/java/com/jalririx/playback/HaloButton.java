/*
 * Models one circular hit target with a fixed action, a centre and radius set through separate
 * setters, and visible and selected flags. contains hit-tests a touch point against that circle,
 * and getFaceText picks the label for the action.
 */
package com.jalririx.playback;

/**
 * A round button drawn around the selected node. Action 0 starts a connection drag, 1 deletes
 * the selection, 2 opens the long-tap menu.
 */
public class HaloButton {
    /**
     * Indexed by action, so action must be 0, 1 or 2, or getFaceText throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] FACES = { "\u2192", "\u00d7", "\u2026" };

    private int action;
    private boolean visible;
    private boolean selected;
    private float cx;
    private float cy;
    private float radius;

    public HaloButton(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCx(float cx) {
        this.cx = cx;
    }

    public void setCy(float cy) {
        this.cy = cy;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public String getFaceText() {
        return FACES[action];
    }

    /**
     * Compares squared distances, so no square root is needed; a point exactly on the rim counts,
     * and a hidden button never matches. Example: centre (10,10), radius 5, touch (13,14) gives 9
     * + 16 = 25 <= 25, a hit.
     */
    public boolean contains(int x, int y) {
        float dx = x - cx;
        float dy = y - cy;
        return visible && dx * dx + dy * dy <= radius * radius;
    }
}
