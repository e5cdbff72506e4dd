/*
 * GETs one workout of a program. The program id is concatenated before formatting, so only the
 * workout id is URL-encoded; for example, 7 and "w1" give programs/v1/programs/7/workouts/w1.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.WorkoutPlanProgramWorkoutDetailsModel;

/**
 * Fetches the exercises of one workout of a program.
 */
public class WorkoutPlanDownloadProgramWorkoutDetailsRequest extends GetRequest<WorkoutPlanProgramWorkoutDetailsModel> {

    public WorkoutPlanDownloadProgramWorkoutDetailsRequest(long programId, String workoutId) {
        super(null, formatURLEncoded("programs/v1/programs/" + programId + "/workouts/%s", workoutId),
                WorkoutPlanProgramWorkoutDetailsModel.class);
    }
}
