package com.tellalio.android.argus.workoutplan.data.programs;

import android.content.ContentValues;

import com.tellalio.android.argus.workoutplan.data.Database;

import java.util.Date;

/**
 * Result of one fit-test exercise.
 */
public class DataFitnessTestLog implements Database.Row {
    public String uuid;
    public Integer exerciseId;
    public String workoutId;
    public String scheduleId;
    public String timeZone;
    public int reps;
    public String feedback;
    public Date readingOn;
    public Date readingOnUtc;
    public Date createdOn;
    public Date updatedOn;
    public Date deletedOn;

    @Override
    public String getTable() {
        return "fitness_test_log";
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("exercise_id", exerciseId);
        values.put("workout_id", workoutId);
        values.put("schedule_id", scheduleId);
        values.put("time_zone_value", timeZone);
        values.put("reps", reps);
        values.put("feedback", feedback);
        values.put("reading_on", Database.time(readingOn));
        values.put("reading_on_utc", Database.time(readingOnUtc));
        values.put("created_on", Database.time(createdOn));
        values.put("updated_on", Database.time(updatedOn));
        values.put("deleted_on", Database.time(deletedOn));
        return values;
    }
}
