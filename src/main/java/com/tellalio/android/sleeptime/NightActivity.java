/*
 * Runs the screen shown while a night is being tracked: a clock, the time left until wake-up, a
 * charger prompt, a flashlight toggle and a hold-to-stop button. It binds to SleepTimeService
 * through its AIDL interface, and the service's callbacks are posted through mainThreadHandler to
 * switch between the countdown text and the ringing UI, refresh the remaining time and dim the
 * window. A second alarm path through SleepAlarmManager is checked alongside the service in
 * onCreate, onResume, snooze and showAlarmDialog. The camera is opened only after the flashlight
 * toggle is switched and camera permission is granted, and it is released when the preview surface
 * goes away or in onStop. Stopping needs the stop button held through the countdown run by
 * eventRunnable, after which stopAlarm tells the service to stop, sets the activity result and
 * finishes.
 */
package com.tellalio.android.sleeptime;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.authentication.UserProfileRetriever;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permission;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.rate.RateUsController;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.TintDrawableHelper;
import com.tellalio.android.argus.utils.ViewUtils;
import com.tellalio.android.argus.view.Clock;
import com.tellalio.android.sleeptime.alarm.SleepAlarmManager;
import com.tellalio.android.sleeptime.fragments.FragmentSettings;
import com.tellalio.android.sleeptime.service.IOnSleepTimeServiceDataChangedListener;
import com.tellalio.android.sleeptime.service.ISleepTimeService;
import com.tellalio.android.sleeptime.service.SleepTimeService;
import com.tellalio.android.sleeptime.storage.PrefManager;
import com.tellalio.android.sleeptime.util.TellalioBatteryManager;
import com.tellalio.android.sleeptime.util.ExecutionTimer;

import hell.views.Checkable;
import hell.views.OnCheckedChangeListener;

import java.util.Calendar;
import java.util.List;

/**
 * Implements the profile listener so that onRetrieved receives the profile requested in
 * onPostResume and can decide whether to show the instructions.
 */
public class NightActivity extends Activity implements UserProfileRetriever.UserRetrieveListener
{
    private static final String LOG_TAG = "NightActivity";

    /**
     * Child indices of timerAndSnoozeSwitcher: page 0 holds the countdown text and page 1 the
     * snooze action. hideAlarmDialog selects the first and showAlarmDialog the second.
     */
    private static final int ALERT_VIEW_PAGE_TEXT = 0;
    private static final int ALERT_VIEW_PAGE_SNOOZE = 1;

    /**
     * Preferences file read by onRetrieved and written by the instructions checkbox, always
     * together with the key below.
     */
    private static final String SHARED_PREFERENCES_NAME = "NightActivity";
    /**
     * Boolean extra; only a value of true lets onRetrieved consider showing the instructions.
     */
    public static final String INTENT_EXTRA_INTRO = "intro";

    private static final String SHARED_PREFERENCES_DONT_SHOW_INSTRUCTIONS_KEY = "Don'tShowInstructions";

    private Clock mClock;
    private TextView mTime, mTimeDescription;
    private Button mStop;

    private View mSnoozeAction;

    private LinearLayout mTimerHolder;
    private ViewStub mInstructionsStub;
    private View mView;
    /**
     * Battery level read once in onCreate; -1 means it has not been read yet.
     */
    private float mBattLevelStart = -1;
    private ViewGroup mOffOverlay;
    private TextView mOffCountdownView;
    private Camera mCamera;
    private Checkable mFlashLightCheckable;
    private SurfaceView mCameraSurfaceView;
    private TextView mNightSeconds;
    private UserProfile mUserProfile;

    private ViewSwitcher timerAndSnoozeSwitcher;


    /**
     * Registered in onResume and unregistered in onPause, so the prompt only tracks the charger
     * while the screen is in the foreground. Because the battery broadcast is sticky, registering
     * delivers the current state right away and the prompt is correct from the first frame.
     */
    private final BroadcastReceiver mBatteryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(final Context context, final Intent batteryStatus)
        {
            // A missing status extra reads as -1. Any state other than charging or full shows the
            // charger prompt.
            final int status = batteryStatus.getIntExtra( BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            setPromptSheetVisibility(!isCharging);
        }
    };


    // ==================================================================
    // -
    // - START: Service
    // -
    // ==================================================================

