package com.tellalio.android.argus.workoutplan.common;

/**
 * Workout-plan fragment; shares the calories fragment stack contract.
 */
public class BaseFragment extends com.tellalio.android.argus.calories.common.BaseFragment {
}
