package com.tellalio.android.instantheartrate.dsp;

/**
 * A value {@code v} at the time {@code t} (ms).
 */
public class Sample {
    public final long t;
    public final float v;

    public Sample(long t, float v) {
        this.t = t;
        this.v = v;
    }
}
