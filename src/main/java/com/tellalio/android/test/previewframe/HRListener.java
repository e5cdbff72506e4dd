package com.tellalio.android.test.previewframe;

/**
 * Results of an {@link HRProcessorRealTime}.
 */
public interface HRListener {

    void onValidRR(long timestamp, int rate);

    void onValidatedRR(long timestamp, int rate);

    /** A beat: bpm (0 while unknown), the time covered by the validated beats since the signal was last lost, and their count. */
    void onHRUpdate(int bpm, int avgDurationMs, int beats);
}
