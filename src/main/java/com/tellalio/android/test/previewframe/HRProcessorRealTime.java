/*
 * Wraps one HRProcessor for replays: samples go in through addSample, and the processor's
 * callbacks return through one BeatListener that forwards RR intervals and bpm to the HRListener.
 * Between losses of signal it counts validated beats and sums their RR intervals, so each rate
 * comes with the stretch it rests on. The listener must be set before the first sample, because
 * the callbacks use it without a null check.
 */
package com.tellalio.android.test.previewframe;

import android.hardware.Camera;

import com.tellalio.android.instantheartrate.dsp.BeatListener;
import com.tellalio.android.instantheartrate.dsp.HRProcessor;

/**
 * Runs recorded PPG samples through the app's {@link HRProcessor} and reports each rate with the run of validated beats behind it.
 */
public class HRProcessorRealTime {
    private final HRProcessor mProcessor = new HRProcessor();
    private HRListener mHrListener;
    private int mBeats;
    private int mDurationMs;

    public HRProcessorRealTime() {
        mProcessor.setListener(new BeatListener() {
            @Override
            public void onBeat(int bpm, int reliability) {
                // Reliability 0 clears the counters before reporting, so that update carries 0 ms
                // and 0 beats.
                if (reliability == 0) {
                    mBeats = 0;
                    mDurationMs = 0;
                }
                mHrListener.onHRUpdate(bpm, mDurationMs, mBeats);
            }

            @Override
            public void onSample(long timestamp, long timestampOriginal, float value, float valueOriginal) {
            }

            @Override
            public void onValidRR(long timestamp, int rr) {
                mHrListener.onValidRR(timestamp, rr);
            }

            @Override
            public void onValidatedRR(long timestamp, int rr) {
                mBeats++;
                // E.g. validated RRs of 800, 820 and 790 ms make the next update carry 2410 ms and
                // 3 beats.
                mDurationMs += rr;
                mHrListener.onValidatedRR(timestamp, rr);
            }

            @Override
            public void onHBStart() {
            }

            @Override
            public void onHBStop() {
            }

            @Override
            public void onCameraError(Exception e, Camera.Parameters parameters) {
            }
        });
    }

    public void setHrListener(HRListener hrListener) {
        mHrListener = hrListener;
    }

    public void reset() {
        mProcessor.reset();
        mBeats = 0;
        mDurationMs = 0;
    }

    public void addSample(long timestamp, int value) {
        mProcessor.addSample(timestamp, timestamp, value);
    }
}
