/*
 * Checks runtime permission grants against the application context and lists which of the required
 * permissions are still missing.
 */
package com.jalririx.playback.utils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.jalririx.playback.PlaybackApplication;

import java.util.ArrayList;

public class PermissionUtil {
    public static final int RC_ALL_G1 = 0;

    /**
     * Any exception during the check is printed and reported as false, so callers treat the
     * permission as missing.
     */
    private static boolean hasPermission(String permission) {
        try {
            int permissionCheck = ContextCompat.checkSelfPermission(PlaybackApplication.getInstance().getApplicationContext(), permission);
            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    public static boolean hasReadPhoneStatePermission() {
        return hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasAccessCoarseLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean hasAccessFineLocationPermission() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Returns the missing permissions in the order listed below, or null rather than an empty
     * array when all are granted. Coarse location is not in the list. For example, if phone state
     * is granted but fine location is not, the result is a one-element array holding fine
     * location.
     */
    public static String[] shallAskForPermissions() {
        String[] allPerms = new String[]{
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };

        ArrayList<String> permsToAsk = new ArrayList<>();
        for (int i = 0; i < allPerms.length; i++) {
            if (!hasPermission(allPerms[i])) {
                permsToAsk.add(allPerms[i]);
            }
        }

        if(permsToAsk.isEmpty()) {
            return null;
        } else {
            String[] result = new String[permsToAsk.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = permsToAsk.get(i);
            }
            return result;
        }
    }
}
