/*
 * Plain row of log_fitness_tracker whose toValues writes every field, including uuid, the
 * timestamps and the dirty flag, so a full insert or replace needs no other source; the field
 * values goes to the column vals.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;

import com.tellalio.android.argus.workoutplan.data.Database;

import java.util.Date;

/**
 * One logged set of an exercise; values are '|'-separated in the order of the exercise's params.
 */
public class DataLogFitnessTracker implements Database.Row {
    public String uuid;
    public long userId;
    public Integer exerciseId;
    public Date readingOn;
    public Date readingOnUtc;
    public String readingOnDate;
    public String values;
    public String notes;
    public String workoutLogUuid;
    /**
     * Written as 1 or 0.
     */
    public boolean dirty;
    public Date createdOn;
    public Date updatedOn;
    /**
     * The time zone value, written as time_zone_value; it has accessors while the other fields are
     * public.
     */
    private String mTimeZoneMap;

    public String getTimeZoneMap() {
        return mTimeZoneMap;
    }

    public void setTimeZoneMap(String timeZoneMap) {
        mTimeZoneMap = timeZoneMap;
    }

    @Override
    public String getTable() {
        return "log_fitness_tracker";
    }

    @Override
    public ContentValues toValues() {
        ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        cv.put("user_id", userId);
        cv.put("exercise_id", exerciseId);
        // Dates are turned into the database's time form by Database.time before they are stored.
        cv.put("reading_on", Database.time(readingOn));
        cv.put("reading_on_utc", Database.time(readingOnUtc));
        cv.put("reading_on_date", readingOnDate);
        cv.put("vals", values);
        cv.put("notes", notes);
        cv.put("workout_log_uuid", workoutLogUuid);
        cv.put("time_zone_value", mTimeZoneMap);
        cv.put("dirty", dirty ? 1 : 0);
        cv.put("created_on", Database.time(createdOn));
        cv.put("updated_on", Database.time(updatedOn));
        return cv;
    }
}
