package com.tellalio.android.argus;

import android.net.Uri;

/** The build's settings (written by hand: the Maven build has no Android plug-in to generate it). */
public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String APPLICATION_ID = "com.tellalio.android.argus";
    /** The backend's default address: the stand-in server on this machine; SecretSettingsPreferences may name another. */
    public static final Uri API_SERVER = Uri.parse("http://127.0.0.1:8765/");
    public static final String TERMS_OF_USE_ADDRESS = API_SERVER + "terms";
}
