package com.tellalio.android.argus.workoutplan.data.programs;

import java.util.ArrayList;
import java.util.List;

/**
 * An exercise of the local library with its steps; category -1 marks a custom exercise.
 */
public class DataFitnessExercise {
    public String exerciseName;
    public String exerciseDesc;
    public int categoryId;
    public List<DataExerciseStep> steps = new ArrayList<DataExerciseStep>();
}
