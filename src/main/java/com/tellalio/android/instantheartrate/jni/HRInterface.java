/*
 * Loads the native sleep-algorithm library and declares one native method taking a sample array
 * and a result array.
 */
package com.tellalio.android.instantheartrate.jni;

public class HRInterface {

    static {
        System.loadLibrary("sleep-algorithm");
    }

    public native void filterForDisplay(double[] samples,int[] results);

}
