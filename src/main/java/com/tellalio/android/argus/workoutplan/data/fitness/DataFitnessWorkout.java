/*
 * One row of fitness_workout. It can be filled from the table by uuid, written back through
 * Database as a pending Row, and asked for the highest sort order stored.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellalio.android.argus.workoutplan.data.Database;

import java.util.Date;

/**
 * A stored workout; fitnessWorkoutId stays 0 when no workout has the requested uuid.
 */
public class DataFitnessWorkout implements Database.Row {
    public long fitnessWorkoutId;
    public long userId;
    public String uuid;
    public String workoutName;
    public String workoutType;
    public String originatorUuid;
    public int sortOrder;
    public boolean isCircuit;
    public Date createdOn;
    public Date updatedOn;
    public Date deletedOn;

    public DataFitnessWorkout() {
    }

    public DataFitnessWorkout(String uuid, Database db) {
        this.uuid = uuid;
        // Only these columns are read; originatorUuid, updatedOn and deletedOn keep their
        // defaults.
        Cursor c = db.query("SELECT id, user_id, workout_name, workout_type, sort_order, is_circuit, created_on"
                + " FROM fitness_workout WHERE uuid = ?", uuid);
        try {
            if (c.moveToFirst()) {
                fitnessWorkoutId = c.getLong(0);
                userId = c.getLong(1);
                workoutName = c.getString(2);
                workoutType = c.getString(3);
                sortOrder = c.getInt(4);
                isCircuit = c.getInt(5) != 0;
                createdOn = Database.date(c, 6);
            }
        } finally {
            c.close();
        }
    }

    public int getMaxSortOrder(Database db) {
        // Covers every row, deleted ones included. On an empty table MAX yields one NULL row,
        // which getInt reads as 0.
        Cursor c = db.query("SELECT MAX(sort_order) FROM fitness_workout");
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public String getTable() {
        return "fitness_workout";
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        // id is written only for a loaded row. A new row with id 0 leaves it out so that
        // AUTOINCREMENT assigns one. Because uuid is UNIQUE, a new row with an existing uuid
        // replaces the old row under CONFLICT_REPLACE.
        if (fitnessWorkoutId > 0) {
            values.put("id", fitnessWorkoutId);
        }
        values.put("uuid", uuid);
        values.put("user_id", userId);
        values.put("workout_name", workoutName);
        values.put("workout_type", workoutType);
        values.put("originator_uuid", originatorUuid);
        values.put("sort_order", sortOrder);
        // SQLite has no boolean type, so this is stored as 1 or 0 and read back with != 0.
        values.put("is_circuit", isCircuit ? 1 : 0);
        values.put("created_on", Database.time(createdOn));
        values.put("updated_on", Database.time(updatedOn));
        values.put("deleted_on", Database.time(deletedOn));
        return values;
    }
}
