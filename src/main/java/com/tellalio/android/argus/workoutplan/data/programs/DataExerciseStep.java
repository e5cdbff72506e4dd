package com.tellalio.android.argus.workoutplan.data.programs;

/**
 * One illustrated step of an exercise.
 */
public class DataExerciseStep {
    public int step;
    public String description;
    public String imageName;
}
