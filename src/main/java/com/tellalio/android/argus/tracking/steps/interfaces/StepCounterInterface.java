/*
 * Common contract for step sources: start registers a listener that receives a timestamp and a
 * cumulative count, stop detaches it, and forceTrigger requests a refresh.
 */
package com.tellalio.android.argus.tracking.steps.interfaces;

public interface StepCounterInterface {

    void start(OnStepCounterInterfaceChangedListener onStepCounterInterfaceChangedListener);
    void stop();
    void forceTrigger();

    interface OnStepCounterInterfaceChangedListener {
        void onStepCounterInterfaceChanged(StepCounterInterface counterService, long timestamp, long count);
    }
}
