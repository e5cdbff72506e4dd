/*
 * Drives a SleepTimeHandler on the paused main looper. start posts MSG_INITIALIZE with the
 * parameters. sleep feeds accelerometer events through Robolectric's shadow sensor manager and
 * steps the simulated clock one second at a time. stopAndGetReport posts MSG_COMPLETE and takes
 * the report CheckIn from the intent that starts CheckInsSyncService. The helpers share the
 * fixture fields, so each test must call start before sleep, and mRingTime holds the first moment
 * the binder showed the player playing until a test resets it.
 */
package com.tellalio.android.sleeptime.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.RemoteException;
import android.os.Vibrator;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.alarm.AlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The smart alarm fed with made-up accelerometer samples: still and restless minutes become deep and
 * awake phases, the alarm rings at a light phase inside the wake-up window or at the wake-up time,
 * snooze puts it off and stop ends the session with a sleep report. The sleeptime classes are
 * instrumented so that their wall clock follows the looper's simulated time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalio.android.sleeptime")
public class SleepTimeHandlerTest {
    /**
     * Milliseconds, kept as a long so that wakeUpInMinutes * MINUTE is computed in long
     * arithmetic.
     */
    private static final long MINUTE = 60000;

    private Application mApplication;
    private SleepTimeService mService;
    private SleepTimeBinder mBinder;
    private SleepTimeHandler mHandler;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private long mStartTime;
    private long mWakeUpTime;
    private long mRingTime;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        // Robolectric's media player fails on a data source it has no info for, so every source
        // gets a 60000 ms track with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        mService = Robolectric.buildService(SleepTimeService.class).get();
        mSensorManager = (SensorManager) mApplication.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Robolectric's sensor manager starts with no sensors, so the accelerometer is added for
        // the handler to find.
        shadowOf(mSensorManager).addSensor(mAccelerometer);
        mBinder = new SleepTimeBinder();
        // Bound to the main looper, so each message it handles runs only when a test idles that
        // looper.
        mHandler = new SleepTimeHandler(mService, mBinder, Looper.getMainLooper());
    }

    private void start(int wakeUpInMinutes, int windowMinutes) {
        // Read from the same simulated clock the handler sees, so the report's start can be
        // compared for equality.
        mStartTime = ShadowSystem.currentTimeMillis();
        mWakeUpTime = mStartTime + wakeUpInMinutes * MINUTE;
        SleepTimeParameters parameters = new SleepTimeParameters(new CheckIn("sleepreport"), mWakeUpTime, windowMinutes,
                SnoozeType.AUTOMATIC, 10, 80, "Morning Dew", true);
        mBinder.setState(SleepTimeService.State.LAUNCHING);
        // Idling right after posting runs the initialization to its end, so the alarm is already
        // scheduled when start returns.
        mHandler.obtainMessage(SleepTimeHandler.MSG_INITIALIZE, 0, 0, new MutableSleepTimeParameters(parameters)).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Ten samples a second with the phone flat on the bed; in the first movingSeconds of each minute
     * every other sample is tossed by 0.3 g.
     */
    private void sleep(int minutes, int movingSeconds) throws RemoteException {
        for (int second = 0; second < minutes * 60; second++) {
            for (int i = 0; i < 10; i++) {
                // For example, movingSeconds 3 tosses samples 0, 2, 4, 6 and 8 of seconds 0 to 2
                // in each minute, which is 15 samples a minute; 60 tosses in every second and 0 in
                // none.
                float toss = second % 60 < movingSeconds && i % 2 == 0 ? 3f : 0f;
                shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(mAccelerometer).setValues(new float[]{toss, 0f, 9.81f}).setTimestamp(second).build());
            }
            // Advances the clock one second and runs every message due by then, so a ring is seen
            // at most one second late, which the +1000 bounds in the tests allow for.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // Only the first ring is kept; zero means none yet, so a test must reset it before
            // waiting for another.
            if (mRingTime == 0 && mBinder.getAudioPlayerState() == SleepTimeService.MEDIA_PLAYER_STATE_PLAYING) {
                mRingTime = ShadowSystem.currentTimeMillis();
            }
        }
    }

    private void send(int what) {
        mHandler.sendEmptyMessage(what);
        // Idle runs what is due now without moving the clock, so a time read after send is the
        // time the message was handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private CheckIn stopAndGetReport() {
        mBinder.setState(SleepTimeService.State.STOPPING);
        send(SleepTimeHandler.MSG_COMPLETE);
        Intent intent;
        // Other started services are skipped; null comes back when no sync service was started.
        while ((intent = shadowOf(mApplication).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(CheckInsSyncService.class.getName())) {
                assertEquals("INSERT", intent.getStringExtra("ACTION TYPE"));
                return intent.getParcelableExtra("CHECK IN");
            }
        }
        return null;
    }

    private static long seconds(CheckIn checkIn, String property) {
        return ((Number) checkIn.getProperty(property)).longValue();
    }

    @Test
    public void restlessAndStillMinutesBecomeAwakeAndDeepPhasesInTheReport() throws RemoteException {
        // Wake-up is eight hours away with a 30-minute window, so the 35 simulated minutes never
        // reach the window and nothing rings.
        start(8 * 60, 30);
        sleep(10, 60);
        sleep(25, 0);
        assertEquals(0, mRingTime);

        CheckIn report = stopAndGetReport();
        // 10 restless and 25 still minutes were fed; the deep check asks for at least 18 of the
        // 25.
        assertTrue(seconds(report, "awakeDuration") >= 10 * 60);
        assertTrue(seconds(report, "deepDuration") >= 18 * 60);
        assertEquals(mStartTime, (long) report.getStart());
        assertTrue(report.getValue() > 40 && report.getValue() < 70);
        @SuppressWarnings("unchecked")
        List<Number> levels = (List<Number>) ((List<Map<String, Object>>) report.getProperty("charts")).get(0).get("y");
        // One level per simulated minute: 10 + 25 = 35.
        assertEquals(35, levels.size());
        assertTrue(levels.get(0).floatValue() >= SleepTimeHandler.AWAKE_LEVEL);
        assertEquals(0f, levels.get(34).floatValue(), 0f);
    }

    @Test
    public void ringsAtTheFirstLightMomentInsideTheWindowOnly() throws RemoteException {
        start(40, 30);
        // Before any sleep, the alarm is set for the wake-up time itself.
        assertEquals(mWakeUpTime, alarm().triggerAtTime);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());

        sleep(3, 60);   // awake before the window opens at minute 10
        sleep(17, 0);   // deep sleep up to minute 20, inside the window
        assertEquals(0, mRingTime);
        sleep(2, 3);    // a few movements: light sleep
        // The ring must fall in the two light minutes, after minute 20 and by minute 22.
        assertTrue(mRingTime > mStartTime + 20 * MINUTE && mRingTime <= mStartTime + 22 * MINUTE);
        assertEquals(NightActivity.class.getName(), shadowOf(mApplication).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf((Vibrator) mApplication.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() >= 200);
    }

    @Test
    public void stillSleepRingsAtTheWakeUpTimeSnoozeDefersAndStopEnds() throws RemoteException {
        // Wake-up is in 20 minutes with a 10-minute window; still sleep gives no light moment, so
        // the alarm rings at the wake-up time.
        start(20, 10);
        sleep(21, 0);
        assertTrue(mRingTime >= mWakeUpTime && mRingTime <= mWakeUpTime + 1000);

        send(SleepTimeHandler.MSG_SNOOZE);
        // The clock has not moved since the snooze was handled, so this is that time plus ten
        // minutes.
        long snoozeEnd = ShadowSystem.currentTimeMillis() + 10 * MINUTE;
        assertEquals(SleepTimeService.MEDIA_PLAYER_STATE_IDLE, mBinder.getAudioPlayerState());
        assertEquals(1, mBinder.getSnoozeCount());
        assertEquals(snoozeEnd, mBinder.getEffectiveWakeUpTime());
        assertEquals(snoozeEnd, alarm().triggerAtTime);

        mRingTime = 0;
        sleep(11, 0);
        assertTrue(mRingTime >= snoozeEnd && mRingTime <= snoozeEnd + 1000);
        send(SleepTimeHandler.MSG_SNOOZE);
        // The second snooze defers by eight minutes, not ten.
        assertEquals(ShadowSystem.currentTimeMillis() + 8 * MINUTE, mBinder.getEffectiveWakeUpTime());

        CheckIn report = stopAndGetReport();
        assertEquals(SleepTimeService.State.IDLE, mBinder.getStateEnum());
        assertTrue(shadowOf(mService).isStoppedBySelf());
        assertNull(alarm());
        assertTrue(shadowOf(mSensorManager).getListeners().isEmpty());
        assertTrue(mService.getSharedPreferences(SleepTimeService.SHARED_PREFERENCES_SLEEP_TIME_SERVICE, 0).getAll().isEmpty());
        assertEquals(2, ((Number) report.getProperty("snoozeCount")).intValue());
        // A forced alarm after the session has ended must not start playback.
        send(SleepTimeHandler.MSG_FORCE_ALARM);
        assertEquals(SleepTimeService.MEDIA_PLAYER_STATE_IDLE, mBinder.getAudioPlayerState());
    }
}
