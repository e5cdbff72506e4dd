package com.tellalio.android.argus.api.model;

import android.os.Parcel;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a workout: an exercise with its sets, reps ("12" or "30s") and rest ("30s",
 * "3min"), the id of the exercise in the local library and its video file names; or a header row
 * (object type "header").
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class WorkoutExercises extends AbstractAPIObject {

    private static final long serialVersionUID = 1L;

    public static final Creator<WorkoutExercises> CREATOR = JsonParcels.creator(WorkoutExercises.class);

    @JsonProperty(PROPERTY_EXERCISE_NAME)
    private String mExerciseName;
    @JsonProperty(PROPERTY_EXERCISE_SETS)
    private String mExerciseSets;
    @JsonProperty(PROPERTY_EXERCISE_REPS)
    private String mExerciseReps;
    @JsonProperty(PROPERTY_EXERCISE_REST)
    private String mExerciseRests;
    @JsonProperty(PROPERTY_EXERCISE_UUID)
    private Integer mExerciseUuid;
    @JsonProperty(PROPERTY_EXERCISE_VIDEO_JSON)
    private HashMap<String, String> mExerciseVideoJson;
    @JsonProperty(PROPERTY_OBJECT_TYPE)
    private String mObjectType;

    public String getExerciseName() {
        return mExerciseName;
    }

    public String getExerciseSets() {
        return mExerciseSets;
    }

    public String getExerciseReps() {
        return mExerciseReps;
    }

    public void setExerciseReps(String exerciseReps) {
        mExerciseReps = exerciseReps;
    }

    public String getExerciseRests() {
        return mExerciseRests;
    }

    public void setExerciseRests(String exerciseRests) {
        mExerciseRests = exerciseRests;
    }

    public Integer getExerciseUuid() {
        return mExerciseUuid;
    }

    /** Video base file names keyed by exercise_video_start, exercise_video_loop, exercise_video_end. */
    public Map<String, String> getExerciseVideoJson() {
        return mExerciseVideoJson;
    }

    /** The video file name for the key, or "" when there is none. */
    public String getExerciseVideoValue(String key) {
        String value = mExerciseVideoJson != null ? mExerciseVideoJson.get(key) : null;
        return value != null ? value : "";
    }

    public String getObjectType() {
        return mObjectType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        JsonParcels.write(dest, this);
    }
}
