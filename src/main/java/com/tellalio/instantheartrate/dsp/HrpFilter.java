package com.tellalio.instantheartrate.dsp;

import java.util.Arrays;

/**
 * IIR filters for the camera PPG signal; each filter keeps its own history, so one stream goes through each.
 */
public final class HrpFilter {
    /** Baseline remover (DC blocker, pole at 0.95). */
    public static final HrpFilter _dcFilter = new HrpFilter(new double[]{1, -1}, new double[]{1, -0.95});
    /** 2nd-order Butterworth low-pass: 4 Hz (240 bpm) at 30 samples/s. */
    public static final HrpFilter _lpFilter = new HrpFilter(new double[]{0.1084474, 0.2168949, 0.1084474},
            new double[]{1, -0.8772706, 0.3110604});

    private final double[] mB;
    private final double[] mA;
    private final double[] mX;
    private final double[] mY;
    private boolean mPrimed;

    private HrpFilter(double[] b, double[] a) {
        mB = b;
        mA = a;
        mX = new double[b.length];
        mY = new double[a.length];
    }

    /** Filters the next sample; the first one sets the history to the steady state, so no step transient is output. */
    public static double hrp_filter(HrpFilter filter, double sample) {
        final double[] x = filter.mX, y = filter.mY;
        if (!filter.mPrimed) {
            double sumB = 0, sumA = 0;
            for (double b : filter.mB) {
                sumB += b;
            }
            for (double a : filter.mA) {
                sumA += a;
            }
            Arrays.fill(x, sample);
            Arrays.fill(y, sample * sumB / sumA);
            filter.mPrimed = true;
        }
        System.arraycopy(x, 0, x, 1, x.length - 1);
        System.arraycopy(y, 0, y, 1, y.length - 1);
        x[0] = sample;
        double out = 0;
        for (int i = 0; i < x.length; i++) {
            out += filter.mB[i] * x[i];
        }
        for (int i = 1; i < y.length; i++) {
            out -= filter.mA[i] * y[i];
        }
        y[0] = out;
        return out;
    }
}
