/*
 * Runs the main app's sleep session under Robolectric, with the real CheckInsSyncService and
 * SleepTimeService built in setUp and bound so that activity binds reach their binders.
 * Robolectric only records started-service intents. Tests therefore collect them with next and
 * hand them to the service with deliver, then poll the AIDL binder with waitFor until the
 * service's background work reaches the expected state. UI is driven by clicks and raw touch
 * events on a main looper that is advanced by hand. tearDown destroys both services and clears the
 * session and profile statics that setUp filled.
 */
package com.tellalio.android.sleeptime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.SnoozeType;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sql.CheckInsDatabase;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.main_menu.MainActivity;
import com.tellalio.android.argus.rate.RateUsController;
import com.tellalio.android.argus.settings.SettingsFragment;
import com.tellalio.android.argus.settings.SettingsHelper;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.sleeptime.info.SleepTimeInfoActivity;
import com.tellalio.android.sleeptime.service.ISleepTimeService;
import com.tellalio.android.sleeptime.service.MutableSleepTimeParameters;
import com.tellalio.android.sleeptime.service.SleepTimeParameters;
import com.tellalio.android.sleeptime.service.SleepTimeService;
import com.tellalio.android.sleeptime.settings.SleepTimeSettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Sleep tracking from the main screen: the clock tab's start button starts a session shown by the night
 * screen, the night screen's snooze and stop reach the service and stop leaves the sleep check-in in
 * the local database, and the info and settings screens open, a changed setting reaching the next
 * session. Three nights stopped on the night screen make the rate-us dialog due.
 */
