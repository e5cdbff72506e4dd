/*
 * Runs a foreground service that turns a cumulative hardware step counter into per-day and
 * per-five-minute step totals, which it keeps in shared preferences and reports. A sensor backend
 * pushes raw counts into a field. A handler task polls every two seconds and converts the change
 * since the stored offset into day and bucket deltas. It also closes finished five-minute buckets
 * into a JSON-encoded span list and rolls everything over when the local day changes. From totals
 * and spans it derives calories, active duration and distance, broadcasts them, refreshes the
 * notification's goal ring and hands day and span data to a bound check-in sync service on a
 * single-thread executor, while a repeating five-minute wake-up alarm holds a partial wake lock
 * and forces a sensor reading so counts keep moving during sleep.
 */
package com.tellalio.android.argus.tracking.steps;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Pair;
import android.widget.RemoteViews;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncServiceBinder;
import com.tellalio.android.argus.check_ins.sync.ICheckInsSyncService;
import com.tellalio.android.argus.deeplink.DeepLinkUtils;
import com.tellalio.android.argus.deeplink.ParseDeepLinkActivity;
import com.tellalio.android.argus.tracking.steps.interfaces.StepCounterAndroid;
import com.tellalio.android.argus.tracking.steps.interfaces.StepCounterInterface;
import com.tellalio.android.argus.tracking.steps.interfaces.StepCounterSmotion;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.utils.StepsStatisticsCalculator;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.datetime.DateUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Started, never bound: onBind returns null, so callers go through the static helpers below, which
 * pass their requests as intent extras.
 */
public class StepCounterService extends Service {
    /**
     * Boolean extra; when true, onStartCommand calls onBootCompleted to re-seed the stored counter
     * offsets before polling starts.
     */
    public static final String EXTRA_IS_LAUNCHED_AFTER_BOOT = "AbstractStepCounterService:IS_LAUNCHED_AFTER_BOOT";

    /**
     * Boolean extra; when true, onStartCommand wipes the stored day and bucket totals and the span
     * list before starting counting again.
     */
    public static final String EXTRA_CLEAR_STEP_COUNTER_DATA = "AbstractStepCounterService:CLEAR_STEP_COUNTER_DATA";

    private static final String LOG_TAG = "StepCounterService";
    /**
     * Name of the preference file holding every counter, offset and span list this service keeps;
     * the public STEPS_TODAY_COUNT_KEY can be read from it elsewhere.
     */
    public static final String SHARED_PREF_NAME = LOG_TAG;

    public static final String BROADCAST_STEPS_COUNT_ACTION = "com.tellalio.android.sleeptime.intents.STEPS_COUNT_CHANGED";
    /**
     * Passed as receiverPermission to sendBroadcast, so only receivers holding a permission of
     * this name get the steps broadcast.
     */
    public static final String BROADCAST_STEPS_COUNT_PERMISSION = BROADCAST_STEPS_COUNT_ACTION;

    /**
     * Extras of the steps broadcast: count (int), day index and timestamp (long), active duration
     * in seconds (double), total calories, walking calories and distance (float); the two calorie
     * extras are left out when the full-day resting calories come back null.
     */
    public static final String EXTRA_KEY_STEPS_COUNT = "com.tellalio.android.sleeptime.intents:steps_count";
    public static final String EXTRA_KEY_CALORIES = "com.tellalio.android.sleeptime.intents:calories";
    public static final String EXTRA_KEY_ACTIVE_DURATION = "com.tellalio.android.sleeptime.intents:active_duration";
    public static final String EXTRA_KEY_WALK_CALORIES = "com.tellalio.android.sleeptime.intents:walk_calories";
    public static final String EXTRA_KEY_TIMESTAMP = "com.tellalio.android.sleeptime.intents:timestamp";
    public static final String EXTRA_KEY_DAY = "com.tellalio.android.sleeptime.intents:day";
    public static final String EXTRA_KEY_DISTANCE = "com.tellalio.android.sleeptime.intents:distance";

    /**
     * Today's accumulated steps (int), kept within 0..STEPS_COUNT_LIMIT_PER_DAY; the notification
     * and the broadcast read it.
     */
    public static final String STEPS_TODAY_COUNT_KEY = "STEPS_TODAY_COUNT_KEY";
    private static final String STEPS_TODAY_STAMP_KEY = "STEPS_TODAY_STAMP_KEY";
    /**
     * Wall time in ms at which the current day's counting started, written at rollover; it is the
     * start of the active duration and of the first uncovered span.
     */
    private static final String STEPS_TODAY_START_TIMESTAMP_KEY = "STEPS_TODAY_START_TIMESTAMP_KEY";
    /**
     * Raw sensor value seen at the previous poll; the day delta is the current raw value minus
     * this.
     */
    private static final String STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY = "STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY";

    /**
     * String set of JSON-encoded StepSpanData entries, one per closed five-minute bucket of the
     * current day.
     */
    private static final String STEPS_TODAY_STEPS_PROFILE_KEY = "STEPS_TODAY_STEPS_PROFILE_KEY";

    /**
     * Bucket counterparts of the day keys: steps in the open bucket, bucket index (ms /
     * STEPS_NODE_INTERVAL), bucket start time and raw offset.
     */
    private static final String STEPS_MINUTE_COUNT_KEY = "STEPS_MINUTE_COUNT_KEY";
    private static final String STEPS_MINUTE_STAMP_KEY = "STEPS_MINUTE_STAMP_KEY";
    private static final String STEPS_MINUTE_START_TIMESTAMP_KEY = "STEPS_MINUTE_START_TIMESTAMP_KEY";
    private static final String STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY = "STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY";

    /**
     * Five minutes in ms: bucket length, alarm period and minimum gap between steps pings.
     */
    public static final long STEPS_NODE_INTERVAL = 5 * 60 * 1000;

    /**
     * Cap for today's count; bucket totals at or above it are not stored as spans.
     */
    private static final int STEPS_COUNT_LIMIT_PER_DAY = 300000;
    private static final float DEFAULT_STEPS_GOAL = 10000;
    /**
     * Notification id shared by startForeground and the later notify calls, so each refresh
     * replaces the foreground notification.
     */
    private static final int STEP_COUNTER_SERVICE_ID = 231255;
    private static final String BROADCAST_STEPS_COUNT_ALARM_ACTION = "com.tellalio.android.sleeptime:StepCounterAlarmBroadcastAction";
    private static final String WAKE_LOCK_NAME = LOG_TAG;

    /**
     * Starts the service only when one of the two backends reports support and returns that
     * support result; a throwable is logged rather than passed to the caller.
     */
    public static boolean startStepCounter(Context context, boolean afterBoot) {
        boolean result = false;
        try {
            context = context.getApplicationContext();

            if (StepCounterSmotion.isSupported(context)
                    || StepCounterAndroid.isSupported(context)) {
                result = true;
            }

            if (result) {
                Intent intent = new Intent(context, StepCounterService.class);
                intent.putExtra(EXTRA_IS_LAUNCHED_AFTER_BOOT, afterBoot);
                context.startService(intent);
            }

        } catch (Throwable t) {
            Log.e(LOG_TAG, "Exception while starting Step Counter Service");
        }
        return result;
    }

