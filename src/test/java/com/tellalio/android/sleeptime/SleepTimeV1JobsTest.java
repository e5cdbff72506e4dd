/*
 * Exercises the first-version SleepTime screens under Robolectric, with the package's static state
 * reset before each test and the shadow clock set to wall time. Clock tests bind the real
 * AccelerometerService and SleepTimeService, push accelerometer events while advancing the main
 * looper, and stop the night from NightActivity or the clock. Sleep Lab tests store finished
 * nights directly with storeNight, then open the list, details, statistics and settings. Alarms
 * are read from the shadow AlarmManager and fired by hand, and NightActivity's results are passed
 * back by hand. Statistics pages are read by recording the renderer's drawLine and drawText calls.
 * tearDown destroys the last opened activity and restores the default time zone.
 */
package com.tellalio.android.sleeptime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.common.social.ShareActivity;
import com.tellalio.android.sleeptime.accelerometer.AccelerometerDataProvider;
import com.tellalio.android.sleeptime.accelerometer.AccelerometerService;
import com.tellalio.android.sleeptime.alarm.AlarmReceiver;
import com.tellalio.android.sleeptime.alarm.SleepAlarmManager;
import com.tellalio.android.sleeptime.alarm.WakeUpPeriodReceiver;
import com.tellalio.android.sleeptime.alarm.WakeLocker;
import com.tellalio.android.sleeptime.fragments.FragmentCallback;
import com.tellalio.android.sleeptime.service.SleepTimeService;
import com.tellalio.android.sleeptime.storage.Measurement;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.storage.tables.TableMeasurement;
import com.tellalio.android.sleeptime.util.SettingsManager;
import com.tellalio.android.sleeptime.util.TellalioBatteryManager;
import com.tellalio.android.sleeptime.util.TellalioCalendar;
import com.tellalio.android.sleeptime.view.graph.GraphView;
import com.tellalio.stubs.server.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.IntPredicate;

