package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.WorkoutPlanCheckStateModel;

/**
 * Fetches the progress in a schedule: which workout is next and when.
 */
public class WorkoutPlanCheckStateRequest extends GetRequest<WorkoutPlanCheckStateModel> {

    public WorkoutPlanCheckStateRequest(String scheduleId) {
        super(null, formatURLEncoded("programs/v1/schedules/%s/state", scheduleId), WorkoutPlanCheckStateModel.class);
    }
}
