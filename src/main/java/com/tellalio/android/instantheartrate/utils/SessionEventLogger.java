/*
 * Counts named events in a private preferences file reached through a soft-referenced singleton.
 * The constructor wipes the file, so counts restart whenever a new instance is created, including
 * after the collector clears the soft reference.
 */
package com.tellalio.android.instantheartrate.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.SoftReference;

public class SessionEventLogger {

    private static final String PREF = "SessionLoggerPreferences";

    private static SoftReference<SessionEventLogger> loggerInstance;
    private SharedPreferences preferences;

    public static SessionEventLogger get(Context c) {
        if (loggerInstance == null || loggerInstance.get() == null) {
            loggerInstance = new SoftReference<SessionEventLogger>(new SessionEventLogger(c));
        }
        return loggerInstance.get();
    }

    private SessionEventLogger(Context context) {
        preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
    }

    public void event(String event) {
        // Reads the count, adds one and writes it back; apply updates the in-memory values at
        // once, so getCount sees the new count immediately.
        preferences.edit().putInt(event, preferences.getInt(event, 0) + 1).apply();
    }

    public int getCount(String event) {
        return preferences.getInt(event, 0);
    }

}
