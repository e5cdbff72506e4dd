/*
 * Holds one workout with its exercise list and crosses Parcel boundaries as a single JSON string.
 * writeToParcel serialises the whole object with the shared Jackson mapper, and CREATOR reads that
 * string back. Because getter and setter detection is off, the JSON holds only the public fields,
 * so getId and getWorkoutExercises add no duplicate properties.
 */
package com.tellalio.android.argus.workoutplan.data.programs;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.tellalio.android.argus.api.model.WorkoutExercises;
import com.tellalio.android.argus.utils.ObjectMapperProvider;

import java.io.IOException;
import java.util.List;

/**
 * One workout of a program or of the free-play list; parcelled as its JSON text.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class DataProgramWorkout implements Parcelable {

    /**
     * Server id of the workout; getId returns it.
     */
    public String workout;
    public String uuid;
    public String workoutName;
    public String workoutDescription;
    public Integer workoutDuration;
    public int calories;
    public String fitnessTest;
    public List<WorkoutExercises> exerciseList;

    public static final Creator<DataProgramWorkout> CREATOR = new Creator<DataProgramWorkout>() {
        @Override
        public DataProgramWorkout createFromParcel(Parcel source) {
            try {
                return ObjectMapperProvider.getSharedJsonInstance().readValue(source.readString(), DataProgramWorkout.class);
            } catch (IOException e) {
                // Unchecked, so it can leave the Parcelable callback; a JSON string the mapper
                // cannot turn back into these fields ends here.
                throw new IllegalStateException("Could not unparcel a workout", e);
            }
        }

        @Override
        public DataProgramWorkout[] newArray(int size) {
            return new DataProgramWorkout[size];
        }
    };

    /** The workout's id on the server, the same value as workout. */
    public String getId() {
        return workout;
    }

    public List<WorkoutExercises> getWorkoutExercises() {
        return exerciseList;
    }

    public void setWorkoutExerciseses(List<WorkoutExercises> workoutExercises) {
        exerciseList = workoutExercises;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // Writes exactly one string, which createFromParcel reads back with one readString, so
            // the two must stay in step.
            dest.writeString(ObjectMapperProvider.getSharedJsonInstance().writeValueAsString(this));
        } catch (IOException e) {
            throw new IllegalStateException("Could not parcel workout " + workout, e);
        }
    }
}
