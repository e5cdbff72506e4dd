/*
 * Builds a GET path under programs/v1/workouts/ from a slash-separated workout path. Each segment
 * is URL-encoded on its own and the parts are rejoined with "/", so the slashes stay path
 * separators.
 */
package com.tellalio.android.argus.api.request;

import com.tellalio.android.argus.api.model.WorkoutPlanDownloadNextWorkoutDetailModel;

/**
 * Fetches the exercises and figures of the next plan workout; the path is "<workout>/details".
 */
public class WorkoutPlanDownloadNextWorkoutDetailRequest extends GetRequest<WorkoutPlanDownloadNextWorkoutDetailModel> {

    public WorkoutPlanDownloadNextWorkoutDetailRequest(String workoutPath) {
        super(null, "programs/v1/workouts/" + encodeSegments(workoutPath), WorkoutPlanDownloadNextWorkoutDetailModel.class);
    }

    private static String encodeSegments(String path) {
        StringBuilder rv = new StringBuilder();
        // String.split drops trailing empty parts, so "w1/details/" gives the same path as
        // "w1/details".
        for (String segment : path.split("/")) {
            if (rv.length() > 0) {
                rv.append('/');
            }
            rv.append(formatURLEncoded("%s", segment));
        }
        return rv.toString();
    }
}
