/*
 * Defines the schema of the local fitness database and hands out one shared SQLiteOpenHelper for
 * it. The helper runs the table scripts when the database file is first created and again on
 * upgrade, and generateDBTables runs them on demand. Every script uses IF NOT EXISTS, so running
 * them again leaves existing tables and their data untouched.
 */
package com.tellalio.android.argus.workoutplan.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables of the local fitness database (exercise library and workout logs).
 */
public class DatabaseScript {

    private static final String DB_NAME = "fitness.db";
    /**
     * Run in array order; no table refers to another, so the order has no effect. exercise_step
     * and exercise_param have no key, which is why ImportData deletes an exercise's rows before
     * inserting them again.
     */
    private static final String[] TABLES = {
            "CREATE TABLE IF NOT EXISTS exercise (id INTEGER PRIMARY KEY, name TEXT, description TEXT, category_id INTEGER)",
            "CREATE TABLE IF NOT EXISTS exercise_step (exercise_id INTEGER, step INTEGER, description TEXT, image_name TEXT)",
            "CREATE TABLE IF NOT EXISTS exercise_param (exercise_id INTEGER, param_name TEXT, sort_order INTEGER)",
            "CREATE TABLE IF NOT EXISTS fitness_workout (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT UNIQUE, user_id INTEGER,"
                    + " workout_name TEXT, workout_type TEXT, originator_uuid TEXT, sort_order INTEGER, is_circuit INTEGER,"
                    + " created_on INTEGER, updated_on INTEGER, deleted_on INTEGER)",
            "CREATE TABLE IF NOT EXISTS fitness_workout_exercise (uuid TEXT PRIMARY KEY, workout_uuid TEXT, exercise_id TEXT,"
                    + " exercise_type TEXT, hname TEXT, type TEXT, params TEXT, sort_order INTEGER, dirty INTEGER,"
                    + " created_on INTEGER, updated_on INTEGER, deleted_on INTEGER)",
            "CREATE TABLE IF NOT EXISTS fitness_workout_log (uuid TEXT PRIMARY KEY, user_id INTEGER, workout_name TEXT,"
                    + " workout_uuid TEXT, time_zone TEXT, time_zone_value TEXT, reading_on INTEGER, reading_on_utc INTEGER,"
                    + " created_on INTEGER, updated_on INTEGER, deleted_on INTEGER)",
            "CREATE TABLE IF NOT EXISTS log_fitness_tracker (uuid TEXT PRIMARY KEY, user_id INTEGER, exercise_id INTEGER,"
                    + " reading_on INTEGER, reading_on_utc INTEGER, reading_on_date TEXT, vals TEXT, notes TEXT,"
                    + " workout_log_uuid TEXT, time_zone_value TEXT, dirty INTEGER, created_on INTEGER, updated_on INTEGER)",
            "CREATE TABLE IF NOT EXISTS fitness_test_log (uuid TEXT PRIMARY KEY, exercise_id INTEGER, workout_id TEXT,"
                    + " schedule_id TEXT, time_zone_value TEXT, reps INTEGER, feedback TEXT, reading_on INTEGER,"
                    + " reading_on_utc INTEGER, created_on INTEGER, updated_on INTEGER, deleted_on INTEGER)"
    };

    /**
     * A process-wide helper, created lazily under the class lock by getHelper.
     */
    private static SQLiteOpenHelper sHelper;

    private final Context mContext;

    public DatabaseScript(Context context) {
        mContext = context;
    }

    static synchronized SQLiteOpenHelper getHelper(Context context) {
        if (sHelper == null) {
            // Built on the application context, so the helper does not keep the activity or other
            // context that was passed in. The version is 1, so onUpgrade runs only after this
            // number is raised.
            sHelper = new SQLiteOpenHelper(context.getApplicationContext(), DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    createTables(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // Running the IF NOT EXISTS scripts again adds tables new to the array but
                    // does not change the columns of existing tables.
                    createTables(db);
                }
            };
        }
        return sHelper;
    }

    private static void createTables(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    /**
     * Opens or creates the database through the writable handle and runs the scripts on it
     * directly.
     */
    public void generateDBTables() {
        createTables(getHelper(mContext).getWritableDatabase());
    }
}