/**
 * The older SleepTime screens from their own entry point, SleepTimeActivity: its tabs open and
 * the clock shows the intro; the clock records a night from accelerometer samples through
 * AccelerometerService, which writes them as raw rows, and the night screen's stop; a
 * still night shows deep sleep; the Sleep Lab lists nights with their times and average bed time,
 * stays open on keys other than Back, and its details edit a note, delete (the screen then
 * opens again, empty after the last night) and share through the stand-in; the settings'
 * advanced section, snooze plus (which picks manual snooze), ringtone picker and statistics switch, which opens the summary of the stored
 * nights; the alarm sound. The package is instrumented so that its clock follows Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.tellalio.android.sleeptime")
public class SleepTimeV1JobsTest {

    private Application mApplication;
    private SensorManager mSensorManager;
    /**
     * The last SleepTimeActivity opened. tearDown and summaryBars destroy it, and a test that
     * reopens the screen destroys it first.
     */
    private ActivityController<SleepTimeActivity> mController;
    /**
     * Captured when JUnit builds the test instance, before any test changes the default zone, and
     * restored in tearDown.
     */
    private TimeZone mTimeZone = TimeZone.getDefault();

    /**
     * Clears the package's singletons, which keep the first test's context, and puts its ints and booleans back to 0
     * and false (the alarm's saved volume too), as a new process would.
     */
    private static void startAsANewProcess() throws Exception {
        // In each listed class, every non-final static field gets its type's default value, except
        // fields of type float, Handler, Runnable or String[].
        for (Class<?> type : new Class<?>[] { PrefManager.class, TableMeasurement.class, AccelerometerDataProvider.class,
                SleepAlarmManager.class, TellalioBatteryManager.class, SettingsManager.class, WakeLocker.class, TellalioCalendar.class }) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && field.getType() != float.class
                        && field.getType() != Handler.class && field.getType() != Runnable.class && field.getType() != String[].class) {
                    field.setAccessible(true);
                    // A one-element array of the field's type starts with the default element
                    // (null for objects, 0 for numbers, false for booleans), which is read back
                    // and assigned.
                    field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
                }
            }
        }
        // Private and static, so reached by reflection; it runs after every listed class is reset.
        Method init = FragmentCallback.Fragments.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(null);
    }

    @Before
    public void setUp() throws Exception {
        startAsANewProcess();
        // Moves the shadow clock to wall time, so the instrumented package's time calls and
        // ShadowSystem start from the real present and then move only as the looper is advanced.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        mApplication = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        // Every data source reports 60 s of audio with no preparation delay, so alarm players can
        // prepare.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        mSensorManager = (SensorManager) mApplication.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(mSensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Sticky full-battery broadcast (level 100 of scale 100) for receivers registered later.
        mApplication.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Runs after the reset, which cleared PrefManager's statics, and before any screen reads
        // preferences.
        PrefManager.init(mApplication);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // Takes the activity through pause, stop and destroy so its lifecycle has ended before
            // the next setUp resets the statics.
            mController.pause().stop().destroy();
        }
        TimeZone.setDefault(mTimeZone);
    }

    /**
     * onBind is called directly and its binder is registered with the shadow application, so a
     * bindService for this component reaches this instance.
     */
    private void bindToRealService(Service service) {
        Intent intent = new Intent(mApplication, service.getClass());
        IBinder binder = service.onBind(intent);
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pattern h:mm in the default zone and locale at call time; tests compare it with times shown
     * on screen.
     */
    private static String time(long millis) {
        return new SimpleDateFormat("h:mm a").format(new Date(millis));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds the activity through create, start and resume, then runs what it posted.
     */
    private SleepTimeActivity open() {
        mController = Robolectric.buildActivity(SleepTimeActivity.class).setup();
        idle();
        return mController.get();
    }

    /**
     * Selects an action-bar navigation item; tests use 0 for the clock, 1 for the Sleep Lab and 2
     * for settings.
     */
    private static void showTab(SleepTimeActivity activity, int position) {
        activity.getSupportActionBar().setSelectedNavigationItem(position);
        idle();
    }

    /**
     * Fails unless the fragment registered under that id is added and not hidden, then returns its
     * view.
     */
    private static View shown(int fragment) {
        android.support.v4.app.Fragment shown = FragmentCallback.Fragments.get(fragment).getFragment();
        assertTrue(shown.isAdded() && !shown.isHidden());
        return shown.getView();
    }

    @Test
    public void clockRecordsANightFromTheAccelerometerThatTheSleepLabLists() throws Exception {
        // Both services are bound before the activity opens, so its binds reach them.
        bindToRealService(Robolectric.buildService(AccelerometerService.class).create().get());
        bindToRealService(Robolectric.buildService(SleepTimeService.class).create().get());
        SleepTimeActivity activity = open();
        // With no intro_shown preference, the activity starts IntroActivity first.
        Intent introIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), introIntent.getComponent().getClassName());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, introIntent).setup().get();
        // Four clicks on the intro button step through its screens and finish it.
        for (int screen = 0; screen < 4; screen++) {
            intro.findViewById(R.id.a_intro_button).performClick();
        }
        assertTrue(intro.isFinishing());

        // Bed time is read on the shadow clock just before the start click.
        long bedTime = ShadowSystem.currentTimeMillis();
        activity.findViewById(R.id.f_clock_start).performClick();
        idle();
        Intent night = shadowOf(activity).getNextStartedActivity();
        assertEquals(NightActivity.class.getName(), night.getComponent().getClassName());
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // A fixed seed gives the same samples, and so the same phase percentages, on every run.
        Random random = new Random(7);
        long riseTime = 0;
        // Eight hours at two samples a minute gives 960 samples, with the looper advanced 30 s
        // after each one.
        for (int minute = 0; minute < 8 * 60; minute++) {
            // Strong movement (±1.5 on each axis) for the first 20 minutes, the first 10 of every
            // 90-minute cycle and the last 20 minutes from minute 460; otherwise ±0.05.
            float jitter = minute < 20 || minute % 90 < 10 || minute >= 7 * 60 + 40 ? 3f : 0.1f;
            for (int i = 0; i < 2; i++) {
                // Updated before each send, so it ends as the 960th sample's time: 959 × 30 s = 7
                // h 59.5 min after bed time.
                riseTime = ShadowSystem.currentTimeMillis();
                shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[] { (random.nextFloat() - 0.5f) * jitter, (random.nextFloat() - 0.5f) * jitter,
                                9.81f + (random.nextFloat() - 0.5f) * jitter }).build());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            }
        }
        // The night screen is built only after all the samples, then stopped by holding its done
        // button for 3 s of looper time.
        NightActivity nightActivity = Robolectric.buildActivity(NightActivity.class, night).setup().get();
        long t = SystemClock.uptimeMillis();
        nightActivity.findViewById(R.id.a_night_done).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(nightActivity.isFinishing());
        // AccelerometerService writes raw rows to files under accelData in external storage. Line
        // index 6 of the first file is read as a row whose fourth comma-separated field must be
        // near the 9.81 sent on the third axis.
        File[] records = new File(Environment.getExternalStorageDirectory(), "accelData").listFiles();
        String[] firstRow = Files.readAllLines(records[0].toPath()).get(6).split(", ");
        assertEquals(9.81f, Float.parseFloat(firstRow[3]), 2f);
        // Robolectric does not return NightActivity's result on its own; receiveResult hands it to
        // SleepTimeActivity, after which the night is in the table.
        shadowOf(activity).receiveResult(night, shadowOf(nightActivity).getResultCode(), shadowOf(nightActivity).getResultIntent());
        idle();

        ArrayList<Measurement> nights = TableMeasurement.getMeasurements(activity);
        assertEquals(1, nights.size());
        String[] phases = nights.get(0).getPhasesPercentage(activity);
        // Awake between 1 and 99 percent and deep between 10 and 99 percent: the restless
        // stretches must show, but not take over.
        assertTrue(phases[0] + " awake, " + phases[2] + " deep", phases[0].matches("[1-9]\\d?%") && phases[2].matches("[1-9]\\d%"));
        showTab(activity, 1);
        ListView list = (ListView) shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB).findViewById(R.id.f_sleeplab_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(time(bedTime), text(row, R.id.l_sleeplab_bed_time));
        // Matches the 959 intervals of 30 s between first and last sample, shown to the minute.
        assertEquals("7:59", text(row, R.id.l_sleeplab_duration));
        // Opening the row shows the details fragment whose rise time is checked below.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));
        idle();
        // The rise time is the last processed point's, within a minute of the last sample.
        assertEquals(riseTime, nights.get(0).getRiseTime(), 60000);
        assertEquals(time(nights.get(0).getRiseTime()), text(shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB_GRAPH), R.id.f_sleeplabDetails_stats_riseTime));
    }

    @Test
    public void aStillNightShowsDeepSleep() throws Exception {
        bindToRealService(Robolectric.buildService(AccelerometerService.class).create().get());
        bindToRealService(Robolectric.buildService(SleepTimeService.class).create().get());
        AudioManager audio = (AudioManager) mApplication.getSystemService(Context.AUDIO_SERVICE);
        // Media volume set to 7, so the stop can be checked for leaving it alone.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SleepTimeActivity activity = open();
        // Without intro_shown the intro is queued first; clearing the queue leaves the night
        // screen as the next started activity.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.f_clock_start).performClick();
        idle();
        Intent night = shadowOf(activity).getNextStartedActivity();
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Random random = new Random(7);
        // 840 samples 30 s apart make 7 hours, each within 0.1 of rest on every axis.
        for (int sample = 0; sample < 7 * 60 * 2; sample++) {
            shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { random.nextFloat() * 0.1f, random.nextFloat() * 0.1f, 9.81f + random.nextFloat() * 0.1f }).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
        NightActivity nightActivity = Robolectric.buildActivity(NightActivity.class, night).setup().get();
        long t = SystemClock.uptimeMillis();
        nightActivity.findViewById(R.id.a_night_done).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(activity).receiveResult(night, shadowOf(nightActivity).getResultCode(), shadowOf(nightActivity).getResultIntent());
        idle();
        String[] phases = TableMeasurement.getMeasurements(activity).get(0).getPhasesPercentage(activity);
        assertEquals("0% awake, 100% deep", phases[0] + " awake, " + phases[2] + " deep");
        assertEquals("the media volume after a night stopped before its alarm", 7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void clockStopButtonStoresTheNightUpToItsLastSample() throws Exception {
        // Marks the intro as seen, so the clock starts without it.
        PrefManager.putBoolean("intro_shown", true);
        bindToRealService(Robolectric.buildService(AccelerometerService.class).create().get());
        bindToRealService(Robolectric.buildService(SleepTimeService.class).create().get());
        SleepTimeActivity activity = open();
        activity.findViewById(R.id.f_clock_start).performClick();
        idle();
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        long lastSample = 0;
        // An hour of samples, one a minute, with x alternating between 0 and 0.05.
        for (int minute = 0; minute < 60; minute++) {
            lastSample = ShadowSystem.currentTimeMillis();
            shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { minute % 2 * 0.05f, 0, 9.81f }).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        // A second click on the start button while a night is running ends the night and stores
        // it.
        activity.findViewById(R.id.f_clock_start).performClick();
        idle();
        Measurement stored = TableMeasurement.getMeasurements(activity).get(0);
        assertEquals(lastSample, stored.getRiseTime(), 60000);
        assertFalse("an hour's night marked short", stored.checkFlag(256));
    }

    @Test
    public void tabsSwitchFromTheClockAndItsAmPmReadsOnADarkScreen() {
        SleepTimeActivity activity = open();
        showTab(activity, 1);
        shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB);
        assertTrue(FragmentCallback.Fragments.get(FragmentCallback.Fragments.FRAGMENT_CLOCK).getFragment().isHidden());
        showTab(activity, 0);
        View clock = shown(FragmentCallback.Fragments.FRAGMENT_CLOCK);
        assertTrue(FragmentCallback.Fragments.get(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB).getFragment().isHidden());
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // Text colours of both labels; which one is active depends on whether the clock's wake-up
        // time is AM.
        int am = ((TextView) clock.findViewById(R.id.f_clock_am)).getCurrentTextColor();
        int pm = ((TextView) clock.findViewById(R.id.f_clock_pm)).getCurrentTextColor();
        boolean morning = ((com.tellalio.android.sleeptime.view.Clock) clock.findViewById(R.id.f_clock_clock)).getWakeUpTimeAMPM()[2] == Calendar.AM;
        int active = morning ? am : pm, inactive = morning ? pm : am;
        // Only the red channel is compared: the active label's red must differ more from the
        // background's red than the inactive label's does.
        assertTrue(Math.abs(Color.red(active) - Color.red(background.data)) > Math.abs(Color.red(inactive) - Color.red(background.data)));
    }

    /**
     * Scans the shadow AlarmManager's scheduled alarms and returns the first whose PendingIntent
     * holds an intent for that receiver class, or null.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarmTo(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The wake-up AlarmManager holds goes off at its time and brings the open night screen up, ringing. */
    private void ring(ActivityController<NightActivity> night, long at) {
        // Asserts the alarm is set for exactly at, advances the looper to that moment and fires
        // it. The activity it started is then passed to the open night screen through pause,
        // newIntent and resume.
        ShadowAlarmManager.ScheduledAlarm alarm = alarmTo(AlarmReceiver.class);
        assertEquals(at, alarm.triggerAtTime);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at - ShadowSystem.currentTimeMillis()));
        shadowOf((AlarmManager) mApplication.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
        idle();
        night.pause().newIntent(shadowOf(mApplication).getNextStartedActivity()).resume();
        idle();
        assertTrue(SleepAlarmManager.isPlaying());
        // While ringing, the switcher must show its second child.
        assertEquals(1, ((ViewSwitcher) night.get().findViewById(R.id.view_switcher_timer_and_snooze)).getDisplayedChild());
    }

    @Test
    public void clockAlarmRingsWithItsSettingsAndTheNightScreenSnoozesAndStopsIt() throws Exception {
        // Set before any Calendar is made, so wake and the formatted texts below use UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        PrefManager.putBoolean("intro_shown", true);
        bindToRealService(Robolectric.buildService(AccelerometerService.class).create().get());
        bindToRealService(Robolectric.buildService(SleepTimeService.class).create().get());
        Calendar wake = Calendar.getInstance();
        // Seven hours on, rounded down to a multiple of 5 minutes; for example 03:47 becomes
        // 03:45, with one second and one millisecond added.
        wake.setTimeInMillis(ShadowSystem.currentTimeMillis() + 7 * 3600000L);
        wake.set(Calendar.MINUTE, wake.get(Calendar.MINUTE) / 5 * 5);
        wake.set(Calendar.SECOND, 1);
        wake.set(Calendar.MILLISECOND, 1);
        // The clock's saved hand angle: 30° per hour of the 12-hour clock plus 0.5° per minute,
        // minus 180. For 3:45 that is 90 + 22.5 − 180 = −67.5.
        mApplication.getSharedPreferences("clock_preferences", 0).edit()
                .putFloat("setButtonRotation", wake.get(Calendar.HOUR) * 30 + wake.get(Calendar.MINUTE) / 2f - 180).commit();
        SleepTimeActivity activity = open();
        showTab(activity, 2);
        View settings = shown(FragmentCallback.Fragments.FRAGMENT_SETTINGS);
        // Item 1 of the ringtone picker is chosen and confirmed; the ring below plays R.raw.birdy.
        settings.findViewById(R.id.settings_music_section).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the switch turns vibration off, as the ring below checks.
        settings.findViewById(R.id.settings_vibration_switch).performClick();
        settings.findViewById(R.id.settings_snooze_manual).performClick();
        // Manual snooze, raised twice; the second ring comes 12 minutes after the first.
        settings.findViewById(R.id.settings_snooze_increase).performClick();
        settings.findViewById(R.id.settings_snooze_increase).performClick();
        // A 20 minute wake phase: the night screen's text and the WakeUpPeriodReceiver alarm both
        // start 1200000 ms before the wake time.
        settings.findViewById(R.id.settings_wake_phase_20).performClick();
        showTab(activity, 0);
        activity.findViewById(R.id.f_clock_start).performClick();
        idle();
        // Taken with its request code, which callOnActivityResult needs to hand the result back.
        ShadowActivity.IntentForResult nightStart = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<NightActivity> night = Robolectric.buildActivity(NightActivity.class, nightStart.intent).setup();
        idle();
        // hh:mm in UTC, the form the instruction text is compared in.
        SimpleDateFormat format = new SimpleDateFormat("hh:mm a");
        assertEquals("Alarm in a 20 min phase between " + format.format(wake.getTimeInMillis() - 1200000) + " and " + format.format(wake.getTime()),
                text(night.get().getWindow().getDecorView(), R.id.a_instructions_alarmDetail));
        assertEquals(wake.getTimeInMillis() - 1200000, alarmTo(WakeUpPeriodReceiver.class).triggerAtTime);

        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // One sample a minute until the clock is within a minute of the wake time; ring advances
        // the rest.
        for (int minute = 0; ShadowSystem.currentTimeMillis() < wake.getTimeInMillis() - 60000; minute++) {
            shadowOf(mSensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] { minute % 2 * 0.05f, 0, 9.81f }).build());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        }
        // The create listener keeps the shadow of the player made for the ring, so its data source
        // can be read.
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = shadow);
        ring(night, wake.getTimeInMillis());
        // The source is the raw birdy resource of this package, addressed by its android.resource
        // URI.
        assertEquals(DataSource.toDataSource(mApplication, Uri.parse("android.resource://" + mApplication.getPackageName() + "/" + R.raw.birdy)),
                player[0].getDataSource());
        assertFalse(shadowOf((Vibrator) mApplication.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        night.get().findViewById(R.id.action_snooze).performClick();
        idle();
        assertFalse(SleepAlarmManager.isPlaying());
        // Twelve minutes after the first ring: the manual snooze plus two increases.
        ring(night, wake.getTimeInMillis() + 12 * 60000);
        long t = SystemClock.uptimeMillis();
        night.get().findViewById(R.id.a_night_done).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Passed back with the original request code, since Robolectric does not deliver the
        // result itself.
        shadowOf(activity).callOnActivityResult(nightStart.requestCode, shadowOf(night.get()).getResultCode(), shadowOf(night.get()).getResultIntent());
        idle();
        assertFalse(SleepAlarmManager.isPlaying());
        Measurement stored = TableMeasurement.getMeasurements(activity).get(0);
        // One snooze was taken, and the stored alarm ring is the first ring's time, the wake time.
        assertEquals(1, stored.getSnoozeCount());
        assertEquals(wake.getTimeInMillis(), stored.getAlarmRing());
    }

    /**
     * Stores a 7-hour night starting at that day, hour and minute of the year's first month. Day
     * numbers past the month's end roll into later months because Calendar is lenient by default.
     * set leaves the milliseconds from getInstance.
     */
    private static void storeNight(int day, int hour, int minute) {
        Calendar start = Calendar.getInstance();
        start.set(2026, Calendar.JANUARY, day, hour, minute, 0);
        // Deep for the first two 5-minute points of each hour (i % 12 < 2), light elsewhere.
        storeNight(start, 7, i -> i % 12 < 2);
    }

    /** A night of that many hours from start, one point each 5 minutes, deep where deep holds and light elsewhere. */
    private static void storeNight(Calendar start, int hours, IntPredicate deep) {
        Measurement night = new Measurement();
        night.setDateCreated(start.getTimeInMillis());
        night.setStart(start.getTimeInMillis());
        // Only ZONE_OFFSET, the zone's raw offset without daylight saving, is stored with the
        // night.
        night.setTimezone(start.get(Calendar.ZONE_OFFSET));
        night.setSleepTime(hours * 3600000L);
        night.setRiseTime(start.getTimeInMillis() + hours * 3600000L);
        night.setStatus(Measurement.STATUS_OK);
        // The bound is inclusive, so a 7-hour night gets 85 points, from start to rise time.
        for (int i = 0; i <= hours * 12; i++) {
            // 1 marks a deep point and 0.2 a light one.
            night.addProcessedDataPoint(start.getTimeInMillis() + i * 300000L, deep.test(i) ? 1 : 0.2);
        }
        night.store(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sleepLabAveragesBedTimesAndItsDetailsEditANoteAndDelete() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        // Two nights a day apart, starting at 1:31 and 2:31 AM; their average bed time is 2:01 AM.
        storeNight(9, 1, 31);
        storeNight(10, 2, 31);
        SleepTimeActivity activity = open();
        showTab(activity, 1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        View lab = shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB);
        assertEquals("2:01 AM", text(lab, R.id.dataSummary_bedTime) + " " + text(lab, R.id.dataSummary_bedTime_ampm));
        ListView list = (ListView) lab.findViewById(R.id.f_sleeplab_list);
        // Row 1 holds the 1:31 night, which was stored first, so the newer night is listed at row
        // 0.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("1:31 AM", text(row, R.id.l_sleeplab_bed_time));
        long id = list.getAdapter().getItemId(1);
        list.performItemClick(row, 1, id);
        idle();

        View details = shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB_GRAPH);
        // 8:31 AM is bed time 1:31 plus the 7 hours storeNight adds.
        assertEquals("8:31 AM", text(details, R.id.f_sleeplabDetails_stats_riseTime));
        details.findViewById(R.id.f_sleepDetails_note).performClick();
        idle();
        // Dialogs are found by tag in the activity's support fragment manager.
        DialogFragment noteDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_note");
        ((EditText) noteDialog.getDialog().findViewById(R.id.d_editNote_note)).setText("Late coffee");
        noteDialog.getDialog().findViewById(R.id.d_editNote_done).performClick();
        idle();
        // Read back from the table, so the note was stored and not just shown.
        assertEquals("Late coffee", TableMeasurement.getMeasurement(activity, id).getNote());

        details.findViewById(R.id.f_sleepDetails_delete).performClick();
        idle();
        DialogFragment deleteDialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_delete_confirmation");
        deleteDialog.getDialog().findViewById(R.id.d_deleteConfirmation_yes).performClick();
        idle();
        // The deleted id is gone and only the other night remains.
        assertEquals(null, TableMeasurement.getMeasurement(activity, id));
        assertEquals(1, TableMeasurement.getMeasurements(activity).size());
        shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB);

        // Destroyed and reopened, so the list is built fresh from the table.
        mController.pause().stop().destroy();
        activity = open();
        showTab(activity, 1);
        list = (ListView) shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB).findViewById(R.id.f_sleeplab_list);
        assertEquals(1, list.getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        idle();
        shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB_GRAPH).findViewById(R.id.f_sleepDetails_delete).performClick();
        idle();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_delete_confirmation")).getDialog()
                .findViewById(R.id.d_deleteConfirmation_yes).performClick();
        idle();
        lab = shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB);
        assertEquals(0, ((ListView) lab.findViewById(R.id.f_sleeplab_list)).getCount());
        // With no nights left, the average bed time shows a placeholder instead of a time.
        assertEquals("...", text(lab, R.id.dataSummary_bedTime));
    }

    @Test
    public void sleepLabShowsANightAtTheTimeOfTheZoneItWasRecordedIn() {
        // Stored while the default zone is Berlin, then shown with New York as the default.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        storeNight(9, 1, 31);
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        SleepTimeActivity activity = open();
        showTab(activity, 1);
        View lab = shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB);
        ListView list = (ListView) lab.findViewById(R.id.f_sleeplab_list);
        // Both the row and the summary show 1:31 AM, the clock time where the night was recorded,
        // taken from the stored offset.
        assertEquals("1:31 AM", text(list.getAdapter().getView(0, null, list), R.id.l_sleeplab_bed_time));
        assertEquals("1:31 AM", text(lab, R.id.dataSummary_bedTime) + " " + text(lab, R.id.dataSummary_bedTime_ampm));
    }

    @Test
    public void sleepLabDetailsDrawARestlessNight() throws Exception {
        // Ten hours starting now, with deep and light alternating every 5 minutes.
        storeNight(Calendar.getInstance(), 10, i -> i % 2 == 0);
        SleepTimeActivity activity = open();
        showTab(activity, 1);
        ListView list = (ListView) shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB).findViewById(R.id.f_sleeplab_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
        idle();
        View graph = shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB_GRAPH).findViewById(R.id.f_sleeplabDetails_graph);
        // Drawn at the laid-out size into a bitmap; the test passes if drawing completes without
        // throwing.
        graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void sleepLabListsTheNightsOfAFirstVersionDatabase() throws Exception {
        // A version-1 database, with the old table and one row, is written under the app's
        // database name before the app opens it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(mApplication.getDatabasePath("TellalioSleepTimeDatabase"), null);
        old.execSQL("create table TellalioSleepTimeMeasurements(_id integer primary key autoincrement, timestamp integer, timezone integer, created integer, privacy integer, user_id integer, note text, start integer, quality integer, sleep_report text, raw_path text, sleep_time integer);");
        // created and start 1000 ms after the epoch and a sleep time of 7 hours; the other columns
        // stay null.
        old.execSQL("insert into TellalioSleepTimeMeasurements(created, start, sleep_time) values (?, ?, ?)", new Object[] { 1000L, 1000L, 7 * 3600000L });
        // User version 1 is what the app sees when it next opens this file.
        old.setVersion(1);
        old.close();
        // Storing a night opens the database through the app; after that, both rows are listed.
        storeNight(9, 1, 31);
        ArrayList<Measurement> nights = TableMeasurement.getMeasurements(mApplication);
        assertEquals(2, nights.size());
        // Index 1 is the old row, whose start is far older than the new night's, and its sleep
        // time survives.
        assertEquals(7 * 3600000L, nights.get(1).getSleepTime());
    }

    @Test
    public void sleepLabDetailsShareUploadsTheNightAndOpensTheChooserWithItsLink() throws Exception {
        // A local BackendServer answers the app's requests during the test and is stopped in
        // finally.
        BackendServer server = BackendServer.start(0).listenOnHosts();
        try {
            storeNight(9, 1, 31);
            SleepTimeActivity activity = open();
            showTab(activity, 1);
            ListView list = (ListView) shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB).findViewById(R.id.f_sleeplab_list);
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
            idle();
            // Cleared so that the only activity looked for is the one the share click starts.
            shadowOf(activity).clearNextStartedActivities();
            shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB_GRAPH).findViewById(R.id.f_sleepDetails_share).performClick();
            Intent share = null;
            // The upload runs off the main thread, so the queue is polled every 100 ms for up to
            // 20 s, idling the looper each time.
            for (long deadline = System.currentTimeMillis() + 20000; share == null && System.currentTimeMillis() < deadline; Thread.sleep(100)) {
                idle();
                share = shadowOf(activity).getNextStartedActivity();
            }
            assertNotNull("no share chooser", share);
            assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
            // The general message is a JSON object whose text ends with the URL-encoded attachment
            // path of the uploaded night.
            JSONObject messages = new JSONObject(share.getStringExtra(ShareActivity.EXTRA_MESSAGE_GENERAL));
            assertTrue(messages.getString("text"), messages.getString("text").endsWith("%2Fv1%2Fattachment%2F1"));
            // The attachment is fetched back; its first two bytes, FF D8, are the JPEG
            // start-of-image marker.
            try (InputStream stored = new URL("https://api.example/v1/attachment/1").openStream()) {
                assertEquals(0xFF, stored.read());
                assertEquals(0xD8, stored.read());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void settingsAdvancedSectionRingtoneAndStatisticsSummary() throws Exception {
        storeNight(11, 1, 31);
        storeNight(12, 2, 31);
        SleepTimeActivity activity = open();
        showTab(activity, 2);
        View settings = shown(FragmentCallback.Fragments.FRAGMENT_SETTINGS);
        // Five taps on the version row reveal the advanced section.
        for (int tap = 0; tap < 5; tap++) {
            settings.findViewById(R.id.settings_version).performClick();
        }
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settings_advanced).getVisibility());
        // Turning statistics on lets the lab's summary button open the statistics page below.
        settings.findViewById(R.id.settings_statistics_switch).performClick();
        // Choosing the 10 minute phase leaves 30 unchecked.
        settings.findViewById(R.id.settings_wake_phase_10).performClick();
        assertTrue(((Checkable) settings.findViewById(R.id.settings_wake_phase_10)).isChecked());
        assertFalse(((Checkable) settings.findViewById(R.id.settings_wake_phase_30)).isChecked());
        // Raising the snooze switches the type from automatic to manual.
        settings.findViewById(R.id.settings_snooze_increase).performClick();
        assertTrue(((Checkable) settings.findViewById(R.id.settings_snooze_manual)).isChecked());
        assertFalse(((Checkable) settings.findViewById(R.id.settings_snooze_auto)).isChecked());

        settings.findViewById(R.id.settings_music_section).performClick();
        idle();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(picker).clickOnItem(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Picker item 1 is labelled Birdy.
        assertEquals("Birdy", text(settings, R.id.settings_musicSelected));

        showTab(activity, 1);
        // Read after leaving the settings tab; -1 is the fallback if a key is missing.
        assertEquals(10, PrefManager.getInt("pref_alarm_phase", -1));
        // Snooze type 2 with a duration of 11 minutes after one increase.
        assertEquals("manual snooze of 11 min", "2 11", PrefManager.getInt("pref_alarm_snooze_type", -1) + " " + PrefManager.getInt("pref_alarm_snooze_duration", -1));
        shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB).findViewById(R.id.f_sleeplab_summary).performClick();
        idle();
        // A single int argument resolves to the page-count overload, so this draws page 0 of the
        // open summary without replacing any nights.
        assertEquals("bars on the page of the two stored nights, the oldest a Sunday", "50 150", summaryBars(1));
    }

    /**
     * The x of each bar the week summary of the given nights (days of January 2026 at 10 PM, so 355 is Monday 21
     * December) draws on pages 0 and 1, 700 px wide: 100 px a day, the first column's bar at 50.
     */
    private String summaryBars(int... days) throws Exception {
        // The open activity is closed first; a fresh one is opened once the nights are replaced.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        // Every stored night is removed, so only the given days are summarized.
        for (Measurement stored : TableMeasurement.getMeasurements(mApplication)) {
            TableMeasurement.delete(stored, mApplication);
        }
        for (int day : days) {
            // Each given day at 10 PM, through storeNight's lenient day numbering.
            storeNight(day, 22, 0);
        }
        showTab(open(), 1);
        shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB).findViewById(R.id.f_sleeplab_summary).performClick();
        idle();
        // Draws pages 0 and 1. Callers need at least two days, since a single int argument
        // resolves to summaryBars(int pages) instead.
        return summaryBars(2);
    }

    /** The x of each bar the shown summary draws on its first pages, 700 px wide, pages apart by " |". */
    private String summaryBars(int pages) {
        // The renderer draws any page on request, whether it is scrolled to or not.
        GraphView graph = (GraphView) shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB_STATISTICS).findViewById(R.id.f_sleeplabSummary_graph);
        int blue = graph.getResources().getColor(R.color.ics_blue);
        StringBuilder bars = new StringBuilder();
        for (int page = 0; page < pages; page++) {
            bars.append(page == 0 ? "" : " |");
            // A Canvas subclass whose drawLine records the start x of each blue line drawn upward
            // (stopY < startY) as a bar; all other drawing is ignored.
            graph.getRenderer().onDraw(new Canvas() {
                @Override
                public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                    // The cast truncates, so a bar at 50.7 is reported as 50.
                    bars.append(paint.getColor() == blue && stopY < startY ? " " + (int) startX : "");
                }
            }, page, 700, 400);
        }
        // Trimmed, so an empty last page leaves just its ' |' separator, as in '50 150 450 |'.
        return bars.toString().trim();
    }

    @Test
    public void summaryDrawsEachNightInsideItsPageAcrossGapsTheNewYearAndAMidWeekStart() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Statistics on, so the lab's summary button opens the statistics fragment.
        PrefManager.putBoolean("pref_misc_showstats", true);
        // Days 355, 356 and 359 fall in columns 0, 1 and 4 of page 0, and 50 + 100 × column gives
        // 50, 150 and 450; page 1 is empty.
        assertEquals("Mon, Tue and Fri with Wed and Thu empty", "50 150 450 |", summaryBars(355, 356, 359));
        assertEquals("Wed 30 Dec to Fri 1 Jan after Mon and Tue empty", "250 350 450 |", summaryBars(364, 365, 366));
        // Nine consecutive days fill columns 2 to 6 of page 0 and columns 0 to 3 of page 1.
        assertEquals("Wed 23 to Thu 31 Dec", "250 350 450 550 650 | 50 150 250 350", summaryBars(357, 358, 359, 360, 361, 362, 363, 364, 365));
        // Days 362, 363 and 367 to 369 fall in columns 0, 1, 5 and 6 of page 0, then column 0 of
        // page 1.
        assertEquals("Mon 28, Tue 29 Dec, Sat 2, Sun 3 Jan with Wed to Fri empty, then Mon 4 Jan", "50 150 550 650 | 50", summaryBars(362, 363, 367, 368, 369));
        // drawText is recorded for page 0 of the last summary opened, the one for days 362 to 369.
        StringBuilder letters = new StringBuilder();
        ((GraphView) shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB_STATISTICS).findViewById(R.id.f_sleeplabSummary_graph)).getRenderer().onDraw(new Canvas() {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                letters.append(text);
            }
        }, 0, 700, 400);
        // Seven letters: every weekday column of page 0 is labelled, empty ones included.
        assertEquals("the first page's weekday letters, 30 Dec to 1 Jan in their own days", "MTWTFSS", letters.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void summaryFlungThreePagesOnShowsThatPage() throws Exception {
        PrefManager.putBoolean("pref_misc_showstats", true);
        // One early night and two late ones; the page compared below is index 3.
        storeNight(2, 22, 0);
        storeNight(23, 22, 0);
        storeNight(24, 22, 0);
        showTab(open(), 1);
        shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB).findViewById(R.id.f_sleeplab_summary).performClick();
        idle();
        GraphView graph = (GraphView) shown(FragmentCallback.Fragments.FRAGMENT_SLEEP_LAB_STATISTICS).findViewById(R.id.f_sleeplabSummary_graph);
        // The scroll view's size is the size of one page.
        int width = graph.getScroll().getWidth(), height = graph.getScroll().getHeight();
        // Scrolled three page widths right, where a fling of three pages ends.
        graph.getScroll().scrollTo(3 * width, 0);
        Bitmap[] shownPage = new Bitmap[1];
        // A Canvas subclass keeps the bitmap the graph draws at left 3 × width, the page placed at
        // that scroll.
        graph.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                shownPage[0] = left == 3 * width ? bitmap : shownPage[0];
            }
        });
        // The same page rendered directly into an ARGB_4444 bitmap. sameAs requires matching size,
        // config and pixels, and native graphics mode makes those pixels real.
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        graph.getRenderer().onDraw(new Canvas(page), 3, width, height);
        assertTrue("the page with the nights of 23 and 24 January", page.sameAs(shownPage[0]));
    }

    @Test
    public void alarmSoundStartsSilentWithVibrationAndStops() {
        AudioManager audio = (AudioManager) mApplication.getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is the user's setting that the ring must put back.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        SleepAlarmManager.play(mApplication);
        idle();
        assertTrue(SleepAlarmManager.isPlaying());
        // The ring starts with the music volume at 0 and the vibrator on.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf((Vibrator) mApplication.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        // Ten seconds of ringing pass before the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        SleepAlarmManager.stop(mApplication);
        assertFalse(SleepAlarmManager.isPlaying());
        // The stop puts back the 7 found when play began.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A minute later the volume is still 7, so nothing left over from the ring changes it
        // after the stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals("the volume stays put after a stop", 7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        SleepAlarmManager.stop(mApplication);
        assertEquals("a stop with no ring since leaves the volume the user set", 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        SleepAlarmManager.play(mApplication);
        idle();
        SleepAlarmManager.stop(mApplication);
        assertEquals("the next ring's stop puts back the volume it found", 4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
