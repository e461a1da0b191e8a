package com.jalririx.playback.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps one status per showcase id: for a sequence the index of the next item to show, for a
 * single view 0 until it is dismissed. SEQUENCE_FINISHED marks either as fired.
 */
public class PrefsManager {

    public static final int SEQUENCE_FINISHED = -1;

    private static final String PREFS_NAME = "showcase_prefs";
    private static final String STATUS = "status_";

    private Context context;
    private final String id;

    public PrefsManager(Context context, String id) {
        this.context = context;
        this.id = id;
    }

    public boolean hasFired() {
        return getSequenceStatus() == SEQUENCE_FINISHED;
    }

    public int getSequenceStatus() {
        return prefs(context).getInt(STATUS + id, 0);
    }

    void setSequenceStatus(int status) {
        prefs(context).edit().putInt(STATUS + id, status).apply();
    }

    public void close() {
        context = null;
    }

    public static void resetAll(Context context) {
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
