/*
 * Row of fitness_test_log: toValues extends the DataLogRow columns with the exercise, workout and
 * schedule ids, reps and feedback.
 */
package com.tellalio.android.argus.workoutplan.data.programs;

import android.content.ContentValues;

import com.tellalio.android.argus.workoutplan.data.DataLogRow;

/**
 * Result of one fit-test exercise.
 */
public class DataFitnessTestLog extends DataLogRow {
    public Integer exerciseId;
    public String workoutId;
    public String scheduleId;
    public String timeZone;
    public int reps;
    public String feedback;

    @Override
    public String getTable() {
        return "fitness_test_log";
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = super.toValues();
        values.put("exercise_id", exerciseId);
        values.put("workout_id", workoutId);
        values.put("schedule_id", scheduleId);
        // The field named timeZone is written to the column time_zone_value.
        values.put("time_zone_value", timeZone);
        // reps is a primitive, so 0 is written when it was never set, unlike the nullable
        // exerciseId.
        values.put("reps", reps);
        values.put("feedback", feedback);
        return values;
    }
}
