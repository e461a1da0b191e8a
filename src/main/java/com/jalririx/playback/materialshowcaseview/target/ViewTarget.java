package com.jalririx.playback.materialshowcaseview.target;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ViewTarget implements Target {

  private final View mView;

    /**
     * Initialize a ViewTarget for the given View
     *
     * @param view the view that is the view of the target
     */
    public ViewTarget(View view) {
        mView = view;
    }

    /**
     * Initialize a ViewTarget for the view with the given id
     * in an Activity.
     * @param menuItemId the id of the view to use as a target
     * @param activity the activity that is currently hosting the sequence
     */
    public ViewTarget(int menuItemId, Activity activity) {
        // findViewById returns null when no view has this id, and getPoint and getBounds then
        // throw NullPointerException.
        mView = activity.findViewById(menuItemId);
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        WindowManager.LayoutParams layoutParams = null;
        int x, y;

        ViewGroup.LayoutParams prms = mView.getLayoutParams();
        // Views added directly through WindowManager carry their position in these params, so
        // those values are used instead of the location in the window.
        if (prms instanceof WindowManager.LayoutParams) {
            layoutParams = (WindowManager.LayoutParams)prms;

            // Center is the offset plus half the size: x = 100 with width = 200 gives 200.
            x = layoutParams.x + layoutParams.width / 2;
            y = layoutParams.y + layoutParams.height / 2;
        }
        else {
            mView.getLocationInWindow(location);

            x = location[0] + mView.getWidth() / 2;
            y = location[1] + mView.getHeight() / 2;
        }
        return new Point(x, y);
    }

    @Override
    public Rect getBounds() {
        int[] location = new int[2];
        WindowManager.LayoutParams layoutParams = null;
        int x, y;
        int width, height;

        ViewGroup.LayoutParams prms = mView.getLayoutParams();
        if (prms instanceof WindowManager.LayoutParams) {
            layoutParams = (WindowManager.LayoutParams)prms;

            x = layoutParams.x;
            y = layoutParams.y;

            width = layoutParams.width;
            height = layoutParams.height;
        }
        else {
            mView.getLocationInWindow(location);

            x = location[0];
            y = location[1];

            // Uses the measured size, while getPoint uses the laid-out size; the two can differ
            // until layout has run.
            width = mView.getMeasuredWidth();
            height = mView.getMeasuredHeight();
        }
        Rect bounds = new Rect(x, y, x + width, y + height);
        return bounds;
    }

}
