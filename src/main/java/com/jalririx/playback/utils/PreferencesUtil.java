/*
 * Stores strings and Gson-serialized objects in a private preferences file, and logging levels in
 * the default shared preferences, with an in-memory cache in front of each store. Every public
 * method is synchronized on the class. Writes update the cache at once while apply persists them
 * in the background.
 */
package com.jalririx.playback.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.jalririx.playback.PlaybackApplication;
import com.jalririx.playback.PrefSettings;
import com.jalririx.playback.R;

import java.util.HashMap;

public class PreferencesUtil {
    private static final String PREFERENCES_FILE = "prefs";

    /**
     * Values are wrapped so that a key with no stored string is cached as a StringValue holding
     * null, which keeps it apart from a key not yet looked up.
     */
    private static final HashMap<String, StringValue> keyValueMap = new HashMap<>();
    private static final HashMap<String, Integer> loggingLevels = new HashMap<>();

    /**
     * This array is read when the class is first loaded, so the application instance must already
     * exist by then.
     */
    private static final String[] loggingLevelArray = PlaybackApplication.getInstance().getResources().getStringArray(R.array.logging_levels);

    private static final Gson gson = new Gson();

    public static synchronized String getString(String key) {
        StringValue stringValue = keyValueMap.get(key);
        if(stringValue == null) {
            SharedPreferences prefs = PlaybackApplication.getInstance().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);


            // Keys are stored with a "StringPref_" prefix. An absent key caches null, so later
            // calls skip the disk read.
            stringValue = new StringValue(prefs.getString("StringPref_" + key,  null));
            keyValueMap.put(key, stringValue);
        }

        return stringValue.value;
    }

    public static synchronized void setString(String key, String value) {
        PlaybackApplication.getInstance().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit().putString("StringPref_" + key,  value).apply();
        keyValueMap.put(key, new StringValue(value));
    }

    public static synchronized <T> T getObject(String key, Class<T> classOfT) {
        try {
            String value = getString(key);
            if(value != null) {
                // A malformed JSON string is caught below and reported as null, the same result as
                // a missing key.
                return gson.fromJson(value, classOfT);
            }
            return null;
        }catch(Exception e) {
            return null;
        }
    }
    public static synchronized void setObject(String key, Object object) {
        setString(key, gson.toJson(object));
    }

    public static synchronized void removeObject(String key){
        PlaybackApplication.getInstance().getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit().remove("StringPref_" + key).apply();
        keyValueMap.remove(key);
    }

    public static synchronized int getLoggingLevel(String hash) {
        Integer loggingLevel = loggingLevels.get(hash);
        if(loggingLevel == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlaybackApplication.getInstance());
            // A null hash maps to the bare logging-level key, any other hash to hash + "." + key,
            // and the default level is 2. HashMap accepts the null hash as a cache key.
            loggingLevel = prefs.getInt(hash == null ? PrefSettings.KEY_LOGGING_LEVEL : (hash + "." + PrefSettings.KEY_LOGGING_LEVEL), 2);
            loggingLevels.put(hash, loggingLevel);
        }

        return loggingLevel;
    }

    public static synchronized void setLoggingLevel(String hash, int level) {
        loggingLevels.put(hash, level);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PlaybackApplication.getInstance());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(hash == null ? PrefSettings.KEY_LOGGING_LEVEL : (hash + "." + PrefSettings.KEY_LOGGING_LEVEL), level);
        editor.apply();
    }

    public static synchronized String getLoggingLevelString(String hash) {
        // The level indexes the resource array directly, so a stored level outside the array's
        // range throws ArrayIndexOutOfBoundsException.
        return loggingLevelArray[getLoggingLevel(hash)];
    }

    private static class StringValue {
        public StringValue() {

        }

        String value;

        public StringValue(String value) {
            this.value = value;
        }
    }
}
