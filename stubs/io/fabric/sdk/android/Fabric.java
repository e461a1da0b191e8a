package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Fabric (not served): starts no kits, only logs the call.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
        Log.d("Fabric", "stand-in: " + kits.length + " kit(s) not started");
    }
}
