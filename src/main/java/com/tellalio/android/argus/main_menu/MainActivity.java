/*
 * Runs the app's main screen: a two-page ViewPager with the sleep clock and a sleep-report
 * insights page, plus footer ad banners that switch with the page. onCreate can send a first-time
 * user without a session to sign-in, and binds once to SleepTimeService so that an active
 * monitoring session reopens NightActivity. Most of the UI is built only after the user profile
 * arrives: onResume starts a retrieval, and onRetrieved sets up the footer, the clock start
 * listener and the views, in that order. Premium status changes, delivered while resumed, refresh
 * the ads and rebuild the time span listener that the insights callbacks delegate to. Facebook UI
 * helper lifecycle calls are forwarded from each matching activity callback.
 */
package com.tellalio.android.argus.main_menu;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.FirstTimeLaunchController;
import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.PremiumStatus;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.AuthenticationActivity;
import com.tellalio.android.argus.authentication.PremiumStatusHandler;
import com.tellalio.android.argus.authentication.SessionController;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.check_ins.timeline.formatters.HourAndMinutesDurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.PercentageFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.RelativeTimeOffsetFormatter;
import com.tellalio.android.argus.db.StatisticMethod;
import com.tellalio.android.argus.db.StatisticType;
import com.tellalio.android.argus.insights.InsightsFragment;
import com.tellalio.android.argus.insights.InsightsStatistic;
import com.tellalio.android.argus.insights.InsightsStatisticsFragment;
import com.tellalio.android.argus.rate.RateUsController;
import com.tellalio.android.argus.rate.TechnicalSupportPresenter;
import com.tellalio.android.argus.settings.SettingsActivity;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.LooperAwareObservable;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.span_range.OnTimeSpanRangeChangedListener;
import com.tellalio.android.argus.utils.span_range.TimeSpanRangeController;
import com.tellalio.android.argus.view.BasicFragmentsViewPagerAdapter;
import com.tellalio.android.argus.view.ViewPagerTabView;
import com.tellalio.android.argus.workoutplan.WorkoutPlanActivity;
import com.tellalio.android.sleeptime.FragmentClock;
import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.service.ISleepTimeService;
import com.tellalio.android.sleeptime.service.SleepTimeService;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

