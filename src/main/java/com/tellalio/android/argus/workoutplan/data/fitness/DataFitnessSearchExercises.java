/*
 * Loads one exercise from the local library into the inherited DataFitnessExercise fields: first
 * its name, description and category, then its steps. Parameter names are loaded separately by
 * generateParamDetails, which uses the id kept from the constructor.
 */
package com.tellalio.android.argus.workoutplan.data.fitness;

import android.database.Cursor;

import com.tellalio.android.argus.workoutplan.data.Database;
import com.tellalio.android.argus.workoutplan.data.programs.DataExerciseStep;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessExercise;

import java.util.ArrayList;
import java.util.List;

/**
 * An exercise of the local library loaded by id, with its steps.
 */
public class DataFitnessSearchExercises extends DataFitnessExercise {

    private final Integer mExerciseId;
    public List<DataParamDetail> paramDetails = new ArrayList<DataParamDetail>();

    public DataFitnessSearchExercises(Database db, Integer exerciseId) {
        mExerciseId = exerciseId;
        String id = String.valueOf(exerciseId);
        Cursor c = db.query("SELECT name, description, category_id FROM exercise WHERE id = ?", id);
        try {
            // With no matching exercise row, the inherited fields stay as DataFitnessExercise
            // leaves them, and the steps are still queried.
            if (c.moveToFirst()) {
                exerciseName = c.getString(0);
                exerciseDesc = c.getString(1);
                categoryId = c.getInt(2);
            }
        } finally {
            c.close();
        }
        // Ordered by step number, so the steps list follows the exercise's sequence.
        c = db.query("SELECT step, description, image_name FROM exercise_step WHERE exercise_id = ? ORDER BY step", id);
        try {
            while (c.moveToNext()) {
                DataExerciseStep step = new DataExerciseStep();
                step.step = c.getInt(0);
                step.description = c.getString(1);
                step.imageName = c.getString(2);
                steps.add(step);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Replaces paramDetails on each call, so a second call does not duplicate entries. Until it
     * runs, the list is empty.
     */
    public void generateParamDetails(Database db) {
        paramDetails = new ArrayList<DataParamDetail>();
        Cursor c = db.query("SELECT param_name FROM exercise_param WHERE exercise_id = ? ORDER BY sort_order",
                String.valueOf(mExerciseId));
        try {
            while (c.moveToNext()) {
                DataParamDetail detail = new DataParamDetail();
                detail.paramName = c.getString(0);
                paramDetails.add(detail);
            }
        } finally {
            c.close();
        }
    }
}
