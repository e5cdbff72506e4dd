package com.tellalio.android.argus.workoutplan.data.fitness;

/**
 * A value logged for an exercise (e.g. "weight", "reps").
 */
public class DataParamDetail {
    public String paramName;
}
