/*
 * Lets the user measure their heart rate and turn the result into a logged check-in. onCreate
 * reads the required ActivityDefinition and optional tags, preferring saved state over intent
 * extras, and finishes at once if no definition is found. Otherwise it may launch the first-run
 * tutorial, builds the toolbar and ad controller, and waits for the user profile before creating
 * the footer. A finished measurement runs HeartRateMeasurementEndRunnable, immediately or after an
 * interstitial, and a log click builds a CheckIn and hands it to CheckInsSyncService. The static
 * AppParams.manualClickStatus flag is shared with the heart-rate code, and several exits reset it.
 */
package com.tellalio.android.argus.check_ins.details;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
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
import com.tellalio.android.argus.check_ins.CheckinDetailActivity;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.instantheartrate.info.InstantHeartRateInfoActivity;
import com.tellalio.android.argus.main_menu.InterstitialAdController;
import com.tellalio.android.argus.main_menu.MainActivityFooterController;
import com.tellalio.android.argus.main_menu.MaterialDesignIconMap;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ColorUtils;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.CenteredCustomFontView;
import com.tellalio.android.argus.view.FillingView;
import com.tellalio.android.instantheartrate.InstantHeartRateFragment;
import com.tellalio.android.instantheartrate.InstantHeartRateParameters;
import com.tellalio.android.instantheartrate.OnHeartMeasurementCompleteListener;
import com.tellalio.android.instantheartrate.view.AppParams;

import java.util.ArrayList;
import java.util.Map;

/**
 * Activity for measuring and logging the heart rate.
 * 
 * To start this Activity you should provide an ActivityDefinition instance that
 * defines the activity type and its parameters. You can do that either by
 * passing the instance in the extra parameters with the key
 * EXTRA_ACTIVITY_DEFINITION_KEY, or in the savedInstanceState Bundle. But be
 * aware that if the ActivityDefinition instance is passed by both means, the
 * instance passed with savedInstanceState will override the one passed through
 * the extra parameters.
 */
public class HeartRateResolverActivity extends AppCompatActivity implements LogUserActivityFragment.OnLogClickListener, OnHeartMeasurementCompleteListener, UserProfileRetriever.UserRetrieveListener {

    /**
     * Tag used for every Log call in this class.
     */
    private static final String LOG_TAG = HeartRateResolverActivity.class.getSimpleName();

    /**
     * Extra param key for passing an instance of ActivityDefinition describing
     * what activity to show. It is also saved in onSaveInstanceState so it can
     * be restored when the activity is recreated.
     * 
     * The instance must be of type android.os.Parcelable.
     */
    public static final String EXTRA_ACTIVITY_DEFINITION_KEY = "ACTIVITY DEFINITION";
    /**
     * Extra param key for passing a list of tags that are applied to the
     * created check-in. The tags must be an instance of
     * ArrayList&lt;String&gt;
     * 
     * It is also saved in onSaveInstanceState so it can be restored when the
     * activity is recreated.
     */
    public static final String EXTRA_TAGS_KEY = "TAGS";

    /**
     * Stays null only when onCreate found no definition, and in that case the activity finishes
     * without building its UI.
     */
    private ActivityDefinition mActivityDefinition;

    /**
     * Created only on the successful onCreate path, which is why the lifecycle callbacks below
     * check it for null.
     */
    private MainActivityFooterController mMainActivityFooterController;

    /**
     * Set only on the successful onCreate path; onMeasurementComplete uses it without a null
     * check.
     */
    private InterstitialAdController mInterstitialAdController;

    private ViewPager mViewPager;

    private FillingView mToolbar;

    private FrameLayout mFrameLayout;

    /**
     * May be null; createCheckIn copies the tags onto a check-in only when the list is non-empty.
     */
    private ArrayList<String> mInitialTags;

    /**
     * Starts from the first-launch flag and is cleared only when the tutorial returns RESULT_OK.
     */
    private boolean mShowingTutorial;

