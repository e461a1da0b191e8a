/*
 * Shows a message on the UI thread, as a Snackbar inside the activity's coordinatorLayout view or
 * as a toast when that view is missing. A null activity does nothing, and any exception is
 * swallowed.
 */
package com.jalririx.playback.utils;

import android.app.Activity;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;

import com.jalririx.playback.R;

public class UIUtil {

    public static void displaySnackBar(final Activity activity,final String message, final int duration){
        if (activity != null) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            CoordinatorLayout coordinatorLayout = activity.findViewById(R.id.coordinatorLayout);
                            if (coordinatorLayout != null) {
                                // A duration of 1 maps to Snackbar.LENGTH_LONG, and any other
                                // value is passed through as a Snackbar duration. The toast
                                // fallback treats only 1 as long.
                                Snackbar.make(coordinatorLayout, message, duration == 1 ? Snackbar.LENGTH_LONG : duration).show();
                            } else {
                                if (duration == 1) {
                                    ToastUtil.longMessage(activity, message);
                                } else {
                                    ToastUtil.shortMessage(activity, message);
                                }
                            }
                        } catch (Exception e) {

                        }
                    }
                });
            } catch (Exception w) {

            }
        }
    }
}
