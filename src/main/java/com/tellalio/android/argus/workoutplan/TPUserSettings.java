/*
 * Holds the user's workout-plan state as a bean mapped by Jackson. Getter and setter detection is
 * switched off, so only the @JsonProperty fields are read and written, under the names given in
 * the annotations. Several fields have only a setter and reach other code only through their JSON
 * form.
 */
package com.tellalio.android.argus.workoutplan;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tellalio.android.argus.api.model.ActiveScheduleData;
import com.tellalio.android.argus.api.model.WorkoutPlanCheckStateModel;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgram;
import com.tellalio.android.argus.workoutplan.data.programs.DataProgramWorkout;

/**
 * The user's workout-plan state: program, schedule and progress. Stored as JSON in the
 * preferences and posted as the body that creates or updates the schedule.
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class TPUserSettings {

    /**
     * JSON names come from these annotations, not from the accessors, so renaming a field or
     * method leaves the stored JSON names unchanged.
     */
    @JsonProperty("prog")
    private DataProgram mProg;
    /**
     * Null until a schedule exists; while it is null, ProgramSettingsFragment creates the schedule
     * with POST instead of PUT.
     */
    @JsonProperty("scheduleId")
    private String mScheduleId;
    /**
     * Text of a List<Integer> of Calendar weekdays, for example "[2, 4, 6]" for Monday, Wednesday
     * and Friday.
     */
    @JsonProperty("scheduleDays")
    private String mScheduleDays;
    @JsonProperty("goal")
    private String mGoal;
    @JsonProperty("workoutExperience")
    private String mWorkoutExperience;
    /**
     * Epoch milliseconds. The boxed type, like that of mUpload, lets the value be left unset as
     * null.
     */
    @JsonProperty("scheduleStartDate")
    private Long mScheduleStartDate;
    @JsonProperty("scheduleData")
    private ActiveScheduleData mScheduleData;
    @JsonProperty("state")
    private WorkoutPlanCheckStateModel mState;
    @JsonProperty("currentWorkout")
    private DataProgramWorkout mCurrentWorkout;
    /**
     * Set to true by ProgramSettingsFragment just before it stores the settings and sends the
     * schedule.
     */
    @JsonProperty("upload")
    private Boolean mUpload;

    public DataProgram getProg() {
        return mProg;
    }

    public void setProg(DataProgram prog) {
        mProg = prog;
    }

    public String getScheduleId() {
        return mScheduleId;
    }

    public void setScheduleId(String scheduleId) {
        mScheduleId = scheduleId;
    }

    public String getScheduleDays() {
        return mScheduleDays;
    }

    public void setScheduleDays(String scheduleDays) {
        mScheduleDays = scheduleDays;
    }

    public void setGoal(String goal) {
        mGoal = goal;
    }

    public void setWorkoutExperience(String workoutExperience) {
        mWorkoutExperience = workoutExperience;
    }

    public void setScheduleStartDate(Long scheduleStartDate) {
        mScheduleStartDate = scheduleStartDate;
    }

    public void setScheduleData(ActiveScheduleData scheduleData) {
        mScheduleData = scheduleData;
    }

    public WorkoutPlanCheckStateModel getState() {
        return mState;
    }

    public void setState(WorkoutPlanCheckStateModel state) {
        mState = state;
    }

    public DataProgramWorkout getCurrentWorkout() {
        return mCurrentWorkout;
    }

    public void setCurrentWorkout(DataProgramWorkout currentWorkout) {
        mCurrentWorkout = currentWorkout;
    }

    public void setUpload(Boolean upload) {
        mUpload = upload;
    }
}