    /**
     * Same support check as startStepCounter without starting anything; a throwable leaves the
     * result false.
     */
    public static boolean isStepCounterSupported(Context context) {
        boolean isSupported = false;
        try {
            context = context.getApplicationContext();

            if (StepCounterSmotion.isSupported(context)
                    || StepCounterAndroid.isSupported(context))
                isSupported = true;
            else
                return false;

        } catch (Throwable t) {
            Log.e(LOG_TAG, "Exception while starting Step Counter Service");
        }
        return isSupported;
    }

    /**
     * Only sends a start intent carrying EXTRA_CLEAR_STEP_COUNTER_DATA; the wipe happens in
     * onStartCommand, which then starts counting as usual.
     */
    public static void handleResettingStepCounter(Context context) {
        try {
            context = context.getApplicationContext();
            Intent intent = new Intent(context, StepCounterService.class);

            intent.putExtra(EXTRA_CLEAR_STEP_COUNTER_DATA, true);
            context.startService(intent);

        } catch (Throwable t) {
            Log.e(LOG_TAG, "Exception while resetting Step Counter Service");
        }
    }

    // Time to hold the wake lock after an alarm while waiting for a step counter update
    private int wakeLockSpan() {

        // 200 ms on an Axon model and 10 000 ms elsewhere; after this span the timeout runnable
        // releases the lock even if no sensor update has arrived.
        return (int) (1000 * (runsOnAxon() ? 0.2 : 10));

    }

    private boolean runsOnAxon() {

        // True only for a ZTE device whose Build.MODEL is exactly A1 or A1P.
        return runsOnZte() && (Build.MODEL.equals("A1") || Build.MODEL.equals("A1P"));

    }

    /**
     * True only when both Build.MANUFACTURER and Build.BRAND equal ZTE ignoring case; when exactly
     * one matches, the mismatch is logged and false is returned.
     */
    private boolean runsOnZte() {
        boolean result = false;
        boolean manufacturerCheck = TextUtils.stringCompareIgnoreCase("ZTE", Build.MANUFACTURER) == 0;
        boolean brandCheck = TextUtils.stringCompareIgnoreCase("ZTE", Build.BRAND) == 0;

        if (brandCheck != manufacturerCheck) {
            String message = String.format(
                    "Inconsistent state of Build values detected when trying to verify " +
                            "whether the service is running on a ZTE device. Manufacturer: \"%s\", " +
                            "brand: \"%s\"",
                    Build.MANUFACTURER,
                    Build.BRAND
            );

            Log.e(LOG_TAG, message);
        } else
            result = manufacturerCheck & brandCheck;
        return result;
    }

    /**
     * Day index for a wall-clock time, computed by DateUtils in the given zone; handleDayChange
     * compares these indices to detect a new day.
     */
    protected static long countTimeStampInDays(long timestampInMillis, TimeZone timeZone) {
        return DateUtils.countTimestampInDaysFromTimestampInMilliseconds(timestampInMillis, timeZone);
    }

