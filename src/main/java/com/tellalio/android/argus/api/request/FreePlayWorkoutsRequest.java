package com.tellalio.android.argus.api.request;

import android.content.Context;

import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

/**
 * Fetches one free-play workout with its exercises, a static file relative to the program-asset
 * server.
 */
public class FreePlayWorkoutsRequest extends GetRequest<DataProgramWorkout> {

    public FreePlayWorkoutsRequest(String path, Context context) {
        super(null, path, DataProgramWorkout.class);
    }
}
