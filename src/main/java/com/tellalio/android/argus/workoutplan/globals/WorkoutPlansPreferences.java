/*
 * Keeps workout-plan state in one private SharedPreferences file through a lazily created,
 * process-wide instance. Flags and the database version are read directly with defaults. User
 * settings are stored as a JSON string through the shared Jackson mapper, and the workout queue is
 * stored as a comma-joined string of ids. Every write goes through a single editor created in the
 * constructor and is committed asynchronously with apply. clearProgram reads the settings, nulls
 * the program-related fields, writes them back and turns free-play mode on.
 */
package com.tellalio.android.argus.workoutplan.globals;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.utils.ApplicationContextProvider;
import com.tellalio.android.argus.utils.ObjectMapperProvider;
import com.tellalio.android.argus.workoutplan.TPUserSettings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shared Preferences for  Workout Plans
 */
public class WorkoutPlansPreferences {

    private static final String TAG = WorkoutPlansPreferences.class.getSimpleName();

    private SharedPreferences prefs;
    private SharedPreferences.Editor mEditor;

    private static WorkoutPlansPreferences instance;


    private WorkoutPlansPreferences(Context context) {
        prefs = context.getSharedPreferences(context
                .getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
        // One editor is reused for all writes; each setter puts its value and then calls apply, so
        // the change is visible to readers at once and reaches disk in the background.
        mEditor = prefs.edit();
    }

    /**
     * The first call creates the instance from the application context, not from any caller's
     * context; later calls return the same object.
     */
    public static WorkoutPlansPreferences getInstance() {
        if (instance == null)
            instance = new WorkoutPlansPreferences(ApplicationContextProvider.getApplicationContext());
        return instance;
    }

    public boolean isSubscribed(){
        return prefs.getBoolean(Prefs.SUBSCRIBED.values, false);
    }

    public TPUserSettings getTPUserSettings(){
        // A null value means the settings were never stored.
        String s = prefs.getString(Prefs.TP_USER_SETTINGS.values, null);
        if(s != null) {
            try {
                ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
                return objectMapper.readValue(s, TPUserSettings.class);
            } catch (IOException e) {
                Log.e(TAG, "Exception: ", e);
            }
        }
        // Reached when nothing is stored or parsing failed, so callers always get a non-null
        // settings object, with defaults in place of the stored data.
        return new TPUserSettings();
    }

    public void setTPUserSettings(TPUserSettings obj){
        try {
            ObjectMapper objectMapper = ObjectMapperProvider.getSharedJsonInstance();
            // If serialization fails, nothing is stored and the previous value stays. The
            // RuntimeException is only logged, to carry a stack trace, and is not thrown.
            String serialized = objectMapper.writeValueAsString(obj);
            mEditor.putString(Prefs.TP_USER_SETTINGS.values,serialized);
            mEditor.apply();
        } catch (JsonProcessingException e) {
            String message = TAG + " JsonProcessingException :" + e;
            Log.e(TAG, message, new RuntimeException(message));
        }
    }

    public void setFreePlayMode(Boolean isFree){
        mEditor.putBoolean(Prefs.TP_FREE_PLAY.values, isFree);
        mEditor.apply();
    }

    public boolean isFreePlayMode(){
        // Defaults to true, so free-play mode is on until something stores false.
        return prefs.getBoolean(Prefs.TP_FREE_PLAY.values, true);
    }

    public boolean pendingReceipt() {
        return prefs.getBoolean(Prefs.PENDING_RECEIPT.values, false);
    }

    public void setPendingReceipt(Boolean pendingReceipt) {
        mEditor.putBoolean(Prefs.PENDING_RECEIPT.values, pendingReceipt);
        mEditor.apply();
    }

    public float getCurrentDBVersion() {
        // Returns 0 when no version has been stored.
        return prefs.getFloat(Prefs.CURRENT_DB_VERSION.values, 0);
    }

    ArrayList<String> getWorkoutQueue(){
        String queueSting = prefs.getString(Prefs.WORKOUT_QUEUE.values, "");
        ArrayList<String> queue;
        // The guard is needed because splitting an empty string yields one empty element; for
        // example, "" gives [] here, while "a,b" gives [a, b].
        if(queueSting.length() > 0) {
            String[] workoutsIds = queueSting.split(",");
            // The list is copied into an ArrayList because Arrays.asList has a fixed size, and
            // addWorkoutToQueue appends to the result.
            queue = new ArrayList<> (Arrays.asList(workoutsIds));
        } else queue = new ArrayList<>();
        return queue;
    }

    /**
     * Ids keep insertion order and duplicates are dropped. An id must not contain a comma, or it
     * would be read back as two entries.
     */
    void addWorkoutToQueue(String workoutId){
        //get current queue
        ArrayList<String> queue = getWorkoutQueue();
        //add workout id to queue
        if (!queue.contains(workoutId)) {
            queue.add(workoutId);
        }
        //serialize queue
        String workoutsIds = TextUtils.join(",",queue);
        //save queue
        mEditor.putString(Prefs.WORKOUT_QUEUE.values, workoutsIds);
        mEditor.apply();
    }

    public void clearProgram() {
        try {
            TPUserSettings tpUserSettings = getTPUserSettings();
            if (tpUserSettings != null) {
                tpUserSettings.setProg(null);
                tpUserSettings.setScheduleId(null);
                tpUserSettings.setCurrentWorkout(null);
                tpUserSettings.setState(null);
                tpUserSettings.setScheduleData(null);
                tpUserSettings.setScheduleDays(null);
                tpUserSettings.setWorkoutExperience(null);
                tpUserSettings.setGoal(null);
                // Writes the cleared settings back as JSON; fields not nulled above, such as other
                // user preferences, are kept.
                setTPUserSettings(tpUserSettings);
                // getInstance returns this same singleton, so this write goes through the same
                // editor.
                WorkoutPlansPreferences.getInstance().setFreePlayMode(true);
            }
        } catch(Exception e) {
            com.tellalio.android.argus.utils.Log.e(TAG, "Exception while clearProgram ", e);
        }

    }

    /**
     * Maps each setting to its SharedPreferences key string, held in values.
     */
    private enum Prefs {
        SUBSCRIBED("subscribed"),
        TP_USER_SETTINGS("tpusersettings"),
        TP_FREE_PLAY("tpfreeplay"),
        TP_PURCHASE_RECEIPT("tp_purchase_receipt"),
        TP_SUB_PERIOD("tp_sub_period"),
        PENDING_RECEIPT("pendingReceipt"),
        CURRENT_DB_VERSION("currentDBVersion"),
        WORKOUT_QUEUE("workout_queue");

        private String values;

        Prefs(String values){
            this.values = values;
        }
    }

}