    /**
     * Distinct from request code 1, whose results onActivityResult drops.
     */
    public static final int SHOW_TUTORIAL_REQUEST_CODE = 2;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Saved state wins over intent extras, so a recreated activity uses the values written by
        // onSaveInstanceState. If both sources are missing, the fields stay null and the activity
        // finishes.
        Bundle bundle;
        if (savedInstance != null) {
            bundle = savedInstance;
        } else {
            if (getIntent() != null) {
                bundle = getIntent().getExtras();
            } else {
                bundle = null;
            }
        }
        // Used here only to read the first-launch flag for the tutorial decision.
        InstantHeartRateParameters parameters = new InstantHeartRateParameters(this);
        if (bundle != null) {
            mActivityDefinition = bundle.getParcelable(EXTRA_ACTIVITY_DEFINITION_KEY);
            mInitialTags = bundle.getStringArrayList(EXTRA_TAGS_KEY);
        }
        // On this branch no layout is set and the view fields stay null, so later callbacks must
        // not assume them.
        if (mActivityDefinition == null) {
            Log.e(LOG_TAG, "Started without activity definition! The activity will force finish...");
            finish();
        } else {
            // The tutorial is started before setContentView, so this activity still builds its own
            // UI underneath it.
            mShowingTutorial = parameters.isFirstLaunch();
            if (mShowingTutorial) {
                Intent intent = new Intent(this, InstantHeartRateInfoActivity.class);
                startActivityForResult(intent, SHOW_TUTORIAL_REQUEST_CODE);
            }
            setContentView(R.layout.activity_heartrate_activity_resolver);
            if (mMainActivityFooterController == null) {
                mMainActivityFooterController = new MainActivityFooterController();
            }
            // The footer's onCreate is deferred to onRetrieved, because it needs the retrieved
            // UserProfile.
            UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
            userProfileRetriever.setRetrieveListener(this);
            userProfileRetriever.retrieveCurrentProfile();
            // The resource value is in minutes and goes to the ad controller together with a
            // preference key.
            int interstitialShowDelay = getResources().getInteger(R.integer.interstitial_show_delay_in_minutes);
            mInterstitialAdController = new InterstitialAdController(this, R.string.ad_interstitial_id_ihr,
                    "HEARTRATE_INTERSTITIAL_PREFERENCE", interstitialShowDelay);
            mViewPager = findViewById(R.id.view_pager_motion_processor_launcher);
            mToolbar = findViewById(R.id.main_menu_toolbars);
            mFrameLayout=findViewById(R.id.frame_layout);
            mToolbar.setVisibility(View.VISIBLE);
            TextView textView = mToolbar.findViewById(R.id.activity_with_fragment_toolbar_textview);
            textView.setText(getResources().getString(R.string.instant_heart_rate));
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.instant_heart_rate_navigation_color));
            // The status bar gets a darker shade, by a factor of 0.2, of the same color the
            // toolbar uses.
            int heartRateStatusbarColor = ColorUtils.darkerColor(getResources().getColor(R.color.instant_heart_rate_navigation_color), 0.2f);
            setStatusBarColor(heartRateStatusbarColor);
            initBackArrow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setStatusBarColor(int color) {
        // Below Lollipop the window keeps its default status bar color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(color);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // results for request code 1 are ignored
        if (requestCode != 1) {
            // The super call and the tutorial check run only for request codes other than 1.
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled tutorial leaves mShowingTutorial true.
            if (resultCode == RESULT_OK && requestCode == SHOW_TUTORIAL_REQUEST_CODE) {
                mShowingTutorial = false;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values may be null; a null definition makes the recreated activity finish in
        // onCreate.
        outState.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
        outState.putStringArrayList(EXTRA_TAGS_KEY, mInitialTags);
    }

    @Override
    public void onLogClick(LogUserActivityFragment logUserActivityFragment, View view) {
        CheckIn checkIn = createCheckIn();

        Map<Integer, Object> options = logUserActivityFragment.getOptions();
        ValueDefinition[] valueDefinitions = logUserActivityFragment.getValueDefinitions();
        // Options are keyed by the index of each value definition. For example, with definitions
        // [A, B] and options {1: x}, only B's tag is set to x; index 0 has no option and is
        // skipped.
        if (valueDefinitions != null && valueDefinitions.length > 0) {
            // Log user activity
            for (int i = 0; i < valueDefinitions.length; i++) {
                ValueDefinition vd = valueDefinitions[i];
                Object option = options.get(i);
                if (option != null) {
                    // A failing property is logged and the loop goes on, so one bad value does not
                    // prevent the check-in from being sent.
                    try {
                        checkIn.setProperty(vd.getTag(), option);
                    } catch (Exception e) {
                        String err = String.format("Error occurred while trying to set \"%s\" to \"%s\" on %s",
                                (vd != null ? vd.getTag() : "null!"), option, checkIn);
                        Log.e(LOG_TAG, err, e);
                    }
                }
            }
        }

        // The sync service receives the action "INSERT" and the check-in under fixed extra keys.
        Intent intent = new Intent(this, CheckInsSyncService.class);
        intent.putExtra("ACTION TYPE", "INSERT");
        intent.putExtra("CHECK IN", checkIn);
        startService(intent);
        // Clears the shared flag, so the back arrow of a later screen finishes instead of
        // switching views.
        AppParams.setManualClickStatus(false);
        // finish is called before the detail screen starts; the current method still runs to its
        // end.
        finish();
        // we're done! show the check-in details
        CheckinDetailActivity.start(checkIn);
    }

    @Override
    public void onMeasurementComplete(InstantHeartRateFragment heartRateFragment, int heartRateValue) {
        // Wrapping the completion in a Runnable lets the same steps run either after the
        // interstitial or right away.
        HeartRateMeasurementEndRunnable heartRateMeasurementEndRunnable = new HeartRateMeasurementEndRunnable(heartRateValue);
        if (mInterstitialAdController.shouldShowInterstitial()) {
            mInterstitialAdController.showInterstitialAnd(heartRateMeasurementEndRunnable);
        } else {
            heartRateMeasurementEndRunnable.run();
        }
    }

    @Override
    public void onRetrieved(UserProfile retrievedProfile) {
        // Relies on onCreate having created the footer controller before it started the profile
        // retrieval.
        mMainActivityFooterController.onCreate(this, retrievedProfile);
    }

    /**
     * Carries the measured value until it runs, and reads the outer mInitialTags at run time
     * rather than at construction.
     */
    private class HeartRateMeasurementEndRunnable implements Runnable {
        private int heartRateValue;

        public HeartRateMeasurementEndRunnable(int value) {
            heartRateValue = value;
        }

        @Override
        public void run() {
            // The controller gets the application context and the tags, then processes the value;
            // the resolver closes afterwards.
            HeartRateMeasurementController heartRateMeasurementContoller = new HeartRateMeasurementController(getApplication(), mInitialTags);
            heartRateMeasurementContoller.handleHeartRateMeasurement(heartRateValue);
            finish();
        }
    }

    private CheckIn createCheckIn() {
        // The check-in gets the current user id and the activity definition; tags are added only
        // when present.
        CheckIn checkIn = APIObjectUtils.createCheckInWithCurrentUserId(mActivityDefinition);
        if (mInitialTags != null && !mInitialTags.isEmpty()) {
            checkIn.setTags(mInitialTags);
        }
        return checkIn;
    }



    /**
     * Passes the definition to the fragment under the same key the activity itself reads.
     */
    private BasicFragmentsViewPagerAdapter.FragmentDefinition newLogFragmentDefinition() {
        Context context = ApplicationContextProvider.getApplicationContext();
        Bundle args = new Bundle();
        if (mActivityDefinition != null) {
            args.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
        }
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(context.getText(R.string.activity_launcher_log_title), LogUserActivityFragment.class, args);
    }

    private BasicFragmentsViewPagerAdapter.FragmentDefinition newInstantHeartRateDefinition() {
        Context context = ApplicationContextProvider.getApplicationContext();
        Bundle args = new Bundle();
        if (mActivityDefinition != null) {
            args.putParcelable(EXTRA_ACTIVITY_DEFINITION_KEY, mActivityDefinition);
        }
        // Reuses the log title string for the heart-rate fragment's page.
        return new BasicFragmentsViewPagerAdapter.FragmentDefinition(context.getText(R.string.activity_launcher_log_title), InstantHeartRateFragment.class, args);
    }



    /**
     * Returns a list holding only the log fragment's definition.
     */
    private ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> getFragmentsDefinitions() {

        ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition> fragments_def = new ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition>();
        fragments_def.add(newLogFragmentDefinition());
        return fragments_def;
    }


    private void initBackArrow() {
        CenteredCustomFontView backArrow = mToolbar.findViewById(R.id.activity_with_fragment_arrow);
        // The arrow glyph comes from the icon map entry "arrow_left".
        backArrow.setText(((MaterialDesignIconMap.getInstance()).get("arrow_left")));
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the shared flag is set, the arrow stays on this screen instead of leaving.
                // It turns footer ads on, shows the frame layout, hides the pager and clears the
                // flag. Otherwise it finishes the activity.
                if(AppParams.manualClickStatus){
                    mMainActivityFooterController.setAdsVisibility(HeartRateResolverActivity.this,true);
                    mFrameLayout.setVisibility(View.VISIBLE);
                    mViewPager.setVisibility(View.GONE);
                    AppParams.setManualClickStatus(false);
                    InstantHeartRateFragment.hb.start();

                } else{
                    finish();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The system back key always clears the shared flag after the default handling, unlike the
        // toolbar arrow.
        super.onBackPressed();
        AppParams.setManualClickStatus(false);
    }

    /**
     * Returns whether the first-run tutorial is still considered on screen.
     */
    public boolean isShowingTutorial() {
        return mShowingTutorial;
    }

}
