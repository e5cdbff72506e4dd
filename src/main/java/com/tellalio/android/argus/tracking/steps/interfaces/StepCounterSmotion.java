/*
 * Adapts SmotionPedometer to StepCounterInterface, passing on its total count from three paths:
 * the change callback registered in start, an immediate read in start and forceTrigger, and a
 * Timer that ticks every FORCED_REFRESH_TIME. All three stamp mLastUpdateTime, and the timer
 * checks it so that it reads the pedometer only after a quiet period. A total of zero is never
 * reported. stop cancels the timer, stops the pedometer and clears the listener, and a later start
 * registers everything again.
 */
package com.tellalio.android.argus.tracking.steps.interfaces;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.tellalio.android.argus.utils.Log;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.motion.Smotion;
import com.samsung.android.sdk.motion.SmotionPedometer;

import java.util.Timer;
import java.util.TimerTask;

public class StepCounterSmotion implements StepCounterInterface {

    public static final String TAG = StepCounterSmotion.class.getSimpleName();

    /**
     * Period of the refresh timer and also the staleness threshold it checks: 60,000 ms.
     */
    public static final long FORCED_REFRESH_TIME = 1 * 60 * 1000L;

    private volatile OnStepCounterInterfaceChangedListener mOnStepCounterInterfaceChangedListener;

    private Timer mTimer;
    /**
     * Written by every path that reads the pedometer, whether or not it reports, and read on the
     * timer thread, hence volatile.
     */
    private volatile long mLastUpdateTime;

    /**
     * Runs on the main Looper passed to SmotionPedometer and stamps each report with the time of
     * the callback.
     */
    private SmotionPedometer.ChangeListener changeListener = new SmotionPedometer.ChangeListener() {
        @Override
        public void onChanged(SmotionPedometer.Info info) {
            mLastUpdateTime = System.currentTimeMillis();
            long totalCount = info.getCount(0);
            Log.i(TAG, "[ChangeListener] Steps count since boot: " + totalCount);
            OnStepCounterInterfaceChangedListener listener = mOnStepCounterInterfaceChangedListener;
            if (listener != null && totalCount != 0)
                listener.onStepCounterInterfaceChanged(StepCounterSmotion.this, mLastUpdateTime, totalCount);
        }
    };
    private SmotionPedometer mPedometer = null;
    /**
     * Keeps repeated start calls from calling mPedometer.start twice; stop resets it.
     */
    private boolean mChangeListenerRegistered = false;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public StepCounterSmotion(Context context) {
        if (mPedometer == null) {
            mPedometer = new SmotionPedometer(Looper.getMainLooper(), createSmotion(context));
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isSupported(Context context) {
        Smotion smotion = createSmotion(context);
        return (smotion != null && smotion.isFeatureEnabled(1));
    }

    private static Smotion createSmotion(Context context) {
        Smotion smotion = new Smotion();
        try {
            Class.forName("android.hardware.scontext.SContextManager");
            smotion.initialize(context);
        } catch (ClassNotFoundException |
                IllegalArgumentException |
                SsdkUnsupportedException e) {
            smotion = null;
        }
        return smotion;
    }

    /**
     * Reports the current total at once through the passed-in listener, then starts the timer if
     * none is running.
     */
    @Override
    public void start(OnStepCounterInterfaceChangedListener onStepCounterInterfaceChangedListener) {
        mOnStepCounterInterfaceChangedListener = onStepCounterInterfaceChangedListener;

        if (!mChangeListenerRegistered) {
            mPedometer.start(changeListener);
            mChangeListenerRegistered = true;
        }

        mLastUpdateTime = System.currentTimeMillis();
        SmotionPedometer.Info pedometerInfo = mPedometer.getInfo();
        if (null != pedometerInfo) {
            long totalCount = pedometerInfo.getCount(0);
            Log.i(TAG, "[Initial] Steps count since boot: " + totalCount);
            OnStepCounterInterfaceChangedListener listener = onStepCounterInterfaceChangedListener;
            if (listener != null && totalCount != 0)
                listener.onStepCounterInterfaceChanged(this, mLastUpdateTime, totalCount);
        }

        if (null == mTimer) {
            mTimer = new Timer();
            // Each new Timer gets a new wrapper that delegates to timerTask, because a TimerTask
            // instance can be scheduled only once; scheduling timerTask itself again after stop
            // and start would throw IllegalStateException. The first tick comes one full period
            // after start.
            mTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerTask.run();
                }
            }, FORCED_REFRESH_TIME, FORCED_REFRESH_TIME);
        }
    }

    /**
     * A cancelled Timer cannot be reused, so the field is nulled and start creates a new one.
     */
    @Override
    public void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mPedometer.stop();
        mChangeListenerRegistered = false;
        mOnStepCounterInterfaceChangedListener = null;
    }

    @Override
    public void forceTrigger() {
        mLastUpdateTime = System.currentTimeMillis();
        SmotionPedometer.Info pedometerInfo = mPedometer.getInfo();
        if (null != pedometerInfo) {
            long totalCount = pedometerInfo.getCount(0);
            Log.i(TAG, "[Forced] Steps count since boot: " + totalCount);
            OnStepCounterInterfaceChangedListener listener = mOnStepCounterInterfaceChangedListener;
            if (listener != null && totalCount != 0)
                listener.onStepCounterInterfaceChanged(this, mLastUpdateTime, totalCount);
        }
    }

    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            // Runs on the Timer thread, so listeners may be called off the main thread. The
            // pedometer is read only if nothing touched mLastUpdateTime for a full period. With
            // the last update at 30,000 ms, the tick at 60,000 ms is skipped because 60,000 <
            // 90,000, and the tick at 120,000 ms reads and reports.
            if (now >= mLastUpdateTime + FORCED_REFRESH_TIME) {
                mLastUpdateTime = now;
                SmotionPedometer.Info pedometerInfo = mPedometer.getInfo();
                if (null != pedometerInfo) {
                    long totalCount = pedometerInfo.getCount(0);
                    Log.i(TAG, "[Timer] Steps count since boot: " + totalCount);
                    OnStepCounterInterfaceChangedListener listener = mOnStepCounterInterfaceChangedListener;
                    if (listener != null && totalCount != 0)
                        listener.onStepCounterInterfaceChanged(StepCounterSmotion.this, mLastUpdateTime, totalCount);
                }
            }
        }
    };
}
