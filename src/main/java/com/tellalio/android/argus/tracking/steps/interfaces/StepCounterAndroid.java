/*
 * Turns the platform step-detector sensor, which fires one event per detected step, into a running
 * total reported through OnStepCounterInterfaceChangedListener. isSupported checks for the sensor
 * before construction. start stores the listener and calls forceTrigger, which registers a fresh
 * SensorEventListenerImplementation on mMainThreadHandler. Each event passes an accuracy filter,
 * and each accepted event increments mStepsSum and reports it with the step's wall-clock time in
 * milliseconds. stop clears the listener and unregisters from the sensor.
 */
package com.tellalio.android.argus.tracking.steps.interfaces;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.Nullable;

import com.tellalio.android.argus.utils.Log;

import java.util.Random;

/**
 * Makes Android's built-in pedometer look like usual StepCounter.
 */
public class StepCounterAndroid implements StepCounterInterface {

    public static final String TAG = StepCounterAndroid.class.getSimpleName();

    /**
     * Static, so every instance in the process adds to one running total, and the total carries
     * over across stop and start; nothing in this class resets it.
     */
    private static long mStepsSum;
    private volatile SensorEventListener mSensorEventListener;
    private SensorManager mSensorManager;
    private Sensor mStepDetector;
    private volatile OnStepCounterInterfaceChangedListener mOnStepCounterInterfaceChangedListener;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, and
     * sensor events are delivered on it, so onSensorChanged runs on that thread; constructing on a
     * thread without a Looper throws.
     */
    private Handler mMainThreadHandler = new Handler();
    private final Random mRandom = new Random();

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public StepCounterAndroid(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when the device has no step detector; isSupported performs the same lookup, so
        // check it before constructing.
        mStepDetector = mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
    }

    /**
     * Returns true only on KITKAT or newer with a step detector present; any Throwable during the
     * lookup is logged and yields false rather than propagating.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isSupported(Context context) {
        boolean rv;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                SensorManager sensorManager = getSensorManager(context);
                if (sensorManager != null) {
                    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
                    if (sensor != null) {
                        rv = true;
                    } else {
                        rv = false;
                    }
                } else {
                    rv = false;
                }
            } catch (Throwable t) {
                rv = false;
                Log.e(TAG, "Could not find android pedometer!", t);
            }
        } else {
            rv = false;
        }
        return rv;
    }

    @Nullable
    private static SensorManager getSensorManager(Context context) {
        SensorManager sensorManager = null;
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } catch (Exception e) {

        }
        return sensorManager;
    }


    @Override
    public void start(OnStepCounterInterfaceChangedListener onStepCounterInterfaceChangedListener) {
        mOnStepCounterInterfaceChangedListener = onStepCounterInterfaceChangedListener;
        forceTrigger();
    }

    /**
     * Clearing the listener first means any event that still arrives increments mStepsSum but
     * reports nothing.
     */
    @Override
    public void stop() {
        mOnStepCounterInterfaceChangedListener = null;
        if (null != mSensorEventListener) {
            mSensorManager.unregisterListener(mSensorEventListener, mStepDetector);
            mSensorEventListener = null;
        }
    }

    /**
     * The old listener is unregistered before the new one is registered, so at most one
     * SensorEventListenerImplementation counts at a time; two would each increment mStepsSum for
     * the same step. Nothing is reported here, because reports come only from sensor events.
     */
    @Override
    public void forceTrigger() {
        if (null != mSensorEventListener) {
            mSensorManager.unregisterListener(mSensorEventListener, mStepDetector);
        }
        mSensorEventListener = new SensorEventListenerImplementation();
        mSensorManager.registerListener(mSensorEventListener, mStepDetector, SensorManager.SENSOR_DELAY_GAME, mMainThreadHandler);
    }

    private class SensorEventListenerImplementation implements SensorEventListener {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (acceptStepBasedOnAccuracy(event)) {
                stepDetected(event);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        /**
         * LOW is always rejected and HIGH always accepted; any other value, such as MEDIUM or
         * UNRELIABLE, is accepted by nextBoolean, so about half of those events count as steps.
         */
        private boolean acceptStepBasedOnAccuracy(SensorEvent event) {
            final boolean rv;
            final int accuracy;
            accuracy = event.accuracy;
            if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                rv = false;
            } else if (accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                rv = mRandom.nextBoolean();
            } else {
                rv = true;
            }
            return rv;
        }

        /**
         * Increments the shared total before checking for a listener, so steps seen while no
         * listener is set still raise the count reported later.
         */
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        private void stepDetected(SensorEvent event) {
            ++mStepsSum;
            final long timestamp = System.currentTimeMillis();
            final long nanoNow = SystemClock.elapsedRealtimeNanos();
            if (null != mOnStepCounterInterfaceChangedListener) {
                // This treats event.timestamp as nanoseconds on the elapsedRealtimeNanos clock.
                // Example: wall clock 1,000,000 ms with an event 250,000,000 ns old reports
                // 1,000,000 − 250 = 999,750 ms.
                final long sensorEventTimestamp = event.timestamp;
                mOnStepCounterInterfaceChangedListener.onStepCounterInterfaceChanged(
                        StepCounterAndroid.this, timestamp - (nanoNow - sensorEventTimestamp) / 1000000, mStepsSum);
            }
        }
    }
}
