/*
 * Runs one sleep session as a state machine driven by messages on the service's looper.
 * MSG_INITIALIZE loads the parameters, arms the alarm and starts sensing and the per-minute
 * MSG_EPOCH timer. Between epochs, the sensor thread calls onSample under this object's lock to
 * count moving seconds. Each epoch drains those counts into a sliding window, charts the resulting
 * level and may ring early. Snooze, forced alarm and battery messages adjust the alarm and
 * sensing, and MSG_COMPLETE tears everything down and files the report. While the binder state is
 * LAUNCHED, persist() writes the session to SharedPreferences after each change so that it can be
 * resumed.
 */
package com.tellalio.android.sleeptime.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.accelerometer.Accelerometer;
import com.tellalio.android.sleeptime.accelerometer.AccelerometerListener;
import com.tellalio.android.sleeptime.alarm.AlarmReceiver;
import com.tellalio.android.sleeptime.service.SleepTimeService.State;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The smart alarm engine of a sleep session, run on the service's thread. Accelerometer movement is
 * counted per second; every minute (epoch) the mean of the last epochs gives a sleep level (1 awake,
 * 0 deep). The alarm rings at the first light or awake epoch inside the wake-up window, and at the
 * wake-up time at the latest (a handler message and an AlarmManager alarm to AlarmReceiver).
 */
final class SleepTimeHandler extends Handler {
    private static final String LOG_TAG = "SleepTimeHandler";

    /**
     * Codes that other classes post; MSG_EPOCH is private because only this handler schedules it,
     * one epoch ahead at a time.
     */
    static final int MSG_INITIALIZE = 1;
    static final int MSG_COMPLETE = 2;
    static final int MSG_SNOOZE = 3;
    static final int MSG_FORCE_ALARM = 4;
    static final int MSG_BATTERY = 5;
    private static final int MSG_EPOCH = 6;

    static final long EPOCH_MS = 60000;
    /**
     * Levels are smoothed over at most the last 5 epochs that had samples, so about five minutes
     * of movement.
     */
    private static final int WINDOW_EPOCHS = 5;
    /**
     * A second counts as moving when one of its samples is farther than this (in g) from the mean of
     * the second before.
     */
    static final float MOVEMENT_THRESHOLD_G = 0.03f;
    /**
     * The mean number of moving seconds per epoch that gives level 0.5.
     */
    private static final float LEVEL_HALF = 0.6f;
    /**
     * Thresholds used by phaseOf: 0.9 and above is awake, from 0.4 up to 0.9 is light, and below
     * 0.4 is deep.
     */
    static final float AWAKE_LEVEL = 0.9f;
    static final float LIGHT_LEVEL = 0.4f;
    /**
     * These phase codes also index the epochs array in saveReport, so they must stay 0, 1 and 2.
     */
    private static final int AWAKE = 0;
    private static final int LIGHT = 1;
    private static final int DEEP = 2;
    /**
     * Fraction of the battery scale below which sensing stops unless the device is charging.
     */
    private static final float LOW_BATTERY = 0.2f;
    /**
     * Id of the service's foreground notification.
     */
    private static final int NOTIFICATION_ID = 20790;
    /**
     * Keys under which the chart's time and level series are stored as JSON arrays, next to the
     * session parameters.
     */
    private static final String KEY_CHART_X = "chartX";
    private static final String KEY_CHART_Y = "chartY";

    private final SleepTimeService mService;
    private final SleepTimeBinder mBinder;
    /**
     * The builder is volatile so that a value set from another thread is visible when ring() reads
     * it on the handler thread.
     */
    private volatile NotificationCompat.Builder mNotificationBuilder;
    private volatile ICheckInsSyncService mCheckInsSyncService;

