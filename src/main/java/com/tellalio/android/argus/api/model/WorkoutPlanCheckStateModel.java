/*
 * Holds the schedule progress that Jackson fills from four annotated fields, with getters and
 * setters hidden from property detection. The getters return the fields unchanged, and parcels are
 * written through JsonParcels.write and read by the CREATOR built for this class.
 */
package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Progress in the active schedule: the next workout, when it is due (seconds), its number and the count of workouts.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class WorkoutPlanCheckStateModel extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<WorkoutPlanCheckStateModel> CREATOR = JsonParcels.creator(WorkoutPlanCheckStateModel.class);

    @JsonProperty(PROPERTY_WORKOUT)
    private String mWorkout;

    /**
     * Boxed Long, so a reply without the timestamp gives null rather than 0; check it before
     * unboxing.
     */
    @JsonProperty(PROPERTY_NEXT_WORKOUT_TIMESTAMP)
    private Long mNextWorkoutTimestamp;

    /**
     * Primitive ints: a missing number or count reads as 0, e.g. number 0 of 0.
     */
    @JsonProperty(PROPERTY_WORKOUT_NUMBER)
    private int mWorkoutNumber;

    @JsonProperty(PROPERTY_WORKOUT_COUNT)
    private int mWorkoutCounts;

    public String getWorkout() {
        return mWorkout;
    }

    public Long getNextWorkoutTimestamp() {
        return mNextWorkoutTimestamp;
    }

    public int getWorkoutNumber() {
        return mWorkoutNumber;
    }

    public int getWorkoutCounts() {
        return mWorkoutCounts;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
