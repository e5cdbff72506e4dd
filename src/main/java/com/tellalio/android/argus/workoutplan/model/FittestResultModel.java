/*
 * Immutable holder of one fit-test answer: the exercise id, plus the reps and feedback as the
 * strings entered, set once in the constructor and only read afterwards.
 */
package com.tellalio.android.argus.workoutplan.model;

/**
 * Reps and difficulty feedback entered for one fit-test exercise.
 */
public class FittestResultModel {
    private final Integer mExerciseId;
    private final String mReps;
    private final String mFeedback;

    public FittestResultModel(Integer exerciseId, String reps, String feedback) {
        mExerciseId = exerciseId;
        mReps = reps;
        mFeedback = feedback;
    }

    public Integer getExerciseId() {
        return mExerciseId;
    }

    public String getReps() {
        return mReps;
    }

    public String getFeedback() {
        return mFeedback;
    }
}
