/*
 * Keeps three counters in the "IHR_statistics" preferences: sessions started, total milliseconds
 * between startSession and endSession, and sessions with a successful measurement. The state of
 * the current session lives in static fields, so startSession has to run first for endSession and
 * markSuccesfullUsage to count that session.
 */
package com.tellalio.android.instantheartrate.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * Usage counts of the heart-rate screen: sessions, time spent in them and successful measurements.
 */
public final class Statistics {
    /**
     * 0 means that no session is open.
     */
    private static long sSessionStart;
    private static boolean sSuccessMarked;

    private Statistics() {
    }

    private static SharedPreferences preferences() {
        return ApplicationContextProvider.getApplicationContext().getSharedPreferences("IHR_statistics", Context.MODE_PRIVATE);
    }

    public static void startSession() {
        sSessionStart = System.currentTimeMillis();
        sSuccessMarked = false;
        SharedPreferences preferences = preferences();
        preferences.edit().putInt("sessions", preferences.getInt("sessions", 0) + 1).apply();
    }

    public static void endSession() {
        // Keeps a second endSession, or one without a startSession, from adding a wrong duration.
        if (sSessionStart > 0) {
            SharedPreferences preferences = preferences();
            preferences.edit().putLong("sessionsDuration",
                    preferences.getLong("sessionsDuration", 0) + System.currentTimeMillis() - sSessionStart).apply();
            sSessionStart = 0;
        }
    }

    /** Counts one successful measurement per session. */
    public static void markSuccesfullUsage() {
        // Only startSession resets this flag, so repeated calls within one session add 1 only
        // once.
        if (sSuccessMarked) {
            return;
        }
        sSuccessMarked = true;
        SharedPreferences preferences = preferences();
        preferences.edit().putInt("successfulUsages", preferences.getInt("successfulUsages", 0) + 1).apply();
    }
}