    /**
     * One worker thread, so check-in sync jobs run one at a time in the order syncCheckIn submits
     * them.
     */
    protected static final ExecutorService SEQUENCED_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "StepCounter sequenced executor");
        }
    });
    /**
     * Static lock around every preference edit and around the processing part of the polling body,
     * so a sync result written back cannot interleave with a poll's read-modify-write; Java
     * monitors are reentrant, so the nested edits inside the polling body do not block.
     */
    private static final Object SHARED_PREFERENCES_EDITOR_LOCK = new Object();

    /**
     * Called from the backend listener; besides storing the raw count it sets the update flag
     * under mAlarmLock, and only that flag lets the next updateTask run do any work.
     */
    protected synchronized void setCurrentStepCount(long stepCount) {
        mCurrentStepsCount = stepCount;
        synchronized (mAlarmLock) {
            mAtLeastOneUpdateHappened = true;
        }
    }

    protected synchronized long getCurrentStepCount() {
        return mCurrentStepsCount;
    }

    /**
     * Polling period of updateTask; fifteen periods (30 s) is also the minimum gap between live
     * syncs in onMinuteMeasurementsChanged.
     */
    protected static final long updateIntervalInMilliseconds = 2000;
    /**
     * Latest raw cumulative value from the backend; written under this object's monitor and read
     * by updateTask and onBootCompleted.
     */
    private volatile long mCurrentStepsCount;
    /**
     * Wall time of the last broadcast, keeping broadcasts at least one second apart.
     */
    private long mLastUpdateTimestamp;
    /**
     * Polling body. It does nothing until the backend has delivered a value since start or since
     * the last alarm. Then it folds the raw count into the day and bucket totals and handles
     * bucket and day rollover. At most once a second it also broadcasts statistics, perhaps pings
     * and refreshes the notification. It reposts itself in finally, so a failing run does not end
     * polling.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (hasAtLeastOneUpdateHappened()) {
                    synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
                        long currentStepCount = getCurrentStepCount();
                        // Example: stored offset 1200 and raw value 1500 give 300; a raw value
                        // below the offset, as after a counter reset, gives a negative delta that
                        // the next line clamps to 0, so no steps are subtracted.
                        int daysDelta = countDaysStepsDeltaFromLastMeasurement(currentStepCount);
                        daysDelta = Math.max(daysDelta, 0);

                        // The offset moves to the current value before the delta is added, so a
                        // later run never counts the same steps again.
                        updateDaysStepsLastMeasurement(currentStepCount);
                        addDeltaToDaysStepCount(daysDelta);

                        // The bucket total uses its own offset, so when that offset is missing
                        // (after a wipe) the default equals the current value and the delta is 0.
                        int minutesDelta = countMinutesStepsDeltaFromLastMeasurement(currentStepCount);
                        minutesDelta = Math.max(minutesDelta, 0);

                        updateMinutesStepsLastMeasurement(currentStepCount);
                        addDeltaToMinutesStepCount(minutesDelta);

                        // Bucket rollover runs before day rollover, so a finished bucket reaches
                        // the span list before handleDayChange reports that list and clears it.
                        handleMinuteChange();
                        handleDayChange();
                        long savedEndTimeStamp = System.currentTimeMillis();

                        // abs lets a backward clock change pass this check too, instead of holding
                        // broadcasts back until the clock catches up.
                        if (Math.abs(savedEndTimeStamp - mLastUpdateTimestamp) >= 1000L) {
                            mLastUpdateTimestamp = savedEndTimeStamp;
                            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
                            int savedStepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
                            long savedDay = sharedPreferences.getLong(STEPS_TODAY_STAMP_KEY, 0L);
                            long savedStartTimeStamp = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0L);
                            float walkCalories = 0.0f;
                            ICheckInsSyncService syncService = mCheckInsSyncService;
                            UserProfile userProfile = null;

                            try {
                                if (syncService != null)
                                    userProfile = syncService.getUserProfile();
                            } catch (RemoteException re) {
                                Log.w(LOG_TAG, "Could not get user profile!", re);
                            }

                            SortedMap<Long, StepSpanData> stepsData = getStepsData(sharedPreferences);
                            long stepFrequencyTimestamp = savedStartTimeStamp;
                            int sumOfCountedSteps = 0;
                            // MET at zero step frequency is the resting baseline; basalCal is the
                            // calorie value for a full day (86 400 000 ms) at that MET, and a null
                            // result drops both calorie extras.
                            float averageMET = StepsStatisticsCalculator.computeMetFromStepsFrequency(0, userProfile);
                            Float basalCal = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, averageMET, 0L, 86400000L);

                            if (stepsData != null && !stepsData.isEmpty()) {

                                // For each span, walking calories are the calories at the span's
                                // MET minus the resting calories over the same span, floored at 0
                                // per span. Example: if a span's MET yields 30 kcal against a 25
                                // kcal baseline, 5 kcal are added; a span with a lower result adds
                                // nothing rather than subtracting.
                                for (Map.Entry<Long, StepSpanData> entry : stepsData.entrySet()) {
                                    int stepsInSpan = entry.getValue().getStepsCountInSpan();
                                    sumOfCountedSteps += stepsInSpan;

                                    // Spans without steps add nothing, so their calculator calls
                                    // are skipped.
                                    if (stepsInSpan >= 1) {
                                        float stepsFrequency = StepsStatisticsCalculator.computeStepsFrequency(stepsInSpan, entry.getValue().getTimestampOfStart(), entry.getValue().getTimestampOfEnd());
                                        Float basalInSpan = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, averageMET, entry.getValue().getTimestampOfStart(), entry.getValue().getTimestampOfEnd());

                                        if (basalInSpan != null) {
                                            float met = StepsStatisticsCalculator.computeMetFromStepsFrequency(stepsFrequency, userProfile);
                                            Float caloriesInSpan = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, met, entry.getValue().getTimestampOfStart(), entry.getValue().getTimestampOfEnd());

                                            if (caloriesInSpan != null)
                                                walkCalories += Math.max(caloriesInSpan.floatValue() - basalInSpan.floatValue(), 0);
                                        }
                                    }

                                }

                                // The uncovered stretch starts where the span under lastKey ends;
                                // with no spans it starts at the stored day start.
                                stepFrequencyTimestamp = stepsData.get(stepsData.lastKey()).getTimestampOfEnd();
                            }

                            // Steps not yet covered by a stored span are counted from the last span to now
                            if (sumOfCountedSteps < savedStepsCount) {
                                // Example: today's count 1500 and spans summing to 1380 leave 120
                                // steps, attributed to the stretch from the last span end to now.
                                int stepsInSpan = savedStepsCount - sumOfCountedSteps;

                                if (stepsInSpan > 0) {
                                    float stepsFrequency = StepsStatisticsCalculator.computeStepsFrequency(stepsInSpan, stepFrequencyTimestamp, savedEndTimeStamp);
                                    Float basalInSpan = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, averageMET, stepFrequencyTimestamp, savedEndTimeStamp);

                                    if (basalInSpan != null) {
                                        float met = StepsStatisticsCalculator.computeMetFromStepsFrequency(stepsFrequency, userProfile);
                                        Float caloriesInSpan = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, met, stepFrequencyTimestamp, savedEndTimeStamp);

                                        if (caloriesInSpan != null)
                                            walkCalories += Math.max(caloriesInSpan.floatValue() - basalInSpan.floatValue(), 0);
                                    }

                                }

                            }

                            final Intent intent = new Intent(BROADCAST_STEPS_COUNT_ACTION);
                            Bundle extras = new Bundle();

                            extras.putInt(EXTRA_KEY_STEPS_COUNT, savedStepsCount);
                            extras.putLong(EXTRA_KEY_DAY, savedDay);
                            extras.putLong(EXTRA_KEY_TIMESTAMP, savedEndTimeStamp);

                            // Seconds since the stored day start, e.g. a start at 08:00:00 and now
                            // at 08:30:00 give 1800.0.
                            double activeDuration = (savedEndTimeStamp - savedStartTimeStamp) / 1000.0;
                            extras.putDouble(EXTRA_KEY_ACTIVE_DURATION, activeDuration);

                            if (basalCal != null) {
                                extras.putFloat(EXTRA_KEY_CALORIES, basalCal + walkCalories);
                                extras.putFloat(EXTRA_KEY_WALK_CALORIES, walkCalories);
                            }

                            // Pings go out at most once per STEPS_NODE_INTERVAL and only while the
                            // sync service is bound and has a session; mLastPingTimestamp moves
                            // only after a send, so a skipped or failed ping is tried again on the
                            // next broadcast.
                            if (Math.abs(savedEndTimeStamp - mLastPingTimestamp) >= STEPS_NODE_INTERVAL) {
                                if (syncService != null) {

                                    try {

                                        if (syncService.getSession() != null) {
                                            Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
                                            calendar.setTimeInMillis(savedEndTimeStamp);

                                            long timeZoneOffset = calendar
                                                    .getTimeZone()
                                                    .getOffset(savedEndTimeStamp);
                                            // Offset in hours for the default zone at that
                                            // instant, daylight saving included: 7 200 000 ms
                                            // gives 2.0 and −16 200 000 ms gives −4.5.
                                            double utcOffset = timeZoneOffset / 3600000.0d;
                                            syncService.sendStepsPing(savedStepsCount, savedDay, savedEndTimeStamp, utcOffset);
                                            mLastPingTimestamp = savedEndTimeStamp;
                                        }

                                    } catch (RemoteException re) {
                                        Log.w(LOG_TAG, "Problem while sending steps ping!", re);
                                    }

                                }

                            }

                            // Distance is derived from today's count and the active duration
                            // computed above.
                            float distance = StepsStatisticsCalculator.computeDistance(userProfile, savedStepsCount, activeDuration);
                            extras.putFloat(EXTRA_KEY_DISTANCE, distance);
                            intent.putExtras(extras);
                            sendBroadcast(intent, BROADCAST_STEPS_COUNT_PERMISSION);

                            // Same id as startForeground, so the ongoing notification shows the
                            // new count and ring.
                            notificationManager.notify(STEP_COUNTER_SERVICE_ID, buildForegroundNotification());
                        }

                    }

                    // A processed update ends any pending alarm wake-up: the timeout is cancelled,
                    // the latency since the alarm is logged once, and the wake lock is released,
                    // which does nothing when no lock is held.
                    synchronized (mAlarmLock) {
                        handler.removeCallbacks(mWakeLockTimeoutRunnable);

                        if (mAlarmNanoTimeStart >= 0) {
                            Log.i(LOG_TAG, "Step counter update happened after " + (System.nanoTime() - mAlarmNanoTimeStart) + " ns after wake up via alarm manager!");
                            mAlarmNanoTimeStart = -1;
                        }

                        wakeLockRelease();
                    }

                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not update step counter data!", t);
            } finally {
                // Reposted even after an exception, keeping one self-renewing chain every 2 s;
                // only the removeCallbacks calls in startIfPossible and stopIfPossible break it.
                handler.postDelayed(this, updateIntervalInMilliseconds);
            }
        }
    };
    /**
     * Set by each backend update and cleared when an alarm fires or its timeout ends; guarded by
     * mAlarmLock.
     */
    private volatile boolean mAtLeastOneUpdateHappened;
    /**
     * Lazy in-memory copy of today's span list, keyed by span end time; when null it is reloaded
     * from preferences on the next getStepsData call.
     */
    private SortedMap<Long, StepSpanData> mStepSpanDataSortedMap;
    /**
     * Wall time of the last sent steps ping; it starts at 0, so the first eligible broadcast
     * pings.
     */
    private long mLastPingTimestamp;
    /**
     * Wall time of the last submitted sync; it throttles live syncs in
     * onMinuteMeasurementsChanged.
     */
    private long mLastCheckInSyncTimestamp;
    /**
     * Non-null exactly while this service holds its partial wake lock, so at most one lock is held
     * at a time.
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * Day index on which the steps-limit dialog was last shown; kept only in memory, so a
     * recreated service can show the dialog again that day.
     */
    private Long mStepCounterIssueLimitTimestampInDays;

    /**
     * Backend chosen once in onCreate; null when neither backend is supported, which makes
     * startIfPossible fail and the service stop itself.
     */
    private StepCounterInterface mStepCounterInterface;

    /**
     * Only forwards the raw count; the timestamp argument is not used.
     */
    private StepCounterInterface.OnStepCounterInterfaceChangedListener mOnStepCounterInterfaceChangedListener = new StepCounterInterface.OnStepCounterInterfaceChangedListener() {
        @Override
        public void onStepCounterInterfaceChanged(StepCounterInterface stepCounterInterface,
                                                  long timestamp,
                                                  long count) {
            setCurrentStepCount(count);
        }
    };
    private NotificationManager notificationManager;
    private ServiceConnection mCheckInSyncServiceConnection;
    /**
     * Set and cleared by the service connection; every user copies it into a local first, because
     * it can become null on disconnect.
     */
    private ICheckInsSyncService mCheckInsSyncService;
    /**
     * Created while the service is constructed on the main thread, so updateTask, the timeout
     * runnable and the alarm receiver all run on the main looper, one after another.
     */
    private final Handler handler = new Handler();
    /**
     * Reused across refreshes; buildForegroundNotification sets its icons, content and intent
     * again each time.
     */
    private final NotificationCompat.Builder mNotificationBuilder = new NotificationCompat.Builder(this);
    private Paint mGoalRingPaint;
    private Paint mGoalProgressPaint;
    /**
     * Drawing cache for the goal ring, created lazily in progressBitmap; every notification gets
     * the same bitmap object, redrawn.
     */
    private Bitmap mGoalBitmap;
    private Canvas mCanvas;
    private RectF mGoalBitmapRect;
    private RectF mGoalProgressRect;
    private Integer mTextColor;
    /**
     * Guards the update flag, the alarm start time and the wake lock across the listener,
     * receiver, timeout and polling code.
     */
    private final Object mAlarmLock = new Object();
    /**
     * System.nanoTime of the last alarm, or −1 when no alarm wake-up is pending; used only for
     * latency logging.
     */
    private volatile long mAlarmNanoTimeStart = -1;

    /**
     * Runs wakeLockSpan after an alarm when no update has closed the wake-up. It clears the update
     * flag and logs the timeout if an alarm was pending. It then releases the lock.
     */
    private final Runnable mWakeLockTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (mAlarmLock) {
                mAtLeastOneUpdateHappened = false;

                if (mAlarmNanoTimeStart >= 0) {
                    String errorMessage = "Step counter update timeout reached after alarm manager call! Timed out after " + (System.nanoTime() - mAlarmNanoTimeStart) + " ns.";
                    Log.e(LOG_TAG, errorMessage, new RuntimeException(errorMessage));
                }

                mAlarmNanoTimeStart = -1;
                wakeLockRelease();
            }

        }

    };
    /**
     * Alarm path: takes a partial wake lock and clears the update flag so the next poll waits for
     * a fresh reading. It arms the timeout and asks the backend for an immediate reading, whose
     * listener call sets the flag again.
     */
    private BroadcastReceiver mAlarmBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (BROADCAST_STEPS_COUNT_ALARM_ACTION.equals(intent.getAction())) {

                synchronized (mAlarmLock) {
                    mAlarmNanoTimeStart = System.nanoTime();
                    wakeLockAcquire();
                    mAtLeastOneUpdateHappened = false;

                    // Remove then post, so back-to-back alarms keep a single timeout measured from
                    // the latest alarm.
                    handler.removeCallbacks(mWakeLockTimeoutRunnable);
                    handler.postDelayed(mWakeLockTimeoutRunnable, wakeLockSpan());
                }

                if (mStepCounterInterface != null) {
                    mStepCounterInterface.forceTrigger();
                }

            }

        }

    };

    protected boolean hasAtLeastOneUpdateHappened() {
        synchronized (mAlarmLock) {
            return mAtLeastOneUpdateHappened;
        }
    }

    /**
     * Starts the backend, the 2 s polling chain, the alarm receiver and a repeating RTC_WAKEUP
     * alarm whose first shot is five minutes from now; with no backend it starts nothing and
     * returns false.
     */
    private boolean startIfPossible() {
        boolean result = false;

        if (mStepCounterInterface != null) {
            mStepCounterInterface.start(mOnStepCounterInterfaceChangedListener);

            // Each start (the app's and the boot receiver's) keeps a single polling chain.
            handler.removeCallbacks(updateTask);
            handler.postDelayed(updateTask, updateIntervalInMilliseconds);

            IntentFilter intentFilter = new IntentFilter(BROADCAST_STEPS_COUNT_ALARM_ACTION);
            registerReceiver(mAlarmBroadcastReceiver, intentFilter, null, handler);

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            Intent alarmBroadcastIntent = new Intent(BROADCAST_STEPS_COUNT_ALARM_ACTION);
            // FLAG_UPDATE_CURRENT keeps the same PendingIntent identity, so the cancel below
            // removes an alarm set by an earlier start before the new one is set.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, alarmBroadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            alarmManager.cancel(alarmIntent);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + STEPS_NODE_INTERVAL, STEPS_NODE_INTERVAL, alarmIntent);

            result = true;
        }

        return result;
    }

    /**
     * Reverse of startIfPossible: it stops the backend and drops every handler callback, including
     * the polling chain and the timeout. It releases the wake lock, cancels the alarm and
     * unregisters the receiver.
     */
    private boolean stopIfPossible() {
        boolean result = false;

        if (mStepCounterInterface != null) {
            mStepCounterInterface.stop();
            handler.removeCallbacksAndMessages(null);

            synchronized (mAlarmLock) {
                mAlarmNanoTimeStart = -1;
                wakeLockRelease();
            }

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

            Intent intent = new Intent(BROADCAST_STEPS_COUNT_ALARM_ACTION);
            // Built from the same action and request code as in startIfPossible, so it matches the
            // scheduled alarm and cancel removes it.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            alarmManager.cancel(alarmIntent);

            unregisterReceiver(mAlarmBroadcastReceiver);

            result = true;
        }

        return result;
    }

    /**
     * Acquires only when no lock is held, so repeated alarms do not stack locks; the lock is
     * released by an update, the timeout or a stop.
     */
    private void wakeLockAcquire() {

        if (mWakeLock == null) {
            Log.i(LOG_TAG, "will acquire wake lock");

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_NAME);
            mWakeLock.acquire();
        }

    }

    private void wakeLockRelease() {

        if (mWakeLock != null) {
            Log.i(LOG_TAG, "will release wake lock");

            mWakeLock.release();
            mWakeLock = null;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Picks the backend, preferring StepCounterSmotion; only when one is available does it fetch
     * the notification manager and bind to CheckInsSyncService.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        if (StepCounterSmotion.isSupported(this))
            mStepCounterInterface = new StepCounterSmotion(this);
        else if (StepCounterAndroid.isSupported(this))
            mStepCounterInterface = new StepCounterAndroid(this);

        if (mStepCounterInterface != null) {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            mCheckInSyncServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

                    // An in-process binder is used directly; a binder from another process is
                    // wrapped in the AIDL proxy.
                    if (iBinder instanceof CheckInsSyncServiceBinder) {
                        mCheckInsSyncService = (CheckInsSyncServiceBinder) iBinder;
                    } else {
                        mCheckInsSyncService = ICheckInsSyncService.Stub.asInterface(iBinder);
                    }

                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    mCheckInsSyncService = null;

                    // Rebinds after an unexpected disconnect, unless onDestroy has already nulled
                    // the connection.
                    if (mCheckInSyncServiceConnection != null)
                        bindService(new Intent(StepCounterService.this, CheckInsSyncService.class), mCheckInSyncServiceConnection, BIND_IMPORTANT | BIND_ABOVE_CLIENT | BIND_AUTO_CREATE);

                }
            };

            bindService(new Intent(this, CheckInsSyncService.class), mCheckInSyncServiceConnection, BIND_IMPORTANT | BIND_ABOVE_CLIENT | BIND_AUTO_CREATE);
        }
    }

    /**
     * Handles the wipe and boot extras first, then starts counting. On success the service goes
     * foreground and returns START_STICKY so the system restarts it if killed; otherwise it stops
     * this start request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            // Wipe path: clears the span cache and the stored day, bucket and span keys. With the
            // day stamp gone, the next handleDayChange sees day 0, takes the rollover branch
            // without reporting a finished day and re-initialises everything; the missing bucket
            // offset makes the next bucket delta 0.
            if (intent.getBooleanExtra(EXTRA_CLEAR_STEP_COUNTER_DATA, false)) {
                Log.i(LOG_TAG, "Clear steps count executed!");

                synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {

                    if (mStepSpanDataSortedMap != null)
                        mStepSpanDataSortedMap.clear();

                    SharedPreferences sharedPreferences = getSharedPreferences(
                            SHARED_PREF_NAME, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.remove(STEPS_TODAY_COUNT_KEY);
                    editor.remove(STEPS_TODAY_STAMP_KEY);
                    editor.remove(STEPS_TODAY_START_TIMESTAMP_KEY);
                    editor.remove(STEPS_TODAY_STEPS_PROFILE_KEY);
                    editor.remove(STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY);
                    editor.remove(STEPS_MINUTE_COUNT_KEY);
                    editor.remove(STEPS_MINUTE_STAMP_KEY);
                    editor.remove(STEPS_MINUTE_START_TIMESTAMP_KEY);
                    editor.apply();

                }

            }

            // After a boot the stored offsets are re-seeded from the current raw count before
            // polling resumes.
            boolean isLaunchedAfterBoot = intent.getBooleanExtra(
                    EXTRA_IS_LAUNCHED_AFTER_BOOT, false);

            if (isLaunchedAfterBoot) {
                onBootCompleted();
            }
        }

        int result;

        if (startIfPossible()) {
            startForeground(STEP_COUNTER_SERVICE_ID, buildForegroundNotification());
            result = START_STICKY;
        } else {
            stopSelf(startId);
            result = START_NOT_STICKY;
        }

        return result;
    }

    /**
     * Unbinds first so the connection does not rebind, then stops counting; if counting was
     * running it starts the service again, so counting continues after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCheckInSyncServiceConnection != null) {
            unbindService(mCheckInSyncServiceConnection);
            mCheckInSyncServiceConnection = null;
        }

        if (stopIfPossible())
            startService(new Intent(this, getClass()));

    }

    /**
     * Submits a sync job for a day, where timestamp is the day index, unless that index is 0 or
     * the sync service is unbound. live separates progress updates of the current day from the
     * final report of a finished day. The job returns a corrected count and span map, which
     * replace local data only when the count differs from the stored one.
     */
    private void syncCheckIn(long timestamp, long startTimestamp, long endTimestamp, int stepsCount, SortedMap<Long, StepSpanData> stepSpansData, boolean live) {
        ICheckInsSyncService syncService = mCheckInsSyncService;

        if (timestamp != 0L && syncService != null) {
            // Recorded at submission, not completion, so the 30 s throttle counts from when the
            // job was queued.
            mLastCheckInSyncTimestamp = System.currentTimeMillis();
            AsyncStepsUpdater asyncStepsUpdater = new AsyncStepsUpdater(getApplicationContext(), syncService, timestamp, startTimestamp, endTimestamp, stepsCount, stepSpansData, live) {
                @Override
                protected void onPostExecute(Pair<Integer, SortedMap<Long, StepSpanData>> resultPair) {
                    int todayStepsCount = 0;

                    if (resultPair != null) {

                        if (resultPair.first != null)
                            todayStepsCount = resultPair.first;

                        SortedMap<Long, StepSpanData> stepSpanDataSortedMap = resultPair.second;

                        synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
                            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

                            // The −1 default means a missing count always differs and is written.
                            // Example: stored 1480 and returned 1500 set the count to 1500 and
                            // replace the span list with the returned map.
                            if (sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, -1) != todayStepsCount) {
                                Log.i(LOG_TAG, "Fix today step count: " + todayStepsCount);

                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt(STEPS_TODAY_COUNT_KEY, todayStepsCount);

                                // Also replaces the cached span map, so getStepsData returns the
                                // returned map from now on.
                                swapStepsData(editor, stepSpanDataSortedMap);

                                editor.apply();
                            }

                        }

                    }

                }
            };
            asyncStepsUpdater.executeOnExecutor(SEQUENCED_EXECUTOR);
        }

    }

    /**
     * Loads once per cache lifetime: each JSON entry is parsed on its own, and a bad entry is
     * logged and skipped. Entries with the same end time collapse into one key. The returned map
     * is the live cache, so every caller shares later changes to it.
     */
    private SortedMap<Long, StepSpanData> getStepsData(SharedPreferences sharedPreferences) {
        if (mStepSpanDataSortedMap == null) {
            mStepSpanDataSortedMap = new TreeMap<>(new TimestampComparator());

            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();

            Set<String> encodedStepsData = sharedPreferences.getStringSet(STEPS_TODAY_STEPS_PROFILE_KEY, null);

            if (encodedStepsData != null && encodedStepsData.size() > 0) {

                for (String encodedStepsProfile : encodedStepsData) {

                    try {
                        StepSpanData stepSpanData = objectMapper.readValue(encodedStepsProfile, StepSpanData.class);
                        mStepSpanDataSortedMap.put(stepSpanData.timestampOfEnd, stepSpanData);
                    } catch (Throwable t) {
                        Log.e(LOG_TAG, "Could not parse steps profile!", t);
                    }

                }

            }

        }

        return mStepSpanDataSortedMap;
    }

    /**
     * Adds a closed span to the cache and appends its JSON to the stored set. A span with the same
     * end time as a cached one is merged, keeping the larger count and the earlier start. Example:
     * cached (120, 10:00–10:05) and new (150, 10:01–10:05) become (150, 10:00–10:05).
     */
    private void addStepsData(SharedPreferences sharedPreferences, StepSpanData stepSpanData) {

        if (stepSpanData != null) {
            SortedMap<Long, StepSpanData> dataSortedMap = getStepsData(sharedPreferences);

            StepSpanData alreadyStoredData = dataSortedMap.get(stepSpanData.timestampOfEnd);

            if (alreadyStoredData != null)
                stepSpanData = new StepSpanData(Math.max(stepSpanData.stepsCountInSpan, alreadyStoredData.stepsCountInSpan), Math.min(stepSpanData.timestampOfStart, alreadyStoredData.timestampOfStart), stepSpanData.timestampOfEnd);

            dataSortedMap.put(stepSpanData.timestampOfEnd, stepSpanData);

            try {
                String encodedStepsSpanData = ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(stepSpanData);
                Set<String> currentStorage = sharedPreferences.getStringSet(STEPS_TODAY_STEPS_PROFILE_KEY, null);
                Set<String> encodedStepsProfile;

                if (currentStorage != null) {
                    // The stored set is copied before adding, because a set returned by
                    // getStringSet must not be modified in place.
                    encodedStepsProfile = new HashSet<>(currentStorage);
                } else {
                    encodedStepsProfile = new HashSet<>(256);
                }

                encodedStepsProfile.add(encodedStepsSpanData);

                synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
                    sharedPreferences.edit().putStringSet(STEPS_TODAY_STEPS_PROFILE_KEY, encodedStepsProfile).apply();
                }

            } catch (Throwable t) {
                Log.e(LOG_TAG, "Could not encode steps profile!", t);
            }

        }

    }

    /**
     * Replaces the cache and the stored set with dataSortedMap; entries that fail to encode are
     * logged and left out. A null or empty map removes the key, and a null map also leaves the
     * cache null, so it reloads from preferences next time.
     */
    private void swapStepsData(SharedPreferences.Editor editor, SortedMap<Long, StepSpanData> dataSortedMap) {
        mStepSpanDataSortedMap = dataSortedMap;

        if (dataSortedMap != null && dataSortedMap.size() > 0) {

            HashSet<String> encodedStepsData = new HashSet<>(dataSortedMap.size());

            Collection<StepSpanData> values = dataSortedMap.values();

            for (StepSpanData stepSpanData : values) {

                try {

                    String encodedStepsProfile = ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(stepSpanData);
                    encodedStepsData.add(encodedStepsProfile);
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Could not encode steps profile!", t);
                }

            }

            editor.putStringSet(STEPS_TODAY_STEPS_PROFILE_KEY, encodedStepsData);
        } else {
            editor.remove(STEPS_TODAY_STEPS_PROFILE_KEY);
        }

    }

    /**
     * Leaves the cache object in place but empty; the caller applies the editor.
     */
    private void clearStepsData(SharedPreferences.Editor editor) {
        if (mStepSpanDataSortedMap != null)
            mStepSpanDataSortedMap.clear();
        editor.remove(STEPS_TODAY_STEPS_PROFILE_KEY);

    }

    /**
     * Works in five-minute buckets, with bucket index = now in ms / 300 000; e.g. 1 700 000 100
     * 000 ms gives 5 666 667. Nothing happens until a day stamp exists. A saved index ahead of now
     * (clock moved back) is pulled back to now. When now falls in a later bucket, the finished
     * bucket becomes a span and the bucket counters restart; otherwise the open bucket is reported
     * as changed. Returns true only when a bucket was closed.
     */
    private boolean handleMinuteChange() {
        boolean result = false;

        try {
            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
            long daysTimestamp = sharedPreferences.getLong(STEPS_TODAY_STAMP_KEY, 0);

            if (daysTimestamp != 0) {
                Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
                long timestampInMinutes = calendar.getTimeInMillis() / STEPS_NODE_INTERVAL;
                long savedTimeStampInMinutes = sharedPreferences.getLong(STEPS_MINUTE_STAMP_KEY, 0);

                if (timestampInMinutes < savedTimeStampInMinutes) {
                    savedTimeStampInMinutes = timestampInMinutes;

                    synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
                        sharedPreferences
                                .edit()
                                .putLong(STEPS_MINUTE_STAMP_KEY, timestampInMinutes)
                                .apply();
                    }

                }

                if (timestampInMinutes > savedTimeStampInMinutes) {

                    int savedStepsCount = sharedPreferences.getInt(STEPS_MINUTE_COUNT_KEY, 0);
                    long savedStartTimeStamp = sharedPreferences.getLong(STEPS_MINUTE_START_TIMESTAMP_KEY, 0);
                    long savedEndTimeStamp = System.currentTimeMillis();
                    StepSpanData stepSpanData = null;

                    // Empty buckets and buckets at or above the daily cap are not stored; a stored
                    // span runs from the bucket start to now.
                    if (savedStepsCount > 0 && savedStepsCount < STEPS_COUNT_LIMIT_PER_DAY) {
                        stepSpanData = new StepSpanData(savedStepsCount, savedStartTimeStamp, savedEndTimeStamp);
                        addStepsData(sharedPreferences, stepSpanData);
                    }

                    int todayStepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);

                    // Skipped for the first bucket after a day rollover, whose saved index is 0,
                    // and when no bucket start was stored.
                    if (savedStartTimeStamp != 0L && savedTimeStampInMinutes != 0L) {
                        onMinuteMeasurementsCompleted(todayStepsCount, daysTimestamp, stepSpanData);
                    }

                    savedStartTimeStamp = System.currentTimeMillis();

                    synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putInt(STEPS_MINUTE_COUNT_KEY, 0);
                        editor.putLong(STEPS_MINUTE_START_TIMESTAMP_KEY, savedStartTimeStamp);
                        editor.putLong(STEPS_MINUTE_STAMP_KEY, timestampInMinutes);
                        editor.apply();
                    }

                    // Passes the closed bucket's step count, not today's total.
                    onMinuteMeasurementsStarted(savedStepsCount, daysTimestamp, timestampInMinutes, savedStartTimeStamp);

                    result = true;
                } else {
                    int todayStepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
                    long savedStartTimeStamp = sharedPreferences.getLong(STEPS_MINUTE_START_TIMESTAMP_KEY, 0);
                    onMinuteMeasurementsChanged(todayStepsCount, daysTimestamp, timestampInMinutes, savedStartTimeStamp);
                }

            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not handle date change!", t);
            return result;
        }

        return result;
    }

    /**
     * A saved day index ahead of today (clock moved back) is pulled back. When today is later, the
     * finished day is reported with its count, start, end and spans. Day and bucket counters are
     * then reset, spans cleared, the bucket index set to 0 and both start times set to now,
     * followed by onDayMeasurementsStarted. The first ever run, with saved day 0, also takes this
     * branch, which is how the day stamp is first written, but reports nothing.
     */
    private boolean handleDayChange() {
        boolean result = false;

        try {
            Calendar calendar = GregorianCalendar.getInstance(Locale.getDefault());
            long timestampInDays = countTimeStampInDays(calendar.getTimeInMillis(), calendar.getTimeZone());
            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
            long savedTimeStampInDays = sharedPreferences.getLong(STEPS_TODAY_STAMP_KEY, 0);

            if (timestampInDays < savedTimeStampInDays) {
                savedTimeStampInDays = timestampInDays;

                synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
                    sharedPreferences.edit().putLong(STEPS_TODAY_STAMP_KEY, timestampInDays).apply();
                }

            }

            if (timestampInDays > savedTimeStampInDays) {

                int savedStepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
                long savedStartTimeStamp = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0);
                SortedMap<Long, StepSpanData> stepsData = getStepsData(sharedPreferences);
                long savedEndTimeStamp = System.currentTimeMillis();

                if (savedStartTimeStamp != 0L && savedTimeStampInDays != 0L) {
                    onDayMeasurementsCompleted(savedStepsCount, savedTimeStampInDays, savedStartTimeStamp, savedEndTimeStamp, stepsData);
                }

                long timeStampMS = System.currentTimeMillis();

                synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
                    Log.i(LOG_TAG, "Day changed!");

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt(STEPS_TODAY_COUNT_KEY, 0);
                    editor.putLong(STEPS_TODAY_START_TIMESTAMP_KEY, timeStampMS);
                    editor.putLong(STEPS_TODAY_STAMP_KEY, timestampInDays);
                    clearStepsData(editor);
                    editor.putInt(STEPS_MINUTE_COUNT_KEY, 0);
                    editor.putLong(STEPS_MINUTE_START_TIMESTAMP_KEY, timeStampMS);
                    // Index 0 makes the next handleMinuteChange close a bucket at once, storing no
                    // span and skipping onMinuteMeasurementsCompleted.
                    editor.putLong(STEPS_MINUTE_STAMP_KEY, 0);
                    editor.apply();
                }

                onDayMeasurementsStarted(0, timestampInDays, timeStampMS);
                result = true;
            } else {
                int savedStepsCount = sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0);
                long savedStartTimeStamp = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0);

                onDayMeasurementsChanged(savedStepsCount, timestampInDays, savedStartTimeStamp);
            }

        } catch (Throwable t) {
            Log.e(LOG_TAG, "Could not handle date change!", t);
        }

        return result;
    }

    /**
     * Opens the live record of the new day with zero steps and no spans, then queues the calories
     * entry.
     */
    protected void onDayMeasurementsStarted(int todayStepsCount, long day, long timestamp) {
        syncCheckIn(day, timestamp, timestamp, 0, null, true);

        try {

            addCaloriesTile();
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "Error while adding calories tile to timeline!", e);
        }

    }

    /**
     * Empty hook, called on each poll that sees no day change.
     */
    protected void onDayMeasurementsChanged(int todayStepsCount, long day, long timestamp) {

    }

    /**
     * Final, non-live sync of the finished day with its full span profile.
     */
    protected void onDayMeasurementsCompleted(int todayStepsCount, long day, long timestampStart, long timestampEnd, SortedMap<Long, StepSpanData> stepsProfile) {
        syncCheckIn(day, timestampStart, timestampEnd, todayStepsCount, stepsProfile, false);
    }

    /**
     * Empty hook.
     */
    protected void onMinuteMeasurementsStarted(int todayStepsCount, long day, long minute, long timestamp) {

    }

    /**
     * Live sync of today's total at most every 30 s (2 000 ms × 15) while a bucket stays open; the
     * end time is day start plus one bucket, and now stands in for the day start when none is
     * stored.
     */
    protected void onMinuteMeasurementsChanged(int todayStepsCount, long day, long minute, long timestamp) {
        if (mLastCheckInSyncTimestamp + updateIntervalInMilliseconds * 15 < System.currentTimeMillis()) {
            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
            long dayStartTimestamp = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0);

            if (dayStartTimestamp == 0)
                dayStartTimestamp = System.currentTimeMillis();

            SortedMap<Long, StepSpanData> stepsProfile = getStepsData(sharedPreferences);
            syncCheckIn(day, dayStartTimestamp, dayStartTimestamp + STEPS_NODE_INTERVAL, todayStepsCount, stepsProfile, true);
        }

    }

    /**
     * Live sync after a bucket closes, ending at the stored span's end or, when no span was
     * stored, at day start plus one bucket.
     */
    protected void onMinuteMeasurementsCompleted(int todayStepsCount, long day, StepSpanData stepSpan) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        long dayStartTimestamp = sharedPreferences.getLong(STEPS_TODAY_START_TIMESTAMP_KEY, 0);

        if (dayStartTimestamp == 0)
            dayStartTimestamp = System.currentTimeMillis();

        SortedMap<Long, StepSpanData> stepsProfile = getStepsData(sharedPreferences);
        syncCheckIn(day, dayStartTimestamp, stepSpan != null ? stepSpan.getTimestampOfEnd() : dayStartTimestamp + STEPS_NODE_INTERVAL, todayStepsCount, stepsProfile, true);
    }

    /**
     * Builds a calories check-in dated one day before the timestamp the CheckIn starts with,
     * carrying full-day resting calories, which may be null. It hands the check-in to
     * CheckInsSyncService as an INSERT start intent. A RemoteException from reading the profile
     * goes to the caller.
     */
    private void addCaloriesTile() throws RemoteException {
        CheckIn checkIn = new CheckIn("calories");
        ICheckInsSyncService syncService = mCheckInsSyncService;
        UserProfile userProfile = syncService != null ? syncService.getUserProfile() : null;
        float averageMET = StepsStatisticsCalculator.computeMetFromStepsFrequency(0, userProfile);
        Float basalCal = CheckInCaloriesStatisticsCalculator.computeCaloriesFromSpan(userProfile, averageMET, 0L, 86400000L);

        checkIn.setTimestamp(DateUtils.addDays(new Date(checkIn.getTimeStamp()), -1).getTime());
        checkIn.setBasalCalories(basalCal);

        Intent intent = new Intent(this, CheckInsSyncService.class);
        intent.putExtra("ACTION TYPE", "INSERT");
        intent.putExtra("CHECK IN", checkIn);
        startService(intent);
    }

    /**
     * Writes the current raw count as both the day and the bucket offset, so the first deltas
     * after boot are measured from it and not from an offset recorded before the reboot.
     */
    public void onBootCompleted() {
        if (mStepCounterInterface != null) {
            Log.i(LOG_TAG, "onBootCompleted!");

            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

            synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong(STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY, mCurrentStepsCount);
                editor.putLong(STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY, mCurrentStepsCount);
                editor.apply();
            }

        }

    }

    /**
     * Returns 0 when no offset is stored, because the default is the current value; the long
     * difference is cast to int.
     */
    private int countDaysStepsDeltaFromLastMeasurement(long currentMeasurement) {
        long savedMeasurement = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getLong(STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY, currentMeasurement);

        return (int) (currentMeasurement - savedMeasurement);
    }

    private void updateDaysStepsLastMeasurement(long lastMeasurement) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
            sharedPreferences.edit().putLong(STEPS_TODAY_LAST_MEASUREMENT_OFFSET_KEY, lastMeasurement).apply();
        }

    }

    /**
     * Adds the delta, floors the result at 0 and caps it at 300 000. Reaching the cap shows the
     * known-issue dialog once per day index per service instance. Example: stored 299 900 plus 250
     * stores 300 000.
     */
    private int addDeltaToDaysStepCount(int delta) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        int stepCount = Math.max(sharedPreferences.getInt(STEPS_TODAY_COUNT_KEY, 0) + delta, 0);

        if (stepCount >= STEPS_COUNT_LIMIT_PER_DAY) {
            stepCount = STEPS_COUNT_LIMIT_PER_DAY;

            long currentDayInMillis = countTimeStampInDays(System.currentTimeMillis(), null);

            if (mStepCounterIssueLimitTimestampInDays == null || mStepCounterIssueLimitTimestampInDays != currentDayInMillis) {
                mStepCounterIssueLimitTimestampInDays = currentDayInMillis;
                StepCounterIssueDialogActivity.start(this, getString(R.string.dialog_step_counter_known_issue_steps_limit_reached_message));
            }

        }

        synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
            sharedPreferences.edit().putInt(STEPS_TODAY_COUNT_KEY, stepCount).apply();
        }

        return stepCount;
    }

    /**
     * Bucket version of the day delta; 0 when no bucket offset is stored.
     */
    private int countMinutesStepsDeltaFromLastMeasurement(long currentMeasurement) {
        long savedMeasurement = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getLong(STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY, currentMeasurement);

        return (int) (currentMeasurement - savedMeasurement);
    }

    private void updateMinutesStepsLastMeasurement(long lastMeasurement) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
            sharedPreferences.edit().putLong(STEPS_MINUTE_LAST_MEASUREMENT_OFFSET_KEY, lastMeasurement).apply();
        }

    }

    /**
     * Bucket version of addDeltaToDaysStepCount, floored at 0 but with no upper cap.
     */
    private int addDeltaToMinutesStepCount(int delta) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);

        int stepCount = Math.max(sharedPreferences.getInt(STEPS_MINUTE_COUNT_KEY, 0) + delta, 0);

        synchronized (SHARED_PREFERENCES_EDITOR_LOCK) {
            sharedPreferences.edit().putInt(STEPS_MINUTE_COUNT_KEY, stepCount).apply();
        }

        return stepCount;
    }

    /**
     * Fills the reused builder with today's count, a tap target opening the activity deep link and
     * the goal ring. Progress is count / 10 000 clamped to 0..1, e.g. 2 500 steps give 0.25, a
     * quarter arc.
     */
    private Notification buildForegroundNotification() {
        Drawable largeIconDrawable = ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_launcher, null);
        if (largeIconDrawable != null && largeIconDrawable instanceof BitmapDrawable) {
            Bitmap largeIcon = ((BitmapDrawable) largeIconDrawable).getBitmap();
            mNotificationBuilder.setLargeIcon(largeIcon);
        }


        mNotificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_argus)
                .setTicker(null);
        int stepsCount = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE).getInt(STEPS_TODAY_COUNT_KEY, 0);
        RemoteViews notificationContent = new RemoteViews(getPackageName(), R.layout.notification_step_counter);
        notificationContent.setTextViewText(R.id.text_view_steps_count, getString(R.string.notification_step_counter_steps_format, stepsCount));

        Intent intent = new Intent(this, ParseDeepLinkActivity.class);
        intent.setData(DeepLinkUtils.URI_MY_ACTIVITY);
        mNotificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        float progress = Math.min(1, Math.max(stepsCount / DEFAULT_STEPS_GOAL, 0));
        Bitmap progressBitmap = progressBitmap(progress);

        notificationContent.setImageViewBitmap(R.id.image_view_goal_completion, progressBitmap);
        mNotificationBuilder.setContent(notificationContent);
        Notification notification = mNotificationBuilder.build();

        // Assigned after build, so these flags replace whatever flags the builder produced.
        int notificationFlags = Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_NO_CLEAR | Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_ONGOING_EVENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.priority = Notification.PRIORITY_LOW;
        }

        notification.flags = notificationFlags;

        return notification;
    }

    /**
     * Draws into one cached bitmap: it clears the bitmap, draws the full ring, then draws the
     * progress arc from 12 o'clock (−90°) sweeping 360 × progress degrees clockwise. Rects, color
     * and paints are created on first use; the bitmap is recreated only when missing or recycled.
     */
    private Bitmap progressBitmap(float progress) {
        float evaluatedProgress = Math.min(1, Math.max(progress, 0));

        if (mGoalBitmapRect == null) {
            int goalViewSize = getResources().getDimensionPixelSize(R.dimen.app_widget_step_counter_goal_view_size);
            mGoalBitmapRect = new RectF(0, 0, goalViewSize, goalViewSize);

            int goalProgressStroke = getResources().getDimensionPixelOffset(R.dimen.app_widget_step_counter_goal_progress_stroke);
            // Inset by half the progress stroke so the arc's stroke stays inside the bitmap; e.g.
            // a size of 48 px and a stroke of 4 px give a 2..46 rectangle.
            mGoalProgressRect = new RectF(goalProgressStroke / 2.0f, goalProgressStroke / 2.0f, goalViewSize - goalProgressStroke / 2.0f, goalViewSize - goalProgressStroke / 2.0f);
        }

        if (mGoalBitmap == null || mGoalBitmap.isRecycled()) {
            mGoalBitmap = Bitmap.createBitmap((int) mGoalBitmapRect.width(), (int) mGoalBitmapRect.height(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mGoalBitmap);
        }

        // Read once from the notification title text appearance, falling back to the app color;
        // both paints take this color when they are created.
        if (mTextColor == null) {
            TypedArray typedArray = obtainStyledAttributes(R.style.TextAppearance_NotificationTitle, R.styleable.TextAppearance);
            // index 3 is the text color attribute of the TextAppearance styleable
            mTextColor = typedArray.getColor(3, ContextCompat.getColor(this, R.color.notification_step_counter_goal));
            typedArray.recycle();
        }

        if (mGoalRingPaint == null) {
            mGoalRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mGoalRingPaint.setStyle(Paint.Style.STROKE);
            mGoalRingPaint.setColor(mTextColor);
            mGoalRingPaint.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.notification_step_counter_goal_ring_stroke));
        }

        if (mGoalProgressPaint == null) {
            mGoalProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mGoalProgressPaint.setStyle(Paint.Style.STROKE);
            mGoalProgressPaint.setColor(mTextColor);
            mGoalProgressPaint.setStrokeWidth(getResources().getDimensionPixelOffset(R.dimen.notification_step_counter_goal_progress_stroke));
        }

        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // Radius is half the width minus half the ring stroke, so the ring reaches the edges
        // without being clipped.
        mCanvas.drawCircle(mGoalBitmapRect.centerX(), mGoalBitmapRect.centerY(), (int) (mGoalBitmapRect.centerX() - mGoalRingPaint.getStrokeWidth() / 2.0), mGoalRingPaint);
        mCanvas.drawArc(mGoalProgressRect, -90, 360 * evaluatedProgress, false, mGoalProgressPaint);

        return mGoalBitmap;
    }

}
