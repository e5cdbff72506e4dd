/*
 * Carries the program's workouts as DataProgramWorkout entries, read by Jackson into mData from
 * the PROPERTY_DATA property; only that annotated field maps because getters and setters are
 * hidden. getData returns the stored list itself, null when the reply lacks the property, and
 * parcels go through JsonParcels.write and this class's CREATOR.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The workouts of a workout-plan program.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class WorkoutPlanProgramDetailsModel extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<WorkoutPlanProgramDetailsModel> CREATOR = JsonParcels.creator(WorkoutPlanProgramDetailsModel.class);

    @JsonProperty(PROPERTY_DATA)
    private List<DataProgramWorkout> mData;

    public List<DataProgramWorkout> getData() {
        return mData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
