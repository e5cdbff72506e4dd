/*
 * One exercise entry of a stored workout; its values are kept as a map, which the table stores as
 * JSON text in params. getWorkoutExercisesOnWorkout reads a workout's entries that are not
 * deleted, and parseParams turns the text into the map. toValues turns the map back into text for
 * Database.submitChanges.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.content.ContentValues;
import android.database.Cursor;

import com.tellalio.android.argus.workoutplan.data.Database;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * An exercise row of a stored workout; workoutExercise holds its sets/reps/rest values.
 */
public class DataFitnessWorkoutExercise implements Database.Row {
    public String uuid;
    public String workoutUuid;
    public String exerciseId;
    public String exerciseType;
    public String hname;
    public String type;
    /**
     * Key–value pairs from the params JSON; null when the column is null or does not hold valid
     * JSON.
     */
    public HashMap<String, Object> workoutExercise;
    public int sortOrder;
    public boolean dirty;
    public Date createdOn;
    public Date updatedOn;
    public Date deletedOn;

    /**
     * Uses none of this instance's fields. Rows with a deleted_on date are skipped and the rest
     * come in sort_order. dirty and the dates are not read and keep their defaults.
     */
    public ArrayList<DataFitnessWorkoutExercise> getWorkoutExercisesOnWorkout(DataFitnessWorkout workout, Database db) {
        ArrayList<DataFitnessWorkoutExercise> result = new ArrayList<DataFitnessWorkoutExercise>();
        Cursor c = db.query("SELECT uuid, exercise_id, exercise_type, hname, type, sort_order, params FROM fitness_workout_exercise"
                + " WHERE workout_uuid = ? AND deleted_on IS NULL ORDER BY sort_order", workout.uuid);
        try {
            while (c.moveToNext()) {
                DataFitnessWorkoutExercise exercise = new DataFitnessWorkoutExercise();
                exercise.uuid = c.getString(0);
                exercise.workoutUuid = workout.uuid;
                exercise.exerciseId = c.getString(1);
                exercise.exerciseType = c.getString(2);
                exercise.hname = c.getString(3);
                // A null type becomes an empty string, so callers can compare it without checking
                // for null.
                exercise.type = c.getString(4) == null ? "" : c.getString(4);
                exercise.sortOrder = c.getInt(5);
                exercise.workoutExercise = parseParams(c.getString(6));
                result.add(exercise);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Copies each top-level key. Values keep their org.json types, so {"sets":3,"reps":10} maps
     * sets to 3 and reps to 10 as Integers, and nested objects stay JSONObject.
     */
    private static HashMap<String, Object> parseParams(String json) {
        if (json == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, obj.get(key));
            }
        } catch (JSONException e) {
            return null;
        }
        return map;
    }

    @Override
    public String getTable() {
        return "fitness_workout_exercise";
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("workout_uuid", workoutUuid);
        values.put("exercise_id", exerciseId);
        values.put("exercise_type", exerciseType);
        values.put("hname", hname);
        values.put("type", type);
        // Serializes the map back to JSON text. A HashMap has no fixed key order, so the text may
        // differ from what was read while holding the same pairs.
        values.put("params", workoutExercise == null ? null : new JSONObject(workoutExercise).toString());
        values.put("sort_order", sortOrder);
        // Stored as 1 or 0, because SQLite has no boolean type.
        values.put("dirty", dirty ? 1 : 0);
        values.put("created_on", Database.time(createdOn));
        values.put("updated_on", Database.time(updatedOn));
        values.put("deleted_on", Database.time(deletedOn));
        return values;
    }
}
