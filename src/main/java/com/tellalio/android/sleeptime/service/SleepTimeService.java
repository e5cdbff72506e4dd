/*
 * Runs a sticky Android service for a sleep session. onStartCommand reads an action type from the
 * intent, or treats a null intent as a start when a saved check-in exists. It then changes the
 * binder's state and posts numbered messages to a SleepTimeHandler that runs on a background
 * HandlerThread. Session parameters, snooze count and alarm times are kept in private
 * SharedPreferences, so a recreated service can resume a session whose check-in is recent enough.
 * onCreate creates the thread and handler, binds to the check-ins sync service and forwards
 * battery broadcasts to the handler, and onDestroy undoes these and quits the looper on the
 * handler's own thread.
 */
package com.tellalio.android.sleeptime.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.check_ins.timeline.formatters.DurationFormatter;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.sleeptime.NightActivity;
import com.tellalio.android.sleeptime.R;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Service used for managing the Sleep Time session.
 */
public class SleepTimeService extends Service {
    private static final String LOG_TAG = "SleepTimeService";

    /**
     * Service notification id.
     */
    private static final int SLEEP_TIME_SERVICE_ID = 20790;


    private static final DurationFormatter sDurationFormatter = new DurationFormatter();

    /**
     * Used to build notifications.
     */

