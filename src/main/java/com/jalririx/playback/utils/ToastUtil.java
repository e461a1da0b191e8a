/*
 * Offers short and long toast helpers that both go through show.
 */
package com.jalririx.playback.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    public static void shortMessage(Context context, String message) {
        show(context, message, Toast.LENGTH_SHORT);
    }

    public static void longMessage(Context context, String message) {
        show(context, message, Toast.LENGTH_LONG);
    }

    /**
     * Callers include worker threads, so the toast is always posted to the main looper.
     */
    private static void show(final Context context, final String message, final int duration) {
        // A null context drops the message before anything is posted, so the caller never gets an
        // exception for it.
        if (context == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread, using the context the caller passed in.
                Toast.makeText(context, message, duration).show();
            }
        });
    }
}
