package com.tellalio.android.argus.workoutplan.globals;

import android.app.ProgressDialog;
import android.content.Context;

import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

import java.util.ArrayList;

/**
 * Receives the free-play workout list and workout details fetched by {@link ProgramEngine}.
 */
public interface IDataProgramWorkoutsHandler {
    ProgressDialog getDialog();

    Context getContext();

    void setWorkoutList(ArrayList<DataProgramWorkout> workouts);

    void clearDialog();

    void onFetchDataProgramWorkoutDetails(DataProgramWorkout workout);
}
