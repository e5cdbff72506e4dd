package com.tellalio.android.argus.goals;

import com.tellalio.android.argus.api.model.ActivityDefinition;
import com.tellalio.android.argus.api.model.UserProfile;

/**
 * Goal keys and values as kept in the user profile's goals map: one number per key, the key being
 * the activity type (with "/subtype" for a subtype).
 */
public final class GoalsFactory {

    private GoalsFactory() {
    }

    public static String buildGoalKey(String type, String subtype) {
        return subtype == null || subtype.isEmpty() ? type : type + "/" + subtype;
    }

    public static String buildGoalKey(ActivityDefinition activityDefinition) {
        return buildGoalKey(activityDefinition.getType(), activityDefinition.getSubtype());
    }

    public static boolean isGoalSet(ActivityDefinition activityDefinition, UserProfile userProfile) {
        return userProfile != null && userProfile.getGoal(buildGoalKey(activityDefinition)) instanceof Number;
    }

    /** The stored goal, or the definition's default when none is set. */
    public static Double getValue(ActivityDefinition activityDefinition, UserProfile userProfile) {
        if (isGoalSet(activityDefinition, userProfile)) {
            return ((Number) userProfile.getGoal(buildGoalKey(activityDefinition))).doubleValue();
        }
        return getDefaultGoalValue(activityDefinition, userProfile);
    }

    public static double getDefaultGoalValue(ActivityDefinition activityDefinition, UserProfile userProfile) {
        return activityDefinition.getGoal() != null ? activityDefinition.getGoal().getDefault() : 0;
    }

    public static Object createGoal(String key, Double value) {
        return value;
    }
}
