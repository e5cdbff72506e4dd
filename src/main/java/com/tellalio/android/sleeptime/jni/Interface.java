package com.tellalio.android.sleeptime.jni;

/**
 * Loads the native sleep-algorithm library, which holds the accelerometer CSV parser and the sleep algorithm.
 */
public final class Interface {

    private Interface() {
    }

    public static void load() {
        System.loadLibrary("sleep-algorithm");
    }
}
