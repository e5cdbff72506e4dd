package com.tellalio.android.sleeptime.jni;

/**
 * Loads the native sleep-algorithm library, which holds the accelerometer CSV parser.
 */
final class Interface {

    private Interface() {
    }

    static void load() {
        System.loadLibrary("sleep-algorithm");
    }
}
