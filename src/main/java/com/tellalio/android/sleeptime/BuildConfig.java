package com.tellalio.android.sleeptime;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
