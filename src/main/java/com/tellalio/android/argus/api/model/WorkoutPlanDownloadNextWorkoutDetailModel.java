/*
 * Holds one workout's details that Jackson reads into four annotated fields: the exercise list and
 * three numbers. Getters return the fields unchanged, with no conversion between them, and parcels
 * go through JsonParcels.write and the CREATOR built for this class.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Details of a plan workout: its exercises, MET value, duration (minutes) and default calories.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class WorkoutPlanDownloadNextWorkoutDetailModel extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<WorkoutPlanDownloadNextWorkoutDetailModel> CREATOR = JsonParcels.creator(WorkoutPlanDownloadNextWorkoutDetailModel.class);

    @JsonProperty(PROPERTY_EXERCISES)
    private List<WorkoutExercises> mWorkoutExercises;

    /**
     * All three numbers are boxed Double, so each is null when the reply leaves it out, and
     * unboxing such a null throws NullPointerException.
     */
    @JsonProperty(PROPERTY_WORKOUT_MET)
    private Double mWorkoutMet;

    @JsonProperty(PROPERTY_WORKOUT_DURATION)
    private Double mWorkoutDuration;

    @JsonProperty(PROPERTY_WORKOUT_CAL_DEFAULT)
    private Double mWorkoutCalDefault;

    /**
     * Returns the stored list itself; it is null when the reply has no exercises property.
     */
    public List<WorkoutExercises> getWorkoutExercises() {
        return mWorkoutExercises;
    }

    public Double getWorkoutMet() {
        return mWorkoutMet;
    }

    public Double getWorkoutDuration() {
        return mWorkoutDuration;
    }

    public Double getWorkoutCalDefault() {
        return mWorkoutCalDefault;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
