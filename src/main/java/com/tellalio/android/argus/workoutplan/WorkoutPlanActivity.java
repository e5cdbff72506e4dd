/*
 * Entry screen for workout plans. It builds the local database once and then shows the plan screen
 * that fits the user's subscription. After external storage permission is granted in onResume, a
 * saved flag decides the path. When the flag is unset, CreateDBTask generates and imports the
 * tables in the background, creates a media-hidden folder on external storage, sets the flag and
 * calls showPlan on the instance then on screen. showPlan asks ProgramEngine for the subscription
 * state, stores it as free-play mode, and updateProgramMode pushes the matching fragment. Two
 * statics span instances: one lets the build start only once per process, and one lets the build's
 * result reach a recreated activity.
 */
package com.tellalio.android.argus.workoutplan;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.calories.common.BaseFragment;
import com.tellalio.android.argus.calories.common.BaseFragmentActivity;
import com.tellalio.android.argus.permissions.IfGrantedThen;
import com.tellalio.android.argus.permissions.IfNotGrantedThen;
import com.tellalio.android.argus.permissions.Permissions;
import com.tellalio.android.argus.permissions.PermissionsHandler;
import com.tellalio.android.argus.utils.Log;
import com.tellalio.android.argus.utils.ToastUtils;
import com.tellalio.android.argus.utils.reachability.InternetReachabilityManager;
import com.tellalio.android.argus.workoutplan.data.DatabaseScript;
import com.tellalio.android.argus.workoutplan.data.ImportData;
import com.tellalio.android.argus.workoutplan.globals.ProgramEngine;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansManager;
import com.tellalio.android.argus.workoutplan.globals.WorkoutPlansPreferences;

import java.io.File;
import java.io.IOException;

public class WorkoutPlanActivity extends BaseFragmentActivity {

