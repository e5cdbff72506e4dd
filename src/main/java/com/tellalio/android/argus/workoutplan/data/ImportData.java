/*
 * Loads the bundled exercise library into the exercise, exercise_step and exercise_param tables.
 * importTables reads the whole asset into a string, parses it as a JSON array and rewrites each
 * exercise inside one transaction. Any read or parse error is logged, and the transaction ends
 * without success, so the tables stay as they were before the call.
 */
package com.tellalio.android.argus.workoutplan.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tellalio.android.argus.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fills the exercise library from the app asset {@value #ASSET}: an array of
 * {id, name, description, category_id, steps: [{step, description, image}], params: [name]}.
 */
public class ImportData {

    private static final String TAG = ImportData.class.getSimpleName();
    static final String ASSET = "fitness_exercises.json";

    public void importTables(Context context) {
        SQLiteDatabase db = DatabaseScript.getHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            // A missing asset or malformed JSON throws here and jumps to the catch.
            JSONArray exercises = new JSONArray(readAsset(context));
            for (int i = 0; i < exercises.length(); i++) {
                JSONObject exercise = exercises.getJSONObject(i);
                // getInt throws when id is missing, which rolls back the whole import, not only
                // this exercise.
                int id = exercise.getInt("id");
                String[] idArg = {String.valueOf(id)};
                // Steps and params have no key to replace on, so the old rows are removed first;
                // otherwise a second import would duplicate them.
                db.delete("exercise_step", "exercise_id = ?", idArg);
                db.delete("exercise_param", "exercise_id = ?", idArg);
                ContentValues values = new ContentValues();
                values.put("id", id);
                // optString and optInt return "" and 0 for absent keys, so a partial entry still
                // produces a row.
                values.put("name", exercise.optString("name"));
                values.put("description", exercise.optString("description"));
                values.put("category_id", exercise.optInt("category_id"));
                db.insertWithOnConflict("exercise", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                JSONArray steps = exercise.optJSONArray("steps");
                for (int s = 0; steps != null && s < steps.length(); s++) {
                    JSONObject step = steps.getJSONObject(s);
                    values = new ContentValues();
                    values.put("exercise_id", id);
                    // Without a step number the 1-based position is used, so the third entry
                    // becomes step 3.
                    values.put("step", step.optInt("step", s + 1));
                    values.put("description", step.optString("description"));
                    values.put("image_name", step.optString("image"));
                    db.insert("exercise_step", null, values);
                }
                JSONArray params = exercise.optJSONArray("params");
                for (int p = 0; params != null && p < params.length(); p++) {
                    values = new ContentValues();
                    values.put("exercise_id", id);
                    values.put("param_name", params.getString(p));
                    // The 0-based sort_order keeps params in their array order when read back.
                    values.put("sort_order", p);
                    db.insert("exercise_param", null, values);
                }
            }
            db.setTransactionSuccessful();
        } catch (IOException | JSONException e) {
            Log.e(TAG, "exercise library not imported", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads the asset fully in 8 KB chunks and decodes it as UTF-8; the stream is closed even when
     * reading fails.
     */
    private static String readAsset(Context context) throws IOException {
        InputStream in = context.getAssets().open(ASSET);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
