package com.tellalio.android.instantheartrate;

/**
 * Host of {@link InstantHeartRateFragment} told of a finished measurement.
 */
public interface OnHeartMeasurementCompleteListener {
    void onMeasurementComplete(InstantHeartRateFragment fragment, int heartRateBpm);
}