    private MutableSleepTimeParameters mParameters;
    private SleepTimeMediaPlayerHandler mMediaPlayer;
    private Accelerometer mAccelerometer;
    private AccelerometerListener mAccelerometerListener;
    private boolean mSensing;
    private boolean mRinging;
    private boolean mBatteryLow;
    private boolean mCharging;
    /**
     * The first ring, then the end of each snooze; the last one is when the alarm is due.
     */
    private final List<Long> mAlarmTimes = new ArrayList<>();
    /**
     * Moving-second counts of recent epochs, oldest first; the list is only read and written on
     * the handler thread.
     */
    private final ArrayDeque<Integer> mWindow = new ArrayDeque<>();
    /**
     * One point per epoch that had samples: the wall-clock time and its level. The two lists grow
     * together and are persisted, restored on resume and sent with the report.
     */
    private final List<Long> mChartX = new ArrayList<>();
    private final List<Float> mChartY = new ArrayList<>();

    // Movement of the current second, written on the sensor's thread under this handler's lock.
    private long mSecond = -1;
    /**
     * Mean acceleration vector, in g, of the last closed second. It is null until the first second
     * closes, so samples in the first second never count as movement.
     */
    private float[] mReference;
    private final float[] mSum = new float[3];
    private float mSecondMaxDeviation;
    private int mSecondSamples;
    private int mEpochSamples;
    private int mEpochMovingSeconds;
    /**
     * The last orientation reported to the binder; it starts as facing up and is reported again
     * only when it changes.
     */
    private int mOrientation = SleepTimeService.DEVICE_ORIENTATION_UP;

    /**
     * Only sensor data is used; the screen, wake-up, snooze and direction callbacks are left empty
     * on purpose.
     */
    private final AccelerometerListener.AccelerometerCallback mAccelerometerCallback = new AccelerometerListener.AccelerometerCallback() {
        @Override
        public void OnSensorData(long time, float x, float y, float z) {
            onSample(time, x, y, z);
        }

        @Override
        public void OnScreenStatusChanged(boolean screenOff) {
        }

        @Override
        public void OnWakeUpRequested() {
        }

        @Override
        public void OnSnooze() {
        }

        @Override
        public void OnScreenDirectionChanged(boolean isUpOrDown) {
        }
    };

    /**
     * Registers itself with the binder, which is how the binder's state and snooze values are
     * shared with this handler.
     */
    SleepTimeHandler(SleepTimeService service, SleepTimeBinder binder, Looper looper) {
        super(looper);
        mService = service;
        mBinder = binder;
        binder.setHandler(this);
    }

    void setNotificationBuilder(NotificationCompat.Builder notificationBuilder) {
        mNotificationBuilder = notificationBuilder;
    }

    void setCheckInsSyncService(ICheckInsSyncService checkInsSyncService) {
        mCheckInsSyncService = checkInsSyncService;
    }

    /**
     * The media player exists only after initialize, and these calls act only while the alarm is
     * ringing.
     */
    void pauseAudioPlayer() {
        if (mRinging) {
            mMediaPlayer.pause();
        }
    }

