/*
 * Wraps the shared SQLite database for the fitness data. Reads go through query. Writes are
 * batched: callers add rows to the public pending lists, and submitChanges writes them all in one
 * transaction and then empties each list. Each row supplies its own table name and column values
 * through Row.
 */
package com.tellalio.android.argus.workoutplan.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkout;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutExercise;
import com.tellalio.android.argus.workoutplan.data.fitness.DataFitnessWorkoutLog;
import com.tellalio.android.argus.workoutplan.data.fitness.DataLogFitnessTracker;
import com.tellalio.android.argus.workoutplan.data.programs.DataFitnessTestLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local fitness database; rows added to the pending lists are written by {@link #submitChanges()}.
 */
public class Database {

    /** A row that can be written to its table. */
    public interface Row {
        String getTable();

        ContentValues toValues();
    }

    /**
     * Pending rows, which are not written until submitChanges; each list is cleared once its rows
     * have been inserted.
     */
    public final List<DataFitnessWorkout> mDataFitnessWorkouts = new ArrayList<DataFitnessWorkout>();
    public final List<DataFitnessWorkoutExercise> mDataFitnessWorkoutExercises = new ArrayList<DataFitnessWorkoutExercise>();
    public final List<DataFitnessWorkoutLog> mDataFitnessWorkoutLogs = new ArrayList<DataFitnessWorkoutLog>();
    public final List<DataLogFitnessTracker> mDataLogFitnessTrackers = new ArrayList<DataLogFitnessTracker>();
    public final List<DataFitnessTestLog> mDataFitnessTestLogs = new ArrayList<DataFitnessTestLog>();

    private final SQLiteDatabase mDb;

    /**
     * Opens the database through the readable handle.
     */
    public Database() {
        this(false);
    }

    public Database(boolean writable) {
        if (writable) {
            mDb = DatabaseScript.getHelper(ApplicationContextProvider.getApplicationContext()).getWritableDatabase();
        } else {
            mDb = DatabaseScript.getHelper(ApplicationContextProvider.getApplicationContext()).getReadableDatabase();
        }
    }

    /**
     * Raw SQL with ? placeholders bound to args in order; the caller must close the returned
     * cursor.
     */
    public Cursor query(String sql, String... args) {
        return mDb.rawQuery(sql, args);
    }

    /**
     * Writes the tables in this order within one transaction. If any insert throws, endTransaction
     * runs without the success mark and all writes are rolled back.
     */
    public void submitChanges() {
        mDb.beginTransaction();
        try {
            insert(mDataFitnessWorkouts);
            insert(mDataFitnessWorkoutExercises);
            insert(mDataFitnessWorkoutLogs);
            insert(mDataLogFitnessTrackers);
            insert(mDataFitnessTestLogs);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    private void insert(List<? extends Row> rows) {
        for (Row row : rows) {
            // With CONFLICT_REPLACE, a row whose primary or unique key already exists replaces the
            // stored row, so submitting an edited row again updates it.
            mDb.insertWithOnConflict(row.getTable(), null, row.toValues(), SQLiteDatabase.CONFLICT_REPLACE);
        }
        rows.clear();
    }

    /**
     * Dates are stored as epoch milliseconds and null stays SQL NULL; date converts the other way.
     */
    public static Long time(Date date) {
        return date == null ? null : date.getTime();
    }

    public static Date date(Cursor cursor, int column) {
        return cursor.isNull(column) ? null : new Date(cursor.getLong(column));
    }
}
