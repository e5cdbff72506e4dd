package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.DataProgramWorkouts;

/**
 * Fetches a list of free-play workouts, a static file relative to the program-asset server.
 */
public class DataProgramWorkoutsRequest extends GetRequest<DataProgramWorkouts> {

    public DataProgramWorkoutsRequest(String path) {
        super(null, path, DataProgramWorkouts.class);
    }
}
