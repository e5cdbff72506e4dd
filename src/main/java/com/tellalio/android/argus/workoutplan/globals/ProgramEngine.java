/*
 * Singleton that runs the workout plan calls to the server. Each method starts an asynchronous
 * request through API.getInstance().asyncCallRequest, so results reach callers only through
 * listener or handler callbacks. Server results are usually written into the TPUserSettings held
 * by WorkoutPlansPreferences before the listener is told. The schedule id held by
 * WorkoutPlansManager is used by postToServer, cancelProgram, checkState and logWorkout. The state
 * that checkState stores is what downloadNextWorkout later reads. Workout logs that fail are
 * queued in preferences and resent by processWorkoutQueue, while the free-play list and its
 * details are fetched from PROGRAM_URL for an IDataProgramWorkoutsHandler.
 */
package com.tellalio.android.argus.workoutplan.globals;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.APIObject;
import com.tellalio.android.argus.api.model.ActiveScheduleData;
import com.tellalio.android.argus.api.model.DataProgramWorkouts;
import com.tellalio.android.argus.api.model.WorkoutPlanActiveScheduleModel;
import com.tellalio.android.argus.api.model.WorkoutPlanCheckStateModel;
import com.tellalio.android.argus.api.model.WorkoutPlanDownloadNextWorkoutDetailModel;
import com.tellalio.android.argus.api.model.WorkoutPlanPostServerModel;
import com.tellalio.android.argus.api.model.WorkoutPlanSubscription;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.DataProgramWorkoutsRequest;
import com.tellalio.android.argus.api.request.FreePlayWorkoutsRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanActiveScheduleRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanCancelProgramRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanCheckStateRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanDownloadNextWorkoutDetailRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanDownloadNextWorkoutRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanLogWorkoutRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanPostServerRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanSubscriptionRequest;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.workoutplan.TPUserSettings;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/**
 * Main Engine class which interacts with the server using the request and
 * models present on
 * the server
 *
  */
public class ProgramEngine {

    private static final String TAG = ProgramEngine.class.getSimpleName();

    public final static String HOST = "static.example";
    public static final String URL_SITE = "http://static.example";
    public static final String PROGRAM_URL = "http://assets.example/workout_programs/";
    /**
     * The asset and download URLs name the same folder under PROGRAM_URL.
     */
    public static final String PROGRAM_ASSET_URL = PROGRAM_URL + "assets_android/";
    public static final String PROGRAM_DOWNLOAD_URL = PROGRAM_URL + "assets_android/";
    public final static String ACCOUNT_ID = "1";

    /**
     * Callback used by most engine methods. success carries true, except in getSubscription, where
     * it carries whether the subscription is active.
     */
    public interface SubscriptionListener {
        public void failure(Exception error);

        public void success(boolean success);
    }

    /**
     * Receives the first active schedule from getSchedule, or an exception whose message is
     * EXCEPTION_NO_ACTIVE_SCHEDULE when the server lists none.
     */
    public interface ScheduleListener {
        public void failure(Exception error);

        public void success(ActiveScheduleData schedule);
    }

    public static String assset_zip_name = "audio_assets_mp4.zip";

    // Interface to get return back from POST method
    public interface POSTListener {
        /**
         * postToServer passes the whole WorkoutPlanPostServerModel response here.
         */
        public void success(APIObject scheduleID);

        public void failure(Exception error);
    }

    /**
     * getSchedule puts this text in the exception it reports when the server returns no schedule,
     * so comparing messages tells that case apart from a request or parsing error.
     */
    public static String EXCEPTION_NO_ACTIVE_SCHEDULE = "No active schedule";

    /**
     * getSubscription returns this field; nothing in this class assigns it, so it keeps its
     * initial false.
     */
    private boolean success = false;
    /**
     * Set by downloadNextWorkout as soon as the workout summary arrives, before its details are
     * fetched.
     */
    DataProgramWorkout work = null;

    /**
     * Each getSubscription call replaces this dialog, and the callbacks cancel whichever dialog
     * the field holds when they run.
     */
    private ProgressDialog sProgressDialog;

    /**
     * Private, so instances come only from getInstance.
     */
    private ProgramEngine() {
    }

    private static ProgramEngine sharedInstance;

