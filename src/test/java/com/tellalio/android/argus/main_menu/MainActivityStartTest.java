/*
 * Starts the app the way the launcher would, with a backend rule behind the API, and checks what
 * each start shows. setUp clears any session or profile that an earlier test left, posts a
 * full-battery sticky broadcast, and binds the sync and sleep services to live instances. launch
 * resolves the launcher entry from the manifest. restart re-resumes an existing MainActivity after
 * moving the rate-us timestamp back, and it returns the dialog shown on that resume. title reads a
 * dialog's title, so each test checks the sign-in redirect, the two tabs, premium gating of a
 * span, or the rate-us dialogs in turn.
 */
package com.tellalio.android.argus.main_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.NewCheckInRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.insights.InsightsFragment;
import com.tellalio.android.argus.rate.RateUsController;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.sleeptime.FragmentClock;
import com.tellalio.android.sleeptime.service.SleepTimeService;

import hell.views.Checkable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app start from the launcher: the sign-in screen without a session, the clock and insights
 * tabs once the signed-in user's profile is there; the rate-us dialog on a later start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    private Application mApplication;

    @Before
    public void setUp() {
        mApplication = RuntimeEnvironment.getApplication();
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
        // A sticky ACTION_BATTERY_CHANGED at level 100 of scale 100 means any registerReceiver for
        // that action gets a full battery back.
        mApplication.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Robolectric does not bind to services on its own; handing it the binders of created
        // instances lets the activity's bindService calls connect.
        bindToRealService(Robolectric.buildService(CheckInsSyncService.class).create().get());
        bindToRealService(Robolectric.buildService(SleepTimeService.class).create().get());
    }

    private void bindToRealService(Service service) {
        Intent intent = new Intent(mApplication, service.getClass());
        // The binder is registered for an intent that names the service class, so only bind
        // intents equal to it receive this binder.
        shadowOf(mApplication).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @Test
    public void withoutSessionTheSignInScreenOpensAndMaySkip() throws Exception {
        Activity activity = launch();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
        // The sign-in screen must allow skipping and clear the task, so back does not return to
        // the main screen.
        assertTrue(started.getBooleanExtra("AuthenticationActivity:AllowSkip", false));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void withSessionThePagerShowsClockAndInsights() throws Exception {
        Session session = mBackend.signUp("ada@example.com", "secret");
        SessionController.setDefaultSession(session);
        // The profile is fetched synchronously and set before launch, so the activity starts with
        // a logged-in profile.
        UserProfileManager.setLoggedUserProfile(API.getInstance().callRequest(new UserProfileRequest(session)));

        Activity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_main_view_pager);
        // Polls for up to 10 seconds, idling the main looper between checks, because the adapter
        // only appears after work posted back to the main thread.
        long deadline = System.currentTimeMillis() + 10000;
        while (pager.getAdapter() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle runs the fragment transactions queued with the adapter before isAdded is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        PagerAdapter adapter = pager.getAdapter();
        assertNotNull("no pager after the profile was retrieved", adapter);
        assertEquals(2, adapter.getCount());
        assertEquals(activity.getString(R.string.activity_main_first_tab), adapter.getPageTitle(0).toString());
        assertEquals(activity.getString(R.string.activity_main_second_tab), adapter.getPageTitle(1).toString());
        BasicFragmentsViewPagerAdapter fragments = (BasicFragmentsViewPagerAdapter) adapter;
        assertTrue(fragments.getItem(0) instanceof FragmentClock);
        assertTrue(fragments.getItem(0).isAdded());
        assertTrue(fragments.getItem(1) instanceof InsightsFragment);
        assertTrue(fragments.getItem(1).isAdded());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.action_wp).getVisibility());

        // Drains every started activity; AuthenticationActivity among them means the session was
        // ignored.
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (AuthenticationActivity.class.getName().equals(started.getComponent().getClassName())) {
                fail("the sign-in screen opened although signed in");
            }
        }
    }

    @Test
    public void freeUserIsAskedToUpgradeForAWeekPremiumUserSwitches() throws Exception {
        Session session = mBackend.signUp("nights@example.com", "secret");
        // Two nights that start one and two days back, each 8 hours long (28,800,000 ms) with a
        // value of 80, are posted straight to the backend.
        for (int night = 1; night <= 2; night++) {
            CheckIn checkIn = new CheckIn("sleepreport");
            checkIn.setStart(System.currentTimeMillis() - night * 86400000L);
            checkIn.setEnd(checkIn.getStart() + 8 * 3600000L);
            checkIn.setTimestamp(checkIn.getEnd());
            checkIn.setProperty("duration", 8 * 3600d);
            checkIn.setValue(80);
            API.getInstance().callRequest(new NewCheckInRequest(session, checkIn));
        }
        SessionController.setDefaultSession(session);
        UserProfileManager.setLoggedUserProfile(API.getInstance().callRequest(new UserProfileRequest(session)));
        Activity activity = launch();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_main_view_pager);
        SyncTestSupport.await("the pager", () -> pager.getAdapter() != null);
        // The span buttons belong to the insights tab at index 1.
        pager.setCurrentItem(1);
        ListView nights = (ListView) activity.findViewById(R.id.list_view_insights);
        SyncTestSupport.await("the nights", () -> nights.getCount() - nights.getHeaderViewsCount() == 2);
        Checkable week = (Checkable) activity.findViewById(R.id.checkable_span_week);
        Checkable all = (Checkable) activity.findViewById(R.id.checkable_span_all);
        // The all span is the one chosen at the start for this user.
        assertTrue(all.isChecked());

        ((View) week).performClick();
        assertEquals(activity.getString(R.string.dialog_please_upgrade_title), title((AlertDialog) ShadowDialog.getLatestDialog()));
        assertTrue(all.isChecked());
        assertFalse(week.isChecked());

        // Reset so that the null check at the end proves no new dialog appeared.
        ShadowDialog.reset();
        mBackend.setPremium("nights@example.com", true);
        // The backend flag changes only on the server, so the status is checked again and the test
        // waits until the global premium status reflects it.
        new PremiumStatusHandler().checkUserStatus(session);
        SyncTestSupport.await("premium", () -> PremiumStatus.isPremium(UserProfile.getPremiumStatus()));
        ((View) week).performClick();
        assertTrue(week.isChecked());
        assertFalse(all.isChecked());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void rateUsAsksThreeDaysAfterThreeNightsThenYesRatesFiveStars() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RateUsController rateUs = new RateUsController(mApplication);
        // Three distinct events are reported before any restart.
        for (String night : new String[]{"n1", "n2", "n3"}) {
            rateUs.reportSignificantEvent(night);
        }

        // The prompt is absent at 70 hours and shown at 73, so the threshold lies between the two,
        // just as three days (72 hours) would.
        assertNull("asked before three days", restart(main, Duration.ofHours(70)));
        AlertDialog asked = restart(main, Duration.ofHours(73));
        assertEquals("Do you enjoy Argus?", title(asked));
        asked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog fiveStars = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Would you rate Argus with five stars?", title(fiveStars));
        fiveStars.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Yes on the five-star question opens the store page for the sleeptime package.
        assertEquals("market://details?id=com.tellalio.android.sleeptime", shadowOf(mApplication).getNextStartedActivity().getDataString());
        // Once the user has rated, even 30 days later brings no dialog.
        assertNull("asked again after rating", restart(main, Duration.ofDays(30)));
    }

    @Test
    public void rateUsNoLeadsToTheComplaintQuestion() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        for (String night : new String[]{"n1", "n2", "n3"}) {
            new RateUsController(mApplication).reportSignificantEvent(night);
        }

        // Exactly three days is enough for the prompt; its negative button takes the complaint
        // path.
        restart(main, Duration.ofDays(3)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Would you tell us what we can improve?", title((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    /** Leaves the main screen and comes back as long after the version's first start as given; returns the dialog shown. */
    private AlertDialog restart(ActivityController<MainActivity> main, Duration sinceFirstStart) {
        // Stopping and starting again runs onStart and onResume once more, which is where the
        // prompt is decided.
        main.pause().stop();
        // Cleared first, so getLatestDialog returns only a dialog from this resume or null.
        ShadowDialog.reset();
        // Rewrites the time of the version's first start in the rate-us preferences; 73 hours puts
        // it 262,800,000 ms before now.
        mApplication.getSharedPreferences("RateUsPreferences", 0).edit()
                .putLong("TIMESTAMP_OF_VERSION_UPDATE_KEY", System.currentTimeMillis() - sinceFirstStart.toMillis()).commit();
        main.start().resume();
        // Idles the main looper so a dialog posted during resume is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        // alertTitle is the appcompat dialog's title view, which both dialog kinds used here
        // carry.
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private Activity launch() throws ClassNotFoundException {
        // The launcher entry is read from the manifest, so a wrong launcher declaration fails here
        // instead of going unnoticed.
        Intent launchIntent = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
        assertNotNull("no launcher activity", launchIntent);
        Class<? extends Activity> launcher = Class.forName(launchIntent.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(MainActivity.class, launcher);
        // Built with the launch intent itself, so the activity sees the same action and categories
        // as a launcher start.
        return Robolectric.buildActivity(launcher, launchIntent).setup().get();
    }
}
