/*
 * Lists the plan programs at programs/v1/programs, with ListRequest reading each element as a
 * DataProgram.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;

/**
 * Lists the workout-plan programs on offer.
 */
public class WorkoutPlanProgramsRequest extends ListRequest<DataProgram> {

    public WorkoutPlanProgramsRequest() {
        super("programs/v1/programs", DataProgram.class);
    }
}
