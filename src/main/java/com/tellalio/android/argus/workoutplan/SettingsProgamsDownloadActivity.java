/*
 * Downloads the currently selected workout program in three stages: the list of its workouts, each
 * workout's exercises, and an asset archive. onCreate reads the program from the user settings and
 * starts the details request. Its success callback fires one request per workout at once; each
 * answer fills that workout's exercises and moves the sub-total bar. The last row's answer calls
 * downloadAssets, which either closes the screen or starts a background download with this
 * activity as its IDownloadHandler. Every network callback returns early once the activity is
 * finishing, and onDestroy cancels the archive task.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.model.WorkoutPlanProgramDetailsModel;
import com.tellalio.android.argus.api.model.WorkoutPlanProgramWorkoutDetailsModel;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanDownloadProgramDetailsRequest;
import com.tellalio.android.argus.api.request.WorkoutPlanDownloadProgramWorkoutDetailsRequest;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.utils.ContextUtils;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;
import com.tellalio.android.argus.workoutplan.utils.DownloadUtils;
import com.tellalio.android.argus.workoutplan.utils.IDownloadHandler;

import java.util.ArrayList;

public class SettingsProgamsDownloadActivity extends BaseFragmentActivity implements IDownloadHandler {

    /**
     * Log tag shared by every log call in this activity.
     */
    private static String TAG = SettingsProgamsDownloadActivity.class.getSimpleName();

    /**
     * Sub-total bar (progSubTotal), driven by the per-workout requests.
     */
    private ProgressBar mProgressBar;
    /**
     * Overall bar (progTotal), handed to the archive download through getProgressBar().
     */
    private ProgressBar mProgressBar1;
    /**
     * Workouts of the program; stays null until a details response with at least one entry
     * arrives, and null then means "show the error".
     */
    private ArrayList<DataProgramWorkout> mDicData;
    private DataProgram mDataProgram;
    private TextView mErrorLable;
    private TextView mLblProgressMessage ;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settingsprogram_download);

        ImageView btnClose = (ImageView) findViewById(R.id.closebtn);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Setting reloadPlan makes WorkoutPlanActivity.isPlanFragment() return true, so
                // the plan screen is rebuilt after this one closes.
                WorkoutPlansManager.reloadPlan = true;
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.progSubTotal);
        mProgressBar1 = (ProgressBar) findViewById(R.id.progTotal);

        mErrorLable = (TextView) findViewById(R.id.txtError);
        mLblProgressMessage = (TextView) findViewById(R.id.txtProgress);

        // Any exception here, including a missing program in the settings, is only logged and the
        // screen stays open.
        try {
            TPUserSettings tpUserSettings = WorkoutPlansPreferences.getInstance().getTPUserSettings();
            mDataProgram = tpUserSettings.getProg();

            // Only queues the asynchronous request; the label below is filled before any response
            // can arrive on the main thread.
            downloadProgramDetails();

            TextView lblProgramName = (TextView) findViewById(R.id.lblProgramName);
            lblProgramName.setText(mDataProgram.programName);

        } catch (Exception ex) {
            Log.e(TAG, "JSONException: ", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The archive task can outlive the screen, so it is cancelled here; the API requests have
        // no handle and rely on their finishing checks instead.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        super.onDestroy();
    }

    void downloadProgramDetails() {
        try {
            TextView lblsubTotal = (TextView) findViewById(R.id.lblSubTotal);
            lblsubTotal.setText(getString(R.string.downloadDetail));

            // Both this request and each per-workout request are keyed by the program id from the
            // user settings.
            WorkoutPlanDownloadProgramDetailsRequest programDetailrequest = new WorkoutPlanDownloadProgramDetailsRequest(mDataProgram.getProgramId());

            API.getInstance().asyncCallRequest(programDetailrequest, new API.OnAPIAsyncResponse<WorkoutPlanProgramDetailsModel>() {
                @Override
                public void onAPIRequestSuccess(APIRequest<WorkoutPlanProgramDetailsModel> request, WorkoutPlanProgramDetailsModel response) {
                    try {
                        // A response that arrives after the activity started finishing is dropped,
                        // so views of a closed screen are never touched.
                        if (!ContextUtils.isNotFinishing(getActivity())) {
                            return;
                        }

                        // An empty or missing list leaves mDicData null, which the next check
                        // turns into the visible error label.
                        if (response.getData() != null && response.getData().size() > 0) {
                            mDicData = new ArrayList<>();
                            mDicData.addAll(response.getData());
                        }
                        if (mDicData == null) {
                            mErrorLable.setVisibility(View.VISIBLE);
                            return;
                        }

                        // All workout requests are started together without waiting for each
                        // other; rowCnt fixes each row's 1-based position for its callback.
                        for (int i = 0; i < mDicData.size(); i++) {
                            final int rowCnt = i + 1;
                            final DataProgramWorkout workout = mDicData.get(i);
                            final WorkoutPlanDownloadProgramWorkoutDetailsRequest downloadProgramWorkoutDetTask = new WorkoutPlanDownloadProgramWorkoutDetailsRequest(mDataProgram.getProgramId(), workout.getId());
                            API.getInstance().asyncCallRequest(downloadProgramWorkoutDetTask, new API.OnAPIAsyncResponse<WorkoutPlanProgramWorkoutDetailsModel>() {
                                @Override
                                public void onAPIRequestSuccess(APIRequest<WorkoutPlanProgramWorkoutDetailsModel> request, WorkoutPlanProgramWorkoutDetailsModel response) {
                                    try{
                                        if (!ContextUtils.isNotFinishing(getActivity())) {
                                            return;
                                        }
                                        // The exercises are stored on the same DataProgramWorkout
                                        // object held in mDicData, so the list is filled in place.
                                        workout.exerciseList = response.getExercises();

                                        // Progress comes from the row's position, not from how
                                        // many answers arrived: with 4 workouts, row 3 answering
                                        // sets 3 / 4 = 0.75, shown as 75.
                                        float downloadProgress = ((float) rowCnt + 0) / ((float) mDicData.size() + 0);
                                        mProgressBar.setProgress(Math.round(100.0F * downloadProgress));




                                        // Assets start when the last row's response arrives,
                                        // whether or not earlier rows have answered yet. If the
                                        // last row fails, this is never reached and the error
                                        // label shows.
                                        if (rowCnt == mDicData.size()) {
                                            downloadAssets();
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, "Exception - downloadProgramDetails", ex);
                                    }
                                }

                                @Override
                                public void onAPIRequestFailure(APIRequest<WorkoutPlanProgramWorkoutDetailsModel> request, APIException exception) {
                                    Log.w(TAG, "request exception - downloadProgramDetails ", exception);
                                    // A per-workout failure only shows the error label; rows that
                                    // succeed still update progress.
                                    if (ContextUtils.isNotFinishing(getActivity())) {
                                        mErrorLable.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }

                    } catch (Exception ex) {
                        Log.w(TAG, "Exception while processing success response of WorkoutPlanDownloadProgramDetailsRequest: ", ex);
                    }
                }

                @Override
                public void onAPIRequestFailure(APIRequest<WorkoutPlanProgramDetailsModel> request, APIException exception) {
                    Log.w(TAG, "onAPIRequestFailure - WorkoutPlanDownloadProgramDetailsRequest ", exception);
                    if (!ContextUtils.isNotFinishing(getActivity())) {
                        return;
                    }

                    // A failure of the program-details request shows the error label, as a
                    // per-workout failure does.
                    mErrorLable.setVisibility(View.VISIBLE);
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, "Exception - downloadProgramDetails", ex);
        }
    }


    /**
     * Kept so onDestroy can cancel the running archive download; null until downloadImages starts
     * one.
     */
    private AsyncTask<Pair<String, IDownloadHandler>, Integer, DownloadUtils.Result> mAsyncTask = null;
    private void downloadAssets()
    {
        // When Utils.isDirFilesExist() reports the files already present, the download is skipped
        // and the screen closes with a plan reload requested, as the close button does.
        if(Utils.isDirFilesExist()) {
            finish();
            WorkoutPlansManager.reloadPlan = true;
        } else {
            downloadImages();
        }
    }


    private void downloadImages()
    {
        // The archive URL is the fixed assets path followed by ProgramEngine.assset_zip_name.
        String downloadedUrl = "https://assets.example/workout_programs/assets_android/" + ProgramEngine.assset_zip_name;
        try{
            getDownloadedProgramAudioFiles(downloadedUrl, this);
        }catch (Exception ex)
        {
            Log.e(TAG, "Exception", ex);
        }
    }

    private AsyncTask<Pair<String,IDownloadHandler>,Integer, DownloadUtils.Result> getDownloadedProgramAudioFiles(final String fileUrl, IDownloadHandler handler)
    {
        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor; this activity goes in as the handler
        // paired with the URL.
        mAsyncTask = new DownloadUtils.DownloadProgramAudioTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Pair<String,IDownloadHandler>(fileUrl,handler));
        return mAsyncTask;
    }

    /**
     * IDownloadHandler accessors: they give whoever holds the handler the overall bar, the
     * progress message label and this activity.
     */
    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar1;
    }

    @Override
    public TextView getProgressText() {
        return mLblProgressMessage;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
