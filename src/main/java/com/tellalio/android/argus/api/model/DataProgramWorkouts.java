/*
 * Wraps the parsed free-play list so it can be passed as a Parcelable. Jackson fills the single
 * annotated field, and JsonParcels writes and rebuilds the object.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

/**
 * The list of free-play workouts (freeplay_list.json of the program-asset server).
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class DataProgramWorkouts extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<DataProgramWorkouts> CREATOR = JsonParcels.creator(DataProgramWorkouts.class);

    /**
     * Null when the JSON lacks the workouts key; the getter returns this list itself, so edits by
     * callers change this object.
     */
    @JsonProperty(PROPERTY_WORKOUTS)
    private ArrayList<DataProgramWorkout> mDataProgramWorkouts;

    public ArrayList<DataProgramWorkout> getDataProgramWorkouts() {
        return mDataProgramWorkouts;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
