/*
 * Holds six mutable values for one element (clr, visible, sequence, errCode and the
 * possibleInfiniteLoop and selected flags), each read and written through a plain getter and
 * setter that does no validation.
 */
package com.jalririx.playback;

public class ElementNode {
    private int clr;
    /**
     * Starts true, unlike every other field, so a new node counts as visible until something hides
     * it.
     */
    private boolean visible = true;
    private int sequence;
    private int errCode;
    private boolean possibleInfiniteLoop;
    private boolean selected;

    public int getClr() {
        return clr;
    }

    public void setClr(int clr) {
        this.clr = clr;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public boolean isPossibleInfiniteLoop() {
        return possibleInfiniteLoop;
    }

    public void setPossibleInfiniteLoop(boolean possibleInfiniteLoop) {
        this.possibleInfiniteLoop = possibleInfiniteLoop;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
