/*
 * Keeps every home-screen widget of one provider redrawn twice a second while the display is on,
 * showing either today's step count with a goal ring or the live state of a running activity
 * recording. Two broadcast receivers cache the latest step metrics and tracker state and check-in
 * in fields. A Handler loop reads those fields on each tick and rebuilds the RemoteViews of each
 * widget id. A bound sync service supplies the user profile for distance units. When a tick finds
 * the screen off, the loop unbinds, stops the service and posts no further ticks; the next start
 * command restarts it.
 */
package com.tellalio.android.argus.app_widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UnitsType;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.details.ActivityDefinitionsProvider;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.check_ins.timeline.formatters.DistanceFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.check_ins.timeline.formatters.DynamicDistanceFormatter;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.sensor.MotionMonitorService;
import com.tellalio.android.argus.tracking.steps.StepCounterService;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.TextUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;

/**
 * Started-only service: each onStartCommand (re)starts the refresh loop, and the loop itself
 * decides when to stop, so callers only need to start it whenever the widgets may need refreshing.
 */
public class StepCounterAndActivityTrackerAppWidgetUpdateService
        extends
        Service
{
    private static final String LOG_TAG = StepCounterAndActivityTrackerAppWidgetUpdateService.class.getSimpleName();

    /**
     * The only message code the handler consumes; one pending message of this code forms the
     * refresh loop.
     */
    private static final int MESSAGE_WHAT_UPDATE_WIDGET = 0;

    /**
     * Delay in milliseconds between ticks, giving two redraws per second while the screen is on.
     */
    private static final int WIDGET_UPDATE_TIME_INTERVAL = 500;

    private static final DurationFormatter DURATION_FORMATTER = new DurationFormatter( false );

    /**
     * Shared and mutable: every format call below is preceded by setUnitsType with the user's
     * preference, so the units given here never reach the output.
     */
    private static final DistanceFormatter DISTANCE_FORMATTER = new DynamicDistanceFormatter( UnitsType.METRIC, true );

    /**
     * Both rects are computed together on first use from dimension resources and then reused for
     * every frame.
     */
    private RectF mGoalBitmapRect;

    private RectF mGoalProgressRect;

    /**
     * One bitmap is reused and redrawn on every call to progressBitmap, and each widget on a tick
     * is given this same instance.
     */
    private Bitmap mGoalBitmap;

    private Canvas mCanvas;

    private Paint mGoalRingPaint;

    private Paint mGoalProgressPaint;

    /**
     * Prevents a second registration of the same receivers when the loop restarts without the
     * service being destroyed; reset in onDestroy.
     */
    private boolean mReceiversRegistered;

    /**
     * Start id of the latest start command while the loop runs, null once the screen-off path has
     * stopped it; stopSelf(int) with it only stops the service if no newer start has arrived.
     */
    private Integer mServiceRunId;

    /**
     * Null until the binding connects and again after a disconnect or unbind, so every use checks
     * for null.
     */
    private ICheckInsSyncService mCheckInsSyncService;

    /**
     * Non-null means a bind has been requested; onServiceDisconnected rebinds only while it is
     * non-null, so teardown paths null it to end rebinding.
     */
    private ServiceConnection mCheckInsSyncServiceConnection;

    /**
     * Null until the first steps broadcast; after that the last snapshot stays shown until
     * replaced.
     */
    private StepCounterMetrics mLastReceivedStepCounterMetrics;

    private MotionMonitorService.State mLastReceivedActivityTrackerState;

    private CheckIn mLastReceivedActivityTrackerCheckIn;

    /**
     * Last profile fetched from the sync service; kept when a later fetch fails or the service is
     * unbound, so distance keeps its last-known units.
     */
    private UserProfile mUserProfile;

    /**
     * Turns each steps broadcast into a StepCounterMetrics snapshot; extras that are missing read
     * as 0, so a bare broadcast resets the shown count to 0.
     */
    private BroadcastReceiver mStepCounterBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent
        )
        {
            // Every failure is logged here so that nothing thrown while reading a broadcast
            // propagates out of onReceive.
            try {
                if ( intent != null ) {
                    if ( "com.tellalio.android.sleeptime.intents.STEPS_COUNT_CHANGED".equals( intent.getAction() ) ) {
                        final long timestamp = intent.getLongExtra( "com.tellalio.android.sleeptime.intents:timestamp", 0 );
                        final long timestampInDays = intent.getLongExtra( "com.tellalio.android.sleeptime.intents:day", 0 );
                        final int stepsCount = intent.getIntExtra( "com.tellalio.android.sleeptime.intents:steps_count", 0 );
                        final float calories = intent.getFloatExtra( "com.tellalio.android.sleeptime.intents:calories", 0 );
                        final float distance = intent.getFloatExtra( "com.tellalio.android.sleeptime.intents:distance", 0 );
                        final double activeDuration = intent.getDoubleExtra( "com.tellalio.android.sleeptime.intents:active_duration", 0 );

                        // The snapshot is replaced as a whole, never merged with the previous one.
                        mLastReceivedStepCounterMetrics =
                                new StepCounterAndActivityTrackerAppWidgetUpdateService.StepCounterMetrics(
                                        timestamp,
                                        timestampInDays,
                                        distance,
                                        calories,
                                        stepsCount,
                                        activeDuration
                                );
                    }
                }
            } catch ( Throwable t ) {
                Log.e(
                        LOG_TAG,
                        "Error while receiving argus steps change broadcast!",
                        t
                );
            }
        }
    };

    /**
     * Caches the tracker state name and the serialized check-in from each tracker broadcast;
     * either extra may be absent, and an absent extra keeps the previous value.
     */
    private BroadcastReceiver mActivityTrackerBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(
                final Context context,
                final Intent intent
        )
        {
            try {
                if ( intent != null ) {
                    if ( "com.tellalio.android.sleeptime.intents.ACTIVITY_TRACKER_STATE_CHANGED".equals( intent.getAction() ) ) {
                        final String rawState = intent.getStringExtra( "com.tellalio.android.sleeptime.intents:ACTIVITY_TRACKER_STATE" );
                        // When the state extra is missing, the previously received state is kept.
                        if ( rawState != null ) {
                            MotionMonitorService.State state = null;
                            try {
                                // valueOf throws for a name that is not a constant; state then
                                // stays null and is stored, which sends the next tick back to the
                                // step view because a null state fails the check in
                                // updateAppWidgetsLayouts.
                                state = MotionMonitorService.State.valueOf( rawState );
                            } catch ( final Throwable t ) {
                                Log.w(
                                        LOG_TAG,
                                        "Could not parse argus tracker state string!",
                                        t
                                );
                            }

                            mLastReceivedActivityTrackerState = state;
                        }

                        // The check-in arrives as Smile (binary JSON) bytes and is decoded with
                        // the shared Jackson mapper; on a decode failure the previous check-in
                        // stays cached.
                        final byte[] rawCheckIn = intent.getByteArrayExtra( "com.tellalio.android.sleeptime.intents:ACTIVITY_TRACKER_CHECK_IN" );
                        if ( rawCheckIn != null ) {
                            final ObjectMapper smileObjectMapper = ObjectMapperProvider.getSharedSmileInstance();
                            try {
                                mLastReceivedActivityTrackerCheckIn = smileObjectMapper.readValue(
                                        rawCheckIn,
                                        CheckIn.class
                                );
                            } catch ( final Throwable t ) {
                                Log.e(
                                        LOG_TAG,
                                        "Could not deserialize checkIn!",
                                        t
                                );
                            }
                        }
                    }
                }
            } catch ( Throwable t ) {
                Log.e(
                        LOG_TAG,
                        "Error while receiving argus tracker state broadcast!",
                        t
                );
            }
        }
    };

    /**
     * Built without an explicit looper, so it runs on the thread that creates the service; both
     * receivers are registered with it as their scheduler, so broadcasts and ticks never run
     * concurrently on the cached fields.
     */
    private Handler mHandler = new Handler(
            new Handler.Callback()
            {
                @Override
                public boolean handleMessage( final Message message )
                {
                    boolean handled = false;

                    // Each tick first checks the display: while it is on, it redraws and schedules
                    // the next tick; when it is off, it tears down and stops.
                    if ( message.what == MESSAGE_WHAT_UPDATE_WIDGET ) {
                        boolean screenOn;

                        // Display.getState exists from API 20; only STATE_OFF counts as off, so
                        // any other display state keeps the loop running. Older releases, or a
                        // failure here, use PowerManager.isScreenOn.
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ) {
                            try {
                                final WindowManager manager = (WindowManager) getSystemService( WINDOW_SERVICE );
                                final Display defaultDisplay = manager.getDefaultDisplay();

                                final int state = defaultDisplay.getState();
                                screenOn = state != Display.STATE_OFF;
                            } catch ( Throwable t ) {
                                Log.e(
                                        LOG_TAG,
                                        "Could not get display data! Falling back to deprecated PowerManager way!",
                                        t
                                );

                                final PowerManager powerManager = (PowerManager) getSystemService( POWER_SERVICE );
                                //noinspection deprecation
                                screenOn = powerManager.isScreenOn();
                            }
                        } else {
                            final PowerManager powerManager = (PowerManager) getSystemService( POWER_SERVICE );
                            //noinspection deprecation
                            screenOn = powerManager.isScreenOn();
                        }

                        if ( screenOn ) {
                            updateAppWidgetsLayouts();

                            // The loop continues only through this post, so the off branch ends it
                            // simply by not posting.
                            mHandler.sendEmptyMessageDelayed(
                                    MESSAGE_WHAT_UPDATE_WIDGET,
                                    WIDGET_UPDATE_TIME_INTERVAL
                            );
                        } else {
                            // Unbinding and clearing the connection here lets the next
                            // onStartCommand bind again, since it binds only when the connection
                            // is null.
                            if ( mCheckInsSyncServiceConnection != null ) {
                                try {
                                    unbindService( mCheckInsSyncServiceConnection );
                                } catch ( final Throwable t ) {
                                    Log.w(
                                            LOG_TAG,
                                            "Should not happen!",
                                            t
                                    );
                                }

                                mCheckInsSyncServiceConnection = null;
                                mCheckInsSyncService = null;
                            }

                            // Stops the service only if this id is still the latest start;
                            // clearing the id lets the next onStartCommand tell that no run is
                            // active.
                            stopSelf( mServiceRunId );
                            mServiceRunId = null;
                        }

                        // True tells the Handler the message was consumed; any other code returns
                        // false.
                        handled = true;
                    }

                    return handled;
                }
            }
    );

    /**
     * Binding is not offered; the service is only started.
     */
    @Override
    public IBinder onBind( final Intent intent )
    {
        return null;
    }

    @Override
    public int onStartCommand(
            final Intent intent,
            final int flags,
            final int startId
    )
    {
        // Always records the new start id and restarts the tick chain, so every start call forces
        // an immediate redraw.
        super.onStartCommand( intent, flags, startId );

        // With a run already active, stopSelf with the older id does nothing once this newer start
        // id exists; its only effect is that the old id no longer counts for stopping.
        if ( mServiceRunId != null ) {
            stopSelf( mServiceRunId );
        } else {
            // Each receiver requires senders to hold a permission named like its action, and
            // delivers on mHandler.
            if ( !mReceiversRegistered ) {
                registerReceiver(
                        mStepCounterBroadcastReceiver,
                        new IntentFilter( "com.tellalio.android.sleeptime.intents.STEPS_COUNT_CHANGED" ),
                        "com.tellalio.android.sleeptime.intents.STEPS_COUNT_CHANGED",
                        mHandler
                );

                registerReceiver(
                        mActivityTrackerBroadcastReceiver,
                        new IntentFilter( "com.tellalio.android.sleeptime.intents.ACTIVITY_TRACKER_STATE_CHANGED" ),
                        "com.tellalio.android.sleeptime.intents.ACTIVITY_TRACKER_STATE_CHANGED",
                        mHandler
                );

                mReceiversRegistered = true;
            }
        }

        mServiceRunId = startId;

        // Removing any pending tick before sending one keeps a single tick chain and redraws at
        // once instead of up to 500 ms later.
        mHandler.removeMessages( MESSAGE_WHAT_UPDATE_WIDGET );
        mHandler.sendEmptyMessage( MESSAGE_WHAT_UPDATE_WIDGET );

        // The sync service is bound only when the widget permission preset is granted and no bind
        // is outstanding; without it mCheckInsSyncService stays null and the cached profile is
        // never refreshed.
        if ( hasPermissions() && mCheckInsSyncServiceConnection == null ) {
            mCheckInsSyncServiceConnection = new ServiceConnection()
            {
                @Override
                public void onServiceConnected(
                        final ComponentName name,
                        final IBinder service
                )
                {
                    mCheckInsSyncService = CheckInsSyncServiceBinder.asInterface( service );
                }

                @Override
                public void onServiceDisconnected( final ComponentName name )
                {
                    // On an unexpected disconnect, rebinds with the same connection unless a
                    // teardown has already cleared it.
                    mCheckInsSyncService = null;

                    if ( mCheckInsSyncServiceConnection != null ) {
                        final Intent checkInsSyncServiceIntent = new Intent(
                                StepCounterAndActivityTrackerAppWidgetUpdateService.this,
                                CheckInsSyncService.class
                        );

                        bindService(
                                checkInsSyncServiceIntent,
                                mCheckInsSyncServiceConnection,
                                BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT
                        );
                    }
                }
            };

            final Intent intentActivateAccountService = new Intent(
                    this,
                    CheckInsSyncService.class
            );

            bindService(
                    intentActivateAccountService,
                    mCheckInsSyncServiceConnection,
                    BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT
            );
        }

        // START_STICKY lets the system recreate the service after a kill with a null intent; the
        // intent is never read, so a null one only restarts the loop.
        return START_STICKY;
    }

    /**
     * Removing the tick first keeps a queued message from redrawing widgets after destruction;
     * receivers and binding are released only if they were set up.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mHandler.removeMessages( MESSAGE_WHAT_UPDATE_WIDGET );

        if ( mReceiversRegistered ) {
            unregisterReceiver( mActivityTrackerBroadcastReceiver );
            unregisterReceiver( mStepCounterBroadcastReceiver );
            mReceiversRegistered = false;
        }

        if ( mCheckInsSyncServiceConnection != null ) {
            try {
                unbindService( mCheckInsSyncServiceConnection );
            } catch ( final Throwable t ) {
                Log.w(
                        LOG_TAG,
                        "Should not happen!",
                        t
                );
            }

            mCheckInsSyncServiceConnection = null;
            mCheckInsSyncService = null;
        }
    }

    /**
     * For every placed widget, builds a fresh RemoteViews and chooses flipper page 1 (activity
     * recording) or page 0 (step count). With no widgets placed the id array is empty, nothing is
     * drawn, and the loop keeps ticking.
     */
    private void updateAppWidgetsLayouts()
    {
        final boolean stepCounterSupported = StepCounterService.isStepCounterSupported( this );

        final ComponentName thisWidget = new ComponentName(
                this,
                StepCounterAndActivityTrackerAppWidgetProvider.class
        );

        final AppWidgetManager mgr = AppWidgetManager.getInstance( this );
        final int[] appWidgetIds = mgr.getAppWidgetIds( thisWidget );

        for ( int appWidgetId : appWidgetIds ) {
            final RemoteViews remoteViews = new RemoteViews(
                    getPackageName(),
                    R.layout.app_widget_step_counter_and_activity_tracker
            );

            // Page 1 appears only when a state is known, is neither IDLE nor STOPPING, and a
            // check-in has arrived; any other case, including a null state after a bad broadcast,
            // falls through to the step page.
            if ( mLastReceivedActivityTrackerState != null
                    && mLastReceivedActivityTrackerState != MotionMonitorService.State.IDLE
                    && mLastReceivedActivityTrackerState != MotionMonitorService.State.STOPPING
                    && mLastReceivedActivityTrackerCheckIn != null ) {
                ActivityDefinition activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(
                        mLastReceivedActivityTrackerCheckIn.getType(),
                        mLastReceivedActivityTrackerCheckIn.getSubtype()
                );
                // An unknown type and subtype falls back to the running activity definition; if
                // that is also null, the tint falls back to black and the title to null.
                if ( activityDefinition == null ) {
                    activityDefinition = ActivityDefinitionsProvider.getInstance().getActivityForType(
                            "activity",
                            "running"
                    );
                }
                try {
                    // RemoteViews.setDrawableParameters is reached by reflection with this exact
                    // signature to tint the container background with the activity's icon color
                    // through MULTIPLY; if the lookup or call throws, the error is logged and the
                    // remaining views are still filled in.
                    final Method setDrawableParametersMethod = RemoteViews.class.getMethod(
                            "setDrawableParameters",
                            int.class, // id
                            boolean.class, // targetBackground
                            int.class, // alpha
                            int.class, // colorFilter
                            PorterDuff.Mode.class, // mode
                            int.class // level
                    );

                    setDrawableParametersMethod.invoke(
                            remoteViews,
                            R.id.container_activity_tracker,
                            true,
                            -1,
                            activityDefinition != null ? activityDefinition.getIconColor() : Color.BLACK,
                            PorterDuff.Mode.MULTIPLY,
                            -1
                    );
                } catch ( final Throwable t ) {
                    Log.e(
                            LOG_TAG,
                            "Could not setup remoteView drawable background color!",
                            t
                    );
                }

                // Active duration is preferred over total duration; with neither present, 0 is
                // shown.
                double activityDuration = 0;
                if ( mLastReceivedActivityTrackerCheckIn.getActiveDuration() != null ) {
                    activityDuration = mLastReceivedActivityTrackerCheckIn.getActiveDuration();
                } else if ( mLastReceivedActivityTrackerCheckIn.getDuration() != null ) {
                    activityDuration = mLastReceivedActivityTrackerCheckIn.getDuration();
                }

                double activityDistance = 0;
                if ( mLastReceivedActivityTrackerCheckIn.getDistance() != null ) {
                    activityDistance = mLastReceivedActivityTrackerCheckIn.getDistance().floatValue();
                }

                remoteViews.setTextViewText(
                        R.id.text_view_activity_duration,
                        DURATION_FORMATTER.format( activityDuration, null )
                );

                // While bound, the profile is fetched again on each tick, so a change of units
                // reaches the widget within one interval.
                if ( mCheckInsSyncService != null ) {
                    try {
                        mUserProfile = mCheckInsSyncService.getUserProfile();
                    } catch ( final Throwable t ) {
                        Log.w(
                                LOG_TAG,
                                "Could not get user profile from sync service!",
                                t
                        );
                    }
                }
                // With no profile yet, the distance text is cleared rather than formatted in
                // guessed units.
                if ( mUserProfile != null ) {
                    DISTANCE_FORMATTER.setUnitsType( mUserProfile.getUnitsOrDefault() );
                    remoteViews.setTextViewText(
                            R.id.text_view_activity_distance,
                            DISTANCE_FORMATTER.format( activityDistance, null )
                    );
                } else {
                    remoteViews.setTextViewText(
                            R.id.text_view_activity_distance,
                            null
                    );
                }

                Intent intent = new Intent(
                        this,
                        ParseDeepLinkActivity.class
                );
                // Finish button deep link; request code 1 keeps its PendingIntent apart from the
                // add (0) and pause/resume (2) ones.
                intent.setData( DeepLinkUtils.URI_RECORDER_STOP );

                remoteViews.setOnClickPendingIntent(
                        R.id.image_button_finish,
                        PendingIntent.getActivity(
                                this,
                                1,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        )
                );

                int iconPauseResumeResourceId;
                int titleColorId;
                String titleText;
                PendingIntent pauseResumePendingIntent;

                // LAUNCHED, LAUNCHING and RESUMING count as running: pause icon, normal title
                // color, pause deep link. Any other shown state gets the resume icon, the error
                // title color, the paused title format and the resume deep link.
                if ( mLastReceivedActivityTrackerState == MotionMonitorService.State.LAUNCHED
                        || mLastReceivedActivityTrackerState == MotionMonitorService.State.LAUNCHING
                        || mLastReceivedActivityTrackerState == MotionMonitorService.State.RESUMING ) {
                    iconPauseResumeResourceId = R.drawable.icon_pause_small;
                    // getColor resolves the resource to an ARGB value, which is what setTextColor
                    // takes.
                    titleColorId = getResources().getColor( R.color.app_widget_title );
                    if ( activityDefinition != null ) {
                        titleText = TextUtils.capitalise( activityDefinition.getTitle() );
                    } else {
                        titleText = null;
                    }

                    intent = new Intent(
                            this,
                            ParseDeepLinkActivity.class
                    );
                    intent.setData( DeepLinkUtils.URI_RECORDER_PAUSE );
                } else {
                    iconPauseResumeResourceId = R.drawable.icon_resume_small;
                    titleColorId = getResources().getColor( R.color.app_widget_title_error );
                    if ( activityDefinition != null ) {
                        titleText = getString(
                                R.string.app_widget_activity_tracker_title_paused_format,
                                TextUtils.capitalise( activityDefinition.getTitle() )
                        );
                    } else {
                        titleText = null;
                    }

                    intent = new Intent(
                            this,
                            ParseDeepLinkActivity.class
                    );
                    intent.setData( DeepLinkUtils.URI_RECORDER_RESUME );
                }

                remoteViews.setTextColor(
                        R.id.text_view_activity_tracker_title,
                        titleColorId
                );

                remoteViews.setTextViewText(
                        R.id.text_view_activity_tracker_title,
                        titleText
                );

                remoteViews.setImageViewResource(
                        R.id.image_button_pause_resume_activity_tracker,
                        iconPauseResumeResourceId
                );

                pauseResumePendingIntent = PendingIntent.getActivity(
                        this,
                        2,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

                remoteViews.setOnClickPendingIntent(
                        R.id.image_button_pause_resume_activity_tracker,
                        pauseResumePendingIntent
                );

                // Index 1 of the flipper is the activity-recording page.
                remoteViews.setInt(
                        R.id.view_flipper_root,
                        "setDisplayedChild",
                        1
                );
            } else {
                // Before any steps broadcast the count reads 0 and the ring is empty.
                final int stepsCount;
                if ( mLastReceivedStepCounterMetrics != null ) {
                    stepsCount = mLastReceivedStepCounterMetrics.getSteps();
                } else {
                    stepsCount = 0;
                }

                final Intent intent = new Intent(
                        this,
                        ParseDeepLinkActivity.class
                );

                // Deep link to adding a check-in, built as scheme, authority and one path segment
                // and routed through ParseDeepLinkActivity like the recorder links.
                final Uri.Builder builder = new Uri.Builder();
                builder.scheme( "com.tellalio.android.sleeptime" );
                builder.authority( "checkins" );
                builder.appendPath( "add" );

                intent.setData( builder.build() );

                remoteViews.setOnClickPendingIntent(
                        R.id.image_button_add_activity,
                        PendingIntent.getActivity(
                                this,
                                0,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        )
                );

                // Checked on every tick; without the permissions, the count text becomes the
                // no-permission title while the ring is still drawn from stepsCount.
                final boolean hasPermissions = hasPermissions();

                remoteViews.setTextViewText(
                        R.id.text_view_steps_count,
                        hasPermissions
                                ? String.valueOf( stepsCount )
                                : getString( R.string.app_widget_no_permissions_title )
                );

                // Progress toward a 10000-step ring, clamped to [0,1]: 2500 steps gives 0.25, a
                // quarter ring; 12000 gives 1, a full ring.
                final float progress = Math.min(
                        1, Math.max(
                                stepsCount / 10000.0f,
                                0.0f
                        )
                );

                // Returns the shared bitmap redrawn for this progress.
                final Bitmap progressBitmap = progressBitmap( progress );

                remoteViews.setImageViewBitmap(
                        R.id.image_view_goal_completion,
                        progressBitmap
                );

                // A missing permission outranks everything else; otherwise the title depends on
                // whether the device supports step counting.
                remoteViews.setTextViewText(
                        R.id.text_view_step_counter_title,
                        getText(
                                hasPermissions
                                        ? (stepCounterSupported
                                                ? R.string.app_widget_step_counter_title
                                                : R.string.dialog_step_counter_not_supported)
                                        : R.string.app_widget_no_permissions_message
                        )
                );

                remoteViews.setInt(
                        R.id.view_flipper_root,
                        "setDisplayedChild",
                        0
                );
            }

            // Pushes the whole layout, replacing what the widget showed before this tick.
            mgr.updateAppWidget( appWidgetId, remoteViews );
        }
    }

    /**
     * Asks for the widget preset on each call; used both to gate binding and to choose the
     * step-page texts.
     */
    private boolean hasPermissions()
    {
        return PermissionsHandler.withContextOf( this )
                .hasPermissionsAlready( Permissions.Preset.WIDGET );
    }

    /**
     * Creates geometry, bitmap, canvas and paints on first use, then on every call clears the
     * bitmap and draws the full background ring plus a progress arc starting at 12 o'clock.
     */
    private Bitmap progressBitmap( final float progress )
    {
        // Clamped again so a value outside [0,1] cannot over- or under-sweep the arc.
        final float clampedProgress = Math.min(
                1, Math.max(
                        progress,
                        0
                )
        );

        if ( mGoalBitmapRect == null ) {
            // Insetting by half the progress stroke keeps that stroke inside the bitmap: a 100 px
            // size with a 10 px stroke gives a rect from 5 to 95, and a stroke centered on it
            // spans 0 to 100.
            final int dimen = getResources().getDimensionPixelSize( R.dimen.app_widget_step_counter_goal_view_size );
            mGoalBitmapRect = new RectF( 0.0f, 0.0f, dimen, dimen );

            final int offset = getResources().getDimensionPixelOffset( R.dimen.app_widget_step_counter_goal_progress_stroke );
            mGoalProgressRect = new RectF(
                    offset / 2.0f,
                    offset / 2.0f,
                    dimen - offset / 2.0f,
                    dimen - offset / 2.0f
            );
        }

        // Recreated if missing or recycled, and the canvas is rebuilt with it because a canvas
        // draws only into the bitmap it was made for.
        if ( mGoalBitmap == null || mGoalBitmap.isRecycled() ) {
            mGoalBitmap = Bitmap.createBitmap(
                    (int) mGoalBitmapRect.width(),
                    (int) mGoalBitmapRect.height(),
                    Bitmap.Config.ARGB_8888
            );

            mCanvas = new Canvas( mGoalBitmap );
        }

        if ( mGoalRingPaint == null ) {
            mGoalRingPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
            mGoalRingPaint.setStyle( Paint.Style.STROKE );
            mGoalRingPaint.setColor( getResources().getColor( R.color.app_widget_step_counter_goal_ring ) );
            mGoalRingPaint.setStrokeWidth( getResources().getDimensionPixelOffset( R.dimen.app_widget_step_counter_goal_ring_stroke ) );
        }

        if ( mGoalProgressPaint == null ) {
            mGoalProgressPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
            mGoalProgressPaint.setStyle( Paint.Style.STROKE );
            mGoalProgressPaint.setColor( getResources().getColor( R.color.app_widget_step_counter_goal_progress ) );
            mGoalProgressPaint.setStrokeWidth( getResources().getDimensionPixelOffset( R.dimen.app_widget_step_counter_goal_progress_stroke ) );
        }

        // CLEAR wipes the previous frame to full transparency; without it a shorter arc would be
        // drawn over the longer old one.
        mCanvas.drawColor( Color.TRANSPARENT, PorterDuff.Mode.CLEAR );

        // Radius is center minus half the ring stroke, truncated to int: a 100 px square with a 6
        // px stroke gives 47, so the ring's outer edge meets the bitmap edge. centerX serves as
        // the radius because the rect is square.
        mCanvas.drawCircle(
                mGoalBitmapRect.centerX(),
                mGoalBitmapRect.centerY(),
                (int) (mGoalBitmapRect.centerX() - mGoalRingPaint.getStrokeWidth() / 2.0),
                mGoalRingPaint
        );

        // Starting at -90 degrees puts the arc's start at the top, and the sweep runs clockwise:
        // progress 0.25 sweeps 90 degrees, from 12 to 3 o'clock; useCenter false draws only the
        // arc, with no wedge.
        mCanvas.drawArc(
                mGoalProgressRect,
                -90,
                360 * clampedProgress,
                false,
                mGoalProgressPaint
        );

        return mGoalBitmap;
    }

    /**
     * Immutable snapshot of one steps broadcast; it also implements Parcelable, writing its fields
     * in declaration order.
     */
    private static final class StepCounterMetrics
            implements
            Parcelable
    {
        private final long mTimestamp;

        private final long mTimestampInDays;

        /**
         * Boxed, but only ever assigned from float values, so never null here; the getters unbox
         * them.
         */
        private final Float mDistance;

        private final Float mCalories;

        private final int mSteps;

        private final double mActiveDuration;

        StepCounterMetrics(
                final long timestamp,
                final long timestampInDays,
                final float distance,
                final float calories,
                final int steps,
                final double activeDuration
        )
        {
            mTimestamp = timestamp;
            mTimestampInDays = timestampInDays;
            mDistance = distance;
            mCalories = calories;
            mSteps = steps;
            mActiveDuration = activeDuration;
        }

        /**
         * Must read in exactly the order writeToParcel writes: long, long, float, float, int,
         * double; any mismatch shifts every later field.
         */
        protected StepCounterMetrics( final Parcel source )
        {
            mTimestamp = source.readLong();
            mTimestampInDays = source.readLong();
            mDistance = source.readFloat();
            mCalories = source.readFloat();
            mSteps = source.readInt();
            mActiveDuration = source.readDouble();
        }

        public long getTimestamp()
        {
            return mTimestamp;
        }

        public long getTimestampInDays()
        {
            return mTimestampInDays;
        }

        public float getDistance()
        {
            return mDistance;
        }

        public float getCalories()
        {
            return mCalories;
        }

        public int getSteps()
        {
            return mSteps;
        }

        public double getActiveDuration()
        {
            return mActiveDuration;
        }

        @Override
        public void writeToParcel(
                final Parcel dest,
                final int flags
        )
        {
            dest.writeLong( mTimestamp );
            dest.writeLong( mTimestampInDays );
            dest.writeFloat( mDistance );
            dest.writeFloat( mCalories );
            dest.writeInt( mSteps );
            dest.writeDouble( mActiveDuration );
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * Parcelable requires this static field named CREATOR to rebuild instances and arrays.
         */
        public static final Creator<StepCounterMetrics> CREATOR = new Creator<StepCounterMetrics>()
        {
            @Override
            public StepCounterMetrics createFromParcel( Parcel source )
            {
                return new StepCounterMetrics( source );
            }

            @Override
            public StepCounterMetrics[] newArray( int size )
            {
                return new StepCounterMetrics[size];
            }
        };

        @Override
        public boolean equals( final Object o )
        {
            if ( this == o ) return true;
            if ( !(o instanceof StepCounterMetrics) ) return false;

            final StepCounterMetrics that = (StepCounterMetrics) o;

            // Float and Double compare treat NaN as equal to itself and tell 0.0 from -0.0, so
            // equality follows bit patterns, matching the bit-based hashCode.
            if ( Double.compare(
                    that.mActiveDuration,
                    mActiveDuration
            ) != 0 ) return false;
            if ( Float.compare(
                    that.mCalories,
                    mCalories
            ) != 0 ) return false;
            if ( Float.compare(
                    that.mDistance,
                    mDistance
            ) != 0 ) return false;
            if ( mSteps != that.mSteps ) return false;
            if ( mTimestamp != that.mTimestamp ) return false;
            if ( mTimestampInDays != that.mTimestampInDays ) return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            int result;
            long temp;

            result = (int) (mTimestamp ^ (mTimestamp >>> 32));
            result = 31 * result + (int) (mTimestampInDays ^ (mTimestampInDays >>> 32));
            // Zero hashes to 0 and any other value to its bit pattern; objects that pass equals
            // have identical bits, so they always hash alike.
            result = 31 * result + (mDistance != +0.0f ? Float.floatToIntBits( mDistance ) : 0);
            result = 31 * result + (mCalories != +0.0f ? Float.floatToIntBits( mCalories ) : 0);
            result = 31 * result + mSteps;
            temp = Double.doubleToLongBits( mActiveDuration );
            result = 31 * result + (int) (temp ^ (temp >>> 32));

            return result;
        }

        @Override
        public String toString()
        {
            final StringBuilder sb = new StringBuilder( "ArgusDailyMetrics" );
            sb.append( "{" );
            sb.append( " timestamp=" )
                    .append( mTimestamp );
            sb.append( ", timestampInDays=" )
                    .append( mTimestampInDays );
            sb.append( ", distance=" )
                    .append( mDistance );
            sb.append( ", calories=" )
                    .append( mCalories );
            sb.append( ", steps=" )
                    .append( mSteps );
            sb.append( ", activeDuration=" )
                    .append( mActiveDuration );
            sb.append( " }" );

            return sb.toString();
        }
    }
}
