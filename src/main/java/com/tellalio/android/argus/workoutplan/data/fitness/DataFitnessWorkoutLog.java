/*
 * Maps one row of fitness_workout_log to and from fields. The uuid constructor loads a row with a
 * single query, and toValues adds this class's columns to those of DataLogRow for writing.
 * getCheckIn turns the log's start time into an activity check-in. The time zone name and its
 * value are kept privately and written as time_zone and time_zone_value. logExistsWithExercises
 * reads only its arguments, not this object's fields.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellalio.android.argus.api.model.CheckIn;
import com.tellalio.android.argus.workoutplan.data.DataLogRow;
import com.tellalio.android.argus.workoutplan.data.Database;

import java.util.ArrayList;
import java.util.Date;

/**
 * One run of a stored workout.
 */
public class DataFitnessWorkoutLog extends DataLogRow {
    public Long userId;
    public String workoutName;
    public DataFitnessWorkout workout;
    public String workoutUuid;
    private String mTimeZone;
    private String mTimeZoneMap;
    private ArrayList<DataFitnessWorkoutExercise> mFitnessWorkout;

    public DataFitnessWorkoutLog() {
    }

    /**
     * When no row matches, every field but uuid keeps its default, and the cursor is closed in all
     * cases. Column indexes 0 to 7 follow the order of the SELECT list, so the two must change
     * together.
     */
    public DataFitnessWorkoutLog(Database db, String uuid) {
        this.uuid = uuid;
        Cursor c = db.query("SELECT user_id, workout_name, workout_uuid, time_zone, time_zone_value, reading_on,"
                + " reading_on_utc, created_on FROM fitness_workout_log WHERE uuid = ?", uuid);
        try {
            if (c.moveToFirst()) {
                userId = c.getLong(0);
                workoutName = c.getString(1);
                workoutUuid = c.getString(2);
                mTimeZone = c.getString(3);
                mTimeZoneMap = c.getString(4);
                readingOn = Database.date(c, 5);
                readingOnUtc = Database.date(c, 6);
                createdOn = Database.date(c, 7);
            }
        } finally {
            c.close();
        }
    }

    public String getTimeZone() {
        return mTimeZone;
    }

    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
    }

    public void setTimeZoneMap(String timeZoneMap) {
        mTimeZoneMap = timeZoneMap;
    }

    public void setFitnessWorkout(ArrayList<DataFitnessWorkoutExercise> exercises) {
        mFitnessWorkout = exercises;
    }

    /** Whether a log exists for the stored workout with this uuid and that workout has exercises. */
    public boolean logExistsWithExercises(String workoutUuid, Database db) {
        // This is an inner join, so a log whose workout has no exercise rows yields nothing. Logs
        // with deleted_on set are ignored, and LIMIT 1 stops at the first match.
        Cursor c = db.query("SELECT 1 FROM fitness_workout_log l JOIN fitness_workout_exercise e"
                + " ON e.workout_uuid = l.workout_uuid WHERE l.workout_uuid = ? AND l.deleted_on IS NULL LIMIT 1", workoutUuid);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /** A workout activity check-in from the log's start until now. */
    public CheckIn getCheckIn(Database db) {
        long end = System.currentTimeMillis();
        // Falls back from readingOn to createdOn, and to now when both are null, which gives a
        // zero duration. Example: a start 1,800,000 ms before end gives 1800.0 s for both duration
        // and activeDuration.
        Date started = readingOn != null ? readingOn : createdOn;
        long start = started != null ? started.getTime() : end;
        CheckIn checkIn = new CheckIn("activity", "workout");
        checkIn.setTimestamp(start);
        checkIn.setStart(start);
        checkIn.setEnd(end);
        checkIn.setProperty("duration", (end - start) / 1000.0);
        checkIn.setProperty("activeDuration", (end - start) / 1000.0);
        return checkIn;
    }

    @Override
    public String getTable() {
        return "fitness_workout_log";
    }

    @Override
    public ContentValues toValues() {
        // Builds on the parent's values; a key put here replaces any value the parent set under
        // the same name.
        ContentValues values = super.toValues();
        values.put("user_id", userId);
        values.put("workout_name", workoutName);
        values.put("workout_uuid", workoutUuid);
        values.put("time_zone", mTimeZone);
        values.put("time_zone_value", mTimeZoneMap);
        return values;
    }
}