    private static final String TAG = WorkoutPlanActivity.class.getSimpleName();
    /**
     * Preference key set to true only after the database build finishes; it decides between
     * building and showing the plan.
     */
    private static final String SAVEDB = "saveDB";
    private ProgressDialog mProgressDialog;
    private TextView mTextView;
    private SharedPreferences mSharedPreferences;
    /**
     * Set in onPreExecute and never cleared here, so at most one database build starts per
     * process, even across activity recreations.
     */
    private static boolean sDatabaseWasCreated = false;
    /**
     * The instance currently on screen, so a database build started by an earlier instance can
     * hand its result to the one that replaced it.
     */
    private static WorkoutPlanActivity sActiveInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_plan);
        sActiveInstance = this;
        mTextView = (TextView)findViewById(R.id.txt_title);
        mSharedPreferences = getSharedPreferences(getString(R.string.PREFS_NAME), MODE_PRIVATE);
        WorkoutPlansManager.initialize(this);
        BaseFragment baseFragment = new BaseFragment();
        // An empty BaseFragment is pushed first as a placeholder, which isPlanFragment treats as a
        // plan-level screen.
        push(baseFragment);



    }

    @Override
     protected void onResume() {
        super.onResume();

        // The database and asset folder live on external storage, so nothing proceeds until the
        // permission is granted; if it is refused, nothing happens.
        PermissionsHandler.withContextOf(this)
                .tryToObtain(Permissions.Preset.EXTERNAL_STORAGE, Permissions.Preset.EXTERNAL_STORAGE.behavingAsUsual().withRationale
                        (R.string.permission_rationale_message_file_access_for_support,
                                R.string.permission_rationale_title_file_access_for_support), new IfGrantedThen() {
                    @Override
                    public void run() {
                        boolean isDBSaved =  mSharedPreferences.getBoolean(SAVEDB,false);
                        if (isDBSaved) {
                            showPlan();
                        } else {
                            // While a build runs, possibly one started by an earlier instance,
                            // this instance only shows the title and dialog and waits for
                            // onPostExecute to reach it through sActiveInstance.
                            mTextView.setVisibility(View.VISIBLE);
                            showDialog();
                            if (!sDatabaseWasCreated) { // ensure this will only be ran once
                                new CreateDBTask().execute(1);
                            }
                        }
                    }
                }, IfNotGrantedThen.DO_NOTHING);

    }

    private void showDialog() {
        // The null check keeps a single dialog per instance; clearDialog nulls the field, so a
        // later call can create a new one.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.loading_database));
            mProgressDialog.show();
            mProgressDialog.setCancelable(false);
        }
    }

    /**
     * Returns true when no fragment is shown, when a plan-level fragment or the blank placeholder is
     * on top, or when a reload was requested. Other screens (every fragment here is a BaseFragment)
     * are left in place.
     */
    boolean isPlanFragment(){
        // A null active fragment short-circuits the chain before getClass() is reached; the class
        // equality matches only the plain placeholder, not subclasses of BaseFragment.
        boolean state = getActiveFragment() == null || (getActiveFragment() instanceof PlanOverviewFragment) ||
                (getActiveFragment() instanceof PlanSubsciptionFragment) || (getActiveFragment() instanceof PlanLoadPagerFragment) ||
                getActiveFragment() instanceof PlanFreePlanFragment || getActiveFragment().getClass() == BaseFragment.class || WorkoutPlansManager.reloadPlan;
        return state;
    }

    public void showPlan (){
        // Offline shows a toast. Online with a non-plan screen on top does nothing, so that screen
        // is not replaced.
        if(InternetReachabilityManager.isOnline() && (isPlanFragment())) {
            // reloadPlan is consumed here, so one request from the download screen causes exactly
            // one rebuild.
            WorkoutPlansManager.reloadPlan = false;
            BaseFragment baFragment = new BaseFragment();
            // The placeholder keeps isPlanFragment true until the subscription answer arrives and
            // updateProgramMode runs.
            push(baFragment);

            ProgramEngine.getInstance().getSubscription(new ProgramEngine.SubscriptionListener() {
                @Override
                public void success(boolean subscribed) {
                    WorkoutPlansPreferences.getInstance().setFreePlayMode(!subscribed);
                    updateProgramMode();
                }

                @Override
                public void failure(Exception error) {
                    // A failed subscription lookup falls back to free-play mode rather than
                    // leaving the screen empty.
                    WorkoutPlansPreferences.getInstance().setFreePlayMode(true);
                    updateProgramMode();
                }
            }, this);
        }else if (!InternetReachabilityManager.isOnline()) {
            ToastUtils.makeInfoToast(this, getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
    }

    public void updateProgramMode()
    {
        Log.w(getActiveFragment().toString());
        if(isPlanFragment()) {

            boolean freeProgrammMode = WorkoutPlansPreferences.getInstance().isFreePlayMode();
            // Free-play mode leads to PlanFreePlanFragment, because isSubscribed is set to true
            // before it is tested; otherwise the subscription fragment labelled premium_plans is
            // pushed.
            if (freeProgrammMode) {
                boolean isSubscribed = WorkoutPlansPreferences.getInstance().isSubscribed();
                isSubscribed = true;
                if (isSubscribed) {
                    PlanFreePlanFragment freePlayFrag = new PlanFreePlanFragment();
                    push(freePlayFrag);
                } else {
                    PlanOverviewFragment overviewFrag = new PlanOverviewFragment();
                    push(overviewFrag);
                }
            } else {
                PlanSubsciptionFragment premiumPlanFrag = new PlanSubsciptionFragment();
                premiumPlanFrag.setValue(getString(R.string.premium_plans));
                push(premiumPlanFrag);
            }
        }

        // The title is hidden and the dialog cleared even when no fragment was pushed.
        mTextView.setVisibility(View.GONE);

        clearDialog();
    }

    private void clearDialog()
    {
        // A dialog that exists but is no longer showing keeps its reference, so showDialog will
        // not create a second one.
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    private class CreateDBTask extends AsyncTask<Integer, Integer, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread before doInBackground, so the flag is set
            // before any later onResume can check it.
            sDatabaseWasCreated = true;
        }

        @Override
        protected Long doInBackground(Integer... params) {
            // Tables must exist before the import fills them; both use the instance that started
            // the task as their context.
            DatabaseScript databaseScript = new DatabaseScript(WorkoutPlanActivity.this);
            databaseScript.generateDBTables();// <---Generate Table at first time
            ImportData importdata = new ImportData();
            importdata.importTables(WorkoutPlanActivity.this);
            return 1l;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Long result) {
            // All Done
            createDB_Finished();
            // Update shared Preferences here
            SharedPreferences.Editor sharedPrefEditor = mSharedPreferences.edit();
            // The flag is written only after the build and the folder setup, so an interrupted
            // build is retried on a later run.
            sharedPrefEditor.putBoolean(SAVEDB,true);
            sharedPrefEditor.apply();
            // The dialog of the instance that started the task is dismissed first, then the
            // current instance is handled below.
            clearDialog();
            // The activity may have been recreated during the build, so the current instance
            // gets the result.
            WorkoutPlanActivity activity = sActiveInstance;
            if (activity != null) {
                activity.clearDialog();
                activity.mTextView.setVisibility(View.GONE);
                activity.showPlan();
            }
        }
    }

    void createDB_Finished() {
        // The folder is named by the fitness_root_path string, directly under the external storage
        // root; mkdir creates only this last level.
        File sdcard = Environment.getExternalStorageDirectory();
        String fitnessFullpath = sdcard.getAbsolutePath() + File.separator + getResources().getString(R.string.fitness_root_path);

        //File Creation
        File fitnessFullPathDir = new File(fitnessFullpath);
        if(!fitnessFullPathDir.exists()){
            fitnessFullPathDir.mkdir();
        }

        // An empty .nomedia file tells the Android media scanner to skip the folder; a failure to
        // create it is logged and otherwise ignored.
        String nomedia = fitnessFullpath + File.separator + ".nomedia";
        File nomediaFile = new File(nomedia);
        if(!nomediaFile.exists()) {
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "IOException", e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fm = getSupportFragmentManager();
        // The result goes only to the fragment currently in the fragment_woroutplan container.
        Fragment fragment = fm.findFragmentById(R.id.fragment_woroutplan);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    @Override
    protected void onDestroy(){
        clearDialog();
        // An older instance destroyed after a newer one's onCreate leaves the newer one registered
        // to receive the build result.
        if (sActiveInstance == this) {
            sActiveInstance = null;
        }
        super.onDestroy();
    }
}
