/*
 * Full-screen activity that downloads the workout program asset archive while keeping the screen
 * on, and closes at once when Utils.isDirFilesExist reports the files present. It acts as the
 * IDownloadHandler for DownloadUtils.DownloadProgramAudioTask, which gets the URL and this handler
 * as a Pair and can reach the progress bar, the progress text and the activity through the
 * getters. The running task is kept in mAsyncTask so that Back can cancel it.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.workoutplan.common.Utils;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.utils.DownloadUtils;
import com.tellalio.android.argus.workoutplan.utils.IDownloadHandler;

public class ProgramDownloadActivity extends BaseFragmentActivity implements IDownloadHandler {

    private static String TAG = ProgramDownloadActivity.class.getSimpleName();

    TextView mLblProgressMessage;
    ProgressBar mProgressBar;

    AsyncTask<Pair<String, IDownloadHandler>, Integer, DownloadUtils.Result> mAsyncTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is shown, so a long download is not cut short by
        // the screen turning off.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_program_download);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mLblProgressMessage = (TextView) findViewById(R.id.txtProgress);
        downloadAssets();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    void downloadAssets() {
        // Existing asset files make the activity close without starting any download.
        if ((Utils.isDirFilesExist())) {
            finish();
            return;
        }
            DownloadImages();
    }

    @Override
    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    @Override
    public TextView getProgressText() {
        return mLblProgressMessage;
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Downloads audio resources
     */
    public void DownloadImages() {
        // The archive URL is the assets folder followed by ProgramEngine.assset_zip_name.
        String downloadedUrl = "https://images.example/workout_programs/assets_android/"
                + ProgramEngine.assset_zip_name;
        getDownloadedProgramAudioFiles(downloadedUrl, this);
    }

    /**
     * Starts the asset download task and keeps it so it can be cancelled
     */
    private AsyncTask<Pair<String, IDownloadHandler>, Integer, DownloadUtils.Result>
    getDownloadedProgramAudioFiles(String downloadedUrl, IDownloadHandler handler) {
        // The thread-pool executor runs this task in parallel with other AsyncTasks; the handler
        // in the Pair is this activity.
        mAsyncTask = new DownloadUtils.DownloadProgramAudioTask().executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, new Pair<>(downloadedUrl, handler));
        return mAsyncTask;
    }

    @Override
    public void onBackPressed() {
        // cancel(true) also interrupts the worker thread if the task is running; a task already
        // cancelled is left alone.
        if (!mAsyncTask.isCancelled()) {
            mAsyncTask.cancel(true);
        }
        super.onBackPressed();
    }

}