import hell.views.Checkable;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, OnTimeSpanRangeChangedListener,
        PremiumStatusHandler.PremiumWatcher, TechnicalSupportPresenter.Screen, UserProfileRetriever.UserRetrieveListener
{

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Index of the clock page. It is both the list index used in createFragmentDefinitions and,
     * through onPageSelected, the child index of the ads switcher.
     */
    private final static int FRAGMENT_CLOCK_POSITION = 0;

    /**
     * Index of the insights page. It must stay one above FRAGMENT_CLOCK_POSITION because
     * createFragmentDefinitions inserts the pages by index in ascending order.
     */
    private final static int FRAGMENT_INSIGHTS_POSITION = 1;

    private static final String ADAPTER_TAG_MAIN = "Main";

    /**
     * Created in onCreate and given this activity as listener on every onResume, so profile
     * results arrive through onRetrieved.
     */
    UserProfileRetriever mUserProfileRetriever;

    /**
     * Created once per activity instance on the first initViewPagerAndSlidingTabLayout call and
     * reused on later calls.
     */
    private BasicFragmentsViewPagerAdapter mBasicFragmentsViewPagerAdapter;

    /**
     * Replaced on every onRetrieved with one bound to the latest profile, then handed to the clock
     * fragment.
     */
    private MainActivityOnFragmentClockStartClickListener mOnFragmentClockStartClickListener;

    /**
     * <p>
     * Manages the ad banners in the bottom of Main Activity screen.
     * </p>
     */
    private MainActivityFooterController mMainActivityFooterController;

    /**
     * Null until the first onRetrieved, so onPageSelected and update skip the ad refresh before
     * then.
     */
    private UserProfile mUserProfile;

    /**
     * Every time span callback from the insights page is forwarded here; update rebuilds it
     * whenever premium status changes.
     */
    private OnTimeSpanRangeChangedListener mTimeSpanRangeChangedListener;

    private UiLifecycleHelper mFacebookUIHelper;

    @Override
    protected void onCreate( Bundle savedState )
    {
        super.onCreate( savedState );
        // The session callback only logs each state change, at error level when an exception comes
        // with it.
        mFacebookUIHelper = new UiLifecycleHelper( this, new Session.StatusCallback()
        {
            @Override
            public void call( Session session, SessionState state, Exception exception )
            {
                if ( exception != null )
                {
                    Log.e( LOG_TAG, "Session: " + session + ", SessionState: " + state, exception );
                }
                else
                {
                    Log.i( LOG_TAG, "Session: " + session + ", SessionState: " + state );
                }
            }
        } );
        mFacebookUIHelper.onCreate( savedState );

        // A null bundle means a fresh start rather than a recreation, so the sign-in prompt is not
        // shown again after a configuration change.
        boolean firstStart = savedState == null;
        com.tellalio.android.argus.api.model.Session session = SessionController.getDefaultSession();
        if ( firstStart && session == null && new FirstTimeLaunchController( this ).isSignInPromptDue() )
        {
            Intent authenticationIntent = new Intent( this, AuthenticationActivity.class );
            // NEW_TASK with CLEAR_TASK starts sign-in on a cleared task. Execution still continues
            // below, so this activity goes on to set its layout and bind the service.
            authenticationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
            // Lets the user skip sign-in. The profile button passes the same extra.
            authenticationIntent.putExtra( "AuthenticationActivity:AllowSkip", true );

            startActivity( authenticationIntent );
        }

        setContentView( R.layout.activity_main );
        mUserProfileRetriever = new UserProfileRetriever();

        // Check whether the Motion Monitor Service is running and in that case use the
        // motion monitoring intent to show a clock for the user to stop the alarm
        ServiceConnection conn = new ServiceConnection()
        {

            @Override
            public void onServiceDisconnected( ComponentName name )
            {
            }

            @Override
            public void onServiceConnected( ComponentName name, IBinder binder )
            {
                // asInterface returns null for a null binder, and that case skips straight to the
                // unbind.
                ISleepTimeService serviceIFace =
                        ISleepTimeService.Stub.asInterface( binder );

                if ( serviceIFace != null )
                {
                    SleepTimeService.State serviceState = null;
                    try
                    {
                        // The remote state is an ordinal into State.values(). An ordinal outside
                        // that range throws, and the catch below turns that into a log entry.
                        serviceState =
                                SleepTimeService.State.values()[serviceIFace.getState()];

                        // If the service is not idle, then navigate to the service monitoring activity
                        if ( serviceState != SleepTimeService.State.IDLE &&
                                serviceState != SleepTimeService.State.STOPPING )
                        {
                            final Intent monitoringIntent = new Intent( MainActivity.this,
                                    NightActivity.class );
                            monitoringIntent.setFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP );
                            startActivity( monitoringIntent );
                        }
                    }
                    catch ( Throwable t )
                    {
                        Log.e( LOG_TAG, "Could not check motion monitor state!", t );
                    }
                }

                // Unbinds after this single check, so the binding serves only to read the state
                // once per onCreate.
                unbindService( this );
            }
        };
        Intent bindSleepTimeService = new Intent( this, SleepTimeService.class );
        // BIND_AUTO_CREATE creates the service if it is not running, so the state can be read
        // either way.
        bindService( bindSleepTimeService, conn,
                Context.BIND_IMPORTANT | Context.BIND_ABOVE_CLIENT |
                        Context.BIND_AUTO_CREATE );

        setTimeSpanRangeChangedListener();
    }

    private void setTimeSpanRangeChangedListener()
    {
        // Built from the current resources with the given upgrade package. It is called again from
        // update so a premium change gets a fresh listener.
        mTimeSpanRangeChangedListener = TimeSpanChangeListenerFactory.promptingUpgradeTo("com.tellalio.android.sleeptime.paid").create(getResources());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The rate prompt is checked on every onStart, so coming back from another activity can
        // also show it.
        RateUsController rateUsController = new RateUsController(this);
        if ( rateUsController.shouldShowRateUsDialog() )
        {
            rateUsController.showRateUsDialog( this );
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if ( mMainActivityFooterController != null )
        {
            mMainActivityFooterController.onDestroy( this );
        }

        if (mFacebookUIHelper != null)
        {
            mFacebookUIHelper.onDestroy();
        }
    }

    @Override
    protected void onPause()
    {
        // Removed before super.onPause, which pairs with the add in onResume, so premium updates
        // reach update only while the activity is resumed.
        PremiumStatusHandler.removePremiumObserver( this );
        super.onPause();

        if ( mMainActivityFooterController != null )
        {
            mMainActivityFooterController.onPause( this );
        }

        if ( mFacebookUIHelper != null )
        {
            mFacebookUIHelper.onPause();
        }
    }

    @Override
    protected void onResume()
    {
        // Registered before super.onResume, mirroring the removal order in onPause.
        PremiumStatusHandler.addPremiumObserver( this );
        super.onResume();
        if ( mFacebookUIHelper != null )
        {
            mFacebookUIHelper.onResume();
        }
        // Each resume triggers a new profile retrieval, so onRetrieved and initFields can run many
        // times on one activity instance.
        mUserProfileRetriever.setRetrieveListener( this );
        mUserProfileRetriever.retrieveCurrentProfile();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (mFacebookUIHelper != null)
        {
            mFacebookUIHelper.onStop();
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if ( mFacebookUIHelper != null )
        {
            mFacebookUIHelper.onSaveInstanceState( outState );
        }
    }

    /**
     * Can run on every profile retrieval. Click listeners are simply replaced, and the pager setup
     * guards its one-time parts itself.
     */
    private void initFields()
    {
        //  Tinted Toolbar
        TintDrawableHelper tintDrawableHelper = new TintDrawableHelper( this );

        // Runs before the toolbar buttons are set up, so the clock fragment gets the current start
        // listener on every call.
        initViewPagerAndSlidingTabLayout( tintDrawableHelper );

        //  Profile Button from Toolbar
        Drawable drawableLocalizable = tintDrawableHelper.getToolbarDrawable(R.drawable.icon_profile_small);
        ImageButton actionSettingsButton = (ImageButton) findViewById(R.id.action_settings);
        actionSettingsButton.setImageDrawable(drawableLocalizable);
        actionSettingsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // The session is read at click time, so signing in or out after setup changes
                // where the button leads without rebuilding it.
                com.tellalio.android.argus.api.model.Session session = SessionController.getDefaultSession();
                Intent intent;
                if ( session == null )
                {
                    intent = new Intent( MainActivity.this, AuthenticationActivity.class );
                    intent.putExtra( "AuthenticationActivity:AllowSkip", true );
                }
                else
                {
                    intent = new Intent( MainActivity.this, SettingsActivity.class );
                }
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                startActivity( intent );
            }
        });

        View mWorkoutPlansButton = findViewById( R.id.action_wp );
        mWorkoutPlansButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                Intent workoutPlanActivity = new Intent( MainActivity.this, WorkoutPlanActivity.class );
                startActivity( workoutPlanActivity );
            }
        } );

        mWorkoutPlansButton.setVisibility(View.VISIBLE);

        //  Tinted Main Toolbar
        Toolbar mainToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        tintDrawableHelper.setupStatusBarBackgroundFromTheme( this );
        tintDrawableHelper.setupToolbarBackgroundFromTheme(mainToolbar);
    }

    private void initViewPagerAndSlidingTabLayout( TintDrawableHelper tintDrawableHelper )
    {
        //  Initialize the ViewPager stuff
        ViewPager viewPager = (ViewPager)findViewById(R.id.activity_main_view_pager);
        // With only two pages, a limit of 3 keeps both page fragments alive while the other one is
        // on screen.
        viewPager.setOffscreenPageLimit(3);

        // The adapter, tab colors and page listener are wired only the first time. Later calls
        // reuse them and only refresh the clock listener below.
        if ( mBasicFragmentsViewPagerAdapter == null )
        {
            mBasicFragmentsViewPagerAdapter = new BasicFragmentsViewPagerAdapter(ADAPTER_TAG_MAIN, this.getSupportFragmentManager(), createFragmentDefinitions() );
            viewPager.setAdapter( mBasicFragmentsViewPagerAdapter );

            //  Initialize the ViewPagerTabView to handle tab actions and paint it in the toolbar tint color
            ViewPagerTabView viewPagerTabView = (ViewPagerTabView)findViewById( R.id.toolbar_tab_view );
            int toolbarColor = tintDrawableHelper.getToolbarColorStateList().getDefaultColor();
            viewPagerTabView.setTextColor( toolbarColor );
            viewPagerTabView.setSelectedIndicatorColor( toolbarColor );

            viewPagerTabView.setViewPager( viewPager );
            viewPagerTabView.setOnPageChangeListener( this );
        }

        //  Do this every time to ensure the correctness
        FragmentClock fragmentClock = (FragmentClock)mBasicFragmentsViewPagerAdapter.getItem( FRAGMENT_CLOCK_POSITION );
        fragmentClock.setOnFragmentClockStartClickListener( mOnFragmentClockStartClickListener );
    }

    private List<BasicFragmentsViewPagerAdapter.FragmentDefinition> createFragmentDefinitions()
    {
        //  Prepare the InsightsFragment
        ArrayList<InsightsStatistic> statistics = new ArrayList<>( 3 );
        // Each statistic takes a title, an aggregation method, a value type, a field name and a
        // formatter. This one averages the "start" field as a time of day.
        statistics.add( new InsightsStatistic( getString( R.string.insights_title_average_bed_time ), StatisticMethod.AVERAGE, StatisticType.TIME_OF_DAY_MIDNIGHT_ROUNDED, "start", new RelativeTimeOffsetFormatter() ) );
        // Averages the "duration" field, shown in hours and minutes.
        statistics.add( new InsightsStatistic( getString( R.string.insights_title_average_duration ), StatisticMethod.AVERAGE, StatisticType.VALUE, "duration", new HourAndMinutesDurationFormatter() ) );
        // Averages the "value" field, shown as a percentage.
        statistics.add( new InsightsStatistic( getString( R.string.insights_title_average_efficiency ), StatisticMethod.AVERAGE, StatisticType.VALUE, "value", new PercentageFormatter() ) );

        Bundle arguments = InsightsFragment.newArguments( true, "sleepreport", null, statistics, new SleepTimeCheckInListViewBinder() );

        //  Create the fragment definitions
        List<BasicFragmentsViewPagerAdapter.FragmentDefinition> fragments = new ArrayList<BasicFragmentsViewPagerAdapter.FragmentDefinition>( 3 );
        // List.add(index, ...) needs the clock added first. On the empty list, inserting at index
        // 1 before index 0 would throw IndexOutOfBoundsException.
        fragments.add( FRAGMENT_CLOCK_POSITION, new BasicFragmentsViewPagerAdapter.FragmentDefinition( getString( R.string.activity_main_first_tab ), FragmentClock.class, null ) );
        // Only the insights page gets arguments; the clock page is created with null.
        fragments.add( FRAGMENT_INSIGHTS_POSITION, new BasicFragmentsViewPagerAdapter.FragmentDefinition( getString( R.string.activity_main_second_tab ), InsightsFragment.class, arguments ) );

        return fragments;
    }

    /**
     * <p>
     * Switches to the ad view matching the page selected in ViewPager.
     * </p>
     *
     * @param position Index of the selected page in ViewPager.
     */
    @Override
    public void onPageSelected( int position )
    {
        // Each page has its own ad child in the switcher, selected by the page index.
        ViewSwitcher adsSwitcher = ((ViewSwitcher) findViewById( R.id.ads_switcher ));
        if (adsSwitcher == null)
        {
            Log.e( LOG_TAG, "ViewSwitcher was not found in current layout" );
            return;
        }

        // Guards the child index. With two children, positions 0 and 1 are shown, and position 2
        // is logged and ignored.
        if ( position > adsSwitcher.getChildCount() - 1 )
        {
            Log.e( LOG_TAG, String.format( "ViewSwitcher only contains %d AdViews, page %d does not have a corresponding AdView in ViewSwitcher", adsSwitcher.getChildCount(), position ) );
            return;
        }

        adsSwitcher.setDisplayedChild( position );
        // The footer is reloaded for the new page only once a profile is known, through the same
        // path that update uses.
        if ( mUserProfile != null )
        {
            // User profile is not yet present on immediate app start.
            refreshAdsVisibility(mUserProfile);
        }
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
    {
        //  Nothing to do here
    }

    @Override
    public void onPageScrollStateChanged( int state )
    {
        //  Nothing to do here
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResult( requestCode, resultCode, intent );
        if ( mFacebookUIHelper != null )
        {
            mFacebookUIHelper.onActivityResult( requestCode, resultCode, intent );
        }
    }

    /**
     * Each time span callback is forwarded unchanged to the listener built in
     * setTimeSpanRangeChangedListener, so its behaviour follows the latest premium status.
     */
    @Override
    public boolean shouldChangeTimeSpanRangeController(
            Activity activity,
            InsightsStatisticsFragment insightsStatisticsFragment,
            @Nullable TimeSpanRangeController newController
    )
    {
        return mTimeSpanRangeChangedListener.shouldChangeTimeSpanRangeController(activity, insightsStatisticsFragment, newController);
    }

    @Override
    public void onChangeTimeSpanRangeController(
            Activity activity,
            InsightsStatisticsFragment insightsStatisticsFragment,
            @Nullable TimeSpanRangeController newController
    )
    {
        mTimeSpanRangeChangedListener.onChangeTimeSpanRangeController(activity, insightsStatisticsFragment, newController);
    }

    @Override
    public void setupTimeSpanRangeViewForController(
            Activity activity,
            InsightsStatisticsFragment insightsStatisticsFragment,
            @Nullable TimeSpanRangeController newController,
            Checkable timeSpanRangeView
    )
    {
        mTimeSpanRangeChangedListener.setupTimeSpanRangeViewForController(activity, insightsStatisticsFragment, newController, timeSpanRangeView);
    }

    /**
     * Premium status changed: the footer reloads only if a profile is already known, but the time
     * span listener is rebuilt either way.
     */
    @Override
    public void update( LooperAwareObservable<PremiumStatus> observable, PremiumStatus data )
    {
        if ( mUserProfile != null )
        {
            refreshAdsVisibility( mUserProfile );
        }

        setTimeSpanRangeChangedListener();
    }

    /**
     * Re-runs the footer's onCreate, which re-reads the paid feature policy. It does nothing
     * before the first onRetrieved has created the footer.
     */
    private void refreshAdsVisibility( UserProfile userProfile )
    {
        if ( mMainActivityFooterController != null )
        {
            mMainActivityFooterController.onCreate( this, userProfile );
        }
    }

    /**
     * Lets the support presenter show its UI on this activity.
     */
    @Override
    public Activity getActivity()
    {
        return this;
    }

    /**
     * The footer is created once and reloaded on each retrieval. The clock listener must be set
     * before initFields, because the pager setup hands it to the clock fragment.
     */
    @Override
    public void onRetrieved( UserProfile userProfile )
    {
        mUserProfile = userProfile;

        if ( mMainActivityFooterController == null )
        {
            mMainActivityFooterController = new MainActivityFooterController();
        }

        mMainActivityFooterController.onCreate( this, userProfile );
        mOnFragmentClockStartClickListener = new MainActivityOnFragmentClockStartClickListener(this, userProfile);
        initFields();
    }
}
