/*
 * Carries one workout's exercise list, read by Jackson into mExercises from the PROPERTY_EXERCISES
 * property, with getters and setters hidden from detection. getExercises returns that list itself,
 * null when absent; entries can be told apart with WorkoutExercises.getObjectType. Parcels go
 * through JsonParcels.write and this class's CREATOR.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The exercises of one workout of a program.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class WorkoutPlanProgramWorkoutDetailsModel extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<WorkoutPlanProgramWorkoutDetailsModel> CREATOR = JsonParcels.creator(WorkoutPlanProgramWorkoutDetailsModel.class);

    @JsonProperty(PROPERTY_EXERCISES)
    private List<WorkoutExercises> mExercises;

    public List<WorkoutExercises> getExercises() {
        return mExercises;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
