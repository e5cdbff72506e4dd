/*
 * Drives the step counter widget through Robolectric as the system would. A widget is created
 * through the shadow AppWidgetManager, and the service starts recorded while placing it are
 * drained. Then an APPWIDGET_UPDATE broadcast is sent, and the update service it starts is run by
 * hand, because Robolectric only records service starts. The drawn view is read back for the step
 * count and title, and each button is clicked to see which deep link it opens. Finally a
 * tracker-state broadcast carrying a serialized check-in switches the widget to the buttons of a
 * running recording.
 */
package com.tellalio.android.argus.app_widgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/**
 * A placed widget: APPWIDGET_UPDATE starts the update service, which draws the day's steps with the
 * add button, and a running recording with its finish and pause buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class StepCounterWidgetTest {

    @Test
    public void updateDrawsTheStepsAndTheButtonsOpenTheirLinks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The step counter counts as supported with a step detector sensor (TYPE_STEP_DETECTOR).
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // createWidget binds a new widget id for the provider with this layout; every later call
        // uses the id to reach that widget.
        int id = shadowOf(manager).createWidget(StepCounterAndActivityTrackerAppWidgetProvider.class,
                R.layout.app_widget_step_counter_and_activity_tracker);
        // Each call removes one recorded service start, so the empty loop discards them all, and
        // the next start taken is the one caused by the broadcast.
        while (shadowOf(app).getNextStartedService() != null) {
            // Placing the widget updated it once; the update below comes as the system sends it.
        }
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, StepCounterAndActivityTrackerAppWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The broadcast is delivered only when the main looper runs; after that the service start
        // is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = shadowOf(app).getNextStartedService();
        // Creates the service and gives it one start with start id 1, which is where the widget
        // gets drawn.
        Robolectric.buildService(StepCounterAndActivityTrackerAppWidgetUpdateService.class, update).create().startCommand(0, 1);
        // Idles again so work the service posted to the main thread is done before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        View widget = shadowOf(manager).getViewFor(id);
        // With no steps counted, the widget shows zero.
        assertEquals("0", ((TextView) widget.findViewById(R.id.text_view_steps_count)).getText().toString());
        assertEquals(app.getString(R.string.app_widget_step_counter_title),
                ((TextView) widget.findViewById(R.id.text_view_step_counter_title)).getText().toString());
        // The add button opens the check-in adding deep link through ParseDeepLinkActivity.
        assertEquals(Uri.parse(DeepLinkUtils.SCHEME + "://checkins/add"), clickedLink(app, widget, R.id.image_button_add_activity));

        // The recording's check-in travels in the broadcast as bytes encoded with the app's shared
        // Smile mapper.
        CheckIn run = new CheckIn("activity", "run");
        // The last argument is the permission that receivers must hold, which here is the action
        // string itself.
        app.sendBroadcast(new Intent("com.tellalio.android.sleeptime.intents.ACTIVITY_TRACKER_STATE_CHANGED")
                .putExtra("com.tellalio.android.sleeptime.intents:ACTIVITY_TRACKER_STATE", "LAUNCHED")
                .putExtra("com.tellalio.android.sleeptime.intents:ACTIVITY_TRACKER_CHECK_IN",
                        ObjectMapperProvider.getSharedSmileInstance().writeValueAsBytes(run)),
                "com.tellalio.android.sleeptime.intents.ACTIVITY_TRACKER_STATE_CHANGED");
        // Idles one simulated second rather than only the queued work, so tasks posted with a
        // delay also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The view is fetched again so the redrawn widget is read, not the one from before the
        // broadcast.
        widget = shadowOf(manager).getViewFor(id);
        // While a recording runs, the finish and pause buttons link to the recorder's stop and
        // pause deep links.
        assertEquals(DeepLinkUtils.URI_RECORDER_STOP, clickedLink(app, widget, R.id.image_button_finish));
        assertEquals(DeepLinkUtils.URI_RECORDER_PAUSE, clickedLink(app, widget, R.id.image_button_pause_resume_activity_tracker));
    }

    /**
     * Clicks a button in the drawn widget and returns the data of the activity it starts, after
     * asserting that the start goes to ParseDeepLinkActivity.
     */
    private static Uri clickedLink(Application app, View widget, int buttonId) {
        widget.findViewById(buttonId).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ParseDeepLinkActivity.class.getName(), started.getComponent().getClassName());
        return started.getData();
    }
}
