/*
 * Drives the step counter under Robolectric through one long test. A shadow step detector and an
 * app widget are set up, and the widget update service is run. A boot broadcast queues a
 * StepCounterService start marked as after boot; that service counts a reading, schedules a
 * wake-up alarm, and on destroy must leave neither the alarm nor its wake lock. After the
 * application's onCreate runs again, a second service counts ten steps, which must appear in the
 * widget and in the server's ping summary. nextStepCounterStart drains queued service starts and
 * pingedSteps reads the server with mSync's session; tearDown resets StandInBackend.pointApiAt and
 * stops mSync.
 */
package com.tellalio.android.argus.tracking.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.tellalio.android.argus.ArgusApplication;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.app_widgets.StepCounterAndActivityTrackerAppWidgetProvider;
import com.tellalio.android.argus.app_widgets.StepCounterAndActivityTrackerAppWidgetUpdateService;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/**
 * The step counter starts after boot and at the app's start; steps from the step detector are
 * counted, shown in the widget and pinged to the server; stopping the service cancels its alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class StepCountingTest {

    /**
     * Holds the signed-in session whose access token pingedSteps sends.
     */
    private SyncTestSupport mSync;

    @After
    public void tearDown() {
        // Passing null undoes the pointApiAt call made during the test.
        StandInBackend.pointApiAt(null);
        mSync.stop();
    }

    @Test
    public void stepsAreCountedShownInTheWidgetAndPinged() throws Exception {
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Created before any service runs, so pingedSteps has a session to use.
        mSync = new SyncTestSupport(app);
        // isStepCounterSupported asks for a step detector (TYPE_STEP_DETECTOR); a TYPE_STEP_COUNTER
        // sensor alone is not enough.
        Sensor detector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        // The detector is added to the shadow sensor manager, so listeners the service registers
        // for it receive the events sent by step().
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(detector);
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // createWidget returns the id used later to read the widget's views.
        int widgetId = shadowOf(widgets).createWidget(StepCounterAndActivityTrackerAppWidgetProvider.class,
                R.layout.app_widget_step_counter_and_activity_tracker);
        // The next queued start is taken as the widget update service's; running it sets up the
        // widget before steps are counted.
        Robolectric.buildService(StepCounterAndActivityTrackerAppWidgetUpdateService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast is handled on the main looper, so it must be idled before its service
        // start is queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent afterBoot = nextStepCounterStart(app);
        assertTrue(afterBoot.getBooleanExtra(StepCounterService.EXTRA_IS_LAUNCHED_AFTER_BOOT, false));
        // get() keeps this instance so it can be destroyed later.
        StepCounterService first = Robolectric.buildService(StepCounterService.class, afterBoot).create().startCommand(0, 1).get();
        // The first reading opens the day at 0 steps.
        step(sensors, detector, 1);
        // Moves the main looper's clock 3 s ahead so delayed handling of the reading runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Waits on an empty task sent to SEQUENCED_EXECUTOR, so work queued there before it has
        // had its turn before alarms are checked.
        StepCounterService.SEQUENCED_EXECUTOR.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Handling the reading left at least one alarm scheduled.
        assertFalse(alarms.getScheduledAlarms().isEmpty());
        // the alarm wakes the device for a reading, and the service stops before one comes
        app.sendBroadcast(new Intent("com.tellalio.android.sleeptime:StepCounterAlarmBroadcastAction"));
        shadowOf(Looper.getMainLooper()).idle();
        // The wake-up broadcast takes a wake lock, and no reading arrives to end it.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        first.onDestroy();
        // Destroying the service must cancel its alarm and release the wake lock it still holds.
        assertTrue("the wake-up alarm outlives the service", alarms.getScheduledAlarms().isEmpty());
        assertFalse("the alarm's wake lock outlives the service", ShadowPowerManager.getLatestWakeLock().isHeld());
        // Drains one more StepCounterService start, so the start queued by onCreate below is the
        // one taken next.
        nextStepCounterStart(app);

        // Set before the application's onCreate runs again below; tearDown resets it.
        StandInBackend.pointApiAt(API.getInstance().getServerUri());
        ((ArgusApplication) app).onCreate();
        // The start queued by onCreate is run as a new service instance.
        Robolectric.buildService(StepCounterService.class, nextStepCounterStart(app)).create().startCommand(0, 1);
        step(sensors, detector, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        TextView steps = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.text_view_steps_count);
        // Eleven detector events were sent in all; the first opened the day at 0, so the ten later
        // ones show 10.
        assertEquals("10", steps.getText().toString());
        // The ping summary is polled until the server reports the same ten steps.
        SyncTestSupport.await("the steps ping", () -> pingedSteps() == 10);
    }

    private static Intent nextStepCounterStart(Application app) {
        // Services of other classes started meanwhile are skipped.
        Intent start = shadowOf(app).getNextStartedService();
        while (!StepCounterService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        return start;
    }

    private static void step(ShadowSensorManager sensors, Sensor detector, int count) {
        for (int i = 0; i < count; i++) {
            // One event per step, each with value 1, high accuracy and the current nanoTime as
            // timestamp.
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(detector).setValues(new float[]{1})
                    .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(System.nanoTime()).build());
        }
    }

    private int pingedSteps() {
        try {
            // Asks the server's v2/ping with the session's bearer token and reads the JSON body.
            HttpURLConnection connection = (HttpURLConnection) new URL(API.getInstance().getServerUri() + "v2/ping").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + mSync.session.getAccessToken());
            JsonNode summary = ObjectMapperProvider.getSharedJsonInstance().readTree(connection.getInputStream());
            // path("steps").asInt() gives 0 when the field is missing, so the wait above keeps
            // polling instead of failing.
            return summary.path("steps").asInt();
        } catch (Exception e) {
            // Wrapped because the polling lambda cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }
}