    private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);

    /**
     * Created in the constructor; the boolean result of its setState decides whether start and
     * stop commands count as handled.
     */
    private volatile SleepTimeBinder mBinder;

    /**
     * Binder to the check-ins sync service.
     */
    private volatile ICheckInsSyncService mCheckInsSyncService;

    /**
     * Service connection to the check-ins sync service.
     **/
    private volatile ServiceConnection mCheckInsSyncServiceConnection;

    /**
     * Last {@link Service#onStartCommand(android.content.Intent, int, int)} start id.
     */
    private Integer mCurrentStartId;

    /**
     * Handler that handles all the messages in this service.
     */
    private volatile SleepTimeHandler mHandler;

    /**
     * Looper from {@link #mHandler}.
     */
    private volatile Looper mLooper;

    /**
     * SleepTime available intent action for stopping during {@link com.tellalio.android.sleeptime.service.SleepTimeService.State#LAUNCHING} or {@link com.tellalio.android.sleeptime.service.SleepTimeService.State#LAUNCHED} states.
     *
     * @see #onStartCommand(android.content.Intent, int, int)
     */
    public static final String ACTION_STOP_SLEEP_TIME = "com.tellalio.android.sleeptime.sensor.SLEEP_TIME_STOP";

    /**
     * SleepTime available intent action for starting during the {@link com.tellalio.android.sleeptime.service.SleepTimeService.State#IDLE} state.
     *
     * @see #onStartCommand(android.content.Intent, int, int)
     */
    public static final String ACTION_START_SLEEP_TIME = "com.tellalio.android.sleeptime.sensor.SLEEP_TIME_START";

    /**
     * SleepTime available intent action for forcing the alarm.
     *
     * @see #onStartCommand(android.content.Intent, int, int)
     */
    public static final String ACTION_FORCE_SLEEP_TIME = "com.tellalio.android.sleeptime.sensor.SLEEP_TIME_FORCE";

    /**
     * SleepTime available intent action for snoozing the alarm in the {@link com.tellalio.android.sleeptime.service.SleepTimeService.State#LAUNCHED} state.
     *
     * @see #onStartCommand(android.content.Intent, int, int)
     */
    public static final String ACTION_SNOOZE_SLEEP_TIME = "com.tellalio.android.sleeptime.sensor.SLEEP_TIME_SNOOZE";

    /**
     * Minimum duration for considering a Sleep Time session worth showing on the sleep graph.
     */
    public static final long MINIMUM_SLEEP_DURATION_FOR_GRAPH = 30 * 60000;

    /**
     * Minimum duration for considering a Sleep Time motion sensor service gap acceptable for a Sleep Time session.
     */
    public static final long MINIMUM_SLEEP_DURATION = 5 * 60000;

    /**
     * Shared preferences key for the service parameters.
     */
    static final String SHARED_PREFERENCES_SLEEP_TIME_SERVICE = "SleepTimeService";

    static final String SHARED_PREFERENCES_PARAMETER_SNOOZE_COUNT = "snooze count";
    /**
     * The alarm times are stored as a JSON array of longs and read back in performStartAction.
     */
    static final String SHARED_PREFERENCES_PARAMETER_ALARM_TIMES = "AlarmTimes";


    /**
     * Intent action type information.
     */
    public static final String ACTION_PARAMETER_ACTION_TYPE = "ActionType";

    public static final String ACTION_PARAMETER_SLEEP_TIME_PARAMETERS = "SleepTimeParameters";

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mBatteryLevelBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            handleBatteryStatusIntent(intent);
        }
    };

    static final int AUTOMATIC_SNOOZE_TYPE_DECREASE_DURATION = 2;

    private void handleBatteryStatusIntent(final Intent batteryStatus) {
        Bundle extras = batteryStatus.getExtras();
        // battery status received
        Message message = mHandler.obtainMessage(5);
        message.setData(extras);
        mHandler.sendMessage(message);
    }


    /**
     * Describes sleep time service states.
     */
    public enum State {
        /**
         * The service is in IDLE state when it is not launched.
         */
        IDLE,

        /**
         * The service is in LAUNCHING state during initialization.
         */
        LAUNCHING,

        /**
         * The service is in LAUNCHED state when it is online and active.
         */
        LAUNCHED,

        /**
         * The service is in STOPPING state when stopping the current Sleep Time service session.
         */
        STOPPING
    }

    public static final int DEVICE_ORIENTATION_UP = 0;
    public static final int DEVICE_ORIENTATION_DOWN = 1;

    public static final int MEDIA_PLAYER_STATE_IDLE = 0;
    public static final int MEDIA_PLAYER_STATE_PLAYING = 1;

    public SleepTimeService() {
        // Created in the constructor, so onBind and onStartCommand always find a binder.
        mBinder = new SleepTimeBinder();

    }

    @Override
    public ISleepTimeService.Stub onBind(final Intent intent) {
        Log.d(LOG_TAG, "onBind()");

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(LOG_TAG, "onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * Returns the saved parameters, or null when allowTimeout is set and the check-in is missing
     * or too old. Example: a check-in stamped at T is dropped when the current time is T + 6
     * minutes, because T + 300,000 is earlier. A kept check-in gets its "restarts_count" raised:
     * no property gives 1, and 2 gives 3. With allowTimeout false, parameters without a check-in
     * are returned unchanged.
     */
    private MutableSleepTimeParameters getRestartParameters(SharedPreferences sharedPreferences, boolean allowTimeout) {
        // Try restarting if there is a restart parameters
        MutableSleepTimeParameters parameters = MutableSleepTimeParameters.fromSharedPreferences(sharedPreferences);

        // Execute timeout logic.
        CheckIn checkIn = null;
        if (parameters != null) {
            checkIn = parameters.getCheckIn();
        }

        // Only go ahead if check-in is not timed out.
        if (allowTimeout && (checkIn == null || (checkIn.getTimeStamp() + MINIMUM_SLEEP_DURATION) < System.currentTimeMillis())) {
            parameters = null;
        } else if (checkIn != null) {
            int resumedCount = 1;
            if (checkIn.containsProperty("restarts_count")) {
                resumedCount = checkIn.getPropertyAsInteger("restarts_count") + 1;
            }
            checkIn.setProperty("restarts_count", resumedCount);
        }
        return parameters;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.i(LOG_TAG, "onStartCommand; intent: " + intent + "; flags: " + flags + "; startId: " + startId);

        boolean actionHandled = false;
        try {

            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_SLEEP_TIME_SERVICE, MODE_PRIVATE);

            // When the system recreates a sticky service it passes a null intent; a saved
            // "checkIn" entry then turns that call into a start.
            final boolean restart = sharedPreferences.getString("checkIn", null) != null;

            if (intent != null || restart) {
                // A null intent can only get here when restart is true, and it is treated as a
                // start action.
                String actionType = intent == null ? ACTION_START_SLEEP_TIME : intent.getStringExtra(ACTION_PARAMETER_ACTION_TYPE);
                if (actionType != null) {
                    Log.d(LOG_TAG, "onStartCommand() with action: " + actionType);

                    switch (actionType) {
                        case ACTION_START_SLEEP_TIME: {
                            actionHandled = performStartAction(intent, sharedPreferences, true);
                        }
                        break;

                        case ACTION_FORCE_SLEEP_TIME: {
                            // If idle just start.
                            if (mBinder.getStateEnum() == State.IDLE) {
                                // The result is ignored: message 4 is sent and the command counts
                                // as handled even when the start did not take effect.
                                performStartAction(intent, sharedPreferences, false);
                            }
                            // force alarm
                            mHandler.sendEmptyMessage(4);
                            actionHandled = true;
                        }
                        break;

                        case ACTION_STOP_SLEEP_TIME: {
                            // Only a stop the binder accepts clears the saved preferences, so a
                            // later sticky restart does not resume the finished session. Message 2
                            // is sent before the notification builder is detached, and the
                            // foreground state is dropped whether or not the stop was accepted.
                            if (mBinder.setState(State.STOPPING)) {
                                sharedPreferences.edit().clear().apply();

                                // complete sleep
                                mHandler.sendEmptyMessage(2);
                                mHandler.setNotificationBuilder(null);

                                actionHandled = true;
                            }

                            stopForeground(true);
                        }
                        break;
                        case ACTION_SNOOZE_SLEEP_TIME: {
                            // If idle just start.
                            if (mBinder.getStateEnum() == State.IDLE) {
                                performStartAction(intent, sharedPreferences, false);
                            }
                            // snooze
                            mHandler.sendEmptyMessage(3);
                            actionHandled = true;
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        } catch (Throwable ex) {
            // Any failure releases the previous start id and marks the command unhandled, so the
            // block below also stops the service when it is idle.
            Log.e(LOG_TAG, "Error while performing onStartCommand!", ex);

            // Stop since it is anyway badly crashed.
            if (mCurrentStartId != null) {
                stopSelf(mCurrentStartId);
            }
            mCurrentStartId = null;
            actionHandled = false;
        }

        // An unhandled command releases the previous start id and drops the foreground state. The
        // current id is not kept, and an idle service stops.
        if (!actionHandled) {
            if (mCurrentStartId != null) {
                // if there is a last start id stop
                stopSelf(mCurrentStartId);
                mCurrentStartId = null;
            }
            if (mBinder.getStateEnum() == State.IDLE) {
                stopSelf(startId);
            }
            try {
                stopForeground(true);
            } catch (Throwable ex) {
                Log.w(LOG_TAG, "Could not stop self!", ex);
            }
        } else {
            // stopSelf(int) only stops the service when the id is the most recent one, so
            // releasing an older id after a newer command arrived does not stop the service.
            if (mCurrentStartId != null) {
                // if there is a last start id stop
                stopSelf(mCurrentStartId);
            }

            mCurrentStartId = startId;
        }
        // START_STICKY makes the system recreate the service with a null intent, which the restart
        // branch above picks up.
        return START_STICKY;
    }

    /**
     * Saved parameters win over the intent's parcelable whenever getRestartParameters returns
     * them, but the saved snooze count and alarm times are restored only for a null intent.
     * Returns true only when the binder accepts LAUNCHING.
     */
    private boolean performStartAction(final Intent intent, SharedPreferences sharedPreferences, final boolean allowTimeout) {
        final boolean actionHandled;
        int snoozeCount = 0;

        SleepTimeParameters parameters = getRestartParameters(sharedPreferences, allowTimeout);
        long[] alarmTimes = null;

        if (parameters != null && intent == null) // if there are previous parameters and currently there is no intent to override them
        {
            snoozeCount = sharedPreferences.getInt(SHARED_PREFERENCES_PARAMETER_SNOOZE_COUNT, 0);

            String alarmTimesJson = sharedPreferences.getString(SHARED_PREFERENCES_PARAMETER_ALARM_TIMES, null);

            if (alarmTimesJson != null) {
                try {
                    ObjectMapper jsonInstance = ObjectMapperProvider.getSharedJsonInstance();
                    // A parse failure leaves alarmTimes null, and the start goes on without them.
                    alarmTimes = jsonInstance.readValue(alarmTimesJson, long[].class);
                } catch (Throwable ex) {
                    Log.e(LOG_TAG, "Could not deserialize alarm times!", ex);
                }
            }
        }

        Log.d(LOG_TAG, "Restart parameters: " + parameters);

        if (parameters == null && intent != null) {
            // The intent's parcelable is read only when no saved parameters survived.
            parameters = intent.getParcelableExtra(ACTION_PARAMETER_SLEEP_TIME_PARAMETERS);
        }

        if (parameters != null) {
            // When the binder rejects LAUNCHING, nothing is started or saved and the command
            // counts as unhandled.
            if (mBinder.setState(State.LAUNCHING)) {
                actionHandled = true;

                startForeground(SLEEP_TIME_SERVICE_ID, buildForegroundNotification(mNotificationBuilder, null, 0));

                mHandler.setNotificationBuilder(mNotificationBuilder);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                parameters.toSharedPreferencesEditor(editor);
                editor.putInt(SHARED_PREFERENCES_PARAMETER_SNOOZE_COUNT, snoozeCount);
                // commit() writes synchronously, so the session is stored before the initialize
                // message is sent.
                editor.commit();

                Message message = mHandler.obtainMessage();
                // initialize
                message.what = 1;
                message.arg1 = snoozeCount;

                if (alarmTimes != null) {
                    Bundle extras = new Bundle();

                    extras.putLongArray("AlarmTimes", alarmTimes);
                    message.setData(extras);
                }

                // Wrapped so the handler always receives a MutableSleepTimeParameters in
                // message.obj.
                if (!(parameters instanceof MutableSleepTimeParameters)) {
                    parameters = new MutableSleepTimeParameters(parameters);
                }

                message.obj = parameters;

                mHandler.sendMessage(message);
            } else {
                actionHandled = false;
            }
        } else {
            // Without any parameters the state returns to IDLE, and onStartCommand then stops the
            // service.
            mBinder.setState(State.IDLE);
            actionHandled = false;
        }
        return actionHandled;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every message for mHandler is processed on this background-priority thread, away from
        // the main thread.
        HandlerThread handlerThread = new HandlerThread("MotionSensorServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        mLooper = handlerThread.getLooper();
        mHandler = new SleepTimeHandler(this, mBinder, mLooper);

        if (mCheckInsSyncServiceConnection == null) {
            // The connection callbacks pass the sync binder, or null on disconnect, to the
            // handler.
            mCheckInsSyncServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(final ComponentName name, final IBinder service) {
                    ICheckInsSyncService checkInsSyncService = ICheckInsSyncService.Stub.asInterface(service);
                    mCheckInsSyncService = checkInsSyncService;
                    mHandler.setCheckInsSyncService(mCheckInsSyncService);
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                    mCheckInsSyncService = null;
                    mHandler.setCheckInsSyncService(mCheckInsSyncService);

                    // Rebinds after a disconnect unless onDestroy has already cleared the
                    // connection field.
                    if (mCheckInsSyncServiceConnection != null) {
                        // rebind the check-ins sync service connection if its not null
                        Intent intent = new Intent(SleepTimeService.this, CheckInsSyncService.class);
                        bindService(intent, this, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT);
                    }
                }
            };

            Intent intent = new Intent(this, CheckInsSyncService.class);
            bindService(intent, mCheckInsSyncServiceConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT | BIND_IMPORTANT);
        }

        //register battery level receiver
        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // For the sticky ACTION_BATTERY_CHANGED broadcast, registerReceiver returns the current
        // battery intent, which is handled at once so the handler gets a first status without
        // waiting for a change.
        Intent batteryLevelIntent = registerReceiver(mBatteryLevelBroadcastReceiver, batteryLevelFilter);
        handleBatteryStatusIntent(batteryLevelIntent);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        stopForeground(true);

        if (mCheckInsSyncServiceConnection != null) {
            unbindService(mCheckInsSyncServiceConnection);
            mCheckInsSyncServiceConnection = null;
            mCheckInsSyncService = null;
        }

        //unregister battery level receiver
        unregisterReceiver(mBatteryLevelBroadcastReceiver);

        // Posted behind the messages already queued, so they are handled before the looper quits;
        // messages posted after it are dropped by quit().
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mHandler.setCheckInsSyncService(null);
                mLooper.quit();
            }
        });
    }

    /**
     * Fills the shared builder with a low-priority, ongoing notification whose tap opens
     * NightActivity.
     */
    private static Notification buildForegroundNotification(final NotificationCompat.Builder notificationBuilder, final UserProfile userProfile, final double totalSleepTimeFromLastWakeup) {
        Context context = ApplicationContextProvider.getApplicationContext();

        notificationBuilder.setOngoing(true);
        notificationBuilder.setSmallIcon(R.drawable.status_icon);
        notificationBuilder.setTicker(null);

        Intent notificationIntent = new Intent(context, NightActivity.class);
        // NEW_TASK is needed because the intent is started from the application context. CLEAR_TOP
        // and SINGLE_TOP bring an existing NightActivity to the front instead of stacking a new
        // one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with request code 0 gets the new
        // intent's extras instead of a second one being created.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(contentIntent);

        CharSequence contentText;

        // Build content text.
        contentText = context.getText(R.string.activity_sleep_time_notification_content_text);
        notificationBuilder.setContentTitle(context.getString(R.string.activity_sleep_time_notification_title)).setContentText(contentText);

        Notification notification = notificationBuilder.build();

        // The priority field exists only from API level 16.
        if (Build.VERSION.SDK_INT >= 16) {
            notification.priority = Notification.PRIORITY_LOW;
        }

        // These flags keep the notification from being cleared by the user and make it alert only
        // on its first showing.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
        return notification;
    }
}
