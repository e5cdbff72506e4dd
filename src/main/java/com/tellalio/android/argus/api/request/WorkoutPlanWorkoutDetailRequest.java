package com.tellalio.android.argus.api.request;

/**
 * Fetches the exercises and figures of a plan workout; the path is "<workout>/details".
 */
public class WorkoutPlanWorkoutDetailRequest extends WorkoutPlanDownloadNextWorkoutDetailRequest {

    public WorkoutPlanWorkoutDetailRequest(String workoutPath) {
        super(workoutPath);
    }
}
