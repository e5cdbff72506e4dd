package com.tellalio.android.argus.utils;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.api.model.UserProfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Burned calories of a check-in: the MET of its activity type over its duration, and static
 * shortcuts for a MET over a duration or a time span.
 */
public class CheckInCaloriesStatisticsCalculator extends CaloriesStatisticsCalculator {

    /** METs from the Compendium of Physical Activities, by check-in type. */
    private static final Map<String, Float> MET_BY_TYPE;

    static {
        Map<String, Float> mets = new HashMap<>();
        mets.put("sleepreport", 0.95f);
        MET_BY_TYPE = Collections.unmodifiableMap(mets);
    }

    private final ActivityDefinition mActivityDefinition;

    public CheckInCaloriesStatisticsCalculator(UserProfile userProfile, ActivityDefinition activityDefinition) {
        super(userProfile);
        mActivityDefinition = activityDefinition;
    }

    /**
     * @return null when the activity type has no known MET or the check-in no positive duration
     */
    public Float computeCalories(UserProfile userProfile, CheckIn checkIn) {
        Float met = mActivityDefinition != null ? MET_BY_TYPE.get(mActivityDefinition.getType()) : null;
        if (met == null || checkIn == null) {
            return null;
        }
        Double durationInSeconds = checkIn.getDuration();
        return durationInSeconds != null ? computeCalories(userProfile, met, durationInSeconds) : null;
    }

    public static Float computeCalories(UserProfile userProfile, float met, double durationInSeconds) {
        return new CaloriesStatisticsCalculator(userProfile).computeCalories(met, durationInSeconds);
    }

    public static Float computeCaloriesFromSpan(UserProfile userProfile, float met, long startInMilliseconds,
                                                long endInMilliseconds) {
        return new CaloriesStatisticsCalculator(userProfile).computeCalories(met, startInMilliseconds, endInMilliseconds);
    }
}