    void resumeAudioPlayer() {
        if (mRinging) {
            mMediaPlayer.resume();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Message codes not listed here are ignored.
        switch (msg.what) {
            case MSG_INITIALIZE:
                // arg1 carries the snooze count restored from a previous run. The bundle may hold
                // the stored alarm times, or nothing when this is a new session.
                initialize((MutableSleepTimeParameters) msg.obj, msg.arg1, msg.getData().getLongArray(SleepTimeService.SHARED_PREFERENCES_PARAMETER_ALARM_TIMES));
                break;
            case MSG_COMPLETE:
                complete();
                break;
            case MSG_SNOOZE:
                snooze();
                break;
            case MSG_FORCE_ALARM:
                ring();
                break;
            case MSG_BATTERY:
                onBatteryChanged(msg.getData());
                break;
            case MSG_EPOCH:
                onEpoch();
                break;
        }
    }

    /**
     * A start time other than 0 means the parameters came from storage, so the session resumes
     * instead of starting over.
     */
    private void initialize(MutableSleepTimeParameters parameters, int snoozeCount, long[] alarmTimes) {
        mParameters = parameters;
        boolean resumed = parameters.getStartTime() != 0;
        if (!resumed) {
            parameters.setStartTime(System.currentTimeMillis());
        }
        // The running check-in has its start and own id from the first; persist() moves its end on.
        CheckIn checkIn = parameters.getCheckIn();
        checkIn.setStart(parameters.getStartTime());
        if (checkIn.getRemoteId() == null) {
            checkIn.setProperty(APIObject.PROPERTY_REMOTE_ID, APIObjectUtils.generateNewRemoteId());
        }
        mBinder.setCheckIn(checkIn);
        mBinder.setWakeUpTimeAndPhase(parameters.getWakeUpTime(), parameters.getWakeUpPhase());
        mBinder.setSnoozeTypeAndDuration(parameters.getSnoozeType(), parameters.getSnoozeTime());
        mBinder.setSnoozeCount(snoozeCount);
        // Stored alarm times replace any held from before; the last of them is re-armed below.
        mAlarmTimes.clear();
        if (alarmTimes != null) {
            for (long time : alarmTimes) {
                mAlarmTimes.add(time);
            }
        }
        mChartX.clear();
        mChartY.clear();
        // Only a resumed session has a chart to restore, because complete() clears the
        // preferences.
        if (resumed) {
            restoreChart();
        }
        // The parameters, binder values and player are set up before the state check. This way a
        // complete() that follows a stop during launch still finds parameters to report on.
        mMediaPlayer = new SleepTimeMediaPlayerHandler(parameters.getRingtone(), parameters.getVolume(), parameters.isVibrate());

        // A stop asked for while launching is handled by the complete message that follows.
        if (mBinder.getStateEnum() != State.LAUNCHING || !mBinder.setState(State.LAUNCHED)) {
            return;
        }
        startSensing();
        // A resumed session re-arms its last due time: the first ring, or the end of the latest
        // snooze. A new session uses the wake-up time.
        setAlarm(mAlarmTimes.isEmpty() ? parameters.getWakeUpTime() : mAlarmTimes.get(mAlarmTimes.size() - 1));
        // The first epoch ends one minute after launch; each epoch then schedules the next.
        sendEmptyMessageDelayed(MSG_EPOCH, EPOCH_MS);
        // Persisting after the LAUNCHED state is set matters, because persist() writes nothing in
        // any other state.
        persist();
    }

    /**
     * The epoch and forced-alarm messages and sensing stop first, so nothing can ring or record
     * after this point. The AlarmManager alarm is cancelled with a PendingIntent equal to the one
     * setAlarm used.
     */
    private void complete() {
        removeMessages(MSG_EPOCH);
        removeMessages(MSG_FORCE_ALARM);
        stopSensing();
        ((AlarmManager) mService.getSystemService(Context.ALARM_SERVICE)).cancel(alarmPendingIntent());
        if (mRinging) {
            mMediaPlayer.stop(mService);
            mRinging = false;
            mBinder.setAudioPlayerState(SleepTimeService.MEDIA_PLAYER_STATE_IDLE);
        }
        if (mParameters != null) {
            // The report is filed before mParameters is cleared, because saveReport reads the
            // parameters, chart and alarm times.
            saveReport(System.currentTimeMillis());
        }
        // Clearing the whole preferences file leaves nothing for a later start to resume.
        preferences().edit().clear().apply();
        mParameters = null;
        mAlarmTimes.clear();
        mWindow.clear();
        // These accumulators are shared with onSample on the sensor thread, so they are reset
        // under the same lock.
        synchronized (this) {
            mReference = null;
            mSecond = -1;
            mSecondSamples = 0;
            mSecondMaxDeviation = 0;
            mSum[0] = mSum[1] = mSum[2] = 0;
            mEpochSamples = 0;
            mEpochMovingSeconds = 0;
        }
        // Only a stop request ends the service; other paths to complete() leave it running.
        if (mBinder.getStateEnum() == State.STOPPING) {
            mBinder.setState(State.IDLE);
            mService.stopSelf();
        }
    }

    private void snooze() {
        // Snoozing needs a launched session, and it does nothing when the binder reports snooze
        // off or its call fails.
        if (mParameters == null || mBinder.getStateEnum() != State.LAUNCHED) {
            return;
        }
        int minutes;
        try {
            if (!mBinder.isSnoozeEnabled()) {
                return;
            }
            minutes = mBinder.getSnoozeDuration();
            if (mBinder.getSnoozeType() == SnoozeType.AUTOMATIC) {
                // In automatic mode each earlier snooze shortens this one by the service's
                // decrease constant, so the n-th snooze lasts duration minus decrease times (n −
                // 1). A result of 0 or less makes the alarm due at once, because setAlarm clamps
                // the delay to 0.
                minutes -= SleepTimeService.AUTOMATIC_SNOOZE_TYPE_DECREASE_DURATION * mBinder.getSnoozeCount();
            }
        } catch (RemoteException e) {
            return;
        }
        if (mRinging) {
            mMediaPlayer.stop(mService);
            mRinging = false;
        }
        // The end of the snooze becomes the last alarm time, so a resume re-arms it. The count is
        // raised only after the duration has been computed from the old count.
        long due = System.currentTimeMillis() + minutes * 60000L;
        mAlarmTimes.add(due);
        setAlarm(due);
        mBinder.increaseSnoozeCount();
        persist();
        mBinder.setAudioPlayerState(SleepTimeService.MEDIA_PLAYER_STATE_IDLE);
    }

    private void ring() {
        // The guard on mRinging stops the early ring in onEpoch and the forced alarm from both
        // playing at once.
        if (mRinging || mParameters == null || mBinder.getStateEnum() != State.LAUNCHED) {
            return;
        }
        mRinging = true;
        long now = System.currentTimeMillis();
        // Only the first ring is recorded, so mAlarmTimes.get(0) stays the first ring time.
        // Because the list is no longer empty, onEpoch never rings early again.
        if (mAlarmTimes.isEmpty()) {
            mAlarmTimes.add(now);
        }
        mBinder.setEffectiveWakeUpTime(now);
        persist();
        mMediaPlayer.play(mService);
        mBinder.setAudioPlayerState(SleepTimeService.MEDIA_PLAYER_STATE_PLAYING);

        // NEW_TASK is needed to start an activity from a service; SINGLE_TOP and CLEAR_TOP reuse a
        // NightActivity that is already open.
        Intent nightActivity = new Intent(mService, NightActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mService.startActivity(nightActivity);
        // The volatile field is read once, so the null check and the use see the same builder.
        // Showing the notification with a full-screen intent brings the night screen up over the
        // lock screen.
        NotificationCompat.Builder builder = mNotificationBuilder;
        if (builder != null) {
            builder.setFullScreenIntent(PendingIntent.getActivity(mService, 0, nightActivity, PendingIntent.FLAG_UPDATE_CURRENT), true);
            ((NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, builder.build());
        }
    }

    /**
     * The next epoch is scheduled first, so the timer keeps going even through epochs without
     * samples; it stops once complete() has cleared mParameters.
     */
    private void onEpoch() {
        if (mParameters == null) {
            return;
        }
        sendEmptyMessageDelayed(MSG_EPOCH, EPOCH_MS);
        int movingSeconds;
        int samples;
        // The counts are taken and reset under the lock, so no second closed by the sensor thread
        // is lost or counted twice. A second is counted in the epoch in which the next second's
        // first sample closes it.
        synchronized (this) {
            movingSeconds = mEpochMovingSeconds;
            samples = mEpochSamples;
            mEpochMovingSeconds = 0;
            mEpochSamples = 0;
        }
        // An epoch without samples (no sensor, or stopped on low battery) tells nothing.
        if (samples > 0) {
            mWindow.addLast(movingSeconds);
            if (mWindow.size() > WINDOW_EPOCHS) {
                mWindow.removeFirst();
            }
            float mean = 0;
            for (int moving : mWindow) {
                mean += moving;
            }
            mean /= mWindow.size();
            // The level maps the mean moving seconds m to m / (m + 0.6), rounded to hundredths.
            // For m = 0 the level is 0 (deep). For m = 0.4 it is 0.4/1.0 = 0.40 (light). For m =
            // 2.4 it is 0.80 (light). For m = 5.4 it is 0.90 (awake).
            float level = Math.round(100 * mean / (mean + LEVEL_HALF)) / 100f;
            long now = System.currentTimeMillis();
            mChartX.add(now);
            mChartY.add(level);

            // The window opens wakeUpPhase minutes before the wake-up time: with a 30-minute phase
            // and a 7:00 wake-up, it opens at 6:30.
            long windowStart = mParameters.getWakeUpTime() - mParameters.getWakeUpPhase() * 60000L;
            // The early ring happens only before any ring or snooze, in a light or awake epoch,
            // inside the window; the forced alarm at the wake-up time still rings if no such epoch
            // comes.
            if (mAlarmTimes.isEmpty() && phaseOf(level) != DEEP && now >= windowStart) {
                ring();
            }
        }
        // Persisting every epoch, even without samples, keeps the stored check-in's end at most a
        // minute behind.
        persist();
    }

    private static int phaseOf(float level) {
        // For example, a level of 0.9 gives AWAKE, 0.5 gives LIGHT and 0.39 gives DEEP.
        return level >= AWAKE_LEVEL ? AWAKE : level >= LIGHT_LEVEL ? LIGHT : DEEP;
    }

    /**
     * Runs on the sensor thread and holds the handler's lock, which guards the accumulators.
     * Samples are grouped into buckets of time / 1000, and a new bucket first closes the previous
     * one.
     */
    synchronized void onSample(long time, float x, float y, float z) {
        long second = time / 1000;
        if (second != mSecond) {
            closeSecond();
            mSecond = second;
        }
        // Dividing by standard gravity puts the axes in g, the unit of MOVEMENT_THRESHOLD_G.
        float[] g = {x / SensorManager.GRAVITY_EARTH, y / SensorManager.GRAVITY_EARTH, z / SensorManager.GRAVITY_EARTH};
        if (mReference != null) {
            float dx = g[0] - mReference[0];
            float dy = g[1] - mReference[1];
            float dz = g[2] - mReference[2];
            mSecondMaxDeviation = Math.max(mSecondMaxDeviation, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        for (int i = 0; i < 3; i++) {
            mSum[i] += g[i];
        }
        mSecondSamples++;
        mEpochSamples++;
    }

    private void closeSecond() {
        // The very first call comes while no second is open yet and returns here.
        if (mSecondSamples == 0) {
            return;
        }
        // A second moves when any of its samples strays more than 0.03 g from the previous mean.
        // For example, (0, 0, 1.04) against a reference of (0, 0, 1) strays 0.04 g and counts.
        if (mSecondMaxDeviation > MOVEMENT_THRESHOLD_G) {
            mEpochMovingSeconds++;
        }
        if (mReference == null) {
            mReference = new float[3];
        }
        for (int i = 0; i < 3; i++) {
            mReference[i] = mSum[i] / mSecondSamples;
            mSum[i] = 0;
        }
        mSecondSamples = 0;
        mSecondMaxDeviation = 0;

        // The screen faces down when gravity is on the back (z below -0.5 g), up when above 0.5 g.
        int orientation = mReference[2] < -0.5f ? SleepTimeService.DEVICE_ORIENTATION_DOWN
                : mReference[2] > 0.5f ? SleepTimeService.DEVICE_ORIENTATION_UP : mOrientation;
        if (orientation != mOrientation) {
            mOrientation = orientation;
            // The binder is called here on the sensor thread while the lock is held.
            mBinder.setDeviceOrientation(orientation);
        }
    }

    /**
     * For example, a level of 15 on a scale of 100 is below 20 and counts as low. Missing values
     * (−1) never count as low, and any non-zero plug type counts as charging.
     */
    private void onBatteryChanged(Bundle extras) {
        int level = extras.getInt(BatteryManager.EXTRA_LEVEL, -1);
        int scale = extras.getInt(BatteryManager.EXTRA_SCALE, -1);
        mCharging = extras.getInt(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        mBatteryLow = level >= 0 && scale > 0 && level < LOW_BATTERY * scale;
        // When the battery is low but the device is charging, the else branch runs and restarts
        // sensing.
        if (mSensing && mBatteryLow && !mCharging) {
            Log.i(LOG_TAG, "Battery low, movement sensing stops; the alarm still rings at the wake-up time");
            stopSensing();
        } else if (mParameters != null && mBinder.getStateEnum() == State.LAUNCHED) {
            startSensing();
        }
    }

    private void startSensing() {
        if (mSensing || (mBatteryLow && !mCharging)) {
            return;
        }
        // The accelerometer and its listener are created on first use and reused for every later
        // start.
        if (mAccelerometer == null) {
            mAccelerometer = new Accelerometer(mService);
            mAccelerometerListener = new AccelerometerListener(mService, mAccelerometerCallback);
        }
        // mSensing is set even when no accelerometer starts. Epochs then get no samples, and only
        // the forced alarm at the due time rings.
        mSensing = true;
        if (!mAccelerometer.start(mService, mAccelerometerListener)) {
            Log.w(LOG_TAG, "No accelerometer; the alarm rings at the wake-up time");
        }
    }

    private void stopSensing() {
        if (mSensing) {
            mAccelerometer.stop(mService, mAccelerometerListener);
            mSensing = false;
        }
    }

    /**
     * Both timers are armed: a handler message, whose delay is clamped to 0 for past times, and an
     * AlarmManager alarm to AlarmReceiver. Removing the old message leaves a single forced alarm
     * pending.
     */
    private void setAlarm(long time) {
        mBinder.setEffectiveWakeUpTime(time);
        removeMessages(MSG_FORCE_ALARM);
        sendEmptyMessageDelayed(MSG_FORCE_ALARM, Math.max(0, time - System.currentTimeMillis()));

        AlarmManager alarmManager = (AlarmManager) mService.getSystemService(Context.ALARM_SERVICE);
        // From API 21 the alarm is set as an alarm clock, whose show intent opens NightActivity;
        // older versions get a plain RTC_WAKEUP alarm.
        if (Build.VERSION.SDK_INT >= 21) {
            PendingIntent show = PendingIntent.getActivity(mService, 0, new Intent(mService, NightActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(time, show), alarmPendingIntent());
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmPendingIntent());
        }
    }

    /**
     * The fixed request code and action make every call produce an equal PendingIntent. A new
     * alarm therefore replaces the old one, and complete() can cancel it.
     */
    private PendingIntent alarmPendingIntent() {
        Intent intent = new Intent(mService, AlarmReceiver.class).setAction("com.tellalio.android.sleeptime.WAKEUP");
        return PendingIntent.getBroadcast(mService, AlarmReceiver.REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private SharedPreferences preferences() {
        return mService.getSharedPreferences(SleepTimeService.SHARED_PREFERENCES_SLEEP_TIME_SERVICE, Context.MODE_PRIVATE);
    }

    /**
     * Falls back to 0 snoozes when the binder call fails.
     */
    private int snoozeCount() {
        try {
            return mBinder.getSnoozeCount();
        } catch (RemoteException e) {
            return 0;
        }
    }

    /**
     * Stores the running session, its check-in stamped and ended now, so a restart by the system resumes it.
     */
    private void persist() {
        // Nothing is stored outside the LAUNCHED state, so launching, stopping and idle sessions
        // never reach storage.
        if (mBinder.getStateEnum() != State.LAUNCHED) {
            return;
        }
        long now = System.currentTimeMillis();
        mParameters.getCheckIn().setTimestamp(now);
        mParameters.getCheckIn().setEnd(now);
        SharedPreferences.Editor editor = preferences().edit();
        mParameters.toSharedPreferencesEditor(editor);
        editor.putInt(SleepTimeService.SHARED_PREFERENCES_PARAMETER_SNOOZE_COUNT, snoozeCount());
        // The alarm times and chart are stored as JSON arrays of the same shape that restoreChart
        // and MSG_INITIALIZE read back. If they fail to serialise, the parameters are still
        // applied.
        try {
            ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
            editor.putString(SleepTimeService.SHARED_PREFERENCES_PARAMETER_ALARM_TIMES, mapper.writeValueAsString(mAlarmTimes))
                    .putString(KEY_CHART_X, mapper.writeValueAsString(mChartX))
                    .putString(KEY_CHART_Y, mapper.writeValueAsString(mChartY));
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not store the session!", e);
        }
        editor.apply();
    }

    private void restoreChart() {
        SharedPreferences preferences = preferences();
        // The chart is restored only when both series are stored.
        String x = preferences.getString(KEY_CHART_X, null);
        String y = preferences.getString(KEY_CHART_Y, null);
        try {
            if (x != null && y != null) {
                ObjectMapper mapper = ObjectMapperProvider.getSharedJsonInstance();
                for (long time : mapper.readValue(x, long[].class)) {
                    mChartX.add(time);
                }
                for (float level : mapper.readValue(y, float[].class)) {
                    mChartY.add(level);
                }
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not restore the sleep chart!", e);
        }
    }

    /**
     * Fills the "sleepreport" check-in and hands it to the check-ins sync service. A session
     * shorter than MINIMUM_SLEEP_DURATION is dropped; the chart needs MINIMUM_SLEEP_DURATION_FOR_GRAPH.
     */
    private void saveReport(long end) {
        long start = mParameters.getStartTime();
        if (end - start < SleepTimeService.MINIMUM_SLEEP_DURATION) {
            return;
        }
        // Counts the chart's epochs per phase; each epoch stands for EPOCH_MS / 1000 = 60 seconds.
        int[] epochs = new int[3];
        for (float level : mChartY) {
            epochs[phaseOf(level)]++;
        }
        long epochSeconds = EPOCH_MS / 1000;
        CheckIn checkIn = mParameters.getCheckIn();
        checkIn.setStart(start);
        checkIn.setEnd(end);
        checkIn.setTimestamp(end);
        // The time zone is the UTC offset in hours at the end time: an offset of 3,600,000 ms
        // gives 1.0.
        checkIn.setTimeZone(TimeZone.getDefault().getOffset(end) / 3600000f);
        checkIn.setProperty(APIObject.PROPERTY_DURATION, (end - start) / 1000.0);
        checkIn.setProperty(APIObject.PROPERTY_SLEEPTIME_AWAKE_DURATION, epochs[AWAKE] * epochSeconds);
        checkIn.setProperty(APIObject.PROPERTY_SLEEPTIME_LIGHT_DURATION, epochs[LIGHT] * epochSeconds);
        checkIn.setProperty(APIObject.PROPERTY_SLEEPTIME_DEEP_DURATION, epochs[DEEP] * epochSeconds);
        checkIn.setProperty(APIObject.PROPERTY_SLEEPTIME_ALARM_TIME, mParameters.getWakeUpTime());
        checkIn.setProperty(APIObject.PROPERTY_SLEEPTIME_WAKE_UP_PHASE, mParameters.getWakeUpPhase());
        checkIn.setProperty(APIObject.PROPERTY_SLEEPTIME_SNOOZE_COUNT, snoozeCount());
        if (!mAlarmTimes.isEmpty()) {
            checkIn.setProperty(APIObject.PROPERTY_SLEEPTIME_ALARM_RING_TIME, mAlarmTimes.get(0));
        }
        if (!mChartY.isEmpty()) {
            // The value is the percentage of epochs spent asleep. For example, 240 light or deep
            // epochs out of 300 give 80.
            checkIn.setValue(Math.round(100f * (epochs[LIGHT] + epochs[DEEP]) / mChartY.size()));
            if (end - start >= SleepTimeService.MINIMUM_SLEEP_DURATION_FOR_GRAPH) {
                Map<String, Object> chart = new HashMap<>();
                chart.put("x", new ArrayList<>(mChartX));
                chart.put("y", new ArrayList<>(mChartY));
                checkIn.setProperty(APIObject.PROPERTY_CHARTS, Collections.singletonList(chart));
            }
        }
        // The report is handed to CheckInsSyncService as an INSERT of the filled check-in.
        mService.startService(new Intent(mService, CheckInsSyncService.class)
                .putExtra("ACTION TYPE", "INSERT")
                .putExtra("CHECK IN", checkIn));
    }
}
