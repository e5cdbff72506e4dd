package com.tellalio.android.argus.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The store of messages a user is shown only once; cleared when the user signs out.
 */
public class OneTimeMessagesPreferencesHelper {
    private static final String SHARED_PREFERENCES_NAME = "OneTimeMessages";

    private final SharedPreferences mSharedPreferences;

    public OneTimeMessagesPreferencesHelper(Context context) {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void reset() {
        mSharedPreferences.edit().clear().apply();
    }
}
