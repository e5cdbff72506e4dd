package com.tellalio.android.argus.utils;

import com.tellalio.android.argus.api.model.UserProfile;

/**
 * Step statistics: cadence, distance and the MET of walking or running at a cadence, after the
 * ACSM metabolic equations (VO2 = 3.5 + 0.1 x speed walking, 3.5 + 0.2 x speed running, speed in
 * m/min, 1 MET = 3.5 ml/kg/min).
 */
public final class StepsStatisticsCalculator {

    /** Cadences from 150 steps a minute on are taken as running. */
    static final float RUNNING_STEPS_PER_SECOND = 2.5f;
    /** Stride lengths as a share of body height when the profile stores none. */
    private static final double WALKING_STRIDE_PER_HEIGHT = 0.415;
    private static final double RUNNING_STRIDE_PER_HEIGHT = 0.65;
    private static final float RESTING_MET = 1f;

    private StepsStatisticsCalculator() {
    }

    /**
     * Steps per second over the span; 0 for an empty or reversed span.
     */
    public static float computeStepsFrequency(int steps, long startMilliseconds, long endMilliseconds) {
        long duration = endMilliseconds - startMilliseconds;
        return duration > 0 ? steps * 1000f / duration : 0f;
    }

    /**
     * The MET at the given cadence; a cadence of 0 gives the resting MET of 1.
     */
    public static float computeMetFromStepsFrequency(float stepsPerSecond, UserProfile userProfile) {
        if (stepsPerSecond <= 0) {
            return RESTING_MET;
        }
        boolean running = stepsPerSecond >= RUNNING_STEPS_PER_SECOND;
        double speedInMetresPerMinute = stepsPerSecond * 60 * strideLength(userProfile, running);
        double oxygenUptake = 3.5 + (running ? 0.2 : 0.1) * speedInMetresPerMinute;
        return (float) (oxygenUptake / 3.5);
    }

    /**
     * Metres covered by the steps, with the running stride when the average cadence over the
     * active duration (seconds) is a running one.
     */
    public static float computeDistance(UserProfile userProfile, int steps, double activeDurationInSeconds) {
        boolean running = activeDurationInSeconds > 0 && steps / activeDurationInSeconds >= RUNNING_STEPS_PER_SECOND;
        return (float) (Math.max(steps, 0) * strideLength(userProfile, running));
    }

    static double strideLength(UserProfile userProfile, boolean running) {
        Double stored = null;
        double height = CaloriesStatisticsCalculator.DEFAULT_USER_HEIGHT;
        if (userProfile != null) {
            stored = running ? userProfile.getRunningStrideLength() : userProfile.getWalkingStrideLength();
            height = userProfile.getHeight(CaloriesStatisticsCalculator.DEFAULT_USER_HEIGHT);
            if (height <= 0 || height >= 3) {
                height = CaloriesStatisticsCalculator.DEFAULT_USER_HEIGHT;
            }
        }
        if (stored != null && stored > 0) {
            return stored;
        }
        return height * (running ? RUNNING_STRIDE_PER_HEIGHT : WALKING_STRIDE_PER_HEIGHT);
    }
}
