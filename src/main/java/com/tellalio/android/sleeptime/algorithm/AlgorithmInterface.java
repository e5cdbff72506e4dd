package com.tellalio.android.sleeptime.algorithm;

import com.tellalio.android.sleeptime.jni.Interface;
import com.tellalio.android.sleeptime.util.Log;

/**
 * The sleep-depth algorithm of the native library sleep-algorithm, fed with accelerometer samples (in g).
 * Without the library, each native call throws UnsatisfiedLinkError.
 */
public class AlgorithmInterface {

    static {
        try {
            Interface.load();
        } catch (UnsatisfiedLinkError e) {
            Log.e("AlgorithmInterface", "sleep-algorithm not loaded: %s", e.getMessage());
        }
    }

    public native void init();

    /**
     * Returns flags: 0x01 turned face down, 0x02 turned face up, 0x04 wake-up requested, 0x08 snooze requested.
     */
    public native int addSample(float x, float y, float z, long timestamp);

    /**
     * Rows of {timestamp ms, sleep depth} for the night since {@link #init()}; null or empty when there is none.
     */
    public native double[][] getData();
}
