/*
 * Lazily created singleton that maps a goal type string to its GoalDescriptor. The first
 * getInstance call builds the drink, steps, sleep, weight and consumed-calorie descriptors from
 * the application resources and the profile passed at that moment. Later calls return the same
 * instance and ignore their argument.
 */
package com.tellalio.android.argus.goals;

import android.content.res.Resources;

import com.tellalio.android.argus.api.model.UserProfile;
import com.tellalio.android.argus.utils.ApplicationContextProvider;

import java.util.HashMap;

public class GoalsDescriptorProvider {

    private HashMap<String, GoalDescriptor> mGoalDescriptors = new HashMap<String, GoalDescriptor>();

    private static GoalsDescriptorProvider mInstance;

    public static GoalsDescriptorProvider getInstance(UserProfile userProfile) {
        if (mInstance == null) {
            mInstance = new GoalsDescriptorProvider(userProfile);
        }
        return mInstance;
    }

    private void register(GoalDescriptor goalDescriptor) {
        // Descriptors are keyed by their own type, so a later descriptor with the same type
        // replaces an earlier one.
        mGoalDescriptors.put(goalDescriptor.getType(), goalDescriptor);
    }

    public GoalsDescriptorProvider(UserProfile userProfile) {
        Resources resources = ApplicationContextProvider.getApplicationContext().getResources();
        register(new DrinkGoalDescriptor(resources, userProfile));
        register(new StepsGoalDescriptor(resources, userProfile));
        register(new SleepGoalDescriptor(resources, userProfile));
        register(new WeightGoalsDescriptor(resources, userProfile));
        register(new ConsumedCaloriesGoalsDescriptor(resources, userProfile));
    }

    public GoalDescriptor getDescriptor(String goalType) {
        // Returns null for any type that was not registered, so callers must check the result.
        return mGoalDescriptors.get(goalType);
    }
}
