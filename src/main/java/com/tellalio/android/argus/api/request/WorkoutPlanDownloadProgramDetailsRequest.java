/*
 * GETs programs/v1/programs/ with the numeric id appended as decimal digits, which need no
 * encoding; for example, 42 gives programs/v1/programs/42.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.WorkoutPlanProgramDetailsModel;

/**
 * Fetches the workouts of a program.
 */
public class WorkoutPlanDownloadProgramDetailsRequest extends GetRequest<WorkoutPlanProgramDetailsModel> {

    public WorkoutPlanDownloadProgramDetailsRequest(long programId) {
        super(null, "programs/v1/programs/" + programId, WorkoutPlanProgramDetailsModel.class);
    }
}
