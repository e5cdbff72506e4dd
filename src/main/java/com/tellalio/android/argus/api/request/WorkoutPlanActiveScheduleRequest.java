/*
 * A GET on programs/v1/schedules/active with a null session, typed as a
 * WorkoutPlanActiveScheduleModel reply.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.WorkoutPlanActiveScheduleModel;

/**
 * Fetches the user's active workout-plan schedule.
 */
public class WorkoutPlanActiveScheduleRequest extends GetRequest<WorkoutPlanActiveScheduleModel> {

    public WorkoutPlanActiveScheduleRequest() {
        super(null, "programs/v1/schedules/active", WorkoutPlanActiveScheduleModel.class);
    }
}