    private ISleepTimeService mSleepTimeService;
    /**
     * Kept so that onDestroy can unbind. onDestroy sets it to null, which also stops
     * onServiceDisconnected from binding again.
     */
    private ServiceConnection mSleepTimeServiceConnection;
    /**
     * Set to true when "Got It" is tapped. onRetrieved checks it so the instructions are not
     * inflated again for this activity instance after a later resume.
     */
    private boolean mShowInstructions = false;
    /**
     * Callbacks from the service arrive on a binder thread, so each handler that touches views
     * posts its work to mainThreadHandler. Service state changes are received but ignored.
     */
    private final IOnSleepTimeServiceDataChangedListener mOnSleepTimeServiceDataChangedListener = new IOnSleepTimeServiceDataChangedListener.Stub()
    {
        @Override
        public void onSleepTimeServiceStateChanged(final int sleepTimeServiceState) throws RemoteException
        {
        }

        @Override
        public void onSleepTimeServiceAudioPlayerStateChanged(final int audioPlayerState) throws RemoteException
        {
            // Views may only be changed on the main thread, so the state check and the UI switch
            // run there.
            NightActivity.this.mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Player state 1, or the older clock's alarm ringing, switches to the ringing
                    // UI. Any other value returns to the countdown text.
                    if (audioPlayerState == 1 || SleepAlarmManager.isPlaying())
                    {
                        showAlarmDialog();
                    }
                    else
                    {
                        hideAlarmDialog();
                    }
                }
            });
        }

        @Override
        public void onSleepTimeServiceSnoozeRequested(final String requestedSnoozeType, final int snoozeType) throws RemoteException
        {
            // The snooze type arguments are not used. The handler re-reads the effective wake-up
            // time from the service so that the countdown shows the new target.
            NightActivity.this.mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateSleepTime();
                }
            });
        }

        @Override
        public void onDeviceOrientationChanged(final int deviceOrientation) throws  RemoteException
        {
            NightActivity.this.mainThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        final Window window = getWindow();
                        if (window != null)
                        {
                            final WindowManager.LayoutParams layoutParams = window.getAttributes();
                            // A value of 1 requests minimum brightness. Any other value sets -1,
                            // which makes the window follow the system brightness again.
                            if (deviceOrientation == 1)
                            {
                                //
                                // * 0.0f will request a minimum brightness setting
                                // it won't completely dim the screen
                                //
                                Log.i(LOG_TAG, "Requested window brightness off");
                                layoutParams.screenBrightness = 0.0f;
                            }
                            else
                            {
                                Log.i(LOG_TAG, "Requested restore default window brightness");
                                layoutParams.screenBrightness = -1.0f;
                            }

                            // Changes to the LayoutParams take effect only when they are set back
                            // on the window.
                            window.setAttributes(layoutParams);
                        }
                    }
                    catch (Throwable t)
                    {
                        Log.w(LOG_TAG, "Could not setup screen brightness!", t);
                    }
                }
            });
        }
    };

    // ==================================================================
    // -
    // - END: Service
    // -
    // ==================================================================

    // ==================================================================
    // -
    // - START: Activity Lifecycle
    // -
    // ==================================================================

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // These flags let the screen show over the lock screen and turn the display on. They are
        // added on attach and cleared on detach, so they hold only while this window is attached.
        setWindowFlags();
    }

    @Override
    public void onDetachedFromWindow()
    {
        clearWindowFlags();
        super.onDetachedFromWindow();
    }

    /**
     * Starts from 25 dp converted to pixels (density 2.0 gives 50 px) and uses the system
     * status_bar_height dimension instead when that resource exists, that is when its id is above
     * 0.
     */
    public int getStatusBarHeight()
    {
        final float SCALE_FACTOR = 25f;

        int result = (int) (getResources().getDisplayMetrics().density * SCALE_FACTOR );

        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final long es = ExecutionTimer.start("NightActivity :: onCreate");
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        Window window = getWindow();
        if (window != null)
        {
            // requestFeature must run before setContentView; calling it after content is added
            // throws.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.activity_sleeptime_night);

        final Space clockTopSpacing = (Space) findViewById(R.id.space_clock_top_spacing);
        if (clockTopSpacing != null)
        {
            final ViewGroup.LayoutParams layoutParams = clockTopSpacing.getLayoutParams();
            // The window is fullscreen, so this spacer pushes the clock below the status bar area.
            layoutParams.height = getStatusBarHeight();
            clockTopSpacing.setLayoutParams(layoutParams);
        }

        // ==================================================================
        // -
        // - Flash Light Support
        // -
        // ==================================================================
        mFlashLightCheckable = (Checkable) findViewById(R.id.checkable_flash_light);
        mCameraSurfaceView = (SurfaceView) findViewById(R.id.surface_view_camera);

        // ==================================================================
        // -
        // - findViewById
        // -
        // ==================================================================

        mClock = (Clock) findViewById(R.id.a_night_clock);
        mStop = (Button) findViewById(R.id.a_night_done);
        mTime = (TextView) findViewById(R.id.a_night_time);
        mTimeDescription = (TextView) findViewById(R.id.a_night_description);
        mTimerHolder = (LinearLayout) findViewById(R.id.a_night_timer);
        mOffOverlay = (ViewGroup) findViewById(R.id.a_night_countdown_overlay);
        mOffCountdownView = (TextView) findViewById(R.id.a_night_countdown);
        mNightSeconds = (TextView) findViewById(R.id.a_night_seconds);
        mInstructionsStub = (ViewStub) findViewById(R.id.a_night_instructions_stub);
        timerAndSnoozeSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher_timer_and_snooze);
        mSnoozeAction = findViewById(R.id.action_snooze);

        // Each hour turns the clock 30 degrees and each minute 0.5 degrees. For an alarm at 7:30
        // that is 7*30 + 30*0.5 = 225 degrees. Calendar.HOUR is on a 12-hour scale, so 19:30 gives
        // the same angle.
        if (SleepAlarmManager.isRecording())
        {
            // The older clock (fragments.FragmentClock) keeps its alarm in SleepAlarmManager.
            final Calendar alarm = Calendar.getInstance();
            alarm.setTimeInMillis(PrefManager.getLong(SleepAlarmManager.PREF_LATEST_ALARM_TIME, 0));
            mClock.setRotation(alarm.get(Calendar.HOUR) * 30 + alarm.get(Calendar.MINUTE) * 0.5f);
        }
        else
        {
            mClock.restoreState();
        }

        // The clock is display-only here; setting an alarm from this screen is turned off.
        mClock.setSetButtonEnabled(false);

        // The boolean returned by snooze is not used here. Any UI change comes from snooze itself
        // or from the service's callbacks.
        mSnoozeAction.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                snooze();
            }
        });

        final View attachChargerPrompt = findViewById(R.id.attach_charger_prompt);
        // Moves the charger prompt below the status bar for the same reason as the clock spacer.
        ViewUtils.setMarginToView(attachChargerPrompt, 0, getStatusBarHeight(), 0, 0);

        // The stop button reacts to touch instead of clicks so that the press can be held; see
        // stopTouchListener.
        mStop.setOnTouchListener(stopTouchListener);
        mClock.setTicker(new Clock.Ticker()
        {
            @Override
            public void secondTicker(final int seconds)
            {
                // Runs once a second while the clock is started between onResume and onPause, and
                // keeps the remaining time current.
                updateSleepTime();
            }

            @Override
            public void minuteTicker(final int minutes)
            {
            }

            @Override
            public void hourTicker(final int hour)
            {
            }
        });

        // The camera preview needs a surface. This callback hands the surface to an open camera
        // when it appears. When the surface goes away it releases the camera and unchecks the
        // toggle, so the toggle never shows the torch as on without a camera.
        mCameraSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(final SurfaceHolder holder)
            {
                try
                {
                    if (mCamera != null)
                    {
                        // Covers the case where the camera was opened before the surface existed;
                        // initializeFlashlight also sets the preview display when it opens the
                        // camera.
                        mCamera.setPreviewDisplay(holder);
                    }
                }
                catch (Throwable t)
                {
                    Log.e(LOG_TAG, "Could not setup preview display!", t);
                }
            }

            @Override
            public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
            {
            }

            @Override
            public void surfaceDestroyed(final SurfaceHolder holder)
            {
                // ======================================================
                // -
                // - The preview surface is gone - release the camera
                // - and reset the flashlight toggle
                // -
                // ======================================================

                if (mCamera != null)
                {
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }

                if (mFlashLightCheckable != null)
                {
                    mFlashLightCheckable.setChecked(false);
                }
            }
        });

        // The binding is requested further down, so mSleepTimeService is still null at this point.
        // The countdown text first appears on the first second tick after the service connects.
        updateSleepTime();

        // ======================================================
        // -
        // - Update battery start level
        // -
        // ======================================================

        final TellalioBatteryManager tellalioBatteryManager = new TellalioBatteryManager();

        // Kept from the start of the night.
        mBattLevelStart = tellalioBatteryManager.getLevelFloat();

        final Intent sleepTimeServiceIntent = new Intent(this, SleepTimeService.class);

        // After connecting, the listener is registered and then called once with the service's
        // current audio player state. If the alarm was already ringing before the bind, the
        // ringing UI shows at once instead of waiting for the next change.
        mSleepTimeServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service)
            {
                mSleepTimeService = ISleepTimeService.Stub.asInterface(service);

                try
                {
                    mSleepTimeService.registerOnSleepTimeServiceDataChangedListener(mOnSleepTimeServiceDataChangedListener);

                    mOnSleepTimeServiceDataChangedListener.onSleepTimeServiceAudioPlayerStateChanged(mSleepTimeService.getAudioPlayerState());
                }
                catch (RemoteException re)
                {
                    Log.e(LOG_TAG, "Could not register service data change listener!", re);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                mSleepTimeService = null;

                try
                {
                    if (mSleepTimeServiceConnection != null)
                    {
                        // Binds again with the same flags after the service process is lost.
                        // BIND_AUTO_CREATE creates the service if needed, and the other two flags
                        // raise its importance relative to this client.
                        bindService(sleepTimeServiceIntent, mSleepTimeServiceConnection, Service.BIND_AUTO_CREATE | Service.BIND_ABOVE_CLIENT | Service.BIND_IMPORTANT);
                    }
                }
                catch (Throwable t)
                {
                    Log.e(LOG_TAG, "Could not re-bind to sleep time service!", t);
                }
            }
        };

        // The connection stays bound until onDestroy.
        bindService(sleepTimeServiceIntent, mSleepTimeServiceConnection, Service.BIND_AUTO_CREATE | Service.BIND_ABOVE_CLIENT | Service.BIND_IMPORTANT);

        // ======================================================
        // -
        // - Done
        // -
        // ======================================================

        ExecutionTimer.end(es);


        // ======================================================
        // -
        // - Make sure we can lazy-load the camera
        // -
        // ======================================================



        setUpFlashlight();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // A new retriever is made on each resume, so onRetrieved, and the instructions check in
        // it, runs again every time the activity comes back to the front.
        UserProfileRetriever userProfileRetriever = new UserProfileRetriever();
        userProfileRetriever.setRetrieveListener(NightActivity.this);
        userProfileRetriever.retrieveCurrentProfile();
    }

    private void registerBatteryReceiver()
    {
        // Pairs with unregisterReceiver in onPause.
        registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Does nothing without an open camera. It returns early when the requested mode is already set
     * and only logs when the mode is unsupported. Otherwise it applies the mode and restarts the
     * preview. For example, on=true asks for FLASH_MODE_TORCH, and on=false asks for
     * FLASH_MODE_OFF.
     */
    private void switchFlash(final boolean on)
    {
        // ==================================================================
        // -
        // - A camera should be open when this method is called
        // - Also, the camera preview display should never be null because
        // - the preview is started to apply the flash mode
        // -
        // ==================================================================

        if (mCamera != null)
        {
            final Parameters parameters = mCamera.getParameters();
            final String mode = on ? Parameters.FLASH_MODE_TORCH : Parameters.FLASH_MODE_OFF;

            // Skipping the same mode avoids setting the parameters and restarting the preview
            // again.
            final boolean skip = mode.equals(parameters.getFlashMode());
            if (!skip)
            {
                List<String> flashModes = parameters.getSupportedFlashModes();
                // Check if the flash mode is supported
                if (!flashModes.contains(mode))
                {
                    // Not supported - only log it
                    Log.w(LOG_TAG, String.format("Selected flash mode: %s is not supported by this camera!", mode));
                }
                else
                {
                    parameters.setFlashMode(mode);
                    mCamera.setParameters(parameters);

                    try
                    {
                        // The preview is started for both modes, so turning the torch off also
                        // goes through startPreview.
                        mCamera.startPreview();
                    }
                    catch (Throwable t)
                    {
                        Log.e(LOG_TAG, String.format("Could not %s preview!", on ? "start" : "stop"), t);
                    }
                }
            }
        }
    }

    /**
     * Hides the stop button while the instructions are shown; "Got It" brings it back.
     */
    private void showInstructions()
    {
        Log.i(LOG_TAG, "showInstructions");

        // Hide stop button.
        mStop.setVisibility(View.INVISIBLE);

        // If the instructions are not already there, inflate them.
        if (mInstructionsStub instanceof ViewStub && mInstructionsStub != null)
        {
            // If the stub hasn't been inflated yet, inflate it.
            // OW, if it has - simply set its visibility property to VISIBLE
            if (mInstructionsStub.getParent() != null)
            {
                // A stub still has a parent only before it is inflated. Inflating replaces it in
                // the layout and returns the inflated view, which is kept in mView. After that the
                // stub has no parent, so later calls take the else branch.
                mView = mInstructionsStub.inflate();
            }
            else
            {
                mInstructionsStub.setVisibility(View.VISIBLE);
            }

            // Hook the checkbox and set its default image programatically.
            mTintDrawableHelper = new TintDrawableHelper(this);
            final Drawable radioDrawable = mTintDrawableHelper.getControlDrawable(
                    null, // ColorStateList - optional
                    null, // PorterDuff.Mode - optional
                    ContextCompat.getColor(this, R.color.radio_color), // Color for the tint
                    R.drawable.abc_btn_radio_material); // Default drawable

            final CheckBox gotItRB = (CheckBox) findViewById(R.id.radiobtn);
            final TextView alarmDetail = (TextView) findViewById(R.id.a_instructions_alarmDetail);
            // Uses the profile delivered to onRetrieved, the only caller of this method, to
            // describe the wake-up window.
            UserProfile wakeUpProfile = mUserProfile;
            if (SleepAlarmManager.isRecording())
            {
                // The older clock's wake-up phase is in its own settings.
                wakeUpProfile = new UserProfile();
                wakeUpProfile.setWakeUpPhase(PrefManager.getInt(FragmentSettings.PREF_WAKE_PHASE, FragmentSettings.WAKE_PHASE_DEFAULT));
            }
            alarmDetail.setText(mClock.getWakeUpDescriptionString(wakeUpProfile));
            // The default button drawable is removed and the tinted radio drawable is placed to
            // the left of the text instead.
            gotItRB.setButtonDrawable(null);
            gotItRB.setCompoundDrawablesWithIntrinsicBounds(radioDrawable, null, null, null);

            // "Got It" is looked up inside the inflated instructions view.
            final TextView gotIt = (TextView) mView.findViewById(R.id.got_it);

            // Remember the 'Don't Show Again' choice
            gotItRB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b)
                {
                    final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
                    // apply writes in the background. Unchecking stores false again, so the
                    // instructions come back on the next intro launch.
                    sharedPreferences.edit().putBoolean(SHARED_PREFERENCES_DONT_SHOW_INSTRUCTIONS_KEY, b).apply();
                }

            });

            RelativeLayout dontShow = (RelativeLayout) findViewById(R.id.dontshow);

            dontShow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole row toggles the checkbox, and the checkbox listener above saves
                    // the new value.
                    gotItRB.setChecked(!gotItRB.isChecked());
                }
            });

            // Set up the 'Got It' button listener
            gotIt.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Hides the instructions view and shows the stop button again;
                    // mShowInstructions stops them from being shown again by a later onRetrieved.
                    mView.setVisibility(View.GONE);
                    mStop.setVisibility(View.VISIBLE);
                    mShowInstructions = true;
                }
            });
        }
    }

    /**
     * Returns true only when a snooze was requested. The service path also needs the wake-up phase
     * to have begun. For a wake-up at 07:00 with a 30-minute phase, the start is 06:30, so a press
     * at 06:20 does nothing and a press at 06:40 sends the snooze action.
     */
    private boolean snooze()
    {
        boolean snoozing = false;

        try
        {
            if (SleepAlarmManager.isPlaying())
            {
                // The older clock's alarm snoozes as its own settings say.
                snoozing = SleepAlarmManager.get(this).snooze(this);
                if (snoozing)
                {
                    hideAlarmDialog();
                }
            }
            else if (mSleepTimeService != null && mSleepTimeService.isSnoozeEnabled())
            {
                final long wakeupStartTime = mSleepTimeService.getWakeUpTime() - (mSleepTimeService.getWakeUpPhase() * DateUtils.MINUTE_IN_MILLIS);

                if (System.currentTimeMillis() > wakeupStartTime)
                {
                    final Intent intent = new Intent(this, SleepTimeService.class);
                    intent.putExtra("ActionType", "com.tellalio.android.sleeptime.sensor.SLEEP_TIME_SNOOZE");
                    // The request goes to the service as a start command with an action extra, not
                    // over the binder.
                    getApplicationContext().startService(intent);
                    snoozing = true;
                }
            }
        }
        catch (RemoteException re)
        {
            Log.w(LOG_TAG, "Could not request snooze!", re);
        }

        return snoozing;
    }

    @Override
    protected void onNewIntent(final Intent newIntent)
    {
        // ==================================================================
        // -
        // - Update the instance's intent so that later on we can properly
        // - interpret whether we need to show the instructions.
        // -
        // ==================================================================

        setIntent(newIntent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        final long es = ExecutionTimer.start("NightActivity :: onResume");

        // Starts the per-second ticker set in onCreate; onPause stops it.
        mClock.startClock();

        ExecutionTimer.end(es);

        // Because the battery broadcast is sticky, the receiver fires right after registering, so
        // the prompt is updated on every resume.
        registerBatteryReceiver();

        // The older clock's alarm rings without the service; AlarmReceiver brings this screen up.
        if (SleepAlarmManager.isPlaying())
        {
            showAlarmDialog();
        }
    }

    @Override
    protected void onPause()
    {
        // Matches the registration in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(mBatteryReceiver);
        super.onPause();
        mClock.stopClock();
    }

    /**
     * Opens the camera only if none is open and the device reports a flash. Any failure is logged
     * and leaves mCamera null, which callers check before using it.
     */
    private void initializeFlashlight()
    {
        if (mCamera == null)
        {
            try
            {
                if (isFlashlightSupported())
                {
                    mCamera = Camera.open();
                    mCamera.setPreviewDisplay(mCameraSurfaceView.getHolder());
                }
            }
            catch (Throwable t)
            {
                Log.e(LOG_TAG, "Failed to open camera!", t);
            }
        }
    }

    private boolean isFlashlightSupported()
    {
        return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }




    // ==================================================================
    // -
    // - START: Instruments
    // -
    // ==================================================================

    private View.OnTouchListener stopTouchListener = new View.OnTouchListener()
    {
        // This handles the push-and-hold feature of the STOP button
        // When the button is touched, pause the audio and start the
        // count down sequence. If the finger is lifted, the count down is aborted.
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Only down and up are acted on. Every event is consumed by returning true, so the
            // button gets the whole gesture, including the up event.
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                {
                    Log.d(LOG_TAG, "stopTouchListener - ACTION_DOWN");

                    // A second down while the countdown runs does not restart it or pause the
                    // audio again.
                    if (!countdownRunning)
                    {
                        if (mSleepTimeService != null)
                        {
                            try
                            {
                                mSleepTimeService.pauseAudioPlayer();
                            }
                            catch (Throwable re)
                            {
                                Log.e(LOG_TAG, "Could not resume audio player!", re);
                            }
                        }

                        // The runnable runs only after this handler returns, so offCountdown has
                        // already been reset to COUNTDOWN by the time of the first tick.
                        mainThreadHandler.postDelayed(eventRunnable, 0);
                        offCountdown = COUNTDOWN;
                        mOffOverlay.setVisibility(View.VISIBLE);
                    }
                }
                break;
                // Finger is up - cancel the count down and hide the overlay.
                case MotionEvent.ACTION_UP:
                {
                    Log.d(LOG_TAG, "stopTouchListener - ACTION_UP");

                    //
                    // Finger lifted while countdown is active - resume audio
                    //
                    if (offCountdown >= 0)
                    {
                        if (mSleepTimeService != null)
                        {
                            try
                            {
                                mSleepTimeService.resumeAudioPlayer();
                            }
                            catch (Throwable re)
                            {
                                Log.e(LOG_TAG, "Could not resume audio player!", re);
                            }
                        }
                    }

                    countdownRunning = false;
                    // Removing the pending tick stops the countdown; the next down starts it again
                    // from COUNTDOWN.
                    mainThreadHandler.removeCallbacks(eventRunnable);
                    mOffOverlay.setVisibility(View.GONE);
                }
                break;
            }

            return true;
        }
    };

    /**
     * Number of visible countdown steps; the hold has to last about COUNTDOWN seconds.
     */
    private static int COUNTDOWN = 2;
    private int offCountdown = COUNTDOWN;
    private boolean countdownRunning = false;

    /**
     * Main-looper handler shared by the service callbacks and the stop countdown, so all of their
     * UI work runs on the main thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * With COUNTDOWN 2, the first run shows "2" and sets offCountdown to 1. One second later it
     * shows "1" and sets 0. One more second later it hides the overlay, calls stopAlarm and sets
     * -1, so the button has to be held for about two seconds.
     */
    private final Runnable eventRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // mark countdown as running
            countdownRunning = true;

            // end of countdown or not
            if (offCountdown == 0)
            {
                mOffOverlay.setVisibility(View.GONE);
                stopAlarm();
                countdownRunning = false;
                offCountdown = -1;
            }
            else
            {
                mOffCountdownView.setText(String.valueOf(offCountdown));

                offCountdown--;

                mNightSeconds.setText(offCountdown == 1 ? "SECONDS" : "SECOND");
                // Each step schedules the next one a second later until the count reaches 0 or the
                // finger is lifted.
                mainThreadHandler.postDelayed(eventRunnable, 1000);
            }
        }
    };

    /**
     * Created each time showInstructions runs, to tint the radio drawable.
     */
    private TintDrawableHelper mTintDrawableHelper;

    // ==================================================================
    // -
    // - Helpers
    // -
    // ==================================================================

    private void setUpFlashlight()
    {
        // Without flash hardware the toggle is hidden. Otherwise the listener is removed first, so
        // that setting the initial state does not request a permission or open the camera. The
        // state is then read from an open camera, or unchecked when there is none, and the
        // listener is attached again.
        if (mFlashLightCheckable != null)
        {
            final View flashLightView = (View) mFlashLightCheckable;
            if (!isFlashlightSupported())
            {
                flashLightView.setVisibility(View.GONE);
            }
            else
            {
                flashLightView.setVisibility(View.VISIBLE);
                mFlashLightCheckable.setOnCheckedChangeListener(null);
                if (mCamera != null)
                {
                    final Parameters parameters = mCamera.getParameters();
                    final String flashMode = parameters.getFlashMode();
                    mFlashLightCheckable.setChecked(Parameters.FLASH_MODE_TORCH.equals(flashMode));
                }
                else
                {
                    // If no camera is initialized yet
                    mFlashLightCheckable.setChecked(false);
                }

                // 1. Check for permissions on camera - the flashlight requires it!
                // 2. We can't set the checkbox state straight away because the user must agree to the
                // permission first.

                mFlashLightCheckable.setOnCheckedChangeListener(new OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChange(final Checkable checkable, final boolean checked)
                    {

                        // Each change of the toggle asks for the camera permission, showing the
                        // rationale strings if needed. Only after it is granted is the camera
                        // opened and the flash switched; a refusal does nothing.
                        PermissionsHandler.withContextOf(NightActivity.this)
                                .tryToObtain(Permission.CAMERA,
                                Permission.CAMERA.behavingAsUsual()
                                        .withRationale(R.string.permission_rationale_message_flashlight,
                                        R.string.permission_rationale_title_flashlight),
                                new IfGrantedThen()
                                {
                                    @Override
                                    public void run()
                                    {
                                        initializeFlashlight();
                                        // initializeFlashlight may fail or find no flash, leaving
                                        // mCamera null.
                                        if (mCamera != null)
                                        {
                                            switchFlash(checked);
                                        }
                                    }
                                },
                                IfNotGrantedThen.DO_NOTHING);
                    }
                });
            }
        }
    }


    @Override
    protected void onStop()
    {
        // Switching the flash off before releasing the camera
        switchFlash(false);

        // The camera is released whenever the activity stops; the next toggle opens it again
        // through initializeFlashlight.
        super.onStop();
        try
        {
            if (mCamera != null)
            {
                mCamera.release();
                mCamera = null;
            }
        }
        catch (Throwable t)
        {
            Log.e(LOG_TAG, "Could not release camera!", t);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The listener is removed before unbinding so that the service no longer calls into this
        // finished activity.
        if (mSleepTimeService != null)
        {
            try
            {
                mSleepTimeService.unregisterOnSleepTimeServiceDataChangedListener(mOnSleepTimeServiceDataChangedListener);
            }
            catch (RemoteException re)
            {
                Log.w(LOG_TAG, "Could not unregister the listener!", re);
            }
        }

        // Setting the connection to null keeps onServiceDisconnected from binding again after this
        // point.
        unbindService(mSleepTimeServiceConnection);
        mSleepTimeServiceConnection = null;
        mSleepTimeService = null;
    }


    // ==================================================================
    // -
    // - Window Flags
    // -
    // ==================================================================

    private void setWindowFlags()
    {
        final Window window = getWindow();
        if (window != null)
        {
            // The same four flags are removed in clearWindowFlags; a flag added here must be added
            // there too.
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                               | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                               | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                               | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void clearWindowFlags()
    {
        final Window window = getWindow();
        if (window != null)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                                 | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                                 | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                                 | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    // ==================================================================
    // -
    // - Sleep Time
    // -
    // ==================================================================

    public CharSequence getFormattedTime(final long wakeupTime)
    {
        // Get the wake up time
        CharSequence targetText = "";

        // Takes a duration in milliseconds, not a time of day; zero or a negative value gives an
        // empty string. For 5,430,000 ms: hours 1, minutes 30, seconds 30, shown as "01:30 H". For
        // 45,000 ms: hours and minutes are 0, so it shows "45 S".
        if (wakeupTime > 0)
        {
            final int hours = (int) (wakeupTime / DateUtils.HOUR_IN_MILLIS);
            final int minutes = (int) ((wakeupTime - hours * DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
            final int seconds = (int) ((wakeupTime - (hours * DateUtils.HOUR_IN_MILLIS) - (minutes * DateUtils.MINUTE_IN_MILLIS)) / DateUtils.SECOND_IN_MILLIS);

            String text;
            if (hours == 0 && minutes == 0)
            {
                text = String.format("%02d S", seconds);
            }
            else
            {
                text = String.format("%02d:%02d H", hours, minutes);
            }

            final SpannableString spanString = new SpannableString(text);
            targetText = spanString;
            // The last two characters, a space and the unit letter, are drawn at 65% of the text
            // size.
            spanString.setSpan(new RelativeSizeSpan(0.65f), text.length() - 2, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        return targetText;
    }

    private void updateSleepTime()
    {
        if (mSleepTimeService != null)
        {
            try
            {
                final long effectiveWakeUpDate = mSleepTimeService.getEffectiveWakeUpTime();
                // Once the wake-up time has passed, the diff is zero or negative and the countdown
                // text is cleared.
                final long diff = effectiveWakeUpDate - System.currentTimeMillis();
                if (diff > 0)
                {
                    final CharSequence text = getFormattedTime(diff);
                    mTime.setText(text);
                }
                else
                {
                    mTime.setText("");
                }
            }
            catch (RemoteException re)
            {
                Log.w(LOG_TAG, "Could not update sleep time!", re);
            }
        }
    }

    // ==================================================================
    // -
    // - Not allowing the user to leave the alarm screen unless the 'STOP'
    // - button was pressed.
    // -
    // ==================================================================

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // Back is consumed by returning true, so it does not close the screen; every other key
        // keeps its default handling.
        return (keyCode == KeyEvent.KEYCODE_BACK) || super.onKeyDown(keyCode, event);
    }


    /**
     * Returns to the countdown: the time is shown again, the label says snooze or wake-up, and the
     * switcher goes back to the text page if it is not already there.
     */
    private void hideAlarmDialog()
    {
        Log.i(LOG_TAG, "hideAlarmDialog");
        mTime.setVisibility(View.VISIBLE);

        //
        // Show snooze or wake up label
        //
        boolean isSnoozing = false;
        if (mSleepTimeService != null)
        {
            try
            {
                isSnoozing = mSleepTimeService.isSnoozing();
            }
            catch (RemoteException re)
            {
                Log.w(LOG_TAG, "Could not get snoozing state - assuming no snooze!", re);
            }
        }
        // If the service is not bound or the call fails, isSnoozing stays false and the wake-up
        // label is used.
        mTimeDescription.setText(isSnoozing ? R.string.activity_sleep_time_snooze: R.string.activity_sleep_time_wakeup);
        if (timerAndSnoozeSwitcher.getDisplayedChild() != ALERT_VIEW_PAGE_TEXT)
        {
            timerAndSnoozeSwitcher.setDisplayedChild(ALERT_VIEW_PAGE_TEXT);
        }
    }

    /**
     * Switches to the ringing state. INVISIBLE keeps the time's space in the layout. The snooze
     * page is chosen only when snooze is enabled; otherwise the switcher stays on the page it
     * shows.
     */
    private void showAlarmDialog()
    {
        Log.i(LOG_TAG, "showAlarmDialog");

        mTime.setVisibility(View.INVISIBLE);
        mTimeDescription.setText(R.string.activity_sleep_time_night_rise);

        boolean isSnoozeEnabled = false;

        try
        {
            if (SleepAlarmManager.isPlaying())
            {
                // For the SleepAlarmManager alarm, any snooze length above 0 minutes counts as
                // snooze enabled.
                isSnoozeEnabled = SleepAlarmManager.getSnoozeMinutes() > 0;
            }
            else if (mSleepTimeService != null)
            {
                isSnoozeEnabled = mSleepTimeService.isSnoozeEnabled();
            }
        }
        catch (Throwable t)
        {
            Log.w(LOG_TAG, "Could not get snooze type!", t);
        }

        if (isSnoozeEnabled && timerAndSnoozeSwitcher.getDisplayedChild() != ALERT_VIEW_PAGE_SNOOZE)
        {
            timerAndSnoozeSwitcher.setDisplayedChild(ALERT_VIEW_PAGE_SNOOZE);
        }
    }

    /*
     ************************************************************
     *  PROMPT SHEET SHOW/HIDE
     *
     *  This sheet prompts the user to plug in the charger in order
     *  to keep the battery from draining completely
     ************************************************************
      */
    private void setPromptSheetVisibility(boolean visible)
    {
        // The views are looked up on each call, because the receiver calls this on every battery
        // broadcast.
        final View borderTop = findViewById(R.id.border_top);
        final View borderBottom = findViewById(R.id.border_bottom);
        final View sheetBackground = findViewById(R.id.sheet_container);
        final View sheetCaption = findViewById(R.id.charger_prompt);

        if (sheetBackground == null || borderTop == null || borderBottom == null  || sheetCaption == null)
        {
            Log.e("The prompt sheet banner (recommending plugging the charger in) wasn't present in the layout");
        }
        else
        {
            // Color 0 is fully transparent, so the hidden sheet keeps its layout while it shows
            // nothing, and INVISIBLE does the same for the caption.
            int backgroundColor = visible ? ContextCompat.getColor(this, R.color.prompt_sheet_background) : 0;
            int borderColor = visible ? ContextCompat.getColor(this, R.color.prompt_sheet_border_background) : 0;

            sheetBackground.setBackgroundColor(backgroundColor);
            borderTop.setBackgroundColor(borderColor);
            borderBottom.setBackgroundColor(borderColor);

            sheetCaption.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }


    // ==================================================================
    // -
    // - Misc
    // -
    // ==================================================================

    private void stopAlarm()
    {
        // Reports a rating event only when the check-in spans more than 5 minutes (300,000 ms).
        // Any failure on that path, including a null check-in, is caught and only logged. The stop
        // action is sent to the service whether or not it is bound, and then the activity returns
        // its result and finishes.
        Log.d(LOG_TAG, "stopAlarm");
        if (mSleepTimeService != null)
        {
            try
            {
                final ICheckIn checkIn = mSleepTimeService.getCheckInWithoutFragments();
                if (checkIn.getEnd() - checkIn.getStart() > (DateUtils.MINUTE_IN_MILLIS * 5))
                {
                    final RateUsController rateUsController = new RateUsController(this);
                    rateUsController.reportSignificantEvent(checkIn.getRemoteId());
                }
            }
            catch (Throwable t)
            {
                Log.w(LOG_TAG, "Could not get check-in from sleep time service!", t);
            }
        }

        final Intent intent = new Intent(this, SleepTimeService.class);
        intent.putExtra("ActionType", "com.tellalio.android.sleeptime.sensor.SLEEP_TIME_STOP");
        // Uses the application context, so the start request does not depend on this activity,
        // which finishes right after.
        getApplicationContext().startService(intent);
        // The older clock (fragments.FragmentClock) ends its night recording on this result, with
        // the snooze count and ring time its alarm kept.
        setResult(RESULT_OK, SleepAlarmManager.get(getApplicationContext()).putNightResult(new Intent().putExtra("stopAlarm", true)));

        // Close the activity explicitly
        finish();
        // Uses the same fade pair as onCreate for the closing transition.
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
    }

    @Override
    public void onRetrieved(UserProfile userProfile)
    {
        // Reads the latest intent, kept up to date by onNewIntent. The instructions are shown only
        // when the intro extra is true, the "Don't Show Again" preference is not set, and they
        // have not been dismissed in this instance.
        final Intent intent = getIntent();

        mUserProfile = userProfile;


        if (intent != null)
        {
            if (intent.hasExtra(INTENT_EXTRA_INTRO))
            {
                if (intent.getBooleanExtra(INTENT_EXTRA_INTRO, false))
                {
                    // The same file and key are written by the "Don't Show Again" checkbox.
                    final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);

                    // The instructions are shown unless the 'Don't Show Again' checkbox was checked.
                    boolean showInstructions = !sharedPreferences.getBoolean(SHARED_PREFERENCES_DONT_SHOW_INSTRUCTIONS_KEY, false);


                    // If the instructions should be shown.
                    if (showInstructions)
                    {
                        Log.d(LOG_TAG, "Showing the InstructionsActivity");

                        // Only show the instructions if we had not shown them before
                        if (!mShowInstructions)
                        {
                            showInstructions();
                        }
                    }
                    else
                    {
                        Log.d(LOG_TAG, "Not showing the InstructionsActivity");
                    }
                }
            }
        }
    }

}
