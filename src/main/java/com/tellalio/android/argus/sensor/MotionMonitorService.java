/*
 * Driven by intents with an "ActionType" extra (start, pause, resume, stop), each accepted only
 * from certain states held in mState. While LAUNCHED, GPS fixes extend the route and distance,
 * step detector events add steps, and a one-second tick on the main looper republishes totals.
 * Each change reaches bound listeners through the callback list and reaches this package through a
 * permission-guarded broadcast that carries the Smile-encoded check-in. Stopping hands the
 * finished check-in to CheckInsSyncService for insertion and stops the service.
 */
package com.tellalio.android.argus.sensor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.CheckInSocialDataBundle;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.matlab.MotionProcessorLocation;
import com.tellalio.matlab.MotionProcessorStepCounterDetail;

/**
 * Records a GPS activity (route from the LocationManager, steps from the step detector) into a live check-in,
 * which is inserted through the sync service when the recording stops.
 */
public class MotionMonitorService extends Service implements LocationListener, SensorEventListener {
    private static final String LOG_TAG = "MotionMonitorService";
    private static final String ACTION_PREFIX = "com.tellalio.android.sleeptime.sensor.ARGUS_MOTION_PROCESSOR_";
    private static final String ACTION_STATE_CHANGED = "com.tellalio.android.sleeptime.intents.ACTIVITY_TRACKER_STATE_CHANGED";
    /**
     * Serves both as the tick period and as the minimum time between GPS updates.
     */
    private static final long TICK_MILLIS = 1000;

    public enum State {
        IDLE, LAUNCHING, LAUNCHED, PAUSING, PAUSED, RESUMING, STOPPING
    }

