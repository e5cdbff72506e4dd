/*
 * GETs programs/v1/workouts/ followed by the URL-encoded workout id, with a null session, typed as
 * a DataProgramWorkout.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

/**
 * Fetches the next workout of the plan.
 */
public class WorkoutPlanDownloadNextWorkoutRequest extends GetRequest<DataProgramWorkout> {

    public WorkoutPlanDownloadNextWorkoutRequest(String workout) {
        super(null, formatURLEncoded("programs/v1/workouts/%s", workout), DataProgramWorkout.class);
    }
}
