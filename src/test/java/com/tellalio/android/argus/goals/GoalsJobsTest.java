/*
 * Covers the goals screens for a signed-in user. setUp signs up through the StandInBackend rule,
 * sets a steps goal of 8000 with UpdateUserProfileRequest and keeps the server's answer as the
 * logged-in profile; tearDown clears the session and profile, so neither carries over to the next
 * test. Each test opens its screen the way the app does, through the static start method, then
 * builds the activity from the started intent and waits with SyncTestSupport.await for data loaded
 * asynchronously. The tests check the list rows and their colours, that a steps goal picked on the
 * seek bar is stored and uploaded, and that an imperial weight goal survives the picker unchanged.
 */
package com.tellalio.android.argus.goals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.StandInBackend;
import com.tellalio.android.argus.api.model.Session;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.UpdateUserProfileRequest;
import com.tellalio.android.argus.api.request.UserProfileRequest;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileManager;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.SyncTestSupport;
import com.tellalio.android.argus.settings.UserProfileSyncService;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The goals list and one goal edited by a signed-in user whose profile holds a steps
 * goal of 8,000, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GoalsJobsTest {

    /**
     * JUnit rule whose signUp creates a user and returns that user's session.
     */
    @Rule
    public final StandInBackend mBackend = new StandInBackend();

    private Application mApplication;
    private Session mSession;

    @Before
    public void setUp() throws Exception {
        mApplication = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ApplicationContextProvider.class);
        mSession = mBackend.signUp("ann@example.com", "secret");
        SessionController.setDefaultSession(mSession);
        // The current profile is fetched first because the update request takes both the old
        // profile and the edited copy; the copy constructor leaves the fetched one unchanged.
        UserProfile profile = API.getInstance().callRequest(new UserProfileRequest(mSession));
        UserProfile edited = new UserProfile(profile);
        edited.setGoal("steps", 8000d);
        // The logged-in profile is the one the server returned, so it holds the steps goal as
        // stored.
        UserProfileManager.setLoggedUserProfile(API.getInstance().callRequest(new UpdateUserProfileRequest(mSession, profile, edited)));
    }

    @After
    public void tearDown() {
        // Session and profile are held statically, so they are cleared here to keep tests
        // independent.
        SessionController.setDefaultSession(null);
        UserProfileManager.setLoggedUserProfile(null);
    }

    @Test
    public void goalsListShowsTheFiveGoalsAndOpensOne() throws Exception {
        // start is given a throwaway activity; the intent it fires is taken from the application's
        // queue and used to build the real screen.
        GoalsActivity.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(mApplication).getNextStartedActivity();
        GoalsActivity activity = Robolectric.buildActivity(GoalsActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.fragment_goals_listview);
        // Waits until the adapter holds 6 rows; the fixed row positions used below assume this
        // loaded order.
        SyncTestSupport.await("the goals", () -> list.getAdapter() != null && list.getAdapter().getCount() == 6);

        // Adapter position of the steps row.
        int steps = 3;
        TextView selected = (TextView) list.getAdapter().getView(steps, null, list)
                .findViewById(R.id.listview_goal_element_selected_goal_textview);
        // 8000 is shown with a grouping separator as "8,000", followed by the steps unit string.
        assertEquals("Goal: 8,000 " + activity.getString(R.string.goal_unit_steps), selected.getText().toString());
        // the calorie budget's icon and value show on the activity's colour, not white on white
        int calories = 5;
        View row = list.getAdapter().getView(calories, null, list);
        int colour = ActivityDefinitionsProvider.getInstance().getActivityForType("consumedcalories", null).getIconColor();
        // Guards the checks below: if the activity's colour were white, they could not tell a
        // coloured row from white on white.
        assertNotEquals(Color.WHITE, colour);
        assertEquals(colour, ((TextView) row.findViewById(R.id.listview_goal_element_icon_background)).getCurrentTextColor());
        assertEquals(colour, ((ColorDrawable) row.findViewById(R.id.listview_goal_element_selected_goal_container).getBackground()).getColor());
        // Clicking the steps row must open GoalSettingActivity for that type.
        list.performItemClick(list.getAdapter().getView(steps, null, list), steps, steps);
        Intent setting = shadowOf(mApplication).getNextStartedActivity();
        assertEquals(GoalSettingActivity.class.getName(), setting.getComponent().getClassName());
        // The activity type travels in this extra.
        assertEquals("steps", setting.getStringExtra("ACTIVITY_TYPE_EXTRA_KEY"));
    }

    @Test
    public void stepsGoalPickedOnTheBarIsStoredAndUploaded() throws Exception {
        GoalSettingActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), "steps", null);
        ActivityController<GoalSettingActivity> controller = Robolectric.buildActivity(GoalSettingActivity.class,
                shadowOf(mApplication).getNextStartedActivity()).setup();
        SeekBar bar = (SeekBar) controller.get().findViewById(R.id.fragment_goal_setting_dottedseekbar);
        // Progress 6 shows the stored goal of 8000; the asserts below expect progress 8 to mean
        // 10000.
        SyncTestSupport.await("the goal on the bar", () -> bar.getProgress() == 6);

        bar.setProgress(8);
        // setProgress from code does not call onStopTrackingTouch, so the listener is called by
        // hand, as when a finger lifts.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The asserts right after pause expect the goal to be stored locally and the upload to be
        // started by then.
        controller.pause();

        assertEquals(10000d, ((Number) UserProfile.getDefaultUserProfile().getGoal("steps")).doubleValue(), 0);
        Intent upload = shadowOf(mApplication).getNextStartedService();
        // Other services may have been started first, so they are skipped until
        // UserProfileSyncService; a service intent without a component would throw here.
        while (upload != null && !UserProfileSyncService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(mApplication).getNextStartedService();
        }
        assertNotNull("no profile upload started", upload);
        // Runs the upload with flags 0 and start id 1.
        Robolectric.buildService(UserProfileSyncService.class, upload).create().startCommand(0, 1);
        SyncTestSupport.await("the goal on the server", () -> {
            try {
                Object goal = API.getInstance().callRequest(new UserProfileRequest(mSession)).getGoal("steps");
                // The instanceof test rejects a missing or non-numeric goal before comparing it
                // with 10000.
                return goal instanceof Number && ((Number) goal).intValue() == 10000;
            } catch (Exception e) {
                // A failed request ends the wait with an unchecked exception instead of being
                // retried.
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void imperialWeightGoalKeepsItsValueThroughThePicker() throws Exception {
        UserProfile profile = new UserProfile(UserProfile.getDefaultUserProfile());
        profile.setUnits(UnitsType.IMPERIAL);
        // The goal is held in kilograms; 140 kg × 2.2046 ≈ 308.6 lb is what the picker shows in
        // imperial units.
        profile.setGoal("weight", 140d);
        UserProfileManager.setLoggedUserProfile(profile);
        GoalSettingActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), "weight", null);
        GoalSettingActivity activity = Robolectric.buildActivity(GoalSettingActivity.class,
                shadowOf(mApplication).getNextStartedActivity()).setup().get();

        activity.findViewById(R.id.fragment_goal_setting_weight).performClick();
        // Lets the picker dialog show before its button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // the picker opens on 308.6 lb, and OK keeps it
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The 0.05 tolerance allows for rounding: 308.6 lb converts back to about 139.98 kg,
        // within 0.05 of 140.
        assertEquals(140d, ((Number) UserProfile.getDefaultUserProfile().getGoal("weight")).doubleValue(), 0.05);
    }
}