    /**
     * RemoteCallbackList drops listeners whose binder dies and lets a broadcast run while other
     * listeners register or unregister.
     */
    private final RemoteCallbackList<IOnMotionMonitorServiceDataChangedListener> mListeners = new RemoteCallbackList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.IDLE;
    private MotionMonitorParameters mParameters;
    private CheckIn mCheckIn;
    private ArrayNode mPath;
    private Location mLastLocation;
    /**
     * -1 means no accuracy is known yet.
     */
    private float mLocationAccuracy = -1;
    private double mDistance;
    private int mSteps;
    /**
     * Time from finished running intervals only; activeSeconds adds the current interval since
     * mResumedAtElapsed. Using elapsedRealtime keeps wall-clock changes out of the active time.
     */
    private long mActiveMillis;
    private long mResumedAtElapsed;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // The tick stops rescheduling itself once the state leaves LAUNCHED, in addition to
            // being removed in stopSensors.
            if (mState == State.LAUNCHED) {
                publishProgress();
                mHandler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    private final IMotionMonitorService.Stub mBinder = new IMotionMonitorService.Stub() {
        @Override
        public void registerOnMotionMonitorServiceDataChangedListener(IOnMotionMonitorServiceDataChangedListener listener) {
            mListeners.register(listener);
        }

        @Override
        public void unregisterOnMotionMonitorServiceDataChangedListener(IOnMotionMonitorServiceDataChangedListener listener) {
            mListeners.unregister(listener);
        }

        @Override
        public int getState() {
            return mState.ordinal();
        }

        @Override
        public ICheckIn getCheckInWithoutFragments() {
            return mCheckIn;
        }

        @Override
        public CheckIn getCheckIn() {
            if (mCheckIn != null) {
                updateCheckIn();
                mCheckIn.setProperty("path", mPath);
            }
            return mCheckIn;
        }

        @Override
        public float getLocationAccuracy() {
            return mLocationAccuracy;
        }

        @Override
        public void updateCheckInSocialData(CheckInSocialDataBundle bundle) {
            // A missing check-in or a null bundle makes this a no-op.
            if (mCheckIn != null && bundle != null) {
                bundle.addCheckInSocialData(mCheckIn);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent; it then yields no action and is ignored.
        final String action = intent == null ? null : intent.getStringExtra("ActionType");
        if ((ACTION_PREFIX + "START").equals(action)) {
            MotionMonitorParameters parameters = intent.getParcelableExtra("MotionMonitorParameters");
            // A second start while a recording is running is ignored, and a start without a
            // check-in is dropped.
            if (parameters != null && parameters.mCheckIn != null && (mState == State.IDLE || mState == State.STOPPING)) {
                start(parameters);
            }
        } else if ((ACTION_PREFIX + "PAUSE").equals(action)) {
            if (mState == State.LAUNCHED) {
                setState(State.PAUSING);
                // Adds the interval since the last resume. For example, resumed at 10 000 ms
                // elapsed and paused at 70 000 ms adds 60 000 ms.
                mActiveMillis += SystemClock.elapsedRealtime() - mResumedAtElapsed;
                stopSensors();
                // The state is still PAUSING here, so activeSeconds adds no running interval and
                // the time just accumulated is not counted twice.
                publishProgress();
                setState(State.PAUSED);
            }
        } else if ((ACTION_PREFIX + "RESUME").equals(action)) {
            if (mState == State.PAUSED) {
                setState(State.RESUMING);
                // Clearing the last fix keeps the distance covered during the pause out of the
                // total; the first fix after resume only anchors the route.
                mLastLocation = null;
                startSensors();
                mResumedAtElapsed = SystemClock.elapsedRealtime();
                setState(State.LAUNCHED);
            }
        } else if ((ACTION_PREFIX + "STOP").equals(action)) {
            // Stop is accepted from LAUNCHING, LAUNCHED, PAUSING, PAUSED and RESUMING.
            if (mState != State.IDLE && mState != State.STOPPING) {
                stop();
            }
        }
        return START_NOT_STICKY;
    }

    private void start(MotionMonitorParameters parameters) {
        setState(State.LAUNCHING);
        mParameters = parameters;
        mCheckIn = parameters.mCheckIn;
        mPath = JsonNodeFactory.instance.arrayNode();
        mLastLocation = null;
        mDistance = 0;
        mSteps = 0;
        mActiveMillis = 0;
        startSensors();
        mResumedAtElapsed = SystemClock.elapsedRealtime();
        setState(State.LAUNCHED);
    }

    private void stop() {
        // Read before setState overwrites mState. A paused recording already added its time when
        // it paused, so only a running one adds the final interval.
        final boolean wasRunning = mState == State.LAUNCHED;
        setState(State.STOPPING);
        if (wasRunning) {
            mActiveMillis += SystemClock.elapsedRealtime() - mResumedAtElapsed;
        }
        stopSensors();
        updateCheckIn();
        mCheckIn.setEnd(System.currentTimeMillis());
        mCheckIn.setLive(false);
        // The finished check-in gets its end time, is no longer marked live, and carries the full
        // path before it is handed over.
        mCheckIn.setProperty("path", mPath);
        Intent intent = new Intent(this, CheckInsSyncService.class);
        intent.putExtra("ACTION TYPE", "INSERT");
        intent.putExtra("CHECK IN", mCheckIn);
        startService(intent);
        setState(State.IDLE);
        // IDLE is published before the service stops itself, so listeners see the recording end.
        stopSelf();
    }

    private void startSensors() {
        if (mParameters.mGpsEnabled) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            try {
                // Failure to get GPS updates is logged only; the recording continues without a
                // route or distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TICK_MILLIS, 0, this, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.e(LOG_TAG, "Could not request GPS location updates!", e);
            }
        }
        if (mParameters.mStepCounterEnabled) {
            SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            Sensor detector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
            // On devices without a step detector nothing is registered, and mSteps stays 0.
            if (detector != null) {
                sensorManager.registerListener(this, detector, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
        // Removing before posting means repeated starts or resumes never leave two ticks running.
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, TICK_MILLIS);
    }

    private void stopSensors() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        mHandler.removeCallbacks(mTick);
    }

    private double activeSeconds() {
        // For example, with mActiveMillis at 60 000 and 15 000 ms since the resume while LAUNCHED,
        // this gives 75.0 seconds.
        long millis = mActiveMillis + (mState == State.LAUNCHED ? SystemClock.elapsedRealtime() - mResumedAtElapsed : 0);
        return millis / 1000d;
    }

    private void updateCheckIn() {
        final double active = activeSeconds();
        mCheckIn.setProperty("activeDuration", active);
        // Wall-clock seconds since the check-in start, pauses included, unlike activeDuration.
        mCheckIn.setProperty("duration", (System.currentTimeMillis() - mCheckIn.getStart()) / 1000d);
        mCheckIn.setProperty("distance", mDistance);
        if (mParameters.mStepCounterEnabled) {
            mCheckIn.setProperty("steps", mSteps);
        }
        // Distance is in metres from Location.distanceTo, so 1500 m over 600 active seconds gives
        // 2.5 m/s. The value is skipped while either figure is zero, which avoids dividing by
        // zero.
        if (active > 0 && mDistance > 0) {
            mCheckIn.setProperty("averageSpeed", mDistance / active);
        }
    }

    private void publishProgress() {
        if (mCheckIn == null) {
            return;
        }
        updateCheckIn();
        // One detail carrying active seconds and distance; the step total is passed separately.
        final MotionProcessorStepCounterDetail[] details = {new MotionProcessorStepCounterDetail(activeSeconds(), mDistance)};
        // Every beginBroadcast must be paired with finishBroadcast. A listener that throws is
        // logged, and the remaining listeners are still called.
        for (int i = mListeners.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mListeners.getBroadcastItem(i).onNewMotionProcessorStepCounterDetails(mSteps, details);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not deliver step counter details!", e);
            }
        }
        mListeners.finishBroadcast();
        broadcastState();
    }

    private void setState(State state) {
        // The field is set before notifying, so a listener that calls getState during the callback
        // sees the new state.
        mState = state;
        for (int i = mListeners.beginBroadcast() - 1; i >= 0; i--) {
            try {
                mListeners.getBroadcastItem(i).onMotionProcessorStateChanged(state.ordinal());
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not deliver state change!", e);
            }
        }
        mListeners.finishBroadcast();
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        // The package restriction and the receiver permission together keep this broadcast inside
        // the app.
        intent.setPackage(getPackageName());
        intent.putExtra("com.tellalio.android.sleeptime.intents:ACTIVITY_TRACKER_STATE", mState.name());
        if (mCheckIn != null) {
            try {
                intent.putExtra("com.tellalio.android.sleeptime.intents:ACTIVITY_TRACKER_CHECK_IN",
                        ObjectMapperProvider.getSharedSmileInstance().writeValueAsBytes(mCheckIn));
            } catch (Exception e) {
                // If encoding fails, the broadcast still goes out with the state but without the
                // check-in.
                Log.e(LOG_TAG, "Could not encode the activity tracker check-in!", e);
            }
        }
        sendBroadcast(intent, ACTION_STATE_CHANGED);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Fixes delivered while not LAUNCHED, such as late ones after a pause, are dropped.
        if (mState != State.LAUNCHED) {
            return;
        }
        if (mLastLocation != null) {
            // The first fix after a start or resume adds no distance because there is no previous
            // point.
            mDistance += mLastLocation.distanceTo(location);
        }
        mLastLocation = location;
        ObjectNode point = mPath.addObject();
        point.put("latitude", location.getLatitude());
        point.put("longitude", location.getLongitude());
        point.put("altitude", location.getAltitude());
        point.put("timestamp", location.getTime());
        final MotionProcessorLocation[] locations = {new MotionProcessorLocation(location.getLatitude(), location.getLongitude())};
        mLocationAccuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
        for (int i = mListeners.beginBroadcast() - 1; i >= 0; i--) {
            try {
                IOnMotionMonitorServiceDataChangedListener listener = mListeners.getBroadcastItem(i);
                listener.onNewMotionProcessorLocations(locations);
                listener.onLocationAccuracyChanged(mLocationAccuracy);
            } catch (RemoteException e) {
                Log.e(LOG_TAG, "Could not deliver location!", e);
            }
        }
        mListeners.finishBroadcast();
        // Totals are republished on each fix as well as on every tick.
        publishProgress();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mState == State.LAUNCHED) {
            // Each event adds its first value, with a minimum of 1, so an event with 0 or no
            // values still counts one step.
            mSteps += event.values.length > 0 ? Math.max(1, (int) event.values[0]) : 1;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        // A null mParameters means no recording was ever started, so no sensors were registered.
        if (mParameters != null) {
            stopSensors();
        }
        // Unregisters every listener and turns later broadcasts into no-ops.
        mListeners.kill();
        super.onDestroy();
    }
}
