/*
 * Runs a walk from end to end under Robolectric. A deep link to add a walking check-in opens the
 * motion processor activity, which reaches the motion monitor service that the test creates and
 * binds by hand. Five GPS fixes are fed through the shadow location manager, the map page's pause
 * and end buttons lead to the completion screen, and its result is handed back to the activity.
 * Robolectric does not run started services itself, so a helper passes each queued start intent to
 * the recorder or the sync service, and the polling waits repeat that until the expected recorder
 * state or server check-in appears.
 */
package com.tellalio.android.argus.check_ins.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.details.CompletionActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.sensor.IMotionMonitorService;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * A walk recorded from the add-check-in link: the recorder follows GPS fixes fed to the
 * location manager, and ending it through the completion screen saves it as a check-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MotionProcessorActivityTest {

    private Application mApplication;
    /**
     * Gives the test the sync service and the check-ins its server holds; stopped in tear-down.
     */
    private SyncTestSupport mSupport;
    /**
     * The recorder is created outside any activity so the test can call its lifecycle methods, and
     * the binder proxy lets it poll the state the service reports.
     */
    private MotionMonitorService mRecorder;
    private IMotionMonitorService mRecorderBinder;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        mSupport = new SyncTestSupport(mApplication);
        mRecorder = Robolectric.buildService(MotionMonitorService.class).create().get();
        mRecorderBinder = IMotionMonitorService.Stub.asInterface(mRecorder.onBind(new Intent(mApplication, MotionMonitorService.class)));
        // Any bind to the recorder's component returns the recorder's own binder, so the
        // activity's bind reaches the same instance the test drives.
        shadowOf(mApplication).setComponentNameAndServiceForBindService(new ComponentName(mApplication, MotionMonitorService.class),
                mRecorder.onBind(new Intent(mApplication, MotionMonitorService.class)));
        // Grants fine location and enables the GPS provider so the location requests made during
        // the walk are allowed.
        shadowOf(mApplication).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        // The recorder was built without a controller, so it is destroyed here by hand before the
        // sync helper stops.
        mRecorder.onDestroy();
        mSupport.stop();
    }

    /** Hands the services' start intents to the recorder and the sync service, as the system would. */
    private void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        // Drains the started-service queue one intent at a time, routing each by class name;
        // idling after each start runs its posted work, which may queue further starts that this
        // same loop then picks up.
        for (Intent intent; (intent = shadowOf(mApplication).getNextStartedService()) != null; ) {
            if (MotionMonitorService.class.getName().equals(intent.getComponent().getClassName())) {
                mRecorder.onStartCommand(intent, 0, 1);
            } else if (CheckInsSyncService.class.getName().equals(intent.getComponent().getClassName())) {
                mSupport.service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitRecorder(MotionMonitorService.State state) throws Exception {
        SyncTestSupport.await(state.name(), () -> {
            runStartedServices();
            try {
                // The service reports its state as an int that is compared with the enum's
                // ordinal, so both sides must keep the same order.
                return mRecorderBinder.getState() == state.ordinal();
            } catch (Exception e) {
                // Any binder failure ends the wait with an unchecked exception that wraps it.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void walkFedWithGpsFixesEndsAsACheckIn() throws Exception {
        // The add link is built from the walking definition, and the test expects the launcher to
        // report success and open the motion processor.
        assertTrue(ParseDeepLinkActivity.launchDeepLinkActivity(mApplication, DeepLinkUtils.newCheckInAddUri(
                ActivityDefinitionsProvider.getInstance().getActivityForType("activity", "walking"))));
        Intent open = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(MotionProcessorActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<MotionProcessorActivity> controller = Robolectric.buildActivity(MotionProcessorActivity.class, open).setup();
        // Waits for LAUNCHED before recreating, so the recreation happens while a recording is
        // already running.
        awaitRecorder(MotionMonitorService.State.LAUNCHED);
        // Recreation puts the activity through a configuration change; later steps use the new
        // instance from controller.get().
        controller.recreate();
        MotionProcessorActivity activity = controller.get();
        // A second, separate instance built with no extras must not finish itself on create.
        assertFalse("reopened without extras", Robolectric.buildActivity(MotionProcessorActivity.class).create().get().isFinishing());

        LocationManager locationManager = (LocationManager) mApplication.getSystemService(Context.LOCATION_SERVICE);
        // Five fixes, each 0.001 degrees of latitude north of the last along longitude 13, with
        // the clock advanced 10 seconds before each; four gaps of about 111.2 metres give the
        // 444.8 metres checked at the end.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(52.0 + i * 0.001);
            fix.setLongitude(13.0);
            fix.setAccuracy(5);
            fix.setTime(System.currentTimeMillis());
            // The elapsed-realtime stamp comes from the clock that idleFor advanced, so each fix
            // carries the current test time.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locationManager).simulateLocation(fix);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // The map page is looked up among the activity's fragments, and the recorder must reach
        // PAUSED before the end action is shown.
        View page = mapPage(activity).getView();
        page.findViewById(R.id.fragment_map_gps_pause_button).performClick();
        awaitRecorder(MotionMonitorService.State.PAUSED);
        assertEquals(View.VISIBLE, page.findViewById(R.id.action_end).getVisibility());
        page.findViewById(R.id.action_end).performClick();

        // Ending starts the completion screen from the walk activity, so its result belongs to
        // that activity.
        Intent complete = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompletionActivity.class.getName(), complete.getComponent().getClassName());
        CompletionActivity completion = Robolectric.buildActivity(CompletionActivity.class, complete).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) completion.findViewById(R.id.completion_fragment_note)).setText("Along the river");
        completion.findViewById(R.id.toolbar_accept_button).performClick();
        // Robolectric does not pass results between activities, so the completion screen's result
        // intent is delivered to the walk activity by hand, and the activity then finishes.
        shadowOf(activity).receiveResult(complete, Activity.RESULT_OK, shadowOf(completion).getResultIntent());
        assertTrue(activity.isFinishing());

        // The saved walk reaches the server only after the sync service runs, so each poll drains
        // the started services first.
        SyncTestSupport.await("the walk on the server", () -> {
            runStartedServices();
            return !mSupport.serverCheckIns("activity").isEmpty();
        });
        ICheckIn walk = mSupport.serverCheckIns("activity").get(0);
        assertEquals("walking", walk.getSubtype());
        assertEquals("Along the river", walk.getPropertyAsString("note"));
        // The distance must lie within 2 metres of 444.8, the four steps of about 111.2 metres,
        // and the path keeps one point for each fix.
        assertEquals(444.8, walk.getPropertyAsDouble("distance"), 2.0);
        assertEquals(5, walk.getPropertyAsList("path").size());
    }

    /**
     * Throws instead of returning null, so a missing map page fails with a clear message.
     */
    private static Fragment mapPage(MotionProcessorActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MapGpsFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no map page");
    }
}
