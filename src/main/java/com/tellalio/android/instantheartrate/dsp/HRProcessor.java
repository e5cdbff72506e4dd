/*
 * addSample is the single entry for frames: it updates the baseline, smoothing and amplitude
 * envelope, forwards each sample and calls onPeak at a local maximum. onPeak measures the interval
 * from the previous peak, grades it against recent ones and reports bpm and reliability. The lists
 * of accepted intervals and rates grow until reset, and getRR and getBpm copy them out.
 * setListener must be called before samples arrive, since the listener is used without a check.
 */
package com.tellalio.android.instantheartrate.dsp;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Turns the red-channel brightness of the camera frames (a PPG signal) into beats: removes the baseline,
 * smooths (with the new algorithm), inverts (blood darkens the image), finds the peaks and checks the
 * beat-to-beat intervals against the median of the last ones.
 */
public class HRProcessor {
    /**
     * Interval bounds in ms: 300 and 2000 correspond to 200 and 30 bpm.
     */
    private static final int MIN_RR = 300;
    private static final int MAX_RR = 2000;
    private static final int MEDIAN_WINDOW = 5;
    private static final int MAX_RELIABILITY = 30;

    private final ArrayList<Sample> mRR = new ArrayList<>();
    private final ArrayList<Sample> mBpm = new ArrayList<>();
    private final ArrayList<Integer> mRecentRR = new ArrayList<>();
    private BeatListener mListener;
    private boolean mSmoothing = true;
    private double mBaseline = Double.NaN;
    private double mSmoothed;
    private double mPrevious;
    private double mPreviousSlope;
    private double mAmplitude;
    private long mLastBeat = -1;
    private long mLastSampleTime = -1;
    private int mReliability;
    private int mBpmValue;

    public void setListener(BeatListener listener) {
        mListener = listener;
    }

    void setSmoothing(boolean smoothing) {
        mSmoothing = smoothing;
    }

    public void reset() {
        mRR.clear();
        mBpm.clear();
        mRecentRR.clear();
        mBaseline = Double.NaN;
        mSmoothed = mPrevious = mPreviousSlope = mAmplitude = 0;
        mLastBeat = mLastSampleTime = -1;
        mReliability = mBpmValue = 0;
    }

    /** A frame without a finger on the lens: the rate so far is no longer backed by the signal. */
    void onNoSignal() {
        if (mReliability > 0 || mBpmValue > 0) {
            mReliability = 0;
            mBpmValue = 0;
            mRecentRR.clear();
            mLastBeat = -1;
            mListener.onBeat(0, 0);
        }
    }

    public void addSample(long timestamp, long timestampOriginal, double red) {
        if (Double.isNaN(mBaseline)) {
            mBaseline = red;
        }
        // The first sample assumes 33 ms, about one frame at 30 fps. The floor of 1 keeps a
        // repeated or earlier timestamp from giving a zero or negative step.
        final double dt = mLastSampleTime < 0 ? 33 : Math.max(1, timestamp - mLastSampleTime);
        mLastSampleTime = timestamp;
        // The baseline follows red with weight dt/1500, so at 33 ms it moves 2.2% of the gap.
        mBaseline += (red - mBaseline) * Math.min(1, dt / 1500d);
        double signal = mBaseline - red;
        if (mSmoothing) {
            mSmoothed += (signal - mSmoothed) * Math.min(1, dt / 80d);
            signal = mSmoothed;
        }
        // The envelope rises at once and shrinks by the factor dt/3000 per sample, so the 30% peak
        // threshold adapts when the signal weakens.
        mAmplitude = Math.max(Math.abs(signal), mAmplitude * (1 - Math.min(1, dt / 3000d)));
        mListener.onSample(timestamp, timestampOriginal, (float) signal, (float) red);

        final double slope = signal - mPrevious;
        // A slope turning from rising to not rising marks the previous sample as a maximum; the
        // beat is stamped with the current sample's time.
        if (mPreviousSlope > 0 && slope <= 0 && mPrevious > 0.3 * mAmplitude) {
            onPeak(timestamp);
        }
        mPreviousSlope = slope;
        mPrevious = signal;
    }

    private void onPeak(long timestamp) {
        if (mLastBeat < 0) {
            mLastBeat = timestamp;
            return;
        }
        final int rr = (int) (timestamp - mLastBeat);
        // Peaks that come too close are dropped without moving mLastBeat, so the next peak is
        // measured from the earlier one.
        if (rr < MIN_RR) {
            return;
        }
        mLastBeat = timestamp;
        if (rr > MAX_RR) {
            mReliability = 0;
            mListener.onBeat(mBpmValue, mReliability);
            return;
        }
        mListener.onValidRR(timestamp, rr);
        mRR.add(new Sample(timestamp, rr));
        // Example: recent intervals 800, 820 and 810 have median 810. An rr of 1000 is off by 190,
        // above 162, so reliability falls by 2, yet the interval still enters the window.
        if (mRecentRR.size() >= 2 && Math.abs(rr - median(mRecentRR)) > 0.2 * median(mRecentRR)) {
            mReliability = Math.max(0, mReliability - 2);
        } else {
            mReliability = Math.min(MAX_RELIABILITY, mReliability + 1);
            mListener.onValidatedRR(timestamp, rr);
        }
        mRecentRR.add(rr);
        if (mRecentRR.size() > MEDIAN_WINDOW) {
            mRecentRR.remove(0);
        }
        // Example: a median of 810 ms gives 60000/810 = 74.07, rounded to 74.
        mBpmValue = mRecentRR.size() >= 2 ? Math.round(60000f / median(mRecentRR)) : 0;
        if (mBpmValue > 0) {
            mBpm.add(new Sample(timestamp, mBpmValue));
        }
        mListener.onBeat(mBpmValue, mReliability);
    }

    private static int median(ArrayList<Integer> values) {
        Integer[] sorted = values.toArray(new Integer[values.size()]);
        Arrays.sort(sorted);
        // For an even count this picks the upper middle: 700 and 800 give 800.
        return sorted[sorted.length / 2];
    }

    public Sample[] getRR() {
        return mRR.toArray(new Sample[mRR.size()]);
    }

    public Sample[] getBpm() {
        return mBpm.toArray(new Sample[mBpm.size()]);
    }
}
