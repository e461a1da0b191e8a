package com.jalririx.playback.materialshowcaseview.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.jalririx.playback.materialshowcaseview.target.ViewTarget;

public class RectangleShape implements Shape {

    private View view;
    private Rect rect;

    /**
     * The view's bounds are taken when drawing, so the view may be laid out after this is built.
     */
    public RectangleShape(View view) {
        this.view = view;
    }

    public RectangleShape(Rect rect) {
        this.rect = rect;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        canvas.drawRect(rect != null ? rect : new ViewTarget(view).getBounds(), paint);
    }
}
