package com.tellalio.android.argus.secret_settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tellalio.android.argus.BuildConfig;

/**
 * Developer settings kept in SharedPreferences: the backend server the app talks to.
 */
public class SecretSettingsPreferences {
    private static final String SHARED_PREFERENCES_NAME = "SecretSettings";
    private static final String KEY_SERVER_URI = "server_uri";

    private final SharedPreferences mSharedPreferences;

    private SecretSettingsPreferences(Context context) {
        mSharedPreferences = context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static SecretSettingsPreferences getInstance(Context context) {
        return new SecretSettingsPreferences(context);
    }

    /**
     * The server set here, or BuildConfig.API_SERVER when none is set.
     */
    public Uri getServerUri() {
        String serverUri = mSharedPreferences.getString(KEY_SERVER_URI, null);
        return serverUri != null ? Uri.parse(serverUri) : BuildConfig.API_SERVER;
    }

    /**
     * Stores the server; null restores the default.
     */
    public void setServerUri(Uri serverUri) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        if (serverUri != null) {
            editor.putString(KEY_SERVER_URI, serverUri.toString());
        } else {
            editor.remove(KEY_SERVER_URI);
        }
        editor.apply();
    }
}
