package com.crashlytics.android.answers;

import android.util.Log;

/**
 * Stand-in for Crashlytics Answers (not served): custom events go to logcat, nowhere else.
 */
public class Answers {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logCustom(CustomEvent event) {
        Log.d("Answers", event.toString());
    }
}
