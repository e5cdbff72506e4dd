/*
 * Shows a sleep-time screen for the activity definition passed in the intent or saved state, and
 * lets the user switch to a manual log pager. onCreate reads the definition and finishes if there
 * is none. Otherwise it launches an info screen unless a preference flag is set, and styles the
 * toolbar. Tapping the manual label swaps the frame layout for a ViewPager with one log fragment,
 * and the back arrow reverses that or finishes. onLogClick builds a check-in from the fragment's
 * values, adds calories and starts a sync service. The user profile arrives asynchronously through
 * onRetrieved, which also creates the footer controller, so every use of either must allow for
 * null.
 */
package com.tellalio.android.argus.check_ins.details;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.model.ValueDefinition;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.main_menu.MainActivityFooterController;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.sleeptime.DefaultOnFragmentClockStartClickHandler;
import com.tellalio.android.sleeptime.FragmentClock;
import com.tellalio.android.sleeptime.info.SleepTimeInfoActivity;
import com.tellalio.android.sleeptime.settings.SleepTimeSettingsActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as the listener for the log fragment, the clock fragment's start button and the profile
 * retriever, so all three callbacks run on this activity.
 */
public class SleepTimeResolverActivity extends AppCompatActivity implements LogUserActivityFragment.OnLogClickListener, FragmentClock.OnFragmentClockStartClickListener, UserProfileRetriever.UserRetrieveListener {

    /**
     * The same key is used for intent extras, saved instance state and the log fragment's
     * arguments, so all three must stay in sync.
     */
    public static final String EXTRA_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";
    private static final String LOG_TAG = "SleepTimeResolverActivity";
    /**
     * The preference file and key hold the flag that suppresses the info screen; this class only
     * reads the flag, with false as the default.
     */
    public static final String PREF = "Sleeptime_preferences";
    public static final String PREF_FIRSTTIME_ST = "mSetSleeoTime";
    /**
     * True while the manual log pager is shown; the back arrow uses it to decide between returning
     * to the frame layout and finishing.
     */
    private boolean manualClickStatus = false;

    /**
     * Switches from the clock view to the manual log view
     */
    private View.OnClickListener manualClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Set before the views are swapped so the back arrow knows it has to undo this switch.
            manualClickStatus = true;
            if (mMainActivityFooterController != null) {
                mMainActivityFooterController.setAdsVisibility(SleepTimeResolverActivity.this,false);
            }
            // Created lazily on the first switch and reused afterwards, so toggling back and forth
            // keeps the same adapter and fragment definitions.
            if (userActivityResolverFragmentPager == null)
                userActivityResolverFragmentPager = new BasicFragmentsViewPagerAdapter(LOG_TAG, getSupportFragmentManager(), getFragmentsDefinitions());

