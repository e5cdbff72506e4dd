package com.tellalio.android.argus.api.request;

/**
 * Fetches a workout of the plan program.
 */
public class WorkoutPlanProgramWorkoutRequest extends WorkoutPlanDownloadNextWorkoutRequest {

    public WorkoutPlanProgramWorkoutRequest(String workout) {
        super(workout);
    }
}
