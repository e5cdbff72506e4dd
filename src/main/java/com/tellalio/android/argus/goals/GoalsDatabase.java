/*
 * Keeps one boolean per goal key in the private "goals_animations" preferences file, shared
 * app-wide through a lazily created singleton built on the application context.
 */
package com.tellalio.android.argus.goals;

import android.content.Context;
import android.content.SharedPreferences;

import com.tellalio.android.argus.utils.ApplicationContextProvider;

/**
 * Remembers per goal key whether the goals list already played its slide-in animation.
 */
public class GoalsDatabase {

    private static GoalsDatabase sInstance;

    private final SharedPreferences mPreferences;

    private GoalsDatabase(Context context) {
        mPreferences = context.getSharedPreferences("goals_animations", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads calling it first at the same time cannot build two
     * instances.
     */
    public static synchronized GoalsDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new GoalsDatabase(ApplicationContextProvider.getApplicationContext());
        }
        return sInstance;
    }

    public void setAnimation(String key, boolean displayed) {
        // apply() updates the in-memory value at once and writes to disk in the background, so
        // animationWasDisplayed sees it immediately.
        mPreferences.edit().putBoolean(key, displayed).apply();
    }

    public boolean animationWasDisplayed(String key) {
        return mPreferences.getBoolean(key, false);
    }
}
