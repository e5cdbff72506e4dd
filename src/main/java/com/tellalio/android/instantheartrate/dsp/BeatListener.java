package com.tellalio.android.instantheartrate.dsp;

import android.hardware.Camera;

/**
 * Events of a camera heart-rate measurement, delivered on the main thread.
 */
public interface BeatListener {

    /** A heartbeat; bpm is 0 while no rate is known, reliability counts the consistent beats in a row. */
    void onBeat(int bpm, int reliability);

    void onSample(long timestamp, long timestampOriginal, float value, float valueOriginal);

    void onValidRR(long timestamp, int rr);

    void onValidatedRR(long timestamp, int rr);

    void onHBStart();

    void onHBStop();

    void onCameraError(Exception e, Camera.Parameters parameters);
}
