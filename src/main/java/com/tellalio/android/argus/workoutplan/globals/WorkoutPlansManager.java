/*
 * Lazily created singleton over the application context. initialize must run before getInstance
 * returns anything but null, and later initialize calls keep the first instance. Plan queries
 * forward on each call to the TPUserSettings held by WorkoutPlansPreferences, so they see its
 * current state. The other methods are small helpers for dialogs, a buffered log line, ids, units
 * and files.
 */
package com.tellalio.android.argus.workoutplan.globals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.TypedValue;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.workoutplan.TPUserSettings;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

import java.io.File;
import java.util.UUID;

/**
 * Process-wide access to the user's workout-plan state and small shared helpers.
 */
public class WorkoutPlansManager {

    private static final String TAG = WorkoutPlansManager.class.getSimpleName();
    private static WorkoutPlansManager sInstance;
    /** Set when the plan screen must rebuild its fragment on the next resume. */
    public static boolean reloadPlan = false;

    private final Context mContext;
    private final StringBuilder mLog = new StringBuilder();

    private WorkoutPlansManager(Context context) {
        // Keeps only the application context, so the singleton does not keep an Activity alive.
        mContext = context.getApplicationContext();
    }

    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new WorkoutPlansManager(context);
        }
    }

    public static WorkoutPlansManager getInstance() {
        return sInstance;
    }

    private TPUserSettings getSettings() {
        return WorkoutPlansPreferences.getInstance().getTPUserSettings();
    }

    public String getScheduleId() {
        return getSettings().getScheduleId();
    }

    public DataProgramWorkout getCurrentWorkout() {
        return getSettings().getCurrentWorkout();
    }

    public String getCurrentWorkoutId() {
        DataProgramWorkout workout = getCurrentWorkout();
        // Null when no current workout is stored.
        return workout == null ? null : workout.getId();
    }

    public DataProgram getProgram() {
        return getSettings().getProg();
    }

    public void failedConnection(Context context) {
        // A dialog needs a live Activity window; other contexts get a toast, and a null context
        // shows nothing.
        if (context instanceof Activity && !((Activity) context).isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.connection_required)
                    .setMessage(R.string.internet_connection)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (context != null) {
            Toast.makeText(context, R.string.internet_connection, Toast.LENGTH_LONG).show();
        }
    }

    /** Appends a line to the pending analytics entry; a new entry is started when startNew is set. */
    public void addToLog(String message, boolean startNew) {
        if (startNew) {
            mLog.setLength(0);
        }
        // The separator goes only between parts. Example: addToLog(a, true) then addToLog(b,
        // false) leaves "a, b".
        if (mLog.length() > 0) {
            mLog.append(", ");
        }
        mLog.append(message);
    }

    /** Writes the pending analytics entry and starts a new one. */
    public void LogEvent() {
        Log.i(TAG, mLog.toString());
        // Cleared after writing, so the next addToLog starts fresh even without startNew.
        mLog.setLength(0);
    }

    public String getUUID() {
        // A new random UUID on each call; nothing is stored.
        return UUID.randomUUID().toString();
    }

    public int convertToPixels(int dp) {
        // Rounded to the nearest pixel. Example: 16 dp at density 2.0 gives 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                mContext.getResources().getDisplayMetrics()));
    }

    public float pxToDp(int px) {
        // Not rounded. Example: 30 px at density 1.5 gives 20.0.
        return px / mContext.getResources().getDisplayMetrics().density;
    }

    public boolean fileExistsAtPath(String path) {
        // A null path gives false rather than an exception.
        return path != null && new File(path).exists();
    }
}