@RunWith(RobolectricTestRunner.class)
public class SleepJobsTest {

    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    private Application mApplication;
    /**
     * Created and bound once per test; check-in inserts started by the session are delivered to it
     * by hand.
     */
    private CheckInsSyncService mCheckInsSyncService;
    private SleepTimeService mSleepTimeService;
    /**
     * The service's AIDL interface; getState returns an int, so it is compared with State
     * ordinals.
     */
    private ISleepTimeService mBinder;
    /**
     * Kept so a test can pause and resume the main screen around another activity.
     */
    private ActivityController<MainActivity> mMain;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        // Every data source reports 60 s of audio and prepares with no delay, so the alarm's
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Registers an accelerometer so code asking the sensor manager for one gets it.
        shadowOf((SensorManager) mApplication.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Sticky, so a receiver registered later still reads a full battery (level 100 of scale
        // 100).
        mApplication.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        mCheckInsSyncService = Robolectric.buildService(CheckInsSyncService.class).create().get();
        bindToRealService(mCheckInsSyncService);
        mSleepTimeService = Robolectric.buildService(SleepTimeService.class).create().get();
        // Bound before any activity exists, so the first bindService from a screen reaches this
        // instance.
        mBinder = ISleepTimeService.Stub.asInterface(bindToRealService(mSleepTimeService));
        Session session = mBackend.signUp("ada@example.com", "secret");
        SessionController.setDefaultSession(session);
        UserProfileManager.setLoggedUserProfile(API.getInstance().callRequest(new UserProfileRequest(session)));
    }

    @After
    public void tearDown() {
        // Called by hand so each service's onDestroy runs before the next test builds new ones.
        mSleepTimeService.onDestroy();
        mCheckInsSyncService.onDestroy();
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
    }

    /**
     * Calls onBind directly and registers the returned binder with the shadow application, so a
     * bindService for this component connects to this very instance; the binder is also returned
     * for direct use.
     */
    private IBinder bindToRealService(Service service) {
        Intent intent = new Intent(mApplication, service.getClass());
        IBinder binder = service.onBind(intent);
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        return binder;
    }

    /**
     * Polls condition until it is true, failing after 10 s of wall time. Each round sleeps 20 ms
     * so background threads can progress, then runs what they posted to the main looper. A
     * condition that throws ends the wait with that exception.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private MainActivity launchMain() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        final ViewPager pager = (ViewPager) mMain.get().findViewById(com.tellalio.android.argus.R.id.activity_main_view_pager);
        // The pager's adapter is set after setup returns, so waiting here keeps clockTab from
        // meeting a null adapter.
        waitFor("the main pager", () -> pager.getAdapter() != null);
        return mMain.get();
    }

    private static FragmentClock clockTab(MainActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(com.tellalio.android.argus.R.id.activity_main_view_pager);
        // Position 0 of the main pager is the clock tab, and getItem is expected to return the
        // fragment already shown there.
        return (FragmentClock) ((BasicFragmentsViewPagerAdapter) pager.getAdapter()).getItem(0);
    }

    /**
     * Pops started intents, from the application's service queue when service is true or else from
     * the activity's activity queue, and discards each that targets another class. Returns the
     * first match, or null once the queue is empty. Skipped intents are gone for later calls.
     */
    private Intent next(Activity activity, boolean service, Class<?> component) {
        Intent intent;
        while ((intent = service ? shadowOf(mApplication).getNextStartedService() : shadowOf(activity).getNextStartedActivity()) != null) {
            if (component.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** Clicks the clock tab's start button; returns the start command sent to SleepTimeService. */
    private Intent clickStart(MainActivity activity) {
        // Emptied first so an earlier start left in the queue cannot be taken for this click's.
        drainStartedServices();
        clockTab(activity).getView().findViewById(R.id.action_alarmclock_start).performClick();
        Intent start = next(activity, true, SleepTimeService.class);
        assertNotNull("no SleepTimeService start", start);
        return start;
    }

    private void drainStartedServices() {
        shadowOf(mApplication).clearStartedServices();
    }

    /**
     * Robolectric never runs onStartCommand for a started intent, so commands reach the service
     * here with flags 0 and the caller's start id.
     */
    private void deliver(Intent command, int startId) {
        mSleepTimeService.onStartCommand(command, 0, startId);
    }

    /** Holds the night screen's done button until the screen closes; returns the stop command it sent. */
    private Intent stopOnNightScreen(NightActivity night) {
        // No ACTION_UP is sent: the button stays held through the 3 s of looper time advanced
        // next, which must be enough for the screen to finish.
        drainStartedServices();
        long t = SystemClock.uptimeMillis();
        night.findViewById(R.id.a_night_done).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(night.isFinishing());
        Intent stop = next(night, true, SleepTimeService.class);
        assertNotNull("stop did not reach the service", stop);
        return stop;
    }

    @Test
    public void clockStartButtonStartsTheSessionShownByTheNightScreen() throws Exception {
        MainActivity main = launchMain();
        // Holding the alarm time pulses the set button; once let go, the set wake-up time is unchanged.
        com.tellalio.android.argus.view.Clock clock = clockTab(main).getView().findViewById(R.id.f_clock_clock);
        // Copied before the long press so the press can be checked for not moving the alarm.
        int[] set = clock.getWakeUpTime();
        View alarmTime = clockTab(main).getView().findViewById(R.id.text_view_clock_alarmTime);
        long t = SystemClock.uptimeMillis();
        alarmTime.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The up event is stamped 500 ms after the down, matching the time advanced in between.
        alarmTime.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertArrayEquals(set, clock.getWakeUpTime());
        Intent start = clickStart(main);
        assertEquals(SleepTimeService.ACTION_START_SLEEP_TIME, start.getStringExtra("ActionType"));
        SleepTimeParameters parameters = start.getParcelableExtra("SleepTimeParameters");
        assertTrue(parameters.getWakeUpTime() > System.currentTimeMillis());
        assertEquals("sleepreport", parameters.getCheckIn().getType());
        // The same start click also opens the night screen, taken from the main activity's queue.
        Intent night = next(main, false, NightActivity.class);
        assertNotNull("NightActivity not started", night);

        // Delivered by hand with start id 1. The night screen is built only after the service
        // reports LAUNCHED, so it binds to a running session.
        deliver(start, 1);
        waitFor("the session to launch", () -> mBinder.getState() == SleepTimeService.State.LAUNCHED.ordinal());
        NightActivity nightActivity = Robolectric.buildActivity(NightActivity.class, night).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(parameters.getWakeUpTime(), mBinder.getEffectiveWakeUpTime());
        // Drawing the clock face into a 100 × 100 bitmap runs its onDraw before the time text is
        // read.
        nightActivity.findViewById(R.id.a_night_clock).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        String shown = ((TextView) nightActivity.findViewById(R.id.a_night_time)).getText().toString();
        // Two digits, then either ':' with two digits and ' H', or ' S'.
        assertTrue(shown, shown.matches("\\d\\d(:\\d\\d H| S)"));
    }

    @Test
    public void nightScreenSnoozeAndStopReachTheServiceAndStopStoresTheCheckIn() throws Exception {
        // A session built by hand with a sleepreport check-in and a wake-up time one minute ahead.
        MutableSleepTimeParameters parameters = new MutableSleepTimeParameters(new SleepTimeParameters(new CheckIn("sleepreport"),
                System.currentTimeMillis() + 60000, 30, SnoozeType.AUTOMATIC, 10, 80, "Morning Dew", false));
        // Backdated 7 hours so the session is already a night long when it is stopped.
        parameters.setStartTime(System.currentTimeMillis() - 7 * 3600000);
        deliver(new Intent(mApplication, SleepTimeService.class).putExtra("ActionType", SleepTimeService.ACTION_START_SLEEP_TIME)
                .putExtra("SleepTimeParameters", parameters), 1);
        waitFor("the session to launch", () -> mBinder.getState() == SleepTimeService.State.LAUNCHED.ordinal());
        // Built with no intent; the night screen is expected to reach the running session through
        // the bound service.
        NightActivity night = Robolectric.buildActivity(NightActivity.class).setup().get();

        // Start id 2 follows the start's 1. The alarm is waited for before snoozing, so the snooze
        // acts on a ringing alarm.
        deliver(new Intent(mApplication, SleepTimeService.class).putExtra("ActionType", SleepTimeService.ACTION_FORCE_SLEEP_TIME), 2);
        waitFor("the alarm", () -> mBinder.getAudioPlayerState() == SleepTimeService.MEDIA_PLAYER_STATE_PLAYING);
        drainStartedServices();
        night.findViewById(R.id.action_snooze).performClick();
        Intent snooze = next(night, true, SleepTimeService.class);
        assertNotNull("snooze did not reach the service", snooze);
        deliver(snooze, 3);
        waitFor("the snooze", () -> mBinder.getSnoozeCount() == 1 && mBinder.getAudioPlayerState() != SleepTimeService.MEDIA_PLAYER_STATE_PLAYING);

        Intent stop = stopOnNightScreen(night);
        assertEquals(SleepTimeService.ACTION_STOP_SLEEP_TIME, stop.getStringExtra("ActionType"));
        deliver(stop, 4);
        waitFor("the session to end", () -> mBinder.getState() == SleepTimeService.State.IDLE.ordinal());
        // With service true the activity argument is unused; the insert comes from the
        // application's started-service queue.
        final Intent insert = next(night, true, CheckInsSyncService.class);
        assertNotNull("no check-in sent to the store", insert);
        // The sync service writes in the background, so the database is polled rather than read
        // once.
        mCheckInsSyncService.onStartCommand(insert, 0, 1);
        final CheckInsDatabase database = new CheckInsDatabase(mApplication);
        // Each poll opens a fresh cursor and closes it in finally, even when getCount or the
        // property read throws.
        waitFor("the stored check-in", () -> {
            CheckInsCursor cursor = database.queryByType("sleepreport", null, null);
            try {
                return cursor.getCount() == 1 && cursor.getObjectAtPosition(0).getPropertyAsInteger("snoozeCount") == 1;
            } finally {
                cursor.close();
            }
        });
        // The system restarts the sticky service with no session left: it stops again.
        deliver(null, 5);
        // stopSelf was called with this restart's id, 5.
        assertEquals(5, shadowOf(mSleepTimeService).getStopSelfId());
    }

    @Test
    public void threeNightsStoppedOnTheNightScreenMakeRateUsDueAfterTheWaitingPeriod() throws Exception {
        MainActivity main = launchMain();
        for (int night = 1; night <= 3; night++) {
            // Each night starts from the clock tab, but the command actually delivered is a copy
            // with its start time 7 hours back; clickStart's own intent is never delivered.
            MutableSleepTimeParameters parameters = new MutableSleepTimeParameters(clickStart(main).getParcelableExtra("SleepTimeParameters"));
            parameters.setStartTime(System.currentTimeMillis() - 7 * 3600000);
            deliver(new Intent(mApplication, SleepTimeService.class).putExtra("ActionType", SleepTimeService.ACTION_START_SLEEP_TIME)
                    .putExtra("SleepTimeParameters", parameters), 1);
            waitFor("night " + night, () -> mBinder.getState() == SleepTimeService.State.LAUNCHED.ordinal());
            deliver(stopOnNightScreen(Robolectric.buildActivity(NightActivity.class).setup().get()), 2);
            waitFor("the end of night " + night, () -> mBinder.getState() == SleepTimeService.State.IDLE.ordinal());
        }

        // Three days on: past the wait since the version's first start and since the ad after the last night.
        long threeDaysAgo = System.currentTimeMillis() - Duration.ofDays(3).toMillis();
        // commit writes synchronously, so both timestamps are stored before RateUsController reads
        // them.
        mApplication.getSharedPreferences("RateUsPreferences", 0).edit().putLong("TIMESTAMP_OF_VERSION_UPDATE_KEY", threeDaysAgo).commit();
        mApplication.getSharedPreferences("INTERSTITIAL_AD_PREFERENCES", 0).edit().putLong("LAST_INTERSTITIAL_SHOWN", threeDaysAgo).commit();
        assertTrue(new RateUsController(mApplication).shouldShowRateUsDialog());
    }

    @Test
    public void infoAndSettingsOpenAndTheChangedSettingReachesTheNextSession() throws Exception {
        MainActivity main = launchMain();
        clockTab(main).getView().findViewById(R.id.image_button_info).performClick();
        Intent info = next(main, false, SleepTimeInfoActivity.class);
        assertNotNull("info screen not started", info);
        SleepTimeInfoActivity infoActivity = Robolectric.buildActivity(SleepTimeInfoActivity.class, info).setup().get();
        assertEquals(View.VISIBLE, infoActivity.findViewById(R.id.bottom_layout).getVisibility());

        clockTab(main).getView().findViewById(R.id.image_button_settings).performClick();
        Intent settingsIntent = next(main, false, SleepTimeSettingsActivity.class);
        assertNotNull("settings screen not started", settingsIntent);
        // The main screen is paused while settings is in front and resumed afterwards, following
        // the activity lifecycle.
        mMain.pause();
        SleepTimeSettingsActivity settings = Robolectric.buildActivity(SleepTimeSettingsActivity.class, settingsIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment is looked up by its container id inside the settings activity.
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.fragment_settings_sleeptime);
        // At least five option rows are inflated.
        assertTrue(((ViewGroup) fragment.getView()).getChildCount() >= 5);
        // An option value of 2.0 for the wake-up phase is expected to arrive as 20 in the next
        // start's parameters.
        fragment.setOptionValue(SettingsHelper.OPTION_ID_SLEEP_TIME_WAKEUP_PHASE, 2.0);
        // Leaving with Back is expected to keep the changed value.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        mMain.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // clickStart drains old starts first, so these are the parameters of the first session
        // after the change.
        SleepTimeParameters parameters = clickStart(main).getParcelableExtra("SleepTimeParameters");
        assertEquals(20, parameters.getWakeUpPhase());
    }
}