            mFrameLayout.setVisibility(View.GONE);
            // Emptying the label hides it while the pager is shown; initActionBarMenu restores the
            // text when the back arrow returns.
            manual.setText("");
            mViewPager.setVisibility(View.VISIBLE);
            mViewPager.setAdapter(userActivityResolverFragmentPager);
        }
    };
    private TextView manual;
    private FrameLayout mFrameLayout;

    private ViewPager mViewPager;

    private BasicFragmentsViewPagerAdapter userActivityResolverFragmentPager;

    private FillingView mToolbar;

    private View.OnClickListener settingsClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SleepTimeResolverActivity.this,
                    SleepTimeSettingsActivity.class);
            // Starts the settings screen with the new-task flag rather than as a normal child of
            // this activity's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    };

    /**
     * Receives clock start clicks forwarded from onFragmentClockStartClick, together with the
     * possibly null profile.
     */
    private DefaultOnFragmentClockStartClickHandler mOnFragmentClockStartClickHandler;

    /**
     * Stays null until onRetrieved runs, so every lifecycle forward and ads toggle checks for null
     * first.
     */
    private MainActivityFooterController mMainActivityFooterController;

    /**
     * Current activity definition supported by this activity
     */
    private ActivityDefinition mActivityDefinition;

    // Used to compute calories
    // May be null if not yet retrieved
    private
    @Nullable
    UserProfile mUserProfile;

    @Override
    protected void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);

        // The profile request starts before the definition is validated, so onRetrieved may still
        // be called after this activity has decided to finish.
        UserProfileRetriever profileRetriever = new UserProfileRetriever();
        profileRetriever.setRetrieveListener(this);
        profileRetriever.retrieveCurrentProfile();

        mOnFragmentClockStartClickHandler = new DefaultOnFragmentClockStartClickHandler();

        // Saved state takes priority over the intent, so a recreated activity uses the definition
        // stored by onSaveInstanceState.
        Bundle retrieveDataBundle = null;
        if (savedInstance != null) {
            retrieveDataBundle = savedInstance;
        } else {
            final Intent myIntent = getIntent();
            if (myIntent != null) {
                retrieveDataBundle = myIntent.getExtras();
            }
        }
        boolean showSleepTimeDialog = false;
        SharedPreferences pref = this.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing key reads as false, which means the info activity is launched on every start
        // until the flag is stored as true.
        showSleepTimeDialog = pref.getBoolean(PREF_FIRSTTIME_ST, false);

        if (retrieveDataBundle != null) {
            mActivityDefinition = retrieveDataBundle.getParcelable(EXTRA_ACTIVITY_DEFINITION_KEY);
        }

        // In case we start in invalid state (no activity definition), we finish
        if (mActivityDefinition == null) {
            Log.e(LOG_TAG, "Started without activity definition! The activity will force finish...");
            finish();
            // Do not continue processing the start intent
            return;
        } else {
            // The info screen is started before the content view is set; this activity still
            // completes its own setup underneath it.
            if (!showSleepTimeDialog) {
                Intent sleepTimeDialog = new Intent(this, SleepTimeInfoActivity.class);
                startActivity(sleepTimeDialog);
            }

            setContentView(R.layout.activity_sleeptime_activity_resolver);
            mViewPager = (ViewPager) findViewById(R.id.view_pager_motion_processor_launcher);
            mToolbar = (FillingView) findViewById(R.id.main_menu_toolbars);
            mFrameLayout = (FrameLayout) findViewById(R.id.frame_layout);
            mToolbar.setVisibility(View.VISIBLE);

            TextView toolBarTitle = (TextView) mToolbar.findViewById(R.id.activity_with_fragment_toolbar_textview);
            final CharSequence title = mActivityDefinition.getTitle();
            // Upper-cases the first character and lower-cases the rest, so a title "SLEEP TIME" is
            // shown as "Sleep time".
            toolBarTitle.setText(new StringBuilder().append(String.valueOf(title.toString().charAt(0)).toUpperCase()).append(title.toString().substring(1, title.toString().length()).toLowerCase()).toString());
            manual = (TextView) findViewById(R.id.fragment_sleeptime_manual);
            // Apply custom colors
            mToolbar.setBackgroundColor(DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition));
            // The Lollipop status bar color is passed together with the toolbar color, presumably
            // as a fallback for ColorUtils.
            ColorUtils.setStatusBarColor(this,
                    DetailsBackgroundColorResolver.getStatusBarColorForLollipop(mActivityDefinition),
                    DetailsBackgroundColorResolver.getToolbarColor(mActivityDefinition));

            // Both init calls need views that are looked up above, so they must stay after the
            // findViewById calls.
            initBackArrow();

            // Initialize the custom action bar layout
            initActionBarMenu();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the definition is saved; the manual/clock view state and the profile are rebuilt on
        // recreation.
        outState.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY,
                mActivityDefinition);
    }

    @Override
    public void onLogClick(final LogUserActivityFragment logFragment, final View clickedView) {
        // Builds a check-in for the current user from this activity's definition and then fills it
        // with the values the log fragment collected.
        final CheckIn checkIn = APIObjectUtils
                .createCheckInWithCurrentUserId(mActivityDefinition);

        // Options are keyed by the index of each value definition, so position i in both must
        // describe the same value.
        final Map<Integer, Object> fragmentOptions = logFragment.getOptions();
        final ValueDefinition[] valueDefinitions = logFragment
                .getValueDefinitions();
        if (valueDefinitions != null && valueDefinitions.length > 0) {
            boolean hasStart = false;
            boolean hasDuration = false;

            boolean fixTimeZoneRequired = false;
            for (int i = 0; i < valueDefinitions.length; ++i) {
                final ValueDefinition currentValueDefinition = valueDefinitions[i];
                final Object currentValueInFrag = fragmentOptions.get(i);

                // Date/time values are stored as epoch milliseconds under the definition's tag;
                // any such value means the time zone must be set afterwards.
                if (ValueDefinition.ValueType.DATETIME == currentValueDefinition.getValueType()) {
                    // Assume we have date/time at this point -> set timezone at the end
                    if (currentValueInFrag != null) {
                        fixTimeZoneRequired = true;
                        checkIn.setProperty(
                                currentValueDefinition.getTag(),
                                ((Date) currentValueInFrag).getTime());
                        if ("start".equals(currentValueDefinition.getTag())) {
                            hasStart = true;
                        }
                    }
                } else if (ValueDefinition.ValueType.DURATION == currentValueDefinition.getValueType()) {
                    if (currentValueInFrag != null) {
                        // Durations come from the fragment in milliseconds and are stored in
                        // seconds, so 5,400,000 becomes 5400.0.
                        checkIn.setProperty(
                                currentValueDefinition.getTag(),
                                ((Number) currentValueInFrag).doubleValue() / 1000.0);
                        if ("duration".equals(currentValueDefinition.getTag())) {
                            hasDuration = true;
                        }
                    }
                } else if (currentValueInFrag != null) {
                    checkIn.setProperty(currentValueDefinition.getTag(),
                            currentValueInFrag);
                }
            }
            // End and timestamp are derived only when both the "start" and "duration" tags were
            // filled. For example, start 1,000,000 ms and duration 5400 s give an end of 6,400,000
            // ms.
            if (hasDuration && hasStart) {
                long start = checkIn.getStart();
                double duration = checkIn.getDuration(); // seconds
                checkIn.setEnd(start + (long) (duration * 1000)); // in
                // milliseconds
                checkIn.setTimestamp(checkIn.getEnd());
            }
            // The offset comes from the default time zone at the check-in's timestamp, so daylight
            // saving is applied. An offset of 19,800,000 ms gives 5.5 hours.
            if (fixTimeZoneRequired) {
                Calendar calendar = GregorianCalendar.getInstance(Locale
                        .getDefault());
                calendar.setTimeInMillis(checkIn.getTimeStamp());
                long time = calendar.getTimeInMillis();
                long actualOffset = calendar.getTimeZone().getOffset(time);
                float offsetAsHours = ((float) actualOffset)
                        / (1000 * 60 * 60);
                checkIn.setTimeZone(offsetAsHours);
            }

        }

        // can be null
        CheckInCaloriesStatisticsCalculator calculator = new CheckInCaloriesStatisticsCalculator(mUserProfile, mActivityDefinition);

        Float calories = calculator.computeCalories(mUserProfile, checkIn);
        // Calories are set only for a positive result; a null or zero result leaves the check-in's
        // calories untouched.
        if (calories != null && calories > 0.0f) {
            checkIn.setCalories(calories);
        }

        // Sync using the sync service
        final Intent intent = new Intent(this, CheckInsSyncService.class);
        // The sync service reads the action type and the parcelable check-in from these extras.
        intent.putExtra("ACTION TYPE", "INSERT");
        intent.putExtra("CHECK IN", checkIn);
        startService(intent);
        // Finish activity after log
        finish();
    }

    /**
     * The log fragment receives the activity definition through its arguments bundle, under the
     * same key used for intents.
     */
    private BasicFragmentsViewPagerAdapter.FragmentDefinition newLogFragmentDefinition() {
        final Context context = ApplicationContextProvider
                .getApplicationContext();
        final Bundle logFragmentBundle = new Bundle();
        if (mActivityDefinition != null) {
            logFragmentBundle.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY,
                    mActivityDefinition);
        }
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(context
                .getText(R.string.activity_launcher_log_title),
                LogUserActivityFragment.class, logFragmentBundle);
    }

    /**
     * Creates the array containing information of all views the user can
     * access. Note: If the ViewPager container is shown, the user might scroll
     * the screen "horizontally", allowing them to harness all possible choices.
     *
     * @return array containing the user view definitions
     */
    private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {
        // The pager gets a single-page list holding only the log fragment definition.
        final ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> fragmentDefinitions = new ArrayList<>();

        final BasicFragmentsViewPagerAdapter.FragmentDefinition fragmentDefinition = newLogFragmentDefinition();

        fragmentDefinitions.add(fragmentDefinition);

        return fragmentDefinitions;
    }

    private void initActionBarMenu() {
        // Restores the label text that manualClick cleared and reattaches the switch listener.
        manual.setText(R.string.activity_launcher_log_title);
        manual.setOnClickListener(manualClick);
    }

    private void initBackArrow() {
        CenteredCustomFontView iconBackArrow = (CenteredCustomFontView) mToolbar
                .findViewById(R.id.activity_with_fragment_arrow);
        MaterialDesignIconMap materialDesignIconMap = MaterialDesignIconMap.getInstance();
        // The back arrow is an icon-font glyph looked up by name and drawn as text.
        String backIcon = materialDesignIconMap.get("arrow_left");
        iconBackArrow.setText(backIcon);
        iconBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In manual mode the back arrow returns to the frame layout and shows ads again;
                // otherwise it closes the activity.
                if (manualClickStatus) {
                    initActionBarMenu();
                    mFrameLayout.setVisibility(View.VISIBLE);
                    mViewPager.setVisibility(View.GONE);
                    manualClickStatus = false;
                    if (mMainActivityFooterController != null) {
                        mMainActivityFooterController.setAdsVisibility(SleepTimeResolverActivity.this,true);
                    }

                } else
                    finish();
            }

        });
    }

    @Override
    public void onFragmentClockStartClick(FragmentClock fragment, long timeInMills) {
        // Delegates to the shared handler, passing the profile, which may be null if it has not
        // yet arrived.
        mOnFragmentClockStartClickHandler.onFragmentClockStartClick(this, fragment, timeInMills, mUserProfile);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The footer controller may not exist yet because it is created only when the profile
        // arrives.
        if (mMainActivityFooterController != null) {
            mMainActivityFooterController.onResume(this);
        }
    }

    @Override
    protected void onDestroy() {
        if (mMainActivityFooterController != null) {
            mMainActivityFooterController.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mMainActivityFooterController != null) {
            mMainActivityFooterController.onPause(this);
        }
        super.onPause();
    }

    @Override
    public void onRetrieved(final UserProfile userProfile) {
        mUserProfile = userProfile;
        // The controller is created only once, on the first profile callback; later callbacks
        // update only mUserProfile.
        if (mMainActivityFooterController == null) {
            mMainActivityFooterController = new MainActivityFooterController();
            mMainActivityFooterController.onCreate(this, mUserProfile);
        }
    }
}