    /** Gets the shared instance of the program engine. */
    public static ProgramEngine getInstance() {

        // Created on the first call, with no locking around the check.
        if (sharedInstance == null) {
            sharedInstance = new ProgramEngine();
        }
        return sharedInstance;
    }

    /**
     * Gets the schedule from the server
     */
    public void getSchedule(final ScheduleListener schedule) {

        API.getInstance().asyncCallRequest(new WorkoutPlanActiveScheduleRequest(),
                new API.OnAPIAsyncResponse<WorkoutPlanActiveScheduleModel>() {
                    @Override
                    public void onAPIRequestSuccess(APIRequest<WorkoutPlanActiveScheduleModel> request, WorkoutPlanActiveScheduleModel response) {

                        Log.v(TAG, "response inside getschedule " + response);
                        ActiveScheduleData activeData = null;
                        try {
                            // Only the first element of the data list is used. A null or empty
                            // list takes the no-schedule branch below.
                            if (response.getData() != null && response.getData().size() > 0) {
                                activeData = response.getData().get(0);
                            }
                            if (activeData != null) {
                                TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                                DataProgram prog = new DataProgram();
                                prog.setProgramId(activeData.getProgramId());
                                // The numeric program id becomes a decimal string, for example 42
                                // becomes "42".
                                prog.serverId = String.format("%d", activeData.getProgramId());
                                prog.programName = activeData.getProgramName();
                                prog.programDescription = activeData.getProgramDesc();

                                settings.setProg(prog);
                                // Days are stored as the string form of whatever getDays returns,
                                // so a null value throws here and is reported through the catch
                                // below.
                                settings.setScheduleDays(activeData.getDays().toString());
                                settings.setGoal(activeData.getGoal());
                                settings.setWorkoutExperience(activeData.getExperience());
                                // The start date must match this exact pattern, with a literal Z
                                // and read as UTC. Any other text makes parse throw a
                                // ParseException, so the setTPUserSettings call below is skipped
                                // and the listener gets the exception.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                                Date date = df.parse(activeData.getStartDate());
                                // Stored as milliseconds since the epoch.
                                settings.setScheduleStartDate(date.getTime());

                                settings.setScheduleData(activeData);
                                settings.setScheduleId(activeData.getId());

                                // Settings are written back only after every field is set, and
                                // only then is the listener told.
                                WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
                                schedule.success(activeData);

                            } else {
                                // With no active schedule, every schedule field is cleared and
                                // saved before the failure is reported, so stored settings no
                                // longer point at an old program.
                                TPUserSettings setttings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
                                setttings.setScheduleId(null);
                                setttings.setScheduleDays(null);
                                setttings.setGoal(null);
                                setttings.setWorkoutExperience(null);
                                setttings.setScheduleData(null);
                                setttings.setProg(null);
                                setttings.setScheduleStartDate(null);
                                WorkoutPlansPreferences.getInstance().setTPUserSettings(setttings);
                                schedule.failure(new Exception(EXCEPTION_NO_ACTIVE_SCHEDULE));
                            }
                        } catch (Exception e) {
                            // Any exception in this handler reaches the listener instead of
                            // escaping the callback.
                            schedule.failure(e);
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<WorkoutPlanActiveScheduleModel> request, APIException exception) {
                        Log.w(TAG, "Exception in API failure: WorkoutplanActiveSchedule", exception);
                        schedule.failure(exception);
                    }
                });
    }

    /**
     * Creates (POST) or updates the schedule on the server
     */
    public void postToServer(String method, final POSTListener pschedule) {

        // The outcome reaches pschedule asynchronously; this method returns as soon as the request
        // has started.
        try {
            final TPUserSettings dicSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();

            // Any case of "POST" creates a schedule at /programs/v1/schedules. Any other verb,
            // such as "PUT", targets /programs/v1/schedules/{id}, using the id the manager holds
            // at call time.
            String url = method.equalsIgnoreCase("POST") ? String.format("/programs/v1/schedules")
                    : String.format("/programs/v1/schedules/%s",
                    WorkoutPlansManager.getInstance().getScheduleId());
            // The whole settings object read above is sent with the request.
            API.getInstance().asyncCallRequest(
                    new WorkoutPlanPostServerRequest(url, method, dicSettings),
                    new API.OnAPIAsyncResponse<WorkoutPlanPostServerModel>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<WorkoutPlanPostServerModel> request, WorkoutPlanPostServerModel response) {
                            try {
                                // A null response is reported as a failure. A non-null response
                                // that isValid rejects calls neither listener method.
                                if (response == null) {
                                    if (pschedule != null) {
                                        pschedule.failure(new Exception("Error occurred"));
                                    }
                                } else {
                                    if (response.isValid()) {
                                        // Clears the upload value on the settings object read when
                                        // the request was built, then saves that same object.
                                        dicSettings.setUpload(null);
                                        WorkoutPlansPreferences.getInstance().setTPUserSettings(dicSettings);
                                        //return valid response
                                        if (pschedule != null) {
                                            pschedule.success(response);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Errors raised while handling the response are only logged, so
                                // the listener may get no callback.
                                Log.w(TAG, "Exception while processing Success response - APIRequest<WorkoutPlanPostServerModel> ", e);
                            }

                        }

                        @Override
                        public void onAPIRequestFailure(APIRequest<WorkoutPlanPostServerModel> request, APIException exception) {
                            // A request failure is logged and reported to the listener.
                            Log.w(TAG, "APIRequestFailure WorkoutPlanPostServerRequest", exception);
                            if (pschedule != null) {
                                pschedule.failure(exception);
                            }
                        }
                    });
        } catch (Exception e) {
            // Errors thrown while reading settings or starting the request go straight to the
            // listener.
            Log.e(TAG, "Exception while post to server", e);
            pschedule.failure(e);
        }
    }

    /**
     * Static count of logWorkout calls from processWorkoutQueue that are still waiting for a
     * callback. The stored queue is rewritten whenever the count falls to zero or below.
     */
    static int pendingWorkoutLogCount = 0;

    /**
     * Resends every queued workout id through logWorkout. Each callback lowers the shared count,
     * and a callback that brings it to zero saves the ids still in the list.
     */
    public void processWorkoutQueue(Context context) {
        // process workout queue
        ArrayList<String> array = WorkoutPlansPreferences.getInstance()
                .getWorkoutQueue();
        for (final String s : array) {
            pendingWorkoutLogCount++;
            this.logWorkout(new SubscriptionListener() {
                @Override
                public void success(boolean success) {
                    // Only ids logged successfully leave the list, so failed ones are saved again
                    // for a later run. For example, with queue a,b,c and only b failing, the count
                    // rises to 3 and then falls 2, 1, 0, and the callback that reaches 0 passes
                    // "b" to addWorkoutToQueue.
                    array.remove(s);
                    pendingWorkoutLogCount--;
                    if (pendingWorkoutLogCount <= 0) {
                        // The remaining entries are stored comma-separated, as the queue reads them.
                        WorkoutPlansPreferences.getInstance().addWorkoutToQueue(TextUtils.join(",", array));
                    }
                }

                @Override
                public void failure(Exception error) {
                    // If logWorkout fails at once because there is no current workout, the count
                    // goes from 1 back to 0 within the same pass, so the queue is rewritten once
                    // for each id.
                    pendingWorkoutLogCount--;
                    if (pendingWorkoutLogCount <= 0) {
                        WorkoutPlansPreferences.getInstance().addWorkoutToQueue(TextUtils.join(",", array));
                    }
                }
            }, context, s);
        }
    }

    /**
     * Cancels the active program on the server
     */
    public void cancelProgram(final SubscriptionListener listener) {
        // Uses the schedule id the manager holds at call time. On success the listener always gets
        // true; the server's Boolean is only logged.
        API.getInstance().asyncCallRequest(
                new WorkoutPlanCancelProgramRequest(WorkoutPlansManager.getInstance().getScheduleId()),
                new API.OnAPIAsyncResponse<Boolean>() {

                    @Override
                    public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
                        Log.v(TAG, "response inside cancelProgram: " + response.toString());
                        listener.success(true);
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception) {
                        Log.w(TAG, "onAPIRequestFailure exception", exception);
                        listener.failure(exception);
                    }
                });

    }

    /**
     * Checks the state of application from the server
     */
    public void checkState(final SubscriptionListener listener) {

        Log.v(TAG, "schedule id check state : " + WorkoutPlansManager.getInstance().getScheduleId());

        // The returned state model is stored in settings, and downloadNextWorkout reads it from
        // there. This call must therefore succeed before a new workout can be fetched.
        API.getInstance().asyncCallRequest(new WorkoutPlanCheckStateRequest(WorkoutPlansManager.getInstance().getScheduleId()),
                new API.OnAPIAsyncResponse<WorkoutPlanCheckStateModel>() {

                    @Override
                    public void onAPIRequestSuccess(APIRequest<WorkoutPlanCheckStateModel> request, WorkoutPlanCheckStateModel response) {
                        Log.v(TAG, "onAPIRequestSuccess response : " + response.toString());
                        try {
                            TPUserSettings settings = WorkoutPlansPreferences
                                    .getInstance().getTPUserSettings();
                            settings.setState(response);
                            WorkoutPlansPreferences.getInstance().setTPUserSettings(
                                    settings);
                            listener.success(true);
                        } catch (Exception e) {
                            listener.failure(e);
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<WorkoutPlanCheckStateModel> request, APIException exception) {
                        Log.w(TAG, "onAPIRequestFailure WorkoutPlanCheckStateRequest Exception ", exception);
                        listener.failure(exception);

                    }
                });
    }

    /**
     * Gets the subscription from the server and stores whether it is active
     */
    public boolean getSubscription(final SubscriptionListener listener,
                                   final Context context) {

        // Same preferences file, named by R.string.PREFS_NAME, that logWorkout edits.
        final SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);

        // Shown before the request starts and cancelled in both callbacks, so it stays visible
        // until the server answers.
        sProgressDialog = new ProgressDialog(context);
        sProgressDialog.setMessage(context
                .getString(R.string.loading_subscription));
        sProgressDialog.show();


        API.getInstance().asyncCallRequest(new WorkoutPlanSubscriptionRequest(),
                new API.OnAPIAsyncResponse<WorkoutPlanSubscription>() {


                    // Preference key set to true while the subscription is active. In every other
                    // case the key is removed rather than set to false.
                    public static final String SUBSCRIBED = "subscribed";

                    @Override
                    public void onAPIRequestSuccess(APIRequest<WorkoutPlanSubscription> request, WorkoutPlanSubscription response) {
                        Log.v(TAG, "Response of getSubscription: " + response);
                        try {
                            // The dialog is cancelled first. If anything later in this block
                            // throws, the error is only logged and the listener gets no callback.
                            sProgressDialog.cancel();

                            if (response.isActive()) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean(SUBSCRIBED, true);
                                editor.apply();
                                listener.success(true);
                            } else {
                                prefs.edit().remove(SUBSCRIBED).apply();
                                listener.success(false);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Exception in APIRequest<WorkoutPlanSubscription>  - success ", e);
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<WorkoutPlanSubscription> request, APIException exception) {
                        Log.e(TAG, "onAPIRequestFailure  WorkoutPlanSubscriptionRequest Exception: ", exception);

                        try {
                            // A failed request also removes the flag, so a request error leaves
                            // the app treated as not subscribed.
                            prefs.edit().remove(SUBSCRIBED).apply();
                            sProgressDialog.cancel();
                            listener.failure(exception);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception APIRequest<WorkoutPlanSubscription> - failure: ", e);

                        }
                    }
                });

        // The real result comes later through the listener; the value returned here is the success
        // field.
        return success;
    }

    /**
     * Apis to give signal that particular workout is finished
     */
    public void logWorkout(final SubscriptionListener listener,
                           final Context context, final String workoutId) {
        // With no current workout the listener is told of the failure and the method returns.
        if (WorkoutPlansManager.getInstance().getCurrentWorkout() == null) {
            listener.failure(new Exception("No current workout"));
            return;
        }
        // The schedule id is read once, before the request is built.
        String scheduleId = WorkoutPlansManager.getInstance().getScheduleId();
        if (WorkoutPlansManager.getInstance() == null) {
            WorkoutPlansManager.initialize(context);
        }
        // The request carries the schedule id and the given workout id; both callbacks run later
        // on the API's schedule.
        API.getInstance().asyncCallRequest(new WorkoutPlanLogWorkoutRequest(scheduleId, workoutId),
                new API.OnAPIAsyncResponse<Boolean>() {

                    // Preference key holding the queued workout ids in the PREFS_NAME file.
                    public static final String WORKOUT_QUEUE = "workout_queue";

                    @Override
                    public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response) {
                        try {
                            Log.v(TAG, "onAPIRequestSuccess WorkoutPlanLogWorkoutRequest: " + response.toString());
                            SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.PREFS_NAME), Context.MODE_PRIVATE);
                            // A successful log removes the whole workout_queue key, not only this
                            // id. processWorkoutQueue then saves the ids still left through its
                            // own listener.
                            prefs.edit().remove(WORKOUT_QUEUE).apply();

                            // Reached only if the preference edit did not throw; otherwise the
                            // error is logged and the listener gets no callback.
                            listener.success(true);
                        } catch (Exception e) {
                            Log.w(TAG, "Exception while processing success response of WorkoutPlanLogWorkoutRequest ", e);
                        }
                    }

                    @Override
                    public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception) {
                        Log.w(TAG, "onAPIRequestFailure in WorkoutPlanLogWorkoutRequest Exception: ", exception);

                        try {
                            // On failure the workout id is queued so processWorkoutQueue can
                            // resend it later. The listener still receives the API exception
                            // afterwards.
                            WorkoutPlansPreferences.getInstance()
                                    .addWorkoutToQueue(workoutId);
                        } catch (Exception e) {
                            Log.e(TAG, "onAPIRequestFailure in WorkoutPlanLogWorkoutRequest Exception", e);
                        }
                        listener.failure(exception);
                    }
                });
    }

    /**
     * Downloads next workout in the program
     */
    public void downloadNextWorkout(final SubscriptionListener listener, final Context context) {

        // Chains two requests: first the workout, then its details. The combined workout is saved
        // as current, and success is reported, only when both succeed.
        try {
            final TPUserSettings settings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            // Without a stored state or a workout in it (the program is done), the listener is
            // told of the failure.
            if (settings.getState() == null) {
                listener.failure(new Exception("No next workout"));
                return;
            }
            // The settings object captured here is the one saved once the details arrive.
            final WorkoutPlanCheckStateModel checkStateModel = settings.getState();

            if (checkStateModel.getWorkout() == null) {
                listener.failure(new Exception("No next workout"));
                return;
            }

            // The request is keyed by the workout value from the stored check-state model.
            API.getInstance().asyncCallRequest(new WorkoutPlanDownloadNextWorkoutRequest(checkStateModel.getWorkout()),
                    new API.OnAPIAsyncResponse<DataProgramWorkout>() {
                        @Override
                        public void onAPIRequestSuccess(APIRequest<DataProgramWorkout> request, DataProgramWorkout response) {
                            try {
                                // Kept on the engine even if the detail request later fails.
                                ProgramEngine.this.work = response;
                                final DataProgramWorkout work = response;
                                // The detail path is the workout value followed by "/details", for
                                // example "w1" becomes "w1/details".
                                API.getInstance().asyncCallRequest(new WorkoutPlanDownloadNextWorkoutDetailRequest(String.format("%s/details", checkStateModel.getWorkout())),
                                        new API.OnAPIAsyncResponse<WorkoutPlanDownloadNextWorkoutDetailModel>() {
                                            @Override
                                            public void onAPIRequestSuccess(APIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> request, WorkoutPlanDownloadNextWorkoutDetailModel response) {
                                                try {
                                                    // Exercises are copied onto the workout only when
                                                    // the details list is non-empty; otherwise the
                                                    // workout is saved as the first request returned it.
                                                    if (response.getWorkoutExercises() != null && response.getWorkoutExercises().size() > 0) {
                                                        work.setWorkoutExerciseses(response.getWorkoutExercises());
                                                        response.getWorkoutExercises();
                                                    }

                                                    settings.setCurrentWorkout(work);
                                                    WorkoutPlansPreferences.getInstance().setTPUserSettings(settings);
                                                    listener.success(true);

                                                } catch (Exception e) {
                                                    listener.failure(e);
                                                }
                                            }

                                            @Override
                                            public void onAPIRequestFailure(APIRequest<WorkoutPlanDownloadNextWorkoutDetailModel> request, APIException exception) {
                                                Log.w(TAG, "onAPIRequestFailure  WorkoutPlanDownloadNextWorkoutRequest Exception: ", exception);
                                                listener.failure(exception);

                                            }
                                        });
                            } catch (Exception e) {
                                // Errors while starting the detail request are only logged, so the
                                // listener gets no callback.
                                Log.e(TAG, "Exception while downloadNextWorkout: ", e);
                            }
                        }

                        // A failure of the first request is logged and reported to the
                        // listener.
                        @Override
                        public void onAPIRequestFailure(APIRequest<DataProgramWorkout> request, APIException exception) {
                            Log.e(TAG, "onAPIRequestFailure  WorkoutPlanDownloadNextWorkoutRequest Exception: ", exception);
                            listener.failure(exception);
                        }
                    });
        } catch (Exception e) {
            // Errors before the first request, such as reading settings, are only logged; the
            // listener is not called.
            Log.e(TAG, "Exception while downloadNextWorkout: ", e);
        }
    }

    /**
     * Fetches the free-play list using PROGRAM_URL as the base and a fixed relative path. The
     * handler's dialog is shown before the request and cleared in both callbacks.
     */
    public void fetchDataProgramWorkouts(final IDataProgramWorkoutsHandler handler) {

        String path = "freeplay-workouts/freeplay_list.json";

        Uri uri = Uri.parse(PROGRAM_URL);

        // The handler and its dialog are used here before any null check, so both must exist when
        // this method is called.
        handler.getDialog().setMessage(handler.getContext().getString(R.string.loading));
        handler.getDialog().show();
        API.getInstance().asyncCallRequest(uri, new DataProgramWorkoutsRequest(path), new API.OnAPIAsyncResponse<DataProgramWorkouts>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<DataProgramWorkouts> request, DataProgramWorkouts response) {
                try {
                    if (handler != null) {
                        // On success the handler gets the list from the response; on failure it
                        // gets null, so it must accept a null list.
                        handler.setWorkoutList(response.getDataProgramWorkouts());
                        if (handler.getDialog() != null) {
                            handler.clearDialog();
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception :", e);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<DataProgramWorkouts> request, APIException exception) {
                try {
                    if (handler != null) {
                        handler.setWorkoutList(null);
                        handler.clearDialog();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception :", e);
                }
            }
        });
    }

    public void fetchDataProgramWorkoutDetail(final IDataProgramWorkoutsHandler handler, final DataProgramWorkout dataProgramWorkout) {

        Uri uri = Uri.parse(PROGRAM_URL);
        // The path is built from the workout's uuid, for example uuid "abc" gives
        // freeplay-workouts/abc.json.
        String path = "freeplay-workouts/" + dataProgramWorkout.uuid + ".json";
        handler.getDialog().setMessage(handler.getContext().getString(R.string.loading));
        handler.getDialog().show();

        API.getInstance().asyncCallRequest(uri, new FreePlayWorkoutsRequest(path, handler.getContext().getApplicationContext()), new API.OnAPIAsyncResponse<DataProgramWorkout>() {
            @Override
            public void onAPIRequestSuccess(APIRequest<DataProgramWorkout> request, DataProgramWorkout response) {
                try {
                    if (handler != null) {
                        // Only the exercise list is copied onto the caller's workout object, which
                        // is then handed back; its other fields stay as they were.
                        dataProgramWorkout.exerciseList = response.exerciseList;
                        handler.clearDialog();
                        if (handler.getContext() != null) {
                            // The result is delivered only while the handler still has a context.
                            handler.onFetchDataProgramWorkoutDetails(dataProgramWorkout);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception while processing  success response of FreePlayWorkoutsRequest :", e);
                }
            }

            @Override
            public void onAPIRequestFailure(APIRequest<DataProgramWorkout> request, APIException exception) {
                try {
                    if (handler != null) {
                        handler.clearDialog();
                        if (handler.getContext() != null) {
                            // On failure no result is delivered; the manager's failedConnection is
                            // called with the handler's context instead.
                            WorkoutPlansManager.getInstance().failedConnection(handler.getContext());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception while processing failure response of FreePlayWorkoutsRequest:", e);
                }
            }
        });
    }
}
