/*
 * Builds a minute-by-minute calorie profile for one day from "steps" and "activity" check-ins,
 * then reports the day's exercise calorie total and its distinct activity types to a listener.
 * setService and setCheckin must be called before fetchServiceForCalories, which clears two arrays
 * with one slot per minute of the day and starts one asynchronous query for each check-in type.
 * Steps results pass through fetchStepsProfileFromCheckin, which finds the steps profile inline,
 * in the cache or on the server, while activity results go to calculateCaloriesFromActivity. Both
 * paths write into the shared calorie array, keeping the larger value per minute, and each path
 * reports a new total once it has written its data.
 */
package com.tellalio.android.argus.calories.controllers;

import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObjectUtils;
import com.tellalio.android.argus.api.model.ICheckIn;
import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.check_ins.CheckInsCursor;
import com.tellalio.android.argus.check_ins.sync.CheckInsSyncService;
import com.tellalio.android.argus.utils.CheckInCaloriesStatisticsCalculator;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.StepsStatisticsCalculator;
import com.tellalio.android.argus.utils.datetime.DateUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ConsumedCaloriesMealChartController {

    private static final String LOG_TAG = ConsumedCaloriesMealChartController.class.getSimpleName();

    /**
     * Receives both callbacks and is called without a null check, so it must be non-null before
     * any query results arrive.
     */
    private CheckinServiceEventListener mCheckinServiceEventListener;

    public ConsumedCaloriesMealChartController(CheckinServiceEventListener listener) {
        mCheckinServiceEventListener = listener;
    }

    /**
     * Set by setService and cleared by releaseService; fetchServiceForCalories does nothing while
     * this is null.
     */
    private CheckInsSyncService mCheckInsSyncService;
    /**
     * Only its day number is used, to choose which day's check-ins are queried.
     */
    private ICheckIn mCheckIn;

    /**
     * Captured at fetch time and used for the MET and calorie formulas in the steps path,
     * including responses that arrive later from the server.
     */
    private UserProfile mUserProfile;

    public void setCheckin(ICheckIn checkIn) {
        mCheckIn = checkIn;
    }

    public void setService(CheckInsSyncService serivce) {
        mCheckInsSyncService = serivce;
    }

    /**
     * Each steps check-in is processed on its own, so the total can be reported once per check-in
     * rather than once per query.
     */
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mStepsQueryResultsListener = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
        @Override
        public void onQueryResults(CheckInsCursor resultObject) {
            if (resultObject != null) {
                // We should expect here results for current a single day
                for (int n = 0; n < resultObject.getCount(); ++n) {
                    final ICheckIn toProcess = resultObject.getObjectAtPosition(n);
                    fetchStepsProfileFromCheckin(toProcess);
                }
            }
        }
    };

    /**
     * Reports the distinct subtypes first, then writes every activity into the calorie array, then
     * reports a single total for the whole batch.
     */
    private CheckInsSyncService.OnQueryResultsListener<CheckInsCursor> mActivitiesQueryResultsListener = new CheckInsSyncService.OnQueryResultsListener<CheckInsCursor>() {
        @Override
        public void onQueryResults(CheckInsCursor resultObject) {
            if (resultObject != null) {
                // We should expect here results for current a single day
                updateActivities(resultObject);
                for (int n = 0; n < resultObject.getCount(); ++n) {
                    final ICheckIn toProcess = resultObject.getObjectAtPosition(n);
                    calculateCaloriesFromActivity(toProcess);
                }

                updateExerciseCalories();
            }
        }
    };

    public void fetchServiceForCalories(UserProfile userProfile) {
        if (mCheckInsSyncService != null && mCheckIn != null) {
            mUserProfile = userProfile;
            // Resetting before the queries matters because both paths only raise calorie values
            // and add to step counts, so values from a previous day would otherwise remain.
            clearData();
            Long mCurrentDays = mCheckIn.countTimestampInDays();
            mCheckInsSyncService.queryCheckInsByTypeAsynchronously("steps", null, mCurrentDays, mStepsQueryResultsListener);
            mCheckInsSyncService.queryCheckInsByTypeAsynchronously("activity", null, mCurrentDays, mActivitiesQueryResultsListener);
        }
    }

    /**
     * Only drops the reference, so query callbacks already in flight still run and write into the
     * arrays.
     */
    public void releaseService() {
        mCheckInsSyncService = null;
    }

    /**
     * Holds the first timestamp seen for one activity subtype of the selected day.
     */
    public class ActivityStub implements Comparable<ActivityStub>, Comparator<ActivityStub> {
        private final long timestamp;
        private final String subtype;

        public ActivityStub(final long timestamp, final String subtype) {
            this.timestamp = timestamp;
            this.subtype = subtype;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public String getSubtype() {
            return subtype;
        }

        /**
         * Wrapper of {@link #compare(ActivityStub, ActivityStub)} method. If we have
         * ActivityStub lhs and ActivityStub rhs:
         * <code>
         * lhs.compareTo(rhs) == compare(lhs, rhs)
         * </code>
         *
         * @param another Other {@link ActivityStub} object to compare with
         * @return int < 0 when current object is earlier then another;
         * 0 when current object is equal to another;
         * int > 0 when current object is after then another.
         * @see {@link #compare(ActivityStub, ActivityStub)}
         */
        @Override
        public int compareTo(ActivityStub another) {
            return compare(this, another);
        }

        @Override
        public int compare(ActivityStub lhs, ActivityStub rhs) {
            // Orders by timestamp difference: stubs at 1000 and 4000 give -3000, so the earlier
            // stub sorts first.
            return (int) (lhs.timestamp - rhs.timestamp);
        }
    }

    /**
     * Both callbacks run from the query result listeners.
     */
    public interface CheckinServiceEventListener {
        public void onExerciseCaloriesUpdate(int calories);
        public void onActivitiesFromSelectedDayFetched(List<ActivityStub> data);
    }

    /**
     * The scan ignores case, so "Run" and "run" count as the same subtype.
     */
    private boolean contains(List<ActivityStub> list, String subtype) {
        for (ActivityStub stub : list) {
            if (stub.getSubtype().equalsIgnoreCase(subtype)) {
                return true;
            }
        }

        return false;
    }

    private void updateActivities(final CheckInsCursor data) {
        // We want to have unique types of activities for that we will
        // iterate by all actives and check if subtype list already
        // contains this stub in list if not we will add it (every stub
        // is unique subtype)
        List<ActivityStub> result = new ArrayList<>();
        // Cursor order decides which timestamp is kept: for subtypes run, Walk, RUN the result is
        // [run, Walk], with run's timestamp.
        for (int i = 0; i < data.getCount(); i++) {
            final ICheckIn checkIn = data.getObjectAtPosition(i);
            final String subtype = checkIn.getSubtype();

            if (!contains(result, subtype)) {
                result.add(new ActivityStub(checkIn.getTimeStamp(), subtype));
            }
        }

        mCheckinServiceEventListener.onActivitiesFromSelectedDayFetched(result);
    }

    /**
     * Both arrays are indexed by minute of the local day, with slot 0 at local midnight.
     */
    private double[] mCaloriesInMinutesBracket = new double[DateUtils.MINUTES_IN_DAY];
    private long[] mStepsInMinutesBracket = new long[DateUtils.MINUTES_IN_DAY];

    private void clearData() {
        for (int i = 0; i < mStepsInMinutesBracket.length; ++i) {
            mStepsInMinutesBracket[i] = 0;
        }
        for (int i = 0; i < mCaloriesInMinutesBracket.length; ++i) {
            mCaloriesInMinutesBracket[i] = 0;
        }
    }

    private void calculateCaloriesFromActivity(ICheckIn toProcess) {
        // Activities without both a start and an end are skipped, because their minute range
        // cannot be placed.
        if (toProcess.getStart() != null && toProcess.getEnd() != null) {


            long mCurrentDays = toProcess.countTimestampInDays();
            // Turns the day count into milliseconds so that subtracting it from a timestamp leaves
            // the time within that day.
            mCurrentDays *= 86400000L;

            // Value is hours, need milliseconds
            long timeZone = (long) (toProcess.getTimeZone() * 3600000F);

            double activeDuration;

            // Falls back from active duration to total duration, then to 1.0. The value is in
            // seconds: 300 kcal over 1800 s gives 300 / (1800 / 60) = 10 kcal for each active
            // minute.
            if (toProcess.getActiveDuration() == null) {
                if (toProcess.getDuration() == null) {
                    activeDuration = 1.0;
                } else {
                    activeDuration = toProcess.getDuration();
                }
            } else {
                activeDuration = toProcess.getActiveDuration();
            }

            double activeCalories;

            // With no calorie value the mean is 0, and the loop below then leaves every minute
            // unchanged.
            if (toProcess.getActiveCalories() == null) {
                if (toProcess.getCalories() == null) {
                    activeCalories = 0;
                } else {
                    activeCalories = toProcess.getCalories().floatValue();
                }
            } else {
                activeCalories = toProcess.getActiveCalories().floatValue();
            }

            double caloriesMeanPerActiveMinute = activeCalories / (activeDuration / DateUtils.SECONDS_IN_MINUTE);

            // The pauses are mapped into the same minute-of-day frame as the start and end, so
            // their minute numbers compare directly.
            Pauses pause = calculateProgress(toProcess, timeZone, mCurrentDays);

            long startTimestamp = toProcess.getStart() + timeZone - mCurrentDays;
            long endTimestamp = toProcess.getEnd() + timeZone - mCurrentDays;

            // Converts local milliseconds to a minute slot: a start at 08:30 local is 30,600,000
            // ms, which is minute 510.
            int minutesStartTimeStamp = (int) (startTimestamp / 60000L);
            int minutesEndTimeStamp = (int) (endTimestamp / 60000L);

            // The start is clamped to 0 and the end to the array length; because the end is
            // exclusive, the length is a valid bound.
            if (minutesStartTimeStamp < 0) {
                minutesStartTimeStamp = 0;
            }
            if (minutesEndTimeStamp > mCaloriesInMinutesBracket.length) {
                minutesEndTimeStamp = mCaloriesInMinutesBracket.length;
            }

            for (int minuteTimestamp = minutesStartTimeStamp;
                 minuteTimestamp < minutesEndTimeStamp; ++minuteTimestamp) {

                // Paused minutes get nothing. Other minutes get the mean only if it is higher than
                // what is already there, so an overlapping steps or activity value is not added
                // twice.
                if (!pause.isInPauseRange(minuteTimestamp)) {
                    if (mCaloriesInMinutesBracket[minuteTimestamp] < caloriesMeanPerActiveMinute) {
                        mCaloriesInMinutesBracket[minuteTimestamp] = caloriesMeanPerActiveMinute;
                    }
                }
            }

        }
    }

    /**
     * A span that excludes its start minute and includes its stop minute.
     */
    private static class Pause {
        private int mStart;
        private int mStop;

        private Pause(int start, int stop) {
            mStart = start;
            mStop = stop;
        }

        private boolean isInSpan(int minuteTimestamp) {
            // With start 10 and stop 12, minutes 11 and 12 are paused and minute 10 is not.
            return minuteTimestamp > mStart && minuteTimestamp <= mStop;
        }
    }

    private static class Pauses {
        private ArrayList<Pause> mPauses = new ArrayList<>();

        private void tryAdd(int start, int stop) {
            // Zero-length and reversed pairs are dropped.
            if(stop > start) {
                mPauses.add(new Pause(start, stop));
            }
        }

        private boolean isInPauseRange(int minuteTimestamp) {
            for(Pause pause: mPauses) {
                if(pause.isInSpan(minuteTimestamp)) {
                    return true;
                }
            }

            return false;
        }
    }

    private Pauses calculateProgress(ICheckIn toProcess, long timeZone, long currentDays) {
        // The "pauses" property holds millisecond offsets from the activity start; consecutive
        // pairs form a pause start and its resume, and a trailing unpaired value is ignored.
        List<Integer> pauses = toProcess.getPropertyAsList("pauses");
        Pauses pause = new Pauses();

        if (pauses != null && !pauses.isEmpty()) {
            List<Integer> mappedPauses = new ArrayList<>();
            for (Integer stepTimestamp : pauses) {
                // For example, with the start at minute 500, the offsets [60000, 180000] become
                // minutes 501 and 503.
                mappedPauses.add((int) ((toProcess.getStart() + timeZone + stepTimestamp - currentDays) / 60000L));
            }

            for (int n = 0; n + 1 < mappedPauses.size(); n += 2) {
                pause.tryAdd(mappedPauses.get(n), mappedPauses.get(n + 1));
            }
        }

        return pause;
    }

    /**
     * Tries three sources in order: the property stored on the check-in, then the cache when only
     * a fragment marker is present, then a server request, which needs a check-in ID.
     */
    private void fetchStepsProfileFromCheckin(ICheckIn mCheckIn) {
        boolean isStepsProfilePropertyExists = mCheckIn.containsProperty("steps_profile");
        if (isStepsProfilePropertyExists) {
            List<List<Number>> object = mCheckIn.getPropertyAsList("steps_profile");
            calculateCaloriesFromStepsProfile(mUserProfile, mCheckIn, object);
        } else {

            // A check-in carrying this fragment key has its steps profile stored separately from
            // the check-in itself.
            String stepsProfileFragment = APIObjectUtils.createFragmentForProperty("steps_profile");
            boolean isStepsProfileFragmentExist = mCheckIn.containsProperty(stepsProfileFragment);

            if (isStepsProfileFragmentExist) {
                if (mCheckInsSyncService == null) {
                    Log.e(LOG_TAG, "CheckInsSyncService not connected!");
                } else {
                    List cachedStepsProfile = mCheckInsSyncService.loadFragmentPropertyFromCache(mCheckIn, ArrayList.class, "steps_profile");
                    if (cachedStepsProfile != null) {
                        calculateCaloriesFromStepsProfile(mUserProfile, mCheckIn, cachedStepsProfile);
                    } else {
                        if (mCheckIn.getId() == null) {
                            Log.e(LOG_TAG, "CheckIn contains steps profile fragment, but does not check in ID! As result check in steps profile cannot be loaded!");
                        } else {
                            // The result arrives later through stepsProfileResponse, which runs
                            // the same calculation as the inline and cached cases.
                            mCheckInsSyncService.loadFragmentPropertyAsynchronous(mCheckIn, ArrayList.class, "steps_profile", stepsProfileResponse(mCheckIn));
                        }
                    }
                }
            }
        }
    }

    private void calculateCaloriesFromStepsProfile(UserProfile mUserProfile, ICheckIn checkIn, List stepsProfile) {
        if (checkIn == null || checkIn.getStart() == null || stepsProfile == null) {
            return;
        }

        // Each entry is a pair: [millisecond offset from the start, step count].
        Iterator<List<Number>> iterator = stepsProfile.iterator();
        final long currentDays = checkIn.countTimestampInDays() * 86400000L;

        final long timeZone = (long) (checkIn.getTimeZone() * 3600000F);
        while (iterator.hasNext()) {
            List<Number> integerList = iterator.next();
            long timestamp = integerList.get(0).longValue();
            long steps = integerList.get(1).longValue();
            int sinceStartTimestampInMinutes = (int) ((checkIn.getStart() + timeZone + timestamp - currentDays) / 60000L);
            // Samples outside the day are clamped, so they count toward the first or last minute.
            sinceStartTimestampInMinutes = clampMinute(sinceStartTimestampInMinutes);

            // Steps add up per minute, and the MET uses the running total for that minute, so
            // calories reflect all samples seen for it so far.
            mStepsInMinutesBracket[sinceStartTimestampInMinutes] += steps;

            float met = StepsStatisticsCalculator.computeMetFromStepsFrequency(
                    // convert method expects steps in seconds not minute, that is
                    // why it is needed to convert minutes to seconds
                    mStepsInMinutesBracket[sinceStartTimestampInMinutes] / (float) DateUtils.SECONDS_IN_MINUTE,
                    mUserProfile
            );

            // At the time each measurement will take one minute, that is
            // why to find a calories burned we should set one minute as time
            Float calories = CheckInCaloriesStatisticsCalculator.computeCalories(
                    mUserProfile, met, DateUtils.SECONDS_IN_MINUTE
            );

            // A missing calorie result counts as zero, so it never lowers a minute's value.
            if (calories == null) {
                calories = 0.f;
            }

            // Keeps the larger value of steps and activity for the same minute.
            if (mCaloriesInMinutesBracket[sinceStartTimestampInMinutes] < calories) {
                mCaloriesInMinutesBracket[sinceStartTimestampInMinutes] = calories;
            }

        }

        updateExerciseCalories();
    }

    private void updateExerciseCalories() {
        // The result is truncated: minute values summing to 16.7 are reported as 16.
        Double caloriesInTotal = 0.0;

        for (double n : mCaloriesInMinutesBracket) {
            caloriesInTotal += n;
        }

        mCheckinServiceEventListener.onExerciseCaloriesUpdate(caloriesInTotal.intValue());
    }

    /**
     * With MINUTES_IN_DAY slots, -5 maps to slot 0 and MINUTES_IN_DAY + 3 maps to the last slot.
     */
    private int clampMinute(int value) {
        if (value < 0) {
            return 0;
        } else if (value >= DateUtils.MINUTES_IN_DAY) {
            return DateUtils.MINUTES_IN_DAY - 1;
        }

        return value;
    }

    /**
     * Captures the check-in so the response is matched to it. The profile field is read when the
     * response arrives, and a failure is only logged, so no total is reported for that check-in.
     */
    private API.OnAPIAsyncResponse<ArrayList> stepsProfileResponse(final ICheckIn stepsCheckIn) {
        return new API.OnAPIAsyncResponse<ArrayList>() {
        @Override
        public void onAPIRequestSuccess(APIRequest<ArrayList> apiListRequest, ArrayList object) {
            calculateCaloriesFromStepsProfile(mUserProfile, stepsCheckIn, object);
        }

        @Override
        public void onAPIRequestFailure(APIRequest<ArrayList> apiListRequest, APIException ex) {
            Log.w(LOG_TAG, "Exception while loading fragments from server!", ex);
        }
        };
    }
}
